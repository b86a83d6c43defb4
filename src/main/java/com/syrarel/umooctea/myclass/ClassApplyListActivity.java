/*
 * Loads the class's pending applications from /class/applyList into mApplies, and the adapter
 * draws its rows from that list. Each row's agree and refuse buttons post to /class/handleApply
 * with agree 1 or 0. onCreate must run findView before initData, because initData uses the views
 * it finds. After a successful handling the same JSONObject is removed and the adapter refreshed,
 * so the row disappears without a reload.
 */
package com.syrarel.umooctea.myclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.util.ToastUtil;
import com.syrarel.umooctea.vote.ui.adapter.YBaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The waiting join and leave applications of the class in extra "applyBean"; each can be agreed
 * to or refused. A handled application leaves the list and "classupdate" is broadcast.
 */
public class ClassApplyListActivity extends BaseActivity {

	private ImageButton back_view;
	private TextView title, empty;
	private ListView listView;
	private AllApplyBean mApplyBean;
	/**
	 * This is the list handed to the adapter; every change here is followed by
	 * notifyDataSetChanged.
	 */
	private List<JSONObject> mApplies = new ArrayList<JSONObject>();
	private ApplyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_tool_list_activity);
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		empty = (TextView) findViewById(R.id.tool_empty_text);
		listView = (ListView) findViewById(R.id.tool_listview);
		back_view.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		// The start intent must carry an AllApplyBean under "applyBean": its name titles the
		// screen and its id goes into the request query.
		mApplyBean = (AllApplyBean) getIntent().getSerializableExtra("applyBean");
		title.setText(mApplyBean.getClassName());
		mAdapter = new ApplyAdapter();
		listView.setAdapter(mAdapter);
		listView.setEmptyView(empty);
		ResultLoader.get(this, "/class/applyList?classID=" + mApplyBean.getClassID(),
				new ResultLoader.ResultCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						JSONArray applies = result.optJSONArray("applies");
						// A missing "applies" array leaves the list empty, so the empty view
						// shows.
						for (int i = 0; applies != null && i < applies.length(); i++) {
							mApplies.add(applies.optJSONObject(i));
						}
						// Set only once a reply arrives, so the empty text matches the load's
						// outcome.
						empty.setText("没有待处理的申请");
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFail(String message) {
						empty.setText("加载失败");
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ib_leftview) {
			finish();
		}
	}

	/**
	 * agree is 1 to accept and 0 to refuse; the request sends this application's applyID together
	 * with the current user's id.
	 */
	private void handleApply(final JSONObject apply, int agree) {
		ResultLoader.post(this, "/class/handleApply",
				ResultLoader.body("userID", mUser.getUserID(), "applyID", apply.optInt("applyID"),
						"agree", agree), new ResultLoader.ResultCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						// Removing the very object this row was bound to, then notifying, drops
						// that row without a new request.
						mApplies.remove(apply);
						mAdapter.notifyDataSetChanged();
						sendBroadcast(new Intent("classupdate"));
					}

					@Override
					public void onFail(String message) {
						// A null or empty server message falls back to a generic failure text.
						ToastUtil.showToast(ClassApplyListActivity.this,
								message == null || message.equals("") ? "处理失败!" : message);
					}
				});
	}

	class ApplyAdapter extends YBaseAdapter<JSONObject> {

		ApplyAdapter() {
			super(ClassApplyListActivity.this, mApplies);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.class_apply_item,
						parent, false);
			}
			// Listeners are set anew on every bind, so a recycled view always acts on the
			// application now at this position.
			final JSONObject apply = mList.get(position);
			((TextView) convertView.findViewById(R.id.apply_name)).setText(apply.optString("name"));
			((TextView) convertView.findViewById(R.id.apply_type)).setText(
					apply.optInt("type") == 2 ? "申请退出班级" : "申请加入班级");
			convertView.findViewById(R.id.apply_agree).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleApply(apply, 1);
						}
					});
			convertView.findViewById(R.id.apply_refuse).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleApply(apply, 0);
						}
					});
			return convertView;
		}
	}
}
