/*
 * initData reads the extras to choose the conversation id toChatUsername, the title and which
 * controls show. onResume reloads temporary group members into the static memberIds, rebuilds the
 * items and registers for new-message events. refresh is the single place that fills mItems:
 * system notification conversations fetch SysNotify rows from MessageManager, and other
 * conversations read local EMMessages. New-message events and send callbacks call refresh on the
 * UI thread.
 */
package com.syrarel.umooctea.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.cordova.WebActivity;
import com.syrarel.table.SysNotify;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.contact.model.ContactModel;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.message.manager.MessageManager;
import com.syrarel.umooctea.util.StringUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天：单聊（chatType 1, "userId"）、群聊（chatType 2, "groupId"，或班级群 "class"）。
 * 系统通知会话（sys_*）只读显示通知。
 */
public class ChatActivity extends BaseActivity implements EMEventListener, AdapterView.OnItemClickListener {

    /**
     * 班级群聊时为班级（"class"），临时群聊和单聊时为null
     */
    public static Serializable chatClass;
    /**
     * 临时群聊成员的userID（不在联系人中的为-1）
     */
    public static List<Integer> memberIds = new ArrayList<Integer>();

    /**
     * 2 means group chat and anything else a single chat; a missing extra reads as 1.
     */
    private int chatType;
    private String toChatUsername;
    /**
     * True only for the system ids that MessageActivity.getSysName recognises; such chats are
     * read-only.
     */
    private boolean isNotify;
    /**
     * Set in onPause so that onEvent skips refreshing while the screen is hidden; the listener
     * itself stays registered.
     */
    private boolean mPaused;
    private MessageManager mMessageManager;
    /**
     * Holds either SysNotify or EMMessage objects, so the adapter and the click handler check the
     * type of each item.
     */
    private List<Object> mItems = new ArrayList<Object>();
    private ChatAdapter mAdapter;
    private ListView mListView;
    private EditText mEditText;
    private TextView mTitle;

    /**
     * MessageActivity also uses this for its last-message preview. Any message type other than
     * text, voice or image gives an empty string.
     */
    public static String getMessageText(EMMessage msg) {
        switch (msg.getType()) {
            case TXT:
                return ((TextMessageBody) msg.getBody()).getMessage();
            case VOICE:
                return "[语音]";
            case IMAGE:
                return "[图片]";
            default:
                return "";
        }
    }

    /**
     * The count comes from the group's member list: 5 members gives "群聊(5人)".
     */
    public static String getGroupTitle(EMGroup group) {
        return "群聊(" + group.getMembers().size() + "人)";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mMessageManager = new MessageManager(this);
        findView();
        initData();
    }

