package com.syrarel.umooctea.myclass;

import android.content.Context;

import com.syrarel.umooctea.loader.BaseLoader;
import com.syrarel.umooctea.manager.ManagerFactory;

import org.json.JSONObject;

/**
 * One request to the school server for the class screens. The reply is a JSON object and counts
 * as a success only when its "result" is "success"; otherwise its "message" (may be null) is
 * handed to onFail.
 */
public class ResultLoader extends BaseLoader {

	public interface ResultCallback {
		void onSuccess(JSONObject result);

		void onFail(String message);
	}

	private ResultCallback mCallback;
	private JSONObject mResult;

	private ResultLoader(Context context, String path, ResultCallback callback) {
		super(context);
		mCallback = callback;
		setUrl(SERVICE_HOST + path);
		setToken(ManagerFactory.managerFactory().accountManager().getToken());
	}

	/** path starts with "/" and carries its query, e.g. "/vote/list?classID=3". */
	public static void get(Context context, String path, ResultCallback callback) {
		new ResultLoader(context, path, callback).executeGet();
	}

	/** Posts body as a JSON object. */
	public static void post(Context context, String path, JSONObject body,
			ResultCallback callback) {
		new ResultLoader(context, path, callback).executePost(body.toString());
	}

	/** Builds a JSON object from key, value, key, value... */
	public static JSONObject body(Object... keyValues) {
		JSONObject body = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				body.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	@Override
	public boolean handleResponse(String response) {
		try {
			mResult = new JSONObject(response);
			return "success".equals(mResult.optString("result"));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void handleSucceed() {
		mCallback.onSuccess(mResult);
	}

	@Override
	public void handleFail() {
		mCallback.onFail(mResult == null ? null : mResult.optString("message", null));
	}

}
