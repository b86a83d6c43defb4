/*
 * Holds the signed-in user in memory and mirrors it to the application SharedPreferences, both as
 * one JSON value and as separate login name, password, token, id and name keys. Login, tag lookup
 * and profile update are each sent with a fresh AccountLoader, whose callbacks run on the main
 * thread. A successful login or update replaces the user through saveUser. performReset clears the
 * same keys that saveUser writes.
 */
package com.syrarel.umooctea.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.loader.BaseLoader;
import com.syrarel.umooctea.util.ApplicationSettings;
import com.syrarel.umooctea.util.GsonUtil;
import com.syrarel.umooctea.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The signed-in account. The user (with password and token) is kept in the application
 * SharedPreferences, so a new process starts with the last login.
 */
public class AccountManager {

	/**
	 * Key for the whole user as JSON; the constructor reads it back.
	 */
	private static final String KEY_ACCOUNT_USER = "BankAppSharedPreferenceKeyAccountUser";

	public interface AccountManagerCallback {
		void onLoginSucceed();

		void onLoginFail(String message);

		void onUserUpdateSucceed(String msg);

		void onUserUpdateFail(String msg);

		void onTagsSuccessed(Set<String> tags);

		void onTagsFail(String error);
	}

	public interface AccountUpdateCallback {
		void onUpdatePwdSuccessed();

		void onUpdatePwdFailed(String error);

		void onUpdateInfoSuccessed();

		void onUpdateInfoFailed(String error);
	}

	private Context mContext;
	private UserInfo mUser;

	public AccountManager(Context context) {
		mContext = context;
		// When nothing was saved, mUser stays null and the getters below return 0 or null.
		String json = getPreferences().getString(KEY_ACCOUNT_USER, null);
		if (json != null) {
			mUser = GsonUtil.jsonToBean(json, UserInfo.class);
		}
	}

	private SharedPreferences getPreferences() {
		return mContext.getSharedPreferences(
				ApplicationSettings.SHARED_APPLICATION_PREFERNECE_NAME, Context.MODE_PRIVATE);
	}

	public UserInfo getUser() {
		return mUser;
	}

	public UserInfo getAccount() {
		return mUser;
	}

	public int getUserId() {
		// The stored user id is a string; it must hold a decimal integer or parseInt throws.
		return mUser == null ? 0 : Integer.parseInt(mUser.getUserID());
	}

	public String getToken() {
		return mUser == null ? null : mUser.getToken();
	}

	public String getLoginName() {
		return mUser == null ? null : mUser.getLoginName();
	}

	/**
	 * On success the user from the reply becomes the account, with this password and the new
	 * token; a failure passes the server's message, or null when the server was not reached.
	 */
	public void performLogin(String loginName, final String password, final AccountManagerCallback callback) {
		AccountLoader loader = new AccountLoader(mContext) {
			@Override
			public void handleSucceed() {
				// Runs only after handleResponse returned true, so mResult is a parsed object
				// here. The password is taken from this call because the reply's user does not
				// supply it.
				UserInfo user = GsonUtil.jsonToBean(mResult.optJSONObject("user").toString(), UserInfo.class);
				user.setPassword(password);
				user.setToken(JsonUtil.getString(mResult, "token"));
				saveUser(user);
				callback.onLoginSucceed();
			}

			@Override
			public void handleFail() {
				// mResult is null when there was no network, an HTTP error or a non-JSON body,
				// because each call uses a fresh loader.
				callback.onLoginFail(mResult == null ? null : JsonUtil.getString(mResult, "message"));
			}
		};
		loader.setUrl(BaseLoader.SERVICE_HOST + "/user/login");
		loader.executePost("loginName=" + encode(loginName) + "&password=" + encode(password));
	}

