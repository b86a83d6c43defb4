/*
 * Drives the messaging screens end to end under Robolectric against the stub SchoolServer from
 * Screens. Each test signs in, feeds in chat messages or push notices, taps through the
 * conversation list, chat, contact picker and group details screens, and then checks rows, toasts
 * and what the server recorded. The helpers share the server and application fields, and home()
 * has to run first so the chat login and the contacts are loaded before anything reads them.
 * Sending is checked in two steps: the chat screen starts MessageService, and mirrored() then runs
 * that service by hand and reads back what it posted.
 */
package com.syrarel.umooctea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.PersonalActivity;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.message.activity.ChatActivity;
import com.syrarel.umooctea.message.activity.GroupDetailsActivity;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.activity.MessageActivity;
import com.syrarel.umooctea.message.loader.MessageLoader;
import com.syrarel.umooctea.message.activity.SelectContactActivity;
import com.syrarel.umooctea.message.service.MessageService;
import com.syrarel.umooctea.message.utils.SharedPreferencesUtils;
import com.syrarel.table.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

import cn.jpush.android.api.JPushInterface;
import stub.server.SchoolServer;

/** Messages: conversation list, chat, temp groups, system notices, contacts, class chat and the red dot. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest
{
    /**
     * Tests read this server's requests() log and its messages() list to see what the app sent.
     */
    private final SchoolServer server = Screens.server();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The home screen once the chat login and the contacts are in. */
    private MainActivity home()
    {
        MainActivity home = Screens.home();
        // Blocks until there is a chat user and the contact loader holds at least one group, so
        // later steps that read either one see loaded data.
        Screens.waitFor(() -> EMChatManager.getInstance().getCurrentUser() != null
                && !ContactLoader.getLoader(app).getContact().getGroups().isEmpty());
        return home;
    }

    /** The chat service delivering a text to the signed-in user. */
    private static void receive(String from, String group, String text, long time)
    {
        // Builds an incoming text message and hands it to the chat manager as if it had arrived.
        EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        msg.setFrom(from);
        // A null group gives a one-to-one message from the sender; otherwise the message is marked
        // as group chat, with the group id as its receipt.
        if (group != null)
        {
            msg.setChatType(EMMessage.ChatType.GroupChat);
            msg.setReceipt(group);
        }
        msg.addBody(new TextMessageBody(text));
        // The explicit time decides ordering in the conversation list, which is why callers pass
        // staggered timestamps.
        msg.setMsgTime(time);
        EMChatManager.getInstance().receive(msg);
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child, so it works
     * even when the list was never measured; id names the TextView inside that row.
     */
    private static String text(ListView list, int position, int id)
    {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position)
    {
        // Uses a freshly built row as the clicked view and the position as both position and row
        // id, so the list's item-click listener fires without layout.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Runs the MessageService the app started last, as Android would, and returns what the server stored. */
    private JSONObject mirrored() throws Exception
    {
        // Drains every started-service intent and keeps the last one aimed at MessageService;
        // intents for other services are dropped along the way.
        Intent intent = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
            if (MessageService.class.getName().equals(i.getComponent().getClassName()))
                intent = i;
        // The size before the run is the index where the new record will land, so get(before)
        // reads exactly this run's message; with 2 stored, the wait ends at 3 and index 2 is read.
        int before = server.messages().size();
        // Calling create and then startCommand with flags 0 and start id 1 runs the service once,
        // as the system would after startService.
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
        Screens.waitFor(() -> server.messages().size() > before);
        return new JSONObject(server.messages().get(before));
    }

    private static ChatActivity send(ChatActivity chat, String text, ListView list, int count)
    {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        // The new row appears later, so the helper polls for the expected row count instead of
        // waiting a fixed time.
        Screens.waitFor(() -> list.getAdapter().getCount() == count);
        return chat;
    }

    /** The chat button of a class row on the home screen's first tab. */
    private static View classChat(MainActivity home, int position)
    {
        ViewPager pager = home.findViewById(R.id.pager);
        // Waits until the pager has built its first page and that page's card list has more than
        // position rows; only then is a row built and its chat control returned.
        Screens.waitFor(() -> pager.getChildCount() > 0
                && ((ListView) pager.getChildAt(0).findViewById(R.id.cardList)).getAdapter().getCount() > position);
        ListView classes = pager.getChildAt(0).findViewById(R.id.cardList);
        return classes.getAdapter().getView(position, null, classes).findViewById(R.id.class_chat_rel);
    }

    /** On the contact picker: searches for a name and taps the single result. */
    private static void search(SelectContactActivity select, String name)
    {
        ((EditText) select.findViewById(R.id.et_search)).setText(name);
        ListView found = select.findViewById(R.id.lv_search);
        // Exactly one hit is required before tapping, so an ambiguous name fails here instead of
        // selecting the wrong contact.
        assertEquals(1, found.getAdapter().getCount());
        click(found, 0);
    }

    /** On the contact picker: taps the first contact of the first group (英语一班: 赵六). */
    private static void pickFirst(SelectContactActivity select)
    {
        ExpandableListView contacts = select.findViewById(R.id.elv_contact);
        // Expanding group 0 puts its children into the flattened adapter, where position 0 is the
        // group header and position 1 is its first child; hence index 1.
        contacts.expandGroup(0);
        contacts.performItemClick(contacts.getAdapter().getView(1, null, contacts), 1, 0);
    }

    /** From the home screen: messages, start a chat with 赵六 and 王五, confirm: the new group's chat. */
    private ChatActivity groupChat(MainActivity home)
    {
        // The message screen's confirm control opens the picker. One contact is picked from the
        // list and one by search, and checkedUsers must hold exactly ids 2004 and 2003 before
        // confirming creates the group.
        messages(home).findViewById(R.id.tv_confirm).performClick();
        SelectContactActivity select = Screens.open(SelectContactActivity.class);
        pickFirst(select);
        search(select, "王五");
        assertEquals(new HashSet<>(Arrays.asList("2004", "2003")), select.checkedUsers);
        select.findViewById(R.id.tv_confirm).performClick();
        return Screens.open(ChatActivity.class);
    }

    private MessageActivity messages(MainActivity home)
    {
        home.findViewById(R.id.menu_message_layout).performClick();
        return Screens.open(MessageActivity.class);
    }

    @Test
    public void conversationListPutsTheNewestFirstWithUnreadCounts() throws Exception
    {
        MainActivity home = home();
        // Creates a temp group with one invited member, marked by the description that the
        // group-chat test later checks.
        String temp = EMGroupManager.getInstance().createPublicGroup("临时", "syrarel_lei_temp_group",
                new String[] {"2002"}, false).getGroupId();
        long now = System.currentTimeMillis();
        // Timestamps are staggered so the temp-group message at now-1000 is the newest and the two
        // direct messages from 2001 are the oldest.
        receive("2001", null, "早上好", now - 3000);
        receive("2001", null, "在吗", now - 2000);
        receive("2004", "100000000013", "班级群消息", now - 1500);
        receive("2002", temp, "大家好", now - 1000);
        // Runs the main-thread work posted by the incoming messages before the list is opened.
        ShadowLooper.idleMainLooper();

        ListView list = messages(home).findViewById(R.id.lv_conversation);
        Screens.waitFor(() -> list.getAdapter().getCount() >= 2);
        // The temp group comes first and shows 2 people, creator plus the one member. The
        // class-group message at now-1500 is in neither of the first two rows.
        assertEquals("群聊(2人)", text(list, 0, R.id.tv_name));
        assertEquals("张三", text(list, 1, R.id.tv_name));
        assertEquals("在吗", text(list, 1, R.id.tv_content));
        // Two unread messages from 2001 give a count of 2, and the newer text is the row's
        // preview.
        assertEquals("2", text(list, 1, R.id.tv_unread));

        click(list, 1);
        ChatActivity chat = Screens.open(ChatActivity.class);
        ListView lines = chat.findViewById(R.id.lv_chat);
        assertEquals("张三", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("早上好", text(lines, 0, R.id.tv_content));
        // Opening the chat resets that conversation's unread count to 0.
        assertEquals(0, EMChatManager.getInstance().getConversation("2001").getUnreadMsgCount());
    }

    @Test
    public void classChatSendsATextThatTheServiceMirrorsToTheServer() throws Exception
    {
        MainActivity home = home();
        classChat(home, 0).performClick();
        ChatActivity chat = Screens.open(ChatActivity.class);
        assertEquals("英语一班", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());
        ListView lines = chat.findViewById(R.id.lv_chat);

        // Tapping send with an empty input must add no row.
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(0, lines.getAdapter().getCount());
        send(chat, "请交作业", lines, 1);
        assertEquals("请交作业", text(lines, 0, R.id.tv_content));
        EMConversation group = EMChatManager.getInstance().getConversation("100000000011");
        assertEquals(1, group.getAllMessages().size());

        JSONObject stored = mirrored();
        // The mirrored record has conversation type 3, content type 0 and a receivers array
        // compared as its JSON text, one string element.
        assertEquals(3, stored.getInt("conversationType"));
        assertEquals("请交作业", stored.getJSONObject("message").getString("content"));
        assertEquals(0, stored.getJSONObject("message").getInt("contentType"));
        assertEquals("[\"11\"]", stored.getJSONArray("receiverIds").toString());
    }

    @Test
    public void anAcceptedSendIsReportedAndEachAccountKeepsItsOwnMessageStore() throws Exception
    {
        MainActivity home = home();
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read, since captured locals must be effectively final.
        boolean[] accepted = new boolean[1];
        MessageLoader.getInstance(app).setCallback(new MessageLoader.MessageLoaderCallback()
        {
            public void onSendSuccessed()
            {
                accepted[0] = true;
            }

            public void onSendFailed()
            {
            }
        });
        classChat(home, 0).performClick();
        ChatActivity chat = Screens.open(ChatActivity.class);
        send(chat, "请交作业", chat.findViewById(R.id.lv_chat), 1);
        mirrored();
        // The success callback is only expected once the service has run.
        Screens.waitFor(() -> accepted[0]);

        ManagerFactory.managerFactory().performLogout();
        Screens.home("teacher2");
        MessageLoader store = MessageLoader.getInstance(app);
        // Under the teacher2 account the store starts with no message for class 21; one is then
        // added with its fields set through ReflectionHelpers.
        assertNull(store.queryLastMessageByClassID(21));
        Message fromStudent = new Message();
        ReflectionHelpers.setField(fromStudent, "receiverID", 21);
        ReflectionHelpers.setField(fromStudent, "senderID", 2006);
        ReflectionHelpers.setField(fromStudent, "status", 3);
        store.addMessage(fromStudent);
        ManagerFactory.managerFactory().performLogout();
        home();
        // Signing back in as the default account must not see the message added under teacher2, so
        // each account keeps its own store.
        assertNull(MessageLoader.getInstance(app).queryLastMessageByClassID(21));
    }

    @Test
    public void aNewMessageSetsTheRedDotAndAClassChatUpdatesItsMembers()
    {
        MainActivity home = home();
        View dot = home.findViewById(R.id.menu_message_unread);
        messages(home);
        // Opening the message screen hides the dot; a message arriving while home is shown makes
        // it visible again.
        assertEquals(View.GONE, dot.getVisibility());
        receive("2003", null, "老师好", System.currentTimeMillis());
        Screens.waitFor(() -> dot.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper();
        messages(home);
        assertEquals(View.GONE, dot.getVisibility());
        // The read uses a default of true, so false means the app wrote the flag for user 1001
        // when the messages were opened.
        assertFalse(SharedPreferencesUtils.getMsgRed(app, "1001", true));

        classChat(home, 1).performClick();
        Screens.open(ChatActivity.class);
        // Opening the second class's chat requests the member update for class 12, and the absence
        // of any toast means no error was reported.
        Screens.waitFor(() -> server.requests().contains("GET /class/updateGroupchatUser/12"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsMakeATempGroupThatGrowsListsItsMembersAndIsDeleted() throws Exception
    {
        ChatActivity chat = groupChat(home());
        String id = chat.getIntent().getStringExtra("groupId");
        // Three people: the signed-in user plus the two picked contacts.
        assertEquals("群聊(3人)", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());
        assertEquals("syrarel_lei_temp_group", EMGroupManager.getInstance().getGroup(id).getDescription());
        send(chat, "大家好", chat.findViewById(R.id.lv_chat), 1);
        JSONObject stored = mirrored();
        assertEquals(2, stored.getInt("conversationType"));
        JSONArray receivers = stored.getJSONArray("receiverIds");
        // Receivers are compared as a set of ints, because their order in the array is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(2004, 2003)),
                new HashSet<>(Arrays.asList(receivers.getInt(0), receivers.getInt(1))));

        chat.findViewById(R.id.tv_confirm).performClick();
        GroupDetailsActivity details = Screens.open(GroupDetailsActivity.class);
        GridView members = details.findViewById(R.id.gv_members);
        // Three members give 4 cells; tapping index 3 opens the picker, so that last cell is the
        // one that adds members.
        assertEquals(4, members.getAdapter().getCount());
        assertEquals("王老师", ((TextView) members.getAdapter().getView(0, null, members)
                .findViewById(R.id.tv_name)).getText().toString());
        members.performItemClick(null, 3, 3);
        SelectContactActivity select = Screens.open(SelectContactActivity.class);
        search(select, "李四");
        select.findViewById(R.id.tv_confirm).performClick();
        Screens.waitFor(select::isFinishing);
        assertEquals(4, EMGroupManager.getInstance().getGroup(id).getMembers().size());
        // A new details screen built from the same intent shows the grown count; the existing
        // instance is not re-read.
        assertEquals("群聊(4人)", ((TextView) Robolectric.buildActivity(GroupDetailsActivity.class,
                details.getIntent()).setup().get().findViewById(R.id.tv_midtext)).getText().toString());

        details.findViewById(R.id.btn_exit_grp).performClick();
        Screens.waitFor(details::isFinishing);
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(chat).getNextStartedActivityForResult()).requestCode != 1);
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(chat.isFinishing());
        assertNull(EMGroupManager.getInstance().getGroup(id));
    }

    @Test
    public void pushedNoticesAreListedNewestFirstAndMarkedRead() throws Exception
    {
        MainActivity home = home();
        JPushInterface.push(app, "放假通知", "国庆放假", "{\"type\":1,\"id\":\"n2\"}");
        ShadowLooper.idleMainLooper();
        // The 2 ms pause gives the second notice a strictly later time, so the newest-first order
        // is deterministic.
        Thread.sleep(2);
        JPushInterface.push(app, "开学通知", "九月开学", "{\"type\":1,\"id\":\"n3\",\"openUrl\":\"http://apps.example/n3.html\"}");
        JPushInterface.push(app, "作业", "完成第一课练习", "{\"type\":2,\"id\":\"h1\"}");
        ShadowLooper.idleMainLooper();

        ListView list = messages(home).findViewById(R.id.lv_conversation);
        Screens.waitFor(() -> list.getAdapter().getCount() >= 2);
        assertEquals("系统通知", text(list, 0, R.id.tv_name));
        // At least 2 unread, because both type 1 notices land in the system-notice conversation.
        assertTrue(Integer.parseInt(text(list, 0, R.id.tv_unread)) >= 2);
        click(list, 0);
        ChatActivity notices = Screens.open(ChatActivity.class);
        ListView items = notices.findViewById(R.id.lv_chat);
        Screens.waitFor(() -> items.getAdapter().getCount() >= 2);
        assertEquals("九月开学", text(items, 0, R.id.tv_content));
        assertTrue(text(items, 0, R.id.tv_name).startsWith("开学通知"));
        assertEquals("国庆放假", text(items, 1, R.id.tv_content));
        // Notices are read-only, so the input bar is hidden and opening them clears the unread
        // count.
        assertEquals(View.GONE, notices.findViewById(R.id.ll_input).getVisibility());
        assertEquals(0, EMChatManager.getInstance().getConversation("sys_notify_user").getUnreadMsgCount());
        click(items, 0);
        // Tapping a notice that has openUrl starts a screen that receives that URL in the weburl
        // extra.
        assertEquals("http://apps.example/n3.html", Screens.nextStarted().getStringExtra("weburl"));

        // The type 2 push lands in a separate homework conversation instead of the notice list.
        EMConversation homework = EMChatManager.getInstance().getConversation("sys_homework_user");
        assertEquals("完成第一课练习", ChatActivity.getMessageText(homework.getLastMessage()));
    }

    @Test
    public void aContactOpensItsProfileReadOnlyFromTheServer()
    {
        MainActivity home = home();
        assertTrue(server.requests().contains("GET /user/contacts?userID=1001"));
        assertEquals("英语一班", ContactLoader.getLoader(app).getContact().getGroups().get(0).getName());
        groupChat(home).findViewById(R.id.tv_confirm).performClick();
        GroupDetailsActivity details = Screens.open(GroupDetailsActivity.class);
        GridView members = details.findViewById(R.id.gv_members);
        // Index 1 in the member grid is the picked student whose profile is opened.
        members.performItemClick(null, 1, 1);
        PersonalActivity profile = Screens.open(PersonalActivity.class);
        TextView email = profile.findViewById(R.id.tv_email1);
        // The profile fills in only after the server replies, so the test waits for the email
        // text.
        Screens.waitFor(() -> email.getText().length() > 0);
        assertEquals("s2004@school.example", email.getText().toString());
        assertEquals("s2004", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("赵六", ((TextView) profile.findViewById(R.id.tv_realname1)).getText().toString());
        assertEquals("女", ((TextView) profile.findViewById(R.id.sex1)).getText().toString());
        // The rep1 view is hidden, and the request log has to show a user-info fetch for 2004.
        assertEquals(View.GONE, profile.findViewById(R.id.rep1).getVisibility());
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /user/info") && r.contains("2004")));
    }

    @Test
    public void aClassWithoutAChatGroupReportsTheMemberUpdateAndSendErrors()
    {
        MainActivity home = Screens.home("teacher2");
        // Waits until the chat login has switched to user 1002.
        Screens.waitFor(() -> "1002".equals(EMChatManager.getInstance().getCurrentUser()));

        classChat(home, 1).performClick();
        ChatActivity chat = Screens.open(ChatActivity.class);
        assertEquals("数学二班", ((TextView) chat.findViewById(R.id.tv_midtext)).getText().toString());
        // For this class the member update fails and a toast says so, after the request for class
        // 22 has been sent.
        Screens.waitFor(() -> "班级群聊成员更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().contains("GET /class/updateGroupchatUser/22"));

        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好");
        chat.findViewById(R.id.btn_send).performClick();
        Screens.waitFor(() -> "发送失败：班级关系未维护到环信！".equals(ShadowToast.getTextOfLatestToast()));
        // A failed send adds no row and starts no MessageService, so nothing is mirrored.
        assertEquals(0, ((ListView) chat.findViewById(R.id.lv_chat)).getAdapter().getCount());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
            assertFalse(MessageService.class.getName().equals(i.getComponent().getClassName()));
    }
}
