package com.syrarel.umooctea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.message.activity.ChatActivity;
import com.syrarel.umooctea.message.activity.MessageActivity;
import com.syrarel.umooctea.message.service.MessageService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import stub.server.SchoolServer;

/** Messages: conversation list, chat, temp groups, system notices, contacts, class chat and the red dot. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
    private final SchoolServer server = Screens.server();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The home screen once the chat login and the contacts are in. */
    private MainActivity home()
    {
        MainActivity home = Screens.home();
        Screens.waitFor(() -> EMChatManager.getInstance().getCurrentUser() != null
                && !ContactLoader.getLoader(app).getContact().getGroups().isEmpty());
        return home;
    }

    /** The chat service delivering a text to the signed-in user. */
    private static void receive(String from, String group, String text, long time)
    {
        EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        msg.setFrom(from);
        if (group != null)
        {
            msg.setChatType(EMMessage.ChatType.GroupChat);
            msg.setReceipt(group);
        }
        msg.addBody(new TextMessageBody(text));
        msg.setMsgTime(time);
        EMChatManager.getInstance().receive(msg);
    }

    private static String text(ListView list, int position, int id)
    {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position)
    {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Runs the MessageService the app started last, as Android would, and returns what the server stored. */
    private JSONObject mirrored() throws Exception
    {
        Intent intent = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
            if (MessageService.class.getName().equals(i.getComponent().getClassName()))
                intent = i;
        int before = server.messages().size();
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
        Screens.waitFor(() -> server.messages().size() > before);
        return new JSONObject(server.messages().get(before));
    }

    private static ChatActivity send(ChatActivity chat, String text, ListView list, int count)
    {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        Screens.waitFor(() -> list.getAdapter().getCount() == count);
        return chat;
    }

    /** The chat button of a class row on the home screen's first tab. */
    private static View classChat(MainActivity home, int position)
    {
        ViewPager pager = home.findViewById(R.id.pager);
        Screens.waitFor(() -> pager.getChildCount() > 0
                && ((ListView) pager.getChildAt(0).findViewById(R.id.cardList)).getAdapter().getCount() > position);
        ListView classes = pager.getChildAt(0).findViewById(R.id.cardList);
        return classes.getAdapter().getView(position, null, classes).findViewById(R.id.class_chat_rel);
    }

    private MessageActivity messages(MainActivity home)
    {
        home.findViewById(R.id.menu_message_layout).performClick();
        return Screens.open(MessageActivity.class);
    }

    @Test
    public void conversationListPutsNoticesFirstThenNewestWithUnreadCounts() throws Exception
    {
        MainActivity home = home();
        String temp = EMGroupManager.getInstance().createPublicGroup("临时", "syrarel_lei_temp_group",
                new String[] {"2002"}, false).getGroupId();
        long now = System.currentTimeMillis();
        receive("2001", null, "早上好", now - 3000);
        receive("2001", null, "在吗", now - 2000);
        receive("2004", "100000000013", "班级群消息", now - 1500);
        receive("2002", temp, "大家好", now - 1000);
        JPushInterface.push(app, "停课通知", "明天停课", "{\"type\":1,\"id\":\"n1\"}");
        ShadowLooper.idleMainLooper();

        ListView list = messages(home).findViewById(R.id.lv_conversation);
        Screens.waitFor(() -> list.getAdapter().getCount() >= 3);
        assertEquals("系统通知", text(list, 0, R.id.tv_name));
        assertEquals("明天停课", text(list, 0, R.id.tv_content));
        assertEquals("群聊(2人)", text(list, 1, R.id.tv_name));
        assertEquals("张三", text(list, 2, R.id.tv_name));
        assertEquals("在吗", text(list, 2, R.id.tv_content));
        assertEquals("2", text(list, 2, R.id.tv_unread));

        click(list, 2);
        ChatActivity chat = Screens.open(ChatActivity.class);
        ListView lines = chat.findViewById(R.id.lv_chat);
        assertEquals("张三", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("早上好", text(lines, 0, R.id.tv_content));
        assertEquals(0, EMChatManager.getInstance().getConversation("2001").getUnreadMsgCount());

        click(list, 0);
        ChatActivity notices = Screens.open(ChatActivity.class);
        ListView items = notices.findViewById(R.id.lv_chat);
        Screens.waitFor(() -> items.getAdapter().getCount() == 1);
        assertEquals("明天停课", text(items, 0, R.id.tv_content));
        assertEquals(View.GONE, notices.findViewById(R.id.ll_input).getVisibility());
    }

    @Test
    public void classChatSendsATextThatTheServiceMirrorsToTheServer() throws Exception
    {
        MainActivity home = home();
        classChat(home, 0).performClick();
        ChatActivity chat = Screens.open(ChatActivity.class);
        assertEquals("英语一班", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());
        ListView lines = chat.findViewById(R.id.lv_chat);

        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(0, lines.getAdapter().getCount());
        send(chat, "请交作业", lines, 1);
        assertEquals("请交作业", text(lines, 0, R.id.tv_content));
        EMConversation group = EMChatManager.getInstance().getConversation("100000000011");
        assertEquals(1, group.getAllMessages().size());

        JSONObject stored = mirrored();
        assertEquals(3, stored.getInt("conversationType"));
        assertEquals("请交作业", stored.getJSONObject("message").getString("content"));
        assertEquals(0, stored.getJSONObject("message").getInt("contentType"));
        assertEquals("[\"11\"]", stored.getJSONArray("receiverIds").toString());
    }

    @Test
    public void aNewMessageSetsTheRedDotAndAClassChatUpdatesItsMembers()
    {
        MainActivity home = home();
        View dot = home.findViewById(R.id.menu_message_unread);
        assertEquals(View.GONE, dot.getVisibility());
        receive("2003", null, "老师好", System.currentTimeMillis());
        Screens.waitFor(() -> dot.getVisibility() == View.VISIBLE);
        messages(home);
        assertEquals(View.GONE, dot.getVisibility());
        assertFalse(app.getSharedPreferences("messagCconfig", 0).getBoolean("1001", true));

        classChat(home, 1).performClick();
        Screens.open(ChatActivity.class);
        Screens.waitFor(() -> server.requests().contains("GET /class/updateGroupchatUser/12"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
