/*
 * List adapter that draws one row per application bean, showing the class name and the apply
 * count. The activity pushes new data through setRefresh, which swaps the backing list and
 * redraws. Rows reuse recycled views through a ViewHolder kept in the view tag.
 */
package com.syrarel.umooctea.myclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.umooctea.R;

import java.util.ArrayList;
import java.util.List;

/** 全部加入班级申请适配器 */

public class ClassAllApAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<AllApplyBean> mAllApplyList = new ArrayList<>();

    public ClassAllApAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Keeps the given list itself, not a copy, so later changes by the caller show up on the next
     * redraw.
     */
    public void setRefresh(List<AllApplyBean> allApplyList) {
        mAllApplyList = allApplyList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Both branches give the list size, so an empty list yields 0 rows.
        return (mAllApplyList.size() == 0) ? 0 : mAllApplyList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for an empty list; otherwise it returns the bean at that position.
        return (mAllApplyList.size() == 0) ? null : mAllApplyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // The first use of a row inflates it and caches its two text views in the tag; a recycled
        // row reuses them without new lookups.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_classallaplist_item,
                    null);
            holder.className = (TextView) convertView
                    .findViewById(R.id.classname_text);
            holder.applyCount = (TextView) convertView
                    .findViewById(R.id.applycount_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AllApplyBean allApplyBean = mAllApplyList.get(position);
        holder.className.setText(allApplyBean.getClassName());
        // Appending an empty string turns the count into a String, so setText shows it as text
        // rather than treating an int as a resource id.
        holder.applyCount.setText(allApplyBean.getApplyCount() + "");
        return convertView;
    }

    class ViewHolder {
        TextView className;
        TextView applyCount;
    }
}
