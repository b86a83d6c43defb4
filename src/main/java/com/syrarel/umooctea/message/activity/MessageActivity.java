/*
 * onResume asks MessageManager for the conversations and replaces the list in the callback, so the
 * screen reloads each time it is shown. Each row is labelled by kind: a system notification id, a
 * group, or a contact. A tap opens ChatActivity with the chatType and id extras that
 * ChatActivity.initData reads. getSysName is the shared rule, also used by ChatActivity, for
 * telling the three notification ids apart.
 */
package com.syrarel.umooctea.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.contact.model.ContactUser;
import com.syrarel.umooctea.message.manager.MessageManager;
import com.syrarel.umooctea.message.utils.UserUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息列表：系统通知、临时群聊、单聊
 */
public class MessageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private MessageManager mMessageManager;
    /**
     * The adapter reads this field directly, so replacing it must be followed by
     * notifyDataSetChanged.
     */
    private List<EMConversation> mConversations = new ArrayList<EMConversation>();
    private ConversationAdapter mAdapter;

    /**
     * 系统通知会话的名称，不是系统通知时返回null
     */
    public static String getSysName(String from) {
        // Exactly three fixed ids are recognised; any other id, and null, gives null.
        if ("sys_notify_user".equals(from)) {
            return "系统通知";
        } else if ("sys_homework_user".equals(from)) {
            return "作业通知";
        } else if ("sys_exam_user".equals(from)) {
            return "考试通知";
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        mMessageManager = new MessageManager(this);
        findView();
    }

    @Override
    public void findView() {
        ((TextView) findViewById(R.id.tv_midtext)).setText("消息");
        findViewById(R.id.ib_leftview).setOnClickListener(this);
        TextView start = (TextView) findViewById(R.id.tv_confirm);
        start.setText(R.string.msg_start_chat);
        start.setVisibility(View.VISIBLE);
        start.setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.lv_conversation);
        listView.setEmptyView(findViewById(R.id.tv_empty));
        mAdapter = new ConversationAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMessageManager.getMsgNotifyConversation(new MessageManager.ConversationCallback() {
            @Override
            public void onSuccessed(List<EMConversation> conversations) {
                // The callback's list is kept as it is, not copied.
                mConversations = conversations;
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_leftview:
                finish();
                break;
            case R.id.tv_confirm:
                startActivity(new Intent(this, SelectContactActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EMConversation conversation = mConversations.get(position);
        Intent intent = new Intent(this, ChatActivity.class);
        // For a group conversation the user name is the group id, so it goes in the "groupId"
        // extra. A system notification conversation is not a group, so it opens as chatType 1, and
        // ChatActivity then detects it by id.
        if (conversation.isGroup()) {
            intent.putExtra("chatType", 2);
            intent.putExtra("groupId", conversation.getUserName());
        } else {
            intent.putExtra("chatType", 1);
            intent.putExtra("userId", conversation.getUserName());
        }
        startActivity(intent);
    }

    class ConversationAdapter extends BaseAdapter {
        private SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm");

        @Override
        public int getCount() {
            return mConversations.size();
        }

        @Override
        public Object getItem(int position) {
            return mConversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MessageActivity.this).inflate(
                        R.layout.message_conversation_item, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView name = (TextView) convertView.findViewById(R.id.tv_name);
            TextView content = (TextView) convertView.findViewById(R.id.tv_content);
            TextView time = (TextView) convertView.findViewById(R.id.tv_time);
            TextView unread = (TextView) convertView.findViewById(R.id.tv_unread);

            EMConversation conversation = mConversations.get(position);
            String username = conversation.getUserName();
            String sysName = getSysName(username);
            // System ids are checked first, so they never go through the group or contact lookup.
            if (sysName != null) {
                name.setText(sysName);
                UserUtils.setSysNoticeAvatar(sysName, icon);
            } else if (conversation.isGroup()) {
                EMGroup group = EMGroupManager.getInstance().getGroup(username);
                // A group missing from the local cache shows its raw id instead of a member count.
                name.setText(group == null ? username : ChatActivity.getGroupTitle(group));
                icon.setImageResource(R.drawable.group_icon);
            } else {
                // A non-group id is looked up as a contact; if it is not found, the row shows
                // "未知用户" with fixed avatar arguments.
                ContactUser user = ContactLoader.getLoader(MessageActivity.this).getContact().getUser(username);
                if (user != null) {
                    name.setText(user.getName());
                    UserUtils.setUserAvatar(user.getRole(), user.getSex(), icon);
                } else {
                    name.setText("未知用户");
                    UserUtils.setUserAvatar(0, 1, icon);
                }
            }

            // A conversation without messages shows blank content and time.
            EMMessage last = conversation.getLastMessage();
            content.setText(last == null ? "" : ChatActivity.getMessageText(last));
            time.setText(last == null ? "" : mFormat.format(new Date(last.getMsgTime())));
            int count = conversation.getUnreadMsgCount();
            // The badge is hidden at 0, but its text is still updated.
            unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            unread.setText("" + count);
            return convertView;
        }
    }
}
