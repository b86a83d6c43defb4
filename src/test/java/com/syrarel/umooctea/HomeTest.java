/*
 * Robolectric tests of the home screen, run against the SchoolServer stub, whose request log is
 * the main evidence. Each test instance records the log length when it is built, and count()
 * counts matching request lines logged after that point. Most tests open home through
 * Screens.home() and use tabs() to wait for the class tabs. They then click views, fire chat or
 * group listener callbacks, or send key events. Assertions read the next started activity, toasts,
 * dialogs, cache entries and further request counts, so server, chat, push, ManagerFactory and
 * ACache state all shape the outcome.
 */
package com.syrarel.umooctea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.GroupChangeListener;
import com.syrarel.cordova.WebActivity;
import com.syrarel.umooctea.activity.LoginActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.PersonalActivity;
import com.syrarel.umooctea.activity.SettingActivity;
import com.syrarel.umooctea.attendance.ui.AttendanceActivity;
import com.syrarel.umooctea.contact.ContactLoader;
import com.syrarel.umooctea.core.ACache;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.group.ui.view.LoadingPage;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.menu.ClassManagerActivity;
import com.syrarel.umooctea.message.activity.MessageActivity;
import com.syrarel.umooctea.myclass.ClassAllApActivity;
import com.syrarel.umooctea.mycourses.ui.activity.MyCoursesActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.SchoolServer;

