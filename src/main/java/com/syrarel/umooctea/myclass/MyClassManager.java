/*
 * Wraps each class change in one ResultLoader POST and turns its success or failure into the
 * matching method of a caller-supplied callback. Name, code, year and course changes go to
 * /class/modify, and settings toggles go to /class/updateInfo. Both pass through the private
 * modifyClass and report to MyClassUpdateInfoCallBack. Delete, date, archive and unarchive each
 * have their own path and callback. Failures pass on the server's message, which may be null.
 */
package com.syrarel.umooctea.myclass;

import android.content.Context;

import org.json.JSONObject;

/**
 * Changes to one class on the school server: delete, settings toggles, create date, name, code,
 * year and courses, archive and unarchive. Every call posts {userID, classID, ...} and reports
 * the server's message on failure.
 */
public class MyClassManager {

	/**
	 * Receives the outcome of deleteClass.
	 */
	public interface MyClassManagerCallBack {
		void onDeleteClassSuccessed();

		void onDeleteClassFailed(String errMsg);
	}

	public interface MyClassUpdateInfoCallBack {
		void onUpdateClassInfoSuccessed();

		void onUpdateClassInfoFailed(String errMsg);
	}

	/**
	 * updateDate reports only to the date pair of this interface.
	 */
	public interface MyClassUpdateDateYearCallBack {
		void onUpdateClassDateSuccessed();

		void onUpdateClassDateFailed(String errMsg);

		void onUpdateClassYearSuccessed();

		void onUpdateClassYearFailed(String errMsg);
	}

	/**
	 * archiveClass reports to the archive pair and unArchiveClass to the unarchive pair, so one
	 * listener can serve both calls.
	 */
	public interface MyClassUpdateArchiveCallBack {
		void onUpdateClassArchiveSuccessed();

		void onUpdateClassArchiveFailed(String errMsg);

		void onUpdateClassUNArchiveSuccessed();

		void onUpdateClassUNArchiveFailed(String errMsg);
	}

	private Context mContext;

	public MyClassManager(Context context) {
		mContext = context;
	}

	/**
	 * Posts only userID and classID, to /class/delete.
	 */
	public void deleteClass(String userID, String classID, final MyClassManagerCallBack callBack) {
		ResultLoader.post(mContext, "/class/delete",
				ResultLoader.body("userID", userID, "classID", classID),
				new ResultLoader.ResultCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						callBack.onDeleteClassSuccessed();
					}

					@Override
					public void onFail(String message) {
						callBack.onDeleteClassFailed(message);
					}
				});
	}

	/**
	 * opt names the setting (1 join approval, 2 exit approval, 3 zzhxl, 4 inzht, 5 show answer,
	 * 6 redo practice) and status its new value, "0" or "1".
	 */
	public void updateClassInfo(String userId, String classId, String status, String opt,
			MyClassUpdateInfoCallBack callBack) {
		// For example, turning on join approval sends opt "1" with status "1", and turning it off
		// sends status "0".
		modifyClass(userId, classId, "/class/updateInfo",
				ResultLoader.body("userID", userId, "classID", classId, "status", status, "opt", opt),
				callBack);
	}

	/** date is the new create date in milliseconds. */
	public void updateDate(String userID, String classID, String date,
			final MyClassUpdateDateYearCallBack callBack) {
		// createDate carries date unchanged, as a string of milliseconds.
		ResultLoader.post(mContext, "/class/updateDate",
				ResultLoader.body("userID", userID, "classID", classID, "createDate", date),
				new ResultLoader.ResultCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						callBack.onUpdateClassDateSuccessed();
					}

					@Override
					public void onFail(String message) {
						callBack.onUpdateClassDateFailed(message);
					}
				});
	}

	/** key is "classname", "code", "year" or "coursesID" (comma-separated course ids). */
	public void modifyClass(String userID, String classID, String key, String value,
			MyClassUpdateInfoCallBack callBack) {
		// For example, a rename sends key "classname" with the new name, and a course change sends
		// key "coursesID" with a value such as "5,9".
		modifyClass(userID, classID, "/class/modify",
				ResultLoader.body("userID", userID, "classID", classID, "key", key, "value", value),
				callBack);
	}

	/**
	 * Shared by both public update methods: they differ only in path and body, and both report
	 * through MyClassUpdateInfoCallBack.
	 */
	private void modifyClass(String userID, String classID, String path, JSONObject body,
			final MyClassUpdateInfoCallBack callBack) {
		ResultLoader.post(mContext, path, body, new ResultLoader.ResultCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				callBack.onUpdateClassInfoSuccessed();
			}

			@Override
			public void onFail(String message) {
				// message is null when the reply could not be parsed, so callers substitute their
				// own text.
				callBack.onUpdateClassInfoFailed(message);
			}
		});
	}

	/**
	 * Only the archive pair of the callback is called here.
	 */
	public void archiveClass(String userID, String classID,
			final MyClassUpdateArchiveCallBack callBack) {
		ResultLoader.post(mContext, "/class/archive",
				ResultLoader.body("userID", userID, "classID", classID),
				new ResultLoader.ResultCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						callBack.onUpdateClassArchiveSuccessed();
					}

					@Override
					public void onFail(String message) {
						callBack.onUpdateClassArchiveFailed(message);
					}
				});
	}

	/**
	 * Only the unarchive pair of the callback is called here.
	 */
	public void unArchiveClass(String userID, String classID,
			final MyClassUpdateArchiveCallBack callBack) {
		ResultLoader.post(mContext, "/class/unarchive",
				ResultLoader.body("userID", userID, "classID", classID),
				new ResultLoader.ResultCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						callBack.onUpdateClassUNArchiveSuccessed();
					}

					@Override
					public void onFail(String message) {
						callBack.onUpdateClassUNArchiveFailed(message);
					}
				});
	}
}
