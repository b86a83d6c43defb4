/*
 * Sends analytics events by starting AppService with the action ACTION_MobclickAgent. Each helper
 * fills the shared static content map with an error text, then calls startRecord with an event
 * name.
 */
package com.syrarel.umooctea.util;

import android.app.Activity;
import android.content.Intent;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.service.AppService;

import java.util.HashMap;

public class UmengRecordUtil {

	private String ACTION_KEY = "action";
	private static UmengRecordUtil umengRecordUtil = null;
	private Intent intent;
	private Activity mActivity;
	/**
	 * Static and shared by every caller; startRecord empties it after each send.
	 */
	private static HashMap<String, String> content = new HashMap<String, String>();

	public static UmengRecordUtil getInstance() {
		if (umengRecordUtil == null) {
			umengRecordUtil = new UmengRecordUtil();
		}
		return umengRecordUtil;
	}

	/**
	 * 当登录失败时向友盟页面发送数据
	 */
	public void Login_Fail(String userId, String errmsg) {
		// The separator is a full-width semicolon, kept as part of the error text.
		content.put("error", String.format("userID=%s；errmsg=%s", userId, errmsg));
		startRecord("Login_Fail");
	}

	public void sendMessageFail(int currentUserId, String toChatUserName,
			int mChatType) {
		content.put(
				"error",
				String.format("userID=%s；toChatUserName=%s；chatType=%s",
						currentUserId, toChatUserName, mChatType));
		startRecord("UM_MESSAGE_FAIL");
	}

	public void startRecord(String action) {
		// With no last activity nothing is sent and content is not cleared, so its entries carry
		// over into the next event.
		mActivity = LEIApplication.getInstance().getLastActivity();
		if (mActivity != null) {
			intent = new Intent(mActivity, AppService.class);
			if (content != null && content.size() > 0) {
				intent.putExtra("map", content);
				// The map also carries the event name, under the same key as the action extra.
				content.put(ACTION_KEY, action);
			}
			intent.putExtra(ACTION_KEY, action);
			intent.setAction("ACTION_MobclickAgent");

			mActivity.startService(intent);
			content.clear();
		}

	}

}
