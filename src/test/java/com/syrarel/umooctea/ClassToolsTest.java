/*
 * Drives the home screen under Robolectric against the stub school server and checks each tool
 * reached from a class row: the progress page through the course picker, the course plug-in that
 * page calls, attendance, shake grouping, vote and test history, and class chat. The helpers
 * repeat a user's taps. row builds one row view of a year tab, and pickCourse and tool start from
 * that row. Screens opens the next activity and polls with waitFor until asynchronous data
 * arrives. Several tests change cached classes, the ACache choice or the server's records, then
 * rebuild a row to see the effect.
 */
package com.syrarel.umooctea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrarel.cordova.WebActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.SelectCourseActivity;
import com.syrarel.umooctea.attendance.ui.Attendance1Activity;
import com.syrarel.umooctea.attendance.ui.AttendanceActivity;
import com.syrarel.umooctea.classtest.ui.activity.TestSubmitedActivity;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.group.ui.activity.ShakeGroupActivity;
import com.syrarel.umooctea.message.activity.ChatActivity;
import com.syrarel.umooctea.vote.ui.activity.VoteHistoryListActivity;
import com.syrarel.umooctea.core.ACache;
import com.syrarel.umooctea.manager.ManagerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stub.server.SchoolServer;

/** Class tools from a class row on the home screen: progress page, attendance, grouping, votes, tests, chat. */
@RunWith(RobolectricTestRunner.class)
public class ClassToolsTest
{
    /**
     * Screens.server() supplies the stub server; the attendance test reads the attendances it has
     * recorded.
     */
    private final SchoolServer server = Screens.server();

