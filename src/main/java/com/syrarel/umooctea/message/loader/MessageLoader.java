/*
 * Handles chat messages for the logged-in account. It sends messages to the server, asks the
 * server to update a class's group-chat users, and keeps messages in a per-account SQLite database
 * opened through xUtils DbUtils. getInstance shares one instance per login name. Each request
 * method sets mRequestType before executing, and handleResponse, handleSucceed and handleFail
 * branch on it, so every outcome is read against the request last started on this instance. The
 * other methods query and update stored Message rows directly.
 */
package com.syrarel.umooctea.message.loader;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.table.Message;
import com.syrarel.table.UserInfo;
import com.syrarel.umooctea.loader.BaseLoader;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.model.LastMessageModel;
import com.syrarel.umooctea.util.LogUtil;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.user.loader.UserLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageLoader extends BaseLoader {

    /**
     * These constants are the request kinds stored in mRequestType. The URL templates take the
     * service host first and, for maintenance, the class id second: the host plus class 7 gives
     * "<host>/class/updateGroupchatUser/7".
     */
    private final int REQUEST_MESSAGE_TYPE = 1;
    private final int SEND_MESSAGE_TYPE = 2;
    private final String SEND_MESSAGE_URL = "%s/messages";
    private final int MAINTAIN_CLASS_TYPE = 3;
    private final String MAINTAIN_CLASS_URL = "%s/class/updateGroupchatUser/%s";

    private MaintainLoaderCallback maintainLoaderCallback;
    private MessageLoaderCallback mCallback;
    private ReceiveMessageLoaderCallback mReceiveCallback;
    private Message mMessage;
    private DbUtils mDbUtils;
    /**
     * The shared instance handed out by getInstance; its mLoginName decides whether it still
     * matches the current account.
     */
    private static MessageLoader mSingle;
    private int mMessageId;
    private String mLoginName;

    public MessageLoader(Context context) throws DbException {
        super(context);
        String loginname = ManagerFactory.managerFactory().accountManager()
                .getLoginName();
        mLoginName = loginname;
        // Each account gets its own database file named after its login name, so login "user1"
        // opens "user1_db". The table is created at once so that later queries do not fail on a
        // missing table.
        mDbUtils = DbUtils.create(context, loginname + "_db");
        mDbUtils.createTableIfNotExist(Message.class);

    }

    /**
     * The first call's context and login name build the instance. Later calls return it and ignore
     * their context, until another account logs in: then a new instance opens that account's
     * database.
     */
    public static MessageLoader getInstance(Context context) throws DbException {
        if (mSingle == null || !StringUtil.eqStr(mSingle.mLoginName,
                ManagerFactory.managerFactory().accountManager().getLoginName())) {
            mSingle = new MessageLoader(context);
        }
        return mSingle;
    }

    public void maintainLoader(MaintainLoaderCallback maintainLoaderCallback) {
        // Must be set before setMaintainClass, because the maintenance branches of handleSucceed
        // and handleFail call it directly.
        this.maintainLoaderCallback = maintainLoaderCallback;
    }

    public interface MaintainLoaderCallback {
        public void onMaintainSuccessed();

        public void onMaintainFailed();
    }

    public interface MessageLoaderCallback {
        public void onSendSuccessed();

        public void onSendFailed();
    }

    public interface ReceiveMessageLoaderCallback {
        public void onReceiveSuccessed();

        public void onReceiveFailed();
    }

    public void setCallback(MessageLoaderCallback callback) {
        mCallback = callback;
    }

    public void setReceiveCallback(ReceiveMessageLoaderCallback callback) {
        mReceiveCallback = callback;
    }

    public void setMessageID(int msgID) {
        mMessageId = msgID;
    }

    public void setMaintainClass(String classId) {
        // The type is set before the GET starts so that the response handlers take the maintenance
        // branch.
        mRequestType = MAINTAIN_CLASS_TYPE;
        setUrl(String.format(MAINTAIN_CLASS_URL, SERVICE_HOST, classId));
        executeGet();
    }

    public void sendMsg(JSONObject msgJson) {

        mRequestType = SEND_MESSAGE_TYPE;
        mUrl = String.format(SEND_MESSAGE_URL, SERVICE_HOST);
        setUrl(mUrl);
        // Sending carries the account token; the JSON object is posted in its string form,
        // unchanged.
        setToken(ManagerFactory.managerFactory().accountManager().getToken());
        String postBody = msgJson.toString();
        executePost(postBody);
    }

    public void setMessage(Message message) {
        mMessage = message;
    }


    @Override
    public boolean handleResponse(String response) {


        switch (mRequestType) {
            case SEND_MESSAGE_TYPE:
                LogUtil.err(response);
                // The server accepts a message with "result" "success".
                try {
                    // Malformed JSON reaches the break and yields false, as does any other result
                    // value.
                    return "success".equals(new JSONObject(response).optString("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_MESSAGE_TYPE:
                try {
                    parseAndSaveMessage(response);
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case MAINTAIN_CLASS_TYPE:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws when the key is missing or is not a boolean; the exception
                    // is caught and the method returns false.
                    boolean isSuccess = jsonObject.getBoolean("success");
                    if (isSuccess) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        return false;
    }


    @Override
    public void handleSucceed() {

        switch (mRequestType) {
            case REQUEST_MESSAGE_TYPE:

                break;
            case MAINTAIN_CLASS_TYPE:
                maintainLoaderCallback.onMaintainSuccessed();
                break;
            case SEND_MESSAGE_TYPE:
                // Send callbacks are optional and are skipped when unset.
                if (mCallback != null) {
                    mCallback.onSendSuccessed();
                }
                break;
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleFail() {
        switch (mRequestType) {
            case REQUEST_MESSAGE_TYPE:

                break;
            case MAINTAIN_CLASS_TYPE:
                maintainLoaderCallback.onMaintainFailed();
                break;
            case SEND_MESSAGE_TYPE:
                if (mCallback != null) {
                    mCallback.onSendFailed();
                }
                break;
        }

    }

    @Override
    public void handleDestroy() {

    }

    @Override
    public void storeData() {

    }

    @Override
    public void restoreData() {

    }

    private void parseAndSaveMessage(String response) throws JSONException {
    }

    /**
     * Picks the newest message (highest id) sent to this class by someone other than the current
     * user, with scope 0 and status 3, then adds its sender's name and role. Returns null when the
     * class has no such message; the sender must exist, as it is not null-checked.
     */
    public LastMessageModel queryLastMessageByClassID(int classID) throws DbException {
        LastMessageModel messageModel = new LastMessageModel();
        int userID = ManagerFactory.managerFactory().accountManager().getUserId();
        // Sorting by id in descending order makes findFirst return the highest id: among matching
        // ids 5, 9 and 12, message 12 is used.
        Message message = mDbUtils.findFirst(Selector.from(Message.class)
                .where("receiverID", "=", classID).and("scope", "=", 0).and("status", "=", 3)
                .and("senderID", "!=", userID).orderBy("id", true));
        if (message == null) {
            return null;
        }
        int senderID = message.getSenderID();
        // The sender's name and role come from UserLoader, not from the message row.
        UserLoader userLoader = new UserLoader(mContext);
        UserInfo user = userLoader.findUserByUserID(senderID);
        messageModel.setMessage(message.getContent());
        messageModel.setMsgType(message.getType());
        messageModel.setSendUserName(user.getUserName());
        messageModel.setUserRole(user.getRole());
        return messageModel;
    }

    public void queryMessages() {

    }

    public void addMessage(Message message) throws DbException {
        mDbUtils.save(message);
    }

    public void delConversationByID(int conversationID) throws DbException {
        // Removes every row of the conversation outright.
        mDbUtils.delete(Message.class, WhereBuilder.b("conversationID",
                "=", conversationID));
    }

    public void delMessage(Message message) throws DbException {
        // Deletion here only sets status 0 and writes that one column, so the row stays in the
        // table, unlike in delConversationByID.
        message.setStatus(0);
        mDbUtils.update(message, "status");
    }

    public void updateStatus(Message message) throws DbException {
        mDbUtils.update(message, "status");
    }

    public void updateClassMessageReaded(int classID) throws DbException {
        // Sets status 4 on every row addressed to the class, whatever its current status; classID
        // is an int, so only a number goes into the concatenated SQL.
        mDbUtils.execNonQuery("update m_message_tab set status = 4 where receiverID = " + classID);
    }

    public void updateUserMessageReaded(int sendUserID) throws DbException {
        // Works like the class version but matches on the sender, covering every message from that
        // user.
        mDbUtils.execNonQuery("update m_message_tab set status = 4 where senderID = " + sendUserID);
    }

    private void saveOrUpdateMsg(Message message) throws DbException {
        // Counts the rows with the same msgID to tell whether the message is already stored.
        Selector selector = Selector.from(Message.class).where("msgID", "=", message.getMsgID());
        long count = mDbUtils.count(selector);
        if (count > 0) {
        }
    }
}