    @Override
    public void findView() {
        mTitle = (TextView) findViewById(R.id.tv_midtext);
        findViewById(R.id.ib_leftview).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_confirm)).setText(R.string.msg_group_details);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.et_sendmessage);
        mListView = (ListView) findViewById(R.id.lv_chat);
        mAdapter = new ChatAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void initData() {
        // The static field is overwritten on every open, so a class from an earlier chat does not
        // carry over; it is null when the extra is absent.
        chatClass = getIntent().getSerializableExtra("class");
        chatType = getIntent().getIntExtra("chatType", 1);
        if (chatClass != null) {
            Classes clazz = (Classes) chatClass;
            // A class chat uses the class's group id as the conversation id.
            toChatUsername = clazz.getGroupID();
            mTitle.setText(clazz.getClassname());
            // 更新班级群聊成员
            mMessageManager.setMaintainClass(clazz.getClassID() + "", new MessageManager.MaintainClassManagerCallback() {
                @Override
                public void onSuccessed() {
                }

                @Override
                public void onFailed() {
                    Toast.makeText(ChatActivity.this, "班级群聊成员更新失败", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (chatType == 2) {
            // Only temporary group chats show the group details button.
            toChatUsername = getIntent().getStringExtra("groupId");
            findViewById(R.id.tv_confirm).setVisibility(View.VISIBLE);
        } else {
            toChatUsername = getIntent().getStringExtra("userId");
            // getSysName returns null for ordinary user ids, which then get a contact nickname as
            // the title.
            String sysName = MessageActivity.getSysName(toChatUsername);
            isNotify = sysName != null;
            mTitle.setText(isNotify ? sysName
                    : ContactLoader.getLoader(this).getContact().getNickName(toChatUsername));
            if (isNotify) {
                findViewById(R.id.ll_input).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Class chats and single chats skip this. memberIds gets a new list each time; if the
        // group is not found locally, the list stays empty and the title is left unchanged.
        if (chatType == 2 && chatClass == null) {
            EMGroup group = EMGroupManager.getInstance().getGroup(toChatUsername);
            memberIds = new ArrayList<Integer>();
            if (group != null) {
                mTitle.setText(getGroupTitle(group));
                ContactModel contact = ContactLoader.getLoader(this).getContact();
                for (String member : group.getMembers()) {
                    memberIds.add(contact.getUserId(member));
                }
            }
        }
        mPaused = false;
        refresh();
        // Only new-message events are requested, and onEvent casts its data on that basis.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    /**
     * The notification path fills mItems later, inside the callback, and returns at once. The
     * message path rebuilds mItems from the local conversation, clears its unread count and
     * scrolls to the last item.
     */
    private void refresh() {
        if (isNotify) {
            mMessageManager.getSysNotify(new MessageManager.SysNotifyCallback() {
                @Override
                public void onGetSysNotifyFailed() {
                }

                @Override
                public void onGetSysNotifySuccessed(List<SysNotify> notifies) {
                    mItems = new ArrayList<Object>(notifies);
                    mAdapter.notifyDataSetChanged();
                }
            }, toChatUsername);
            return;
        }
        mItems = new ArrayList<Object>();
        if (StringUtil.valid(toChatUsername)) {
            EMConversation conversation = EMChatManager.getInstance().getConversation(toChatUsername);
            if (conversation != null) {
                mItems.addAll(conversation.getAllMessages());
                // Resetting here clears the unread badge that MessageActivity shows for this
                // conversation.
                conversation.resetUnreadMsgCount();
            }
        }
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mItems.size() - 1);
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        EMMessage message = (EMMessage) event.getData();
        // An event refreshes the screen only when its sender or recipient is this conversation's
        // id, and only while the activity is not paused.
        if (!mPaused && toChatUsername != null && (toChatUsername.equals(message.getFrom())
                || toChatUsername.equals(message.getTo()))) {
            // The event may arrive off the UI thread, so the list update is posted with
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_leftview:
                finish();
                break;
            case R.id.tv_confirm:
                // Request code 1 is the one onActivityResult checks to close this chat after the
                // group is deleted.
                startActivityForResult(new Intent(this, GroupDetailsActivity.class)
                        .putExtra("groupId", toChatUsername), 1);
                break;
            case R.id.btn_send:
                sendText(mEditText.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    /**
     * Blank input (already trimmed) sends nothing. The group chat type is set only when chatType
     * is 2. The input is cleared before sending, and the list refreshes on both success and error.
     */
    private void sendText(String text) {
        if (text.length() == 0) {
            return;
        }
        EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
        if (chatType == 2) {
            msg.setChatType(EMMessage.ChatType.GroupChat);
        }
        msg.addBody(new TextMessageBody(text));
        msg.setReceipt(toChatUsername);
        mEditText.setText("");
        mMessageManager.sendMessage(msg, new MessageManager.SendMessageCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }

            @Override
            public void onError(int code, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ChatActivity.this, "发送失败：" + error, Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 群聊已删除并退出
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = mItems.get(position);
        // Only notification items with an open URL that passes StringUtil.valid open a web page;
        // message items do nothing.
        if (item instanceof SysNotify && StringUtil.valid(((SysNotify) item).getOpenUrl())) {
            startActivity(new Intent(this, WebActivity.class).putExtra("weburl",
                    ((SysNotify) item).getOpenUrl()));
        }
    }

    class ChatAdapter extends BaseAdapter {
        /**
         * This prints month-day and time, for example "03-07 14:05".
         */
        private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatActivity.this).inflate(
                        R.layout.message_chat_item, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.tv_name);
            TextView content = (TextView) convertView.findViewById(R.id.tv_content);
            Object item = mItems.get(position);
            boolean isSend = false;
            if (item instanceof SysNotify) {
                SysNotify notify = (SysNotify) item;
                name.setText(notify.getTitle() + "  " + mFormat.format(notify.getNotifyDate()));
                content.setText(notify.getContent());
            } else {
                EMMessage msg = (EMMessage) item;
                // A message whose sender equals the current user's id is treated as sent: it shows
                // the user's own name and is aligned right.
                isSend = mUser.getUserID().equals(msg.getFrom());
                String sender = isSend ? mUser.getName()
                        : ContactLoader.getLoader(ChatActivity.this).getContact().getNickName(msg.getFrom());
                name.setText(sender + "  " + mFormat.format(new Date(msg.getMsgTime())));
                content.setText(getMessageText(msg));
            }
            ((LinearLayout) convertView).setGravity(isSend ? Gravity.RIGHT : Gravity.LEFT);
            return convertView;
        }
    }
}