    {
        // course packages go to the external storage's .lei folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The row of the year tab (0 = newest) at the position, as the home list shows it. */
    static View row(MainActivity home, int tab, int position)
    {
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Waiting for at least one tab keeps getChildAt(tab) from running before the pager's pages
        // exist.
        Screens.waitFor(() -> tabs.getTabCount() > 0);
        ListView list = ((ViewPager) home.findViewById(R.id.pager)).getChildAt(tab).findViewById(R.id.cardList);
        // A null convertView makes the adapter inflate a new row from current data, so tests call
        // row again after changing a class to see the change.
        return list.getAdapter().getView(position, null, list);
    }

    /** The first class's progress button, then the online course in the course picker: the progress page. */
    private static WebActivity pickCourse(MainActivity home)
    {
        row(home, 0, 0).findViewById(R.id.class_schedule_rel).performClick();
        SelectCourseActivity select = Screens.open(SelectCourseActivity.class);
        ListView courses = select.findViewById(R.id.course_listview);
        // The picker fills its list asynchronously; the first class has two courses, the online
        // one at position 0 and the package course at position 1.
        Screens.waitFor(() -> courses.getAdapter().getCount() == 2);
        assertEquals(View.GONE, select.findViewById(R.id.remind_no_courseactive).getVisibility());
        View course = courses.getAdapter().getView(0, null, courses);
        assertEquals("大学英语在线课程", ((TextView) course.findViewById(R.id.course_title_textview)).getText().toString());
        // Tapping an online course's title opens the web page directly instead of expanding a
        // lesson list as the package course does.
        course.findViewById(R.id.course_title_textview).performClick();
        WebActivity web = Screens.open(WebActivity.class);
        // The picker finishes itself once a course is chosen, so it is not left on the back stack.
        assertTrue(select.isFinishing());
        return web;
    }

    @Test
    public void progressPicksACourseOnceThenOpensTheProgressPage()
    {
        MainActivity home = Screens.home();
        WebActivity web = pickCourse(home);
        // The activity's WebView is the first child of the content view.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://apps.courseware.example//static/view/pages/progress.html", shadowOf(page).getLastLoadedUrl());
        // The choice is kept in one cached map keyed "year;classID": year 2016 and class 11 give
        // "2016;11", holding the course id and lesson index.
        HashMap<?, ?> stored = (HashMap<?, ?>) ((HashMap<?, ?>) ACache.getCache().getAsObject("yearclasscourse")).get("2016;11");
        assertEquals(4001, stored.get("courseID"));
        assertEquals(0, stored.get("lessonIndex"));

        // With a course stored for this class, a second tap skips the picker, so WebActivity opens
        // at once; the URL is read from the intent's "weburl" extra.
        row(home, 0, 0).findViewById(R.id.class_schedule_rel).performClick();
        web = Screens.open(WebActivity.class);
        assertEquals("https://apps.course-platform.example//static/view/pages/progress.html",
                web.getIntent().getStringExtra("weburl"));
    }

    @Test
    public void aCoursePickerRowRecycledForAnotherCourseStartsClosed()
    {
        MainActivity home = Screens.home();
        row(home, 0, 0).findViewById(R.id.class_schedule_rel).performClick();
        ListView all = Screens.open(SelectCourseActivity.class).findViewById(R.id.course_listview);
        Screens.waitFor(() -> all.getAdapter().getCount() == 2);
        // Position 1 is the package course; tapping its title fetches its lessons and then shows
        // their list.
        View zip = all.getAdapter().getView(1, null, all);
        zip.findViewById(R.id.course_title_textview).performClick();
        View lessons = zip.findViewById(R.id.lessons_listview);
        Screens.waitFor(() -> lessons.getVisibility() == View.VISIBLE);
        // Handing the expanded view back as convertView for position 0 checks that a recycled row
        // has its lesson list hidden again.
        assertEquals(View.GONE, all.getAdapter().getView(0, zip, all).findViewById(R.id.lessons_listview).getVisibility());
    }

    /** How many progress loops of the course plug-in wait on the main looper. */
    private static int audioLoops(PluginManager bridge)
    {
        // Reads the bridge's private plugin map, takes the CourseListener plug-in and then its
        // private handler, which posts the progress loop's messages.
        Object handler = ReflectionHelpers.getField(((Map<?, ?>) ReflectionHelpers.getField(bridge, "plugins"))
                .get("CourseListener"), "mHandler");
        int loops = 0;
        // Walks the main looper's pending messages as a linked list (mMessages, then each next)
        // and counts those for that handler with what 0.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next"))
            if (m.getTarget() == handler && m.what == 0)
                loops++;
        return loops;
    }

    /** Plays the progress page's part: each of its calls to the plug-in through the activity's bridge. */
    @Test
    public void thePageCallsEachActionOfTheCoursePlugin() throws Exception
    {
        WebActivity web = pickCourse(Screens.home());
        // The activity's own PluginManager is used, so calls reach the same plug-in instance the
        // page would.
        PluginManager bridge = ReflectionHelpers.getField(web, "mPluginManager");
        // Reports the choice that pickCourse stored: course 4001, class 11, lesson 0, year 2016.
        assertEquals("{\"courseID\":\"4001\",\"classID\":11,\"lessonIndex\":0,\"year\":2016}",
                call(bridge, "getClassCourseLesson", "[]").getMessage().toString());
        // a handled action is no invalid one
        assertEquals(0, call(bridge, "setClassCourseLesson", "[\"4002\",13,1,2015]").getStatus());
        // setClassCourseLesson takes [courseID, classID, lessonIndex, year], so this call stores
        // lesson 1 under key "2015;13".
        assertEquals(1, ManagerFactory.managerFactory().classManager().getYearClassCourseMap().get("2015;13").get("lessonIndex").intValue());
        assertEquals("{\"courseID\":\"4002\",\"classID\":13,\"lessonIndex\":1,\"year\":2015}",
                call(bridge, "getClassCourseLesson", "[]").getMessage().toString());
        assertEquals("[{\"courseID\":\"4001\",\"name\":\"大学英语在线课程\",\"courseType\":4},"
                + "{\"courseID\":\"4002\",\"name\":\"英语听说（课件包）\",\"courseType\":1}]",
                call(bridge, "getCourse", "[\"11\"]").getMessage().toString());
        // The device flag reads 0 until a call with one argument sets it; a call with no arguments
        // reads it back.
        assertEquals(0, call(bridge, "device", "[]").getMessage());
        call(bridge, "device", "[1]");
        assertEquals(1, call(bridge, "device", "[]").getMessage());
        // the course is fetched first, then the page is asked to reload its list
        assertEquals(0, call(bridge, "responselist", "[\"4002\",0,0]").getStatus());
        WebView page = ReflectionHelpers.getField(web, "mWebView");
        // The page is told to reload by loading a javascript: URL into the WebView, so the last
        // loaded URL shows it.
        Screens.waitFor(() -> "javascript:reloadAudioRecord()".equals(shadowOf(page).getLastLoadedUrl()));
        // Once fetched, the course has an empty list to report.
        assertEquals("[]", call(bridge, "responselist", "[\"4002\",0,0]").getMessage().toString());
        String audio = "http://media-cloud.example/course/4001/a.mp3";
        // ShadowMediaPlayer needs media info for the data source before it can prepare; 3000 is
        // the duration the play result reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
        CallbackContext play = call(bridge, "play", "[\"" + audio + "\"]");
        // the plug-in sets its prepared listener after prepareAsync, on the pool's thread: let it
        ThreadPoolExecutor pool = (ThreadPoolExecutor) bridge.getThreadPool();
        while (pool.getCompletedTaskCount() < pool.getTaskCount())
            Thread.sleep(5);
        // The play callback stays at status 0 until the prepared listener reports.
        Screens.waitFor(() -> play.getStatus() != 0);
        assertEquals("{\"status\":1,\"total_duration\":3000}", play.getMessage().toString());
        assertEquals(0, call(bridge, "pause", "[]").getStatus());
        // playing on after the pause keeps a single progress loop
        call(bridge, "play", "[\"" + audio + "\"]");
        while (pool.getCompletedTaskCount() < pool.getTaskCount())
            Thread.sleep(5);
        // Pausing and playing again must not post a second progress message.
        assertEquals(1, audioLoops(bridge));
        assertEquals(200, call(bridge, "stop", "[]").getMessage());
    }

    private static CallbackContext call(PluginManager bridge, String action, String args)
    {
        // The callback id is the plug-in name followed by the action, so each action gets its own
        // id.
        return bridge.exec("CourseListener", action, args, "CourseListener" + action);
    }

    /** The tools button of the first class, then one item of its tools popup. */
    private static void tool(MainActivity home, int item)
    {
        // The tools button shows a popup; the application shadow returns the popup shown most
        // recently.
        row(home, 0, 0).findViewById(R.id.class_apply_rel).performClick();
        PopupWindow tools = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tools.getContentView().findViewById(item).performClick();
    }

    @Test
    public void attendanceStartsStaysPendingWithTheBadgeAndEnds()
    {
        MainActivity home = Screens.home();
        // No attendance is pending yet, so the row's badge is hidden.
        assertEquals(View.GONE, row(home, 0, 0).findViewById(R.id.apply_unreadcount).getVisibility());
        tool(home, R.id.pop_dm);
        AttendanceActivity start = Screens.open(AttendanceActivity.class);
        start.findViewById(R.id.attendance_button).performClick();
        Attendance1Activity roll = Screens.open(Attendance1Activity.class);
        ListView students = roll.findViewById(R.id.attendance_listview);
        Screens.waitFor(() -> students.getAdapter() != null);
        // Three students are listed, none signed in yet, and the server has recorded the new
        // attendance.
        assertEquals(3, students.getAdapter().getCount());
        assertEquals("赵六    未签到", students.getAdapter().getItem(0));
        assertEquals(1, server.attendances().size());
        // The row rebuilt after the start shows one pending attendance on its badge.
        assertEquals("1", ((TextView) row(home, 0, 0).findViewById(R.id.apply_unreadcount)).getText().toString());
        assertEquals(View.VISIBLE, row(home, 0, 0).findViewById(R.id.apply_unreadcount).getVisibility());

        // With an attendance pending, the same tool opens the roll screen directly instead of the
        // start screen.
        tool(home, R.id.pop_dm);
        roll = Screens.open(Attendance1Activity.class);
        roll.findViewById(R.id.attendance_button).performClick();
        // Ending the attendance adds an endTime to the server's record before the toast appears
        // and the badge hides.
        Screens.waitFor(() -> server.attendances().get(0).has("endTime"));
        Screens.waitFor(() -> "考勤已结束".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, row(home, 0, 0).findViewById(R.id.apply_unreadcount).getVisibility());
    }

    @Test
    public void groupingVotesAndTestsShowTheirClassesData()
    {
        MainActivity home = Screens.home();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The grouping screen listens to an accelerometer, so the shadow sensor manager must have
        // one to deliver events to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        tool(home, R.id.pop_fz);
        ShakeGroupActivity group = Screens.open(ShakeGroupActivity.class);
        // The hint text is set once the screen is ready for a shake.
        Screens.waitFor(() -> "摇一摇手机，随机分组".equals(((TextView) group.findViewById(R.id.shake_hint)).getText().toString()));
        ((EditText) group.findViewById(R.id.shake_group_count)).setText("2");
        // An x value of 30 counts as a shake here and splits the class into the 2 groups just
        // entered.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {30, 0, 0}).build());
        ListView groups = group.findViewById(R.id.shake_group_listview);
        assertEquals(2, groups.getAdapter().getCount());
        assertTrue(groups.getAdapter().getItem(0).toString().startsWith("第1组: "));

        tool(home, R.id.pop_tp);
        ListView votes = Screens.open(VoteHistoryListActivity.class).findViewById(R.id.tool_listview);
        Screens.waitFor(() -> votes.getAdapter() != null);
        assertEquals(2, votes.getAdapter().getCount());
        // Each history row is a map with two lines: the title, then the date and vote count.
        assertEquals("期中复习方式", ((Map<?, ?>) votes.getAdapter().getItem(0)).get("line1"));
        assertEquals("2016-09-15  2人已投票", ((Map<?, ?>) votes.getAdapter().getItem(0)).get("line2"));

        tool(home, R.id.pop_test);
        ListView tests = Screens.open(TestSubmitedActivity.class).findViewById(R.id.tool_listview);
        Screens.waitFor(() -> tests.getAdapter() != null);
        assertEquals(1, tests.getAdapter().getCount());
        // The test row's second line shows submissions against the class size: 2 of 3.
        assertEquals("已提交 2/3", ((Map<?, ?>) tests.getAdapter().getItem(0)).get("line2"));
    }

    @Test
    public void chatOpensTheClassGroupUnlessTheClassIsArchived()
    {
        MainActivity home = Screens.home();
        row(home, 0, 0).findViewById(R.id.class_chat_rel).performClick();
        ChatActivity chat = Screens.open(ChatActivity.class);
        // The intent carries chat type 2 and the class whose group id selects the conversation.
        assertEquals(2, chat.getIntent().getIntExtra("chatType", 0));
        assertEquals("100000000011", ((Classes) chat.getIntent().getSerializableExtra("class")).getGroupID());

        // a row shown before its class was archived
        ReflectionHelpers.setField(ManagerFactory.managerFactory().classManager().getClassesByClassID(11), "life", 1);
        row(home, 0, 0).findViewById(R.id.class_chat_rel).performClick();
        assertEquals("已归档的班级不能群聊!", ShadowToast.getTextOfLatestToast());
        // A refused tap only shows a toast and starts no activity.
        assertNull(Screens.nextStarted());
    }

    @Test
    public void progressRefusesAnArchivedClassAndAClassWithoutStudents()
    {
        MainActivity home = Screens.home();
        // This row is built before the class changes, so the tap checks the current class data,
        // not what the row showed.
        View first = row(home, 0, 0);
        ReflectionHelpers.setField(ManagerFactory.managerFactory().classManager().getClassesByClassID(11), "life", 1);
        first.findViewById(R.id.class_schedule_rel).performClick();
        assertEquals("已归档的班级不能查看进度成绩!", ShadowToast.getTextOfLatestToast());
        // With zero students, class 12 (the second row of the same tab) is refused before the
        // picker opens.
        ReflectionHelpers.setField(ManagerFactory.managerFactory().classManager().getClassesByClassID(12), "students", 0);
        row(home, 0, 1).findViewById(R.id.class_schedule_rel).performClick();
        assertEquals("当前班级还没有学生", ShadowToast.getTextOfLatestToast());
        assertNull(Screens.nextStarted());
    }

    @Test
    public void aPackageCourseIsFetchedThenOneOfItsLessonsIsChosen()
    {
        MainActivity home = Screens.home();
        // Tab 1 is the older year; its first row is class 13 of 2015.
        row(home, 1, 0).findViewById(R.id.class_schedule_rel).performClick();
        // 英语三班 has the package course only
        ListView courses = Screens.open(SelectCourseActivity.class).findViewById(R.id.course_listview);
        // This class has the package course only.
        Screens.waitFor(() -> courses.getAdapter().getCount() == 1);
        View course = courses.getAdapter().getView(0, null, courses);
        course.findViewById(R.id.course_title_textview).performClick();
        ListView lessons = course.findViewById(R.id.lessons_listview);
        Screens.waitFor(() -> lessons.getVisibility() == View.VISIBLE);
        // The package's lessons are fetched before their list shows; there are four.
        assertEquals(4, lessons.getAdapter().getCount());
        // Choosing the lesson at position 1 stores lessonIndex 1 and opens the progress page.
        lessons.performItemClick(null, 1, 1);
        Screens.open(WebActivity.class);
        // Year 2015 and class 13 give the key "2015;13", now holding course 4002.
        HashMap<?, ?> stored = (HashMap<?, ?>) ((HashMap<?, ?>) ACache.getCache().getAsObject("yearclasscourse")).get("2015;13");
        assertEquals(4002, stored.get("courseID"));
        assertEquals(1, stored.get("lessonIndex"));
        // The rebuilt row names the course just chosen.
        assertEquals("英语听说（课件包）", ((TextView) row(home, 1, 0).findViewById(R.id.currentcourse)).getText().toString());
    }
}
