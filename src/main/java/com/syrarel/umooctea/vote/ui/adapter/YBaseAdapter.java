/*
 * Adapter base that keeps a context and a list for subclasses, which build each row's view from
 * mList.
 */
package com.syrarel.umooctea.vote.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list held in mList; subclasses build the rows.
 */
public abstract class YBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mList;

	public YBaseAdapter(Context context, List<T> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so a list view shows no rows instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when items are inserted or removed.
		return position;
	}
}