/** The home screen: session restore, classes by year, drawer, push and contacts, update prompt, sign-out paths. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    /**
     * The stub server from Screens. Tests read its request log, post archive changes to it, and
     * one test switches its forced-update flag.
     */
    private final SchoolServer server = Screens.server();

    /**
     * Request lines as the server logs them: the method, then the path with its query. count()
     * compares whole strings, so the user ID in the query must match exactly.
     */
    private static final String CLASSES = "GET /class/classDetailList?userID=1001";
    private static final String CONTACTS = "GET /user/contacts?userID=1001";

    /**
     * JUnit builds a new instance for each test method, so this is the log length when that test
     * starts. Requests made later inside the test, including those from Screens.home(), are all
     * counted.
     */
    private final int before = server.requests().size();

    /** How many times the app sent this request during the test. */
    private long count(String request)
    {
        List<String> all = new ArrayList<>(server.requests());
        return all.subList(before, all.size()).stream().filter(request::equals).count();
    }

    private static TabLayout tabs(MainActivity home)
    {
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Tabs are built only after the class list arrives, so this waits for at least one tab.
        // Tests that expect no running classes do not call this helper.
        Screens.waitFor(() -> tabs.getTabCount() > 0);
        return tabs;
    }

    @Test
    public void aStoredSessionLogsInAgainSignsInToChatAndOpensHome()
    {
        Screens.home();
        Screens.server();
        // Relaunching with the session that home() stored logs in again. With the login made by
        // home() itself, the count reaches two. The wait also proves the chat login finished as
        // user 1001.
        Screens.launch();
        Screens.waitFor(() -> "1001".equals(EMChatManager.getInstance().getCurrentUser()));
        Screens.open(MainActivity.class);
        assertEquals(2, count("POST /user/login"));
    }

    @Test
    public void offlineTheStoredSessionOpensHomeAtOnceAndARefusedLoginGoesToTheLoginScreen()
    {
        Screens.home();
        Screens.server();
        // The current network info is kept so it can be restored later; setting it to null makes
        // the app see no connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Screens.launch();
        Screens.open(MainActivity.class);
        // Offline, home opens from the stored session without sending a login, so the count stays
        // at the one made by home().
        assertEquals(1, count("POST /user/login"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Changing the stored password makes the next login fail, and the app is expected to route
        // to LoginActivity instead of home.
        ManagerFactory.managerFactory().accountManager().getUser().setPassword("changed");
        Screens.launch();
        Screens.open(LoginActivity.class);
        assertEquals(2, count("POST /user/login"));
    }

    @Test
    public void homeShowsTheRunningClassesOneTabPerYear()
    {
        MainActivity home = Screens.home();
        TabLayout tabs = tabs(home);
        // Two years of running classes give two tabs, the newer year first. Each label pads the
        // year with three spaces on both sides.
        assertEquals(2, tabs.getTabCount());
        assertEquals("   2016年   ", tabs.getTabAt(0).getText().toString());
        assertEquals("   2015年   ", tabs.getTabAt(1).getText().toString());
        assertEquals(1, count(CLASSES));
        assertEquals(View.VISIBLE, home.findViewById(R.id.class_manager_hint).getVisibility());
        ViewPager pager = home.findViewById(R.id.pager);
        // The pager's second child holds one class card, whose name and student count are read
        // from its adapter view.
        ListView list = pager.getChildAt(1).findViewById(R.id.cardList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("英语三班", ((TextView) row.findViewById(R.id.classname)).getText().toString());
        assertEquals("3 学生", ((TextView) row.findViewById(R.id.classtudentsize)).getText().toString());

        // My class reloads the list. The wait needs both a second class request and the old page
        // view being detached, which shows the pages were rebuilt.
        home.findViewById(R.id.menu_item_myclass).performClick();
        View shown = pager.getChildAt(1);
        Screens.waitFor(() -> count(CLASSES) == 2 && pager.indexOfChild(shown) < 0);
        // Every rebuilt page must hold at least one class again.
        for (int page = 0; page < pager.getChildCount(); page++)
        {
            ListView again = pager.getChildAt(page).findViewById(R.id.cardList);
            assertTrue(again.getAdapter().getCount() > 0);
        }
    }

    /** Archives (or brings back) the class on the server, as the class settings do. */
    private void archive(int classID, boolean archived) throws Exception
    {
        // Posts an empty body to the stub server directly, not through the app. The home screen
        // sees the change only after its next reload; the 200 check confirms the server accepted
        // it.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(server.url()
                + (archived ? "class/archive" : "class/unarchive") + "?classID=" + classID).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(new byte[0]);
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void theTabsFollowTheYearsWhenEveryClassIsArchivedAndBack() throws Exception
    {
        MainActivity home = Screens.home();
        TabLayout tabs = tabs(home);
        // Archiving classes 11, 12 and 13 leaves no running class, so the reload must hide the
        // pager area and remove every tab.
        for (int c : new int[] {11, 12, 13})
            archive(c, true);
        home.findViewById(R.id.menu_item_myclass).performClick();
        Screens.waitFor(() -> home.findViewById(R.id.viewpage_parent).getVisibility() == View.GONE);
        assertEquals(0, tabs.getTabCount());
        // Unarchiving the same classes brings back the two year tabs after another reload.
        for (int c : new int[] {11, 12, 13})
            archive(c, false);
        home.findViewById(R.id.menu_item_myclass).performClick();
        Screens.waitFor(() -> tabs.getTabCount() == 2);
    }

    @Test
    public void noRunningClassShowsTheEmptyPageWhichReloadsWhenPulled()
    {
        // User s2007 has no running class, so home shows the empty loading page instead of the
        // pager.
        MainActivity home = Screens.home("s2007");
        Screens.waitFor(() -> count("GET /class/classDetailList?userID=2007") == 1);
        LoadingPage empty = home.findViewById(R.id.loadpage_view);
        SwipeRefreshLayout pull = empty.getNullRefresh();
        Screens.waitFor(() -> pull.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.viewpage_parent).getVisibility());
        // The hint is INVISIBLE rather than GONE, so it keeps its layout space.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.class_manager_hint).getVisibility());

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        Screens.waitFor(() -> count("GET /class/classDetailList?userID=2007") == 2);
    }

    @Test
    public void eachDrawerItemOpensItsScreen()
    {
        MainActivity home = Screens.home();
        tabs(home);
        home.findViewById(R.id.header_imageview).performClick();
        Screens.open(PersonalActivity.class);
        home.findViewById(R.id.menu_item_course).performClick();
        Screens.open(MyCoursesActivity.class);
        home.findViewById(R.id.menu_item_homework).performClick();
        // Homework opens the web container with this exact URL, including the doubled slash.
        assertEquals("http://apps.example//static/view/pages/homework.html",
                Screens.open(WebActivity.class).getIntent().getStringExtra("weburl"));
        home.findViewById(R.id.menu_item_attendance).performClick();
        // Attendance opens with class 11 passed as a serializable extra under the key class.
        assertEquals(11, ((Classes) Screens.open(AttendanceActivity.class).getIntent()
                .getSerializableExtra("class")).getClassID());
        home.findViewById(R.id.menu_message_layout).performClick();
        Screens.open(MessageActivity.class);
        home.findViewById(R.id.menu_item_setting).performClick();
        Screens.open(SettingActivity.class);
        home.findViewById(R.id.class_manager_textview).performClick();
        Screens.open(ClassAllApActivity.class);
        home.findViewById(R.id.class_manager).performClick();
        // The class manager receives the pending application count as applySum. A missing extra
        // would read as the default 0 and fail the check.
        assertEquals(3, Screens.open(ClassManagerActivity.class).getIntent().getIntExtra("applySum", 0));
    }

    @Test
    public void pushGetsTheAliasAndTagsAndTheContactsAreLoaded()
    {
        Screens.home();
        // Push registration sets the alias to the user ID. The tags are one per class, including
        // class 14, plus one for the organisation; the set comparison ignores their order.
        Screens.waitFor(() -> "1001".equals(JPushInterface.getAlias()));
        assertEquals(new HashSet<>(Arrays.asList("class_11", "class_12", "class_13", "class_14", "org_1")),
                JPushInterface.getTags());
        ContactLoader contacts = ContactLoader.getLoader(RuntimeEnvironment.getApplication());
        // Contacts load in the background into four groups from a single contacts request.
        Screens.waitFor(() -> contacts.getContact().getGroups().size() == 4);
        assertEquals(1, count(CONTACTS));
        assertEquals("英语一班", contacts.getContact().getGroups().get(0).getName());
    }

    @Test
    public void aNewerVersionIsOfferedAndOkDownloadsIt() throws Exception
    {
        Screens.home();
        // The update check shows its prompt asynchronously, so the test polls for the latest
        // dialog.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("1.1 版本：修复了一些问题。",
                ((TextView) prompt.findViewById(R.id.umeng_update_content)).getText().toString());
        // A normal update keeps the cancel button visible.
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.umeng_update_id_cancel).getVisibility());
        prompt.findViewById(R.id.umeng_update_id_ok).performClick();
        // The one-element array lets the lambda keep the intent it took. Polling continues until a
        // started intent has the VIEW action, which is the install request for the download.
        Intent[] install = new Intent[1];
        Screens.waitFor(() -> (install[0] = Screens.nextStarted()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals(1, count("GET /app/umooc.apk"));
        // The install intent's data path names the downloaded file, whose bytes must equal what
        // the server served for the apk path.
        assertEquals("PK stand-in apk", new String(Files.readAllBytes(Paths.get(install[0].getData().getPath()))));
    }

    @Test
    public void aForcedUpdateCannotBeCancelledOrDismissedWithBack()
    {
        // The flag is cleared in finally, so an exception from home() cannot leave it set on the
        // shared server.
        server.forceUpdate(true);
        try
        {
            Screens.home();
        }
        finally
        {
            server.forceUpdate(false);
        }
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, prompt.findViewById(R.id.umeng_update_id_cancel).getVisibility());
        // Both halves of a back press are sent, and the forced prompt must still be showing
        // afterwards.
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(prompt.isShowing());
    }

    @Test
    public void signedInElsewhereReturnsToTheLoginScreen()
    {
        MainActivity home = Screens.home();
        tabs(home);
        // Disconnect code -1023 starts no screen, while -1014 is treated as signed in elsewhere
        // and ends the session.
        EMChatManager.getInstance().disconnect(-1023);
        assertNull(Screens.nextStarted());
        EMChatManager.getInstance().disconnect(-1014);
        assertEquals("帐号在其他地方登录", ShadowToast.getTextOfLatestToast());
        Screens.open(LoginActivity.class);
        assertTrue(home.isFinishing());
        // Signing out this way clears both the stored user and the chat user.
        assertNull(ManagerFactory.managerFactory().accountManager().getUser());
        assertNull(EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void groupEventsReloadTheClassesAndContacts() throws Exception
    {
        MainActivity home = Screens.home();
        tabs(home);
        // Waiting for the chat login and the first contacts load fixes the starting counts: one
        // class request and one contacts request.
        Screens.waitFor(() -> "1001".equals(EMChatManager.getInstance().getCurrentUser()) && count(CONTACTS) == 1);
        List<GroupChangeListener> app = EMGroupManager.getInstance().getGroupChangeListeners();
        EMGroup known = EMGroupManager.getInstance().createPublicGroup("英语一班", "", new String[0], false);
        // An invitation for a group ID the chat manager does not know causes no reload. One for
        // the created group causes exactly one more class request; this is checked as exactly 2
        // after waiting for at least 2.
        app.forEach(l -> l.onInvitationReceived("unknown", "其他", "2001", ""));
        app.forEach(l -> l.onInvitationReceived(known.getGroupId(), "英语一班", "2001", ""));
        Screens.waitFor(() -> count(CLASSES) >= 2);
        assertEquals(2, count(CLASSES));
        // Removal, destruction and an accepted application each reload both the classes and the
        // contacts once.
        app.forEach(l -> l.onUserRemoved(known.getGroupId(), "英语一班"));
        Screens.waitFor(() -> count(CLASSES) == 3 && count(CONTACTS) == 2);
        app.forEach(l -> l.onGroupDestroy(known.getGroupId(), "英语一班"));
        Screens.waitFor(() -> count(CLASSES) == 4 && count(CONTACTS) == 3);
        app.forEach(l -> l.onApplicationAccept(known.getGroupId(), "英语一班", "2001"));
        Screens.waitFor(() -> count(CLASSES) == 5 && count(CONTACTS) == 4);
        // The connection listeners are read through a private field. Another home screen, created
        // and then destroyed, must leave both listener totals as they were.
        List<?> connection = ReflectionHelpers.getField(EMChatManager.getInstance(), "connectionListeners");
        int listeners = app.size() + connection.size();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();   // a home screen made again and closed
        assertEquals(listeners, app.size() + connection.size());
    }

    @Test
    public void backTwiceSavesTheClassCourseMapAndLeaves()
    {
        MainActivity home = Screens.home();
        tabs(home);
        // The class-course map is absent while home is open. The first back press only shows a
        // toast; the second finishes the screen and writes the map to the cache.
        assertNull(ACache.getCache().getAsObject("yearclasscourse"));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再点一次退出~", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
        assertNotNull(ACache.getCache().getAsObject("yearclasscourse"));
    }
}
