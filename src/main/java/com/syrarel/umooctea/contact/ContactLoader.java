/*
 * Fetches the current user's contacts from the server, keeps them in memory as named groups of
 * contacts, and also saves each contact to the local user table. requestContacts sets the URL and
 * token and starts a GET. handleResponse parses the body into the staging fields mNewContact and
 * mUsers without touching the visible model. handleSucceed then publishes the new model and calls
 * storeData, so getContact never exposes a half-parsed list. One instance per process is shared
 * through getLoader.
 */
package com.syrarel.umooctea.contact;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.table.UserInfo;
import com.syrarel.umooctea.contact.model.ContactGroup;
import com.syrarel.umooctea.contact.model.ContactModel;
import com.syrarel.umooctea.contact.model.ContactUser;
import com.syrarel.umooctea.loader.BaseLoader;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.user.loader.UserLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人：GET /user/contacts?userID=，结果保存在内存，联系人同时写入本地用户表
 */
public class ContactLoader extends BaseLoader {

    /**
     * Filled with SERVICE_HOST and then the user id, so id 42 gives the host followed by
     * "/user/contacts?userID=42".
     */
    private static final String CONTACTS_URL = "%s/user/contacts?userID=%s";
    private static ContactLoader mLoader;
    /**
     * Starts as an empty model, so getContact never returns null, even before any request has
     * finished.
     */
    private ContactModel mContact = new ContactModel();
    /**
     * Staging model from the last response that parsed; handleSucceed copies it into mContact.
     */
    private ContactModel mNewContact;
    /**
     * Flat list of the users parsed alongside mNewContact, which storeData writes to the database;
     * null until a response parses.
     */
    private List<UserInfo> mUsers;

    private ContactLoader(Context context) {
        super(context);
    }

    public static synchronized ContactLoader getLoader(Context context) {
        if (mLoader == null) {
            // The singleton keeps only the application context, so it does not hold on to the
            // activity that first asked for it.
            mLoader = new ContactLoader(context.getApplicationContext());
        }
        return mLoader;
    }

    public ContactModel getContact() {
        return mContact;
    }

    public void requestContacts(String userID) {
        setUrl(String.format(CONTACTS_URL, SERVICE_HOST, userID));
        setToken(ManagerFactory.managerFactory().accountManager().getToken());
        executeGet();
    }

    @Override
    public boolean handleResponse(String response) {
        try {
            JSONObject jo = new JSONObject(response);
            // Any result other than "success", including a missing key, fails without changing the
            // contacts already held.
            if (!"success".equals(jo.optString("result"))) {
                return false;
            }
            ContactModel contact = new ContactModel();
            List<UserInfo> users = new ArrayList<UserInfo>();
            // getJSONArray throws when "groups" or a group's "users" is missing; the catch below
            // then returns false and the old contacts stay.
            JSONArray groups = jo.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject groupJo = groups.getJSONObject(i);
                ContactGroup group = new ContactGroup(groupJo.optString("groupName"));
                JSONArray usersJa = groupJo.getJSONArray("users");
                for (int j = 0; j < usersJa.length(); j++) {
                    UserInfo user = UserLoader.parseUser(usersJa.getJSONObject(j));
                    users.add(user);
                    // Each user goes both to the flat list for the database and, as a lighter
                    // ContactUser, to its group's list.
                    group.getUsers().add(new ContactUser(user.getUserID(), user.getName(),
                            user.getUserName(), user.getRole(), user.getSex()));
                }
                contact.getGroups().add(group);
            }
            mNewContact = contact;
            mUsers = users;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void handleSucceed() {
        // storeData saves mUsers from the same parse, so this must run only after a successful
        // handleResponse.
        mContact = mNewContact;
        storeData();
    }

    @Override
    public void handleFail() {

    }

    @Override
    public void storeData() {
        try {
            UserLoader userLoader = new UserLoader(mContext);
            // A DbException ends the loop, so the users after the failing one are not saved in
            // that pass.
            for (UserInfo user : mUsers) {
                userLoader.saveUser(user);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
