/*
 * Fetches the classes of one teacher that have waiting student applications and passes the parsed
 * list, or a failure, to the caller's callback. getAllApplyList requests "/class/allApply" through
 * ResultLoader with the Context given at construction. On success each entry of the "classes"
 * array becomes an AllApplyBean of id, name and application count. On failure only
 * getAllApplyFailed fires, and the message is dropped.
 */
package com.syrarel.umooctea.myclass;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Student requests of the teacher's classes.
 */
public class StudentManager {

	public interface AllApplyManagerCallBack {
		void getAllApplySuccessed(List<AllApplyBean> allApplyList);

		void getAllApplyFailed();
	}

	private Context mContext;

	public StudentManager(Context context) {
		mContext = context;
	}

	/** The classes of this teacher that have waiting applications. */
	public void getAllApplyList(String userID, final AllApplyManagerCallBack callBack) {
		ResultLoader.get(mContext, "/class/allApply?userID=" + userID,
				new ResultLoader.ResultCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						List<AllApplyBean> list = new ArrayList<AllApplyBean>();
						JSONArray classes = result.optJSONArray("classes");
						// A missing "classes" array gives an empty list, which is still reported
						// as a success.
						for (int i = 0; classes != null && i < classes.length(); i++) {
							JSONObject item = classes.optJSONObject(i);
							list.add(new AllApplyBean(item.optInt("classID"),
									item.optString("className"), item.optInt("applyCount")));
						}
						callBack.getAllApplySuccessed(list);
					}

					@Override
					public void onFail(String message) {
						callBack.getAllApplyFailed();
					}
				});
	}
}
