/*
 * Gives callers one call per user request: requestUser builds a fresh UserLoader each time, so
 * parallel requests keep their own callbacks, and forwards its success or failure to the caller's
 * Callback. If opening the local database fails, the DbException goes to onDbException and no
 * request is sent. Only onRequestUserSuccessed, onRequestUserFailed and onDbException are called
 * from this class.
 */
package com.syrarel.user.manager;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.table.UserInfo;
import com.syrarel.umooctea.manager.BaseManager;
import com.syrarel.user.loader.UserLoader;

import java.util.List;

public class UserManager extends BaseManager {

    public interface Callback {
        void onRequestUserSuccessed(UserInfo user);

        void onRequestUserFailed();

        void onRequestUsersSuccessed(List<UserInfo> users);

        void onRequestUsersFailed();

        void onDbException(DbException e);
    }

    public UserManager(Context context) {
        super(context);
    }

    public void requestUser(int userID, final Callback callback) {
        try {
            new UserLoader(mContext).requestUser(userID, new UserLoader.UserLoaderCallback() {
                @Override
                public void onRequestUserSuccessed(UserInfo user) {
                    callback.onRequestUserSuccessed(user);
                }

                @Override
                public void onRequestUserFailed() {
                    callback.onRequestUserFailed();
                }
            });
        } catch (DbException e) {
            callback.onDbException(e);
        }
    }

    @Override
    public void onDestroy() {

    }
}