	public void getAccountTags(final AccountManagerCallback callback) {
		AccountLoader loader = new AccountLoader(mContext) {
			@Override
			public void handleSucceed() {
				Set<String> tags = new HashSet<String>();
				// A missing "tags" array gives an empty set; repeated tags collapse into one
				// entry.
				JSONArray ja = mResult.optJSONArray("tags");
				for (int i = 0; ja != null && i < ja.length(); i++) {
					tags.add(ja.optString(i));
				}
				callback.onTagsSuccessed(tags);
			}

			@Override
			public void handleFail() {
				callback.onTagsFail(mResult == null ? null : JsonUtil.getString(mResult, "message"));
			}
		};
		loader.setToken(getToken());
		// Needs a signed-in account, since mUser is read directly.
		loader.setUrl(BaseLoader.SERVICE_HOST + "/user/tags?userID=" + mUser.getUserID());
		loader.executeGet();
	}

	/**
	 * Posts the given fields (userID, userName, name, email, sex, telephone); on success the
	 * server's user replaces the account's values, keeping password and token.
	 */
	public void updateUserInfo(HashMap<String, String> args, final AccountUpdateCallback callback) {
		AccountLoader loader = new AccountLoader(mContext) {
			@Override
			public void handleSucceed() {
				UserInfo user = GsonUtil.jsonToBean(mResult.optJSONObject("user").toString(), UserInfo.class);
				// Password and token come from the current account, so an account must exist when
				// the reply arrives.
				user.setPassword(mUser.getPassword());
				user.setToken(mUser.getToken());
				saveUser(user);
				callback.onUpdateInfoSuccessed();
			}

			@Override
			public void handleFail() {
				// With no JSON reply, a fixed network-error text is passed instead of the server
				// message.
				callback.onUpdateInfoFailed(mResult == null ? "网络异常,请检查网络~~" : JsonUtil.getString(mResult, "message"));
			}
		};
		StringBuilder body = new StringBuilder();
		// Keys are used as given and only values are encoded. HashMap order is unspecified, so
		// field order varies. Example: {name: "A B"} gives "name=A+B". An empty map posts an empty
		// form.
		for (Map.Entry<String, String> entry : args.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(entry.getKey()).append('=').append(encode(entry.getValue()));
		}
		loader.setToken(getToken());
		loader.setUrl(BaseLoader.SERVICE_HOST + "/user/update");
		loader.executePost(body.toString());
	}

	/** Forgets the account here and on disk. */
	public void performReset() {
		mUser = null;
		// commit writes synchronously, so the keys are gone before this returns.
		getPreferences().edit()
				.remove(KEY_ACCOUNT_USER)
				.remove(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_LOGIN_NAME)
				.remove(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_PASSWORD)
				.remove(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_TOKEN)
				.remove(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_USER_ID)
				.remove(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_USER_NAME)
				.commit();
	}

	private void saveUser(UserInfo user) {
		// The memory copy is set first; the getters see the new user even while the write is still
		// running.
		mUser = user;
		getPreferences().edit()
				.putString(KEY_ACCOUNT_USER, GsonUtil.beanToJson(user))
				.putString(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_LOGIN_NAME, user.getLoginName())
				.putString(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_PASSWORD, user.getPassword())
				.putString(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_TOKEN, user.getToken())
				.putString(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_USER_ID, user.getUserID())
				.putString(ApplicationSettings.SHARED_APPLICATION_PREFERNECE_KEY_ACCOUNT_USER_NAME, user.getName())
				.commit();
	}

	private static String encode(String value) {
		try {
			// A null value is sent as empty, so a null password posts "password=".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * One account request: the reply is JSON with "result" == "success" on success; mResult holds
	 * it, or null when no JSON came back.
	 */
	private abstract static class AccountLoader extends BaseLoader {
		protected JSONObject mResult;

		AccountLoader(Context context) {
			super(context);
		}

		@Override
		public boolean handleResponse(String response) {
			try {
				// mResult is assigned before the result check, so handleFail can still read the
				// server's "message" when "result" is not "success".
				mResult = new JSONObject(response);
			} catch (Exception e) {
				return false;
			}
			return "success".equals(JsonUtil.getString(mResult, "result"));
		}

	}
}
