/*
 * Fetches one user from the server and keeps a copy in a local table, one database per login name.
 * requestUser stores the callback, builds the /user/info URL with the account token and starts a
 * GET; handleResponse parses and saves the user into mUser, and handleSucceed or handleFail then
 * pass mUser or a failure to that callback. Because the callback and mUser are single fields, a
 * second request on the same loader replaces the first one's callback.
 */
package com.syrarel.user.loader;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.table.UserInfo;
import com.syrarel.umooctea.loader.BaseLoader;
import com.syrarel.umooctea.manager.ManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息：服务器请求（/user/info）与本地用户表
 */
public class UserLoader extends BaseLoader {

    private static final String USER_INFO_URL = "%s/user/info?userID=%s";

    public interface UserLoaderCallback {
        void onRequestUserSuccessed(UserInfo user);

        void onRequestUserFailed();
    }

    private DbUtils mDbUtils;
    private UserLoaderCallback mCallback;
    private UserInfo mUser;

    public UserLoader(Context context) throws DbException {
        super(context);
        String loginname = ManagerFactory.managerFactory().accountManager()
                .getLoginName();
        // Each login name gets its own database file, so users cached for one account are not seen
        // by another.
        mDbUtils = DbUtils.create(context, loginname + "_db");
        mDbUtils.createTableIfNotExist(UserInfo.class);
    }

    public UserInfo findUserByUserID(int userID) throws DbException {
        return mDbUtils.findFirst(Selector.from(UserInfo.class).where("userID", "=", userID));
    }

    public void saveUser(UserInfo user) throws DbException {
        // Deleting any row with the same userID before saving keeps at most one row per user.
        mDbUtils.delete(UserInfo.class, WhereBuilder.b("userID", "=", user.getUserID()));
        mDbUtils.save(user);
    }

    public void requestUser(int userID, UserLoaderCallback callback) {
        mCallback = callback;
        setUrl(String.format(USER_INFO_URL, SERVICE_HOST, userID));
        setToken(ManagerFactory.managerFactory().accountManager().getToken());
        executeGet();
    }

    /**
     * 服务器用户JSON（userID, loginName, name, email, sex, telephone, role, studentID）
     */
    public static UserInfo parseUser(JSONObject jo) {
        UserInfo user = new UserInfo();
        // A missing userID becomes -1; missing strings become empty and missing numbers 0.
        user.setUserID(jo.optInt("userID", -1));
        user.setUserName(jo.optString("loginName"));
        user.setName(jo.optString("name"));
        user.setEmail(jo.optString("email"));
        user.setStudentID(jo.optString("studentID"));
        user.setTelphone(jo.optString("telephone"));
        user.setRole(jo.optInt("role"));
        user.setSex(jo.optInt("sex"));
        return user;
    }

    @Override
    public boolean handleResponse(String response) {
        try {
            JSONObject jo = new JSONObject(response);
            if ("success".equals(jo.optString("result"))) {
                // getJSONObject throws when "user" is absent, which lands in the JSONException
                // branch and returns false.
                mUser = parseUser(jo.getJSONObject("user"));
                saveUser(mUser);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
            // The user was already parsed into mUser, so a failed save still returns true and the
            // caller gets the user.
            return true;
        }
        return false;
    }

    @Override
    public void handleSucceed() {
        mCallback.onRequestUserSuccessed(mUser);
    }

    @Override
    public void handleFail() {
        mCallback.onRequestUserFailed();
    }

}
