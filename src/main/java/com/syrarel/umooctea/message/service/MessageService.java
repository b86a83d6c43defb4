/*
 * Forwards a chat message, passed as the "msg" parcelable extra of an intent, to
 * MessageLoader.sendMsg as a JSON object. onHandleIntent reads the message and chat types, calls
 * getReceiver to turn the chat target into user or class ids, and packs content, contentType,
 * conversationType and receiverIds. getReceiver uses the contact list, the logged-in account, the
 * group manager and the class manager for that lookup. As an IntentService it handles each intent
 * on a worker thread, one at a time. The group-chat branch also reads the static
 * ChatActivity.chatClass and ChatActivity.memberIds at the moment the intent is handled.
 */
package com.syrarel.umooctea.message.service;

import android.app.IntentService;
import android.content.Intent;

import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.contact.model.ContactModel;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.entity.UserInfo;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.activity.ChatActivity;
import com.syrarel.umooctea.message.loader.MessageLoader;
import com.syrarel.umooctea.message.manager.MessageManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends IntentService {
    public MessageService() {
        super("messageservice");
    }

    public MessageService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent has to carry the message under the key "msg".
        EMMessage msg = intent.getParcelableExtra("msg");
        try {
            EMMessage.Type type = msg.getType();
            EMMessage.ChatType chatType = msg.getChatType();

            JSONObject msgObj = new JSONObject();
            JSONObject message = new JSONObject();
            try {
                // getReceiver runs first for every chat type, so a DbException from the contact or
                // class lookup skips the JSON building and the send as a whole.
                String receiverId = getReceiver(msg);
                // Types other than text, voice and image add neither content nor contentType, so
                // message stays an empty object.
                if (type == EMMessage.Type.TXT) {
                    message.put("content", ((TextMessageBody) msg.getBody()).getMessage());
                    message.put("contentType", 0);
                } else if (type == EMMessage.Type.VOICE) {
                    // Voice and image carry the body's remote URL rather than local file data.
                    message.put("content", ((VoiceMessageBody) msg.getBody()).getRemoteUrl());
                    message.put("contentType", 1);
                } else if (type == EMMessage.Type.IMAGE) {
                    message.put("content", ((ImageMessageBody) msg.getBody()).getRemoteUrl());
                    message.put("contentType", 2);
                }

                JSONArray receiverIds = new JSONArray();
                // conversationType is 1 for single chat. It is 2 for group chat only while
                // ChatActivity.chatClass is null. Everything else is 3, including group chat with
                // chatClass set.
                if (chatType == EMMessage.ChatType.Chat) {
                    msgObj.put("conversationType", 1);
                    receiverIds.put(receiverId);
                } else if (chatType == EMMessage.ChatType.GroupChat && ChatActivity.chatClass == null) {
                    msgObj.put("receiverIds", receiverId);
                    msgObj.put("conversationType", 2);
                    // Entries equal to -1 in ChatActivity.memberIds are left out of receiverIds.
                    for (Integer i : ChatActivity.memberIds) {
                        if (i != -1) {
                            receiverIds.put(i);
                        }
                    }
                } else {
                    msgObj.put("conversationType", 3);
                    receiverIds.put(receiverId);
                }


                msgObj.put("message", message);
                msgObj.put("receiverIds", receiverIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A JSONException above is only printed, so this still sends an object that holds just
            // the fields put before the failure.
            MessageLoader.getInstance(getBaseContext()).sendMsg(msgObj);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the receiver string. For single chat it is the contact's user id for msg.getTo(). For
     * a temporary group it is the ids of the members other than the logged-in login name, each
     * followed by a comma, with ids of -1 skipped. For any other group it is the class id of the
     * class bound to the trimmed target, or the raw target when no class matches.
     */
    private String getReceiver(EMMessage msg) throws DbException {
        String receiver;
        ContactModel contact = ContactLoader.getLoader(getBaseContext()).getContact();
        if (msg.getChatType() == EMMessage.ChatType.Chat) {
            int userID = contact.getUserId(msg.getTo());
            receiver = "" + userID;
        } else {
            UserInfo userInfo = ManagerFactory.managerFactory().accountManager().getAccount();
            if (MessageManager.isTempGroup(msg.getTo())) {
                List<String> members = EMGroupManager.getInstance().getGroup(msg.getTo()).getMembers();
                StringBuffer receivers = new StringBuffer();
                // A null member list, or one with no other known members, gives an empty string.
                // Example: members [self, a, b] with ids 12 and 15 give "12,15,".
                if (members != null) {
                    for (String member : members) {
                        if (!userInfo.getLoginName().equals(member)) {
                            int userID = contact.getUserId(member);
                            if (userID != -1) {
                                receivers.append("" + userID).append(",");
                            }
                        }
                    }
                }
                receiver = receivers.toString();
            } else {
                Classes clazz = ManagerFactory.managerFactory().classManager().getClassesByGroupID(msg.getTo().trim());
                if (clazz != null) {
                    receiver = clazz.getClassID()+"";
                }else{
                    receiver = msg.getTo();
                }
            }
        }
        return receiver;
    }
}
