/*
 * Exercises the settings screen opened from the drawer: the font size stored in the shared
 * preferences and read back by StyleUtil, the rows that open about, feedback, help pages and a
 * phone call, logging out, clearing a downloaded course, and the course grade settings loaded from
 * and saved to the server. Each test starts from Screens.home and opens screens with Screens.open,
 * which waits for the app's next started activity. The private helpers find and tap rows, pause
 * and resume screens so they refresh, and read the preference file that Screens.launch also
 * writes. The course grade tests first open the courses screen, because the grade list needs the
 * courses it loads.
 */
package com.syrarel.umooctea;

import static com.syrarel.umooctea.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syrarel.umooctea.activity.AboutActivity;
import com.syrarel.umooctea.activity.BrowswerActivity;
import com.syrarel.umooctea.activity.CourseGradeActivity;
import com.syrarel.umooctea.activity.CourseLearnImageActivity;
import com.syrarel.umooctea.activity.CourseListGradeActivity;
import com.syrarel.umooctea.activity.DownloadsClearActivity;
import com.syrarel.umooctea.activity.FeedbackActivity;
import com.syrarel.umooctea.activity.FontSizeActivity;
import com.syrarel.umooctea.activity.LoginActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.SettingActivity;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.FeedsManager;
import com.syrarel.umooctea.manager.LessonManagerPool;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.mycourses.ui.activity.MyCoursesActivity;
import com.syrarel.umooctea.util.CommonUtils;
import com.syrarel.umooctea.util.StyleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.server.SchoolServer;

/** Settings from the drawer: font size, the settings rows, clearing downloads and course grades. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * Created anew for each test, so app state and server data start fresh every time.
     */
    private final SchoolServer server = Screens.server();

    /** The home screen once its class list has loaded. */
    private static MainActivity home()
    {
        MainActivity main = Screens.home();
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager gets its adapter only once the class list has loaded.
        Screens.waitFor(() -> pager.getAdapter() != null);
        return main;
    }

    private static SettingActivity settings(MainActivity main)
    {
        main.findViewById(R.id.menu_item_setting).performClick();
        return Screens.open(SettingActivity.class);
    }

    /** Taps the row (its android:onClick) that holds this view. */
    private static void tap(View view)
    {
        // Climbs from a label to the clickable row that holds it; the view must have a clickable
        // ancestor, or the walk leaves the view tree and fails.
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
    }

    /** Taps the row showing this text. */
    private static void tap(Activity screen, String text)
    {
        // The text must be on screen: withText returns null otherwise and the tap then fails.
        tap(withText(screen.getWindow().getDecorView(), text));
    }


    private static void resume(Activity activity)
    {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // Pausing first makes the resume a real state change, so the screen's onResume reloads
        // what it shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    private static SharedPreferences prefs()
    {
        // The same preference file that Screens.launch writes its tutorial and start flags to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BankAppSharedPreference",
                Context.MODE_PRIVATE);
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void fontSizeIsStoredShownInSettingsAndReadByTheLearnPage()
    {
        SettingActivity settings = settings(Screens.home());
        // 中 is what the screen shows before any size has been chosen.
        assertEquals("中", text(settings, R.id.fontsize_textview));

        tap(settings.findViewById(R.id.fontsize_textview));
        FontSizeActivity font = Screens.open(FontSizeActivity.class);
        tap(font.findViewById(R.id.tv_l));
        assertTrue(font.isFinishing());
        // Choosing the large size stores 2 under the font key; the -1 default makes a missing
        // write fail the check.
        assertEquals(2, prefs().getInt("BankAppSharedPreferenceKeySettingFont", -1));
        resume(settings);
        assertEquals("大", text(settings, R.id.fontsize_textview));
        // StyleUtil must re-read the setting before the learn page size changes: 18 for large
        // here, 16 for small below, compared exactly.
        StyleUtil.checkSettingUpdate(settings);
        assertEquals(18f, StyleUtil.getLearnPageTextSize(), 0);

        tap(settings.findViewById(R.id.fontsize_textview));
        tap(Screens.open(FontSizeActivity.class).findViewById(R.id.tv_s));
        resume(settings);
        assertEquals("小", text(settings, R.id.fontsize_textview));
        StyleUtil.checkSettingUpdate(settings);
        assertEquals(16f, StyleUtil.getLearnPageTextSize(), 0);
    }

    @Test
    public void settingsRowsOpenTheirPagesAndExitLogsOut() throws Exception
    {
        MainActivity main = Screens.home();
        SettingActivity settings = settings(main);
        ToggleButton wifi = settings.findViewById(R.id.wifi_choose_togglebutton);
        // Wi-Fi-only starts on; the toggle's write is polled because it is not seen at once.
        assertTrue(wifi.isChecked());
        wifi.performClick();
        Screens.waitFor(() -> !prefs().getBoolean("BankAppSharedPreferenceKeySettingWifi", true));

        tap(settings, "关于");
        AboutActivity about = Screens.open(AboutActivity.class);
        assertEquals("UMOOC教师版", text(about, R.id.about_name_textview));
        // The version line is built from the installed package's version name, so the test reads
        // the name from the package manager.
        assertEquals("版本 " + about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
                text(about, R.id.about_version_textview));

        tap(settings, "意见反馈");
        FeedbackActivity feedback = Screens.open(FeedbackActivity.class);
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        // An empty submit shows only a toast and sends nothing to the server.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertTrue(server.feedback().isEmpty());
        ((EditText) feedback.findViewById(R.id.feedback_content_edittext)).setText("下载太慢");
        feedback.findViewById(R.id.feedback_submit_button).performClick();
        Screens.waitFor(feedback::isFinishing);
        assertEquals("提交成功，感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        // The server records the content with the logged-in teacher's id 1001.
        assertEquals("下载太慢", server.feedback().get(0).get("content"));
        assertEquals("1001", server.feedback().get(0).get("userID"));

        tap(settings, "功能介绍");
        // The browser screen's first content child is its WebView.
        WebView page = (WebView) ((ViewGroup) Screens.open(BrowswerActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        // The URL is compared exactly, trailing space included.
        assertEquals("http://help.courseware.example/?p=2573 ", shadowOf(page).getLastLoadedUrl());
        tap(settings, "常见问题");
        page = (WebView) ((ViewGroup) Screens.open(BrowswerActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://help.courseware.example/?p=2569", shadowOf(page).getLastLoadedUrl());

        tap(settings, "客服电话");
        // The call intent is only inspected, not opened.
        Intent call = Screens.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + settings.getString(R.string.telphone), call.getDataString());

        // The managers are kept so the identity checks after logout can show they were replaced.
        FeedsManager feeds = ManagerFactory.managerFactory().feedbackManager();
        LessonManagerPool lessons = ManagerFactory.managerFactory().lessonManagerPool();
        settings.findViewById(R.id.item_exit).performClick();
        Screens.open(LoginActivity.class);
        // Exit finishes both the home and the settings screens and opens the login screen with no
        // current user.
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        assertNull(ManagerFactory.managerFactory().accountManager().getUser());
        // the next user starts with managers of their own
        assertNotSame(feeds, ManagerFactory.managerFactory().feedbackManager());
        assertNotSame(lessons, ManagerFactory.managerFactory().lessonManagerPool());
    }

    @Test
    public void clearingADownloadedCourseDeletesItsFilesAndResetsIt()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is mounted with 50000 of 100000 blocks free, enough for the course
        // package to download.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory() + "/.lei", 100000, 50000, 50000);
        MainActivity main = Screens.home();
        SettingActivity settings = settings(main);
        tap(settings, settings.getString(R.string.main_menu_setting_clear_title));
        DownloadsClearActivity clear = Screens.open(DownloadsClearActivity.class);
        // With nothing downloaded, the clear screen shows its empty layout.
        assertEquals(View.VISIBLE, clear.findViewById(R.id.downloads_clear_empty_layout).getVisibility());
        clear.finish();
        // Wi-Fi only off: the courses list downloads at once on the mobile network
        settings.findViewById(R.id.wifi_choose_togglebutton).performClick();
        Screens.waitFor(() -> !prefs().getBoolean("BankAppSharedPreferenceKeySettingWifi", true));

        main.findViewById(R.id.menu_item_course).performClick();
        ListView courses = Screens.open(MyCoursesActivity.class).findViewById(R.id.course_listview);
        // The course list fills asynchronously; the teacher has two courses.
        Screens.waitFor(() -> courses.getAdapter().getCount() == 2);
        // Robolectric lays out no list rows by itself, so populateItems creates them before the
        // rows are searched.
        shadowOf(courses).populateItems();
        for (int i = 0; i < courses.getChildCount(); i++)
            if (withText(courses.getChildAt(i), "英语听说（课件包）") != null)
                courses.getChildAt(i).findViewById(R.id.course_download_button).performClick();
        StoreCourse course = ManagerFactory.managerFactory().courseManager().getStoreCourse("4002");
        // Course 4002 is the package the test downloads; the test waits for status 3 before
        // checking that its extracted folder exists.
        Screens.waitFor(() -> course.getStatus() == 3);
        assertTrue(new File(course.getExtract()).isDirectory());

        tap(settings, settings.getString(R.string.main_menu_setting_clear_title));
        clear = Screens.open(DownloadsClearActivity.class);
        ListView list = clear.findViewById(R.id.downloads_clear_listview);
        shadowOf(list).populateItems();
        // Only the downloaded course is listed for clearing.
        assertEquals(1, list.getChildCount());
        assertEquals("英语听说（课件包）", ((TextView) list.getChildAt(0).findViewById(R.id.more_card)).getText());
        list.getChildAt(0).findViewById(R.id.listview_clear_button).performClick();
        // The confirm dialog is the one held in CommonUtils.dialog, not a platform alert dialog.
        assertEquals("是否清除该课程?", ((TextView) CommonUtils.dialog.findViewById(R.id.forward_name)).getText());
        CommonUtils.dialog.findViewById(R.id.forward_confirm).performClick();

        // Confirming deletes both the extracted folder and the downloaded file, puts the course
        // back to status 1, and empties the list so the empty layout shows again.
        assertFalse(new File(course.getExtract()).exists());
        assertFalse(new File(course.getDownload()).exists());
        assertEquals(1, course.getStatus());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, clear.findViewById(R.id.downloads_clear_empty_layout).getVisibility());
    }

    /**
     * Set by settingsAfterCourses so a test can still use the home screen after opening settings.
     */
    private MainActivity main;

    /** The grades list needs the teacher's courses, which the courses screen loads. */
    private SettingActivity settingsAfterCourses()
    {
        main = home();
        main.findViewById(R.id.menu_item_course).performClick();
        ListView courses = Screens.open(MyCoursesActivity.class).findViewById(R.id.course_listview);
        // The wait makes sure the courses have loaded before the grade list asks for them.
        Screens.waitFor(() -> courses.getAdapter().getCount() == 2);
        return settings(main);
    }

    @Test
    public void courseGradesListTheZipCoursesAndSaveAUnifiedSetting() throws Exception
    {
        SettingActivity settings = settingsAfterCourses();
        tap(settings, settings.getString(R.string.main_menu_item_courselistgrade));
        CourseListGradeActivity grades = Screens.open(CourseListGradeActivity.class);
        ListView list = grades.findViewById(R.id.store_listview);
        Screens.waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        // A format with one %d for the pass score, used to build the expected row text.
        String passLine = "\u53e3\u8bed\u8bc4\u5206\u53ca\u683c\u5206\u6570\u7ebf\uff1a%d\u5206"; // as CourseListGradeActivity writes it
        assertEquals("英语听说（课件包）", ((TextView) row.findViewById(R.id.course_title_textview)).getText());
        assertEquals("\u9ed8\u8ba4", ((TextView) row.findViewById(R.id.level_textview)).getText());
        // A course with no saved setting shows the default level and a pass line of 60.
        assertEquals(String.format(passLine, 60), ((TextView) row.findViewById(R.id.scoreline_textview)).getText());
        assertEquals("\u663e\u793a\u8bfe\u7a0b\u7b54\u6848", ((TextView) row.findViewById(R.id.displayanswer_textview)).getText());

        row.findViewById(R.id.coursecover_imageview).performClick();
        // Tapping the cover opens the image screen with the cover's URL in its intent extra.
        assertEquals("http://media-cloud.example/course/4002/cover.png", Screens.open(CourseLearnImageActivity.class)
                .getIntent().getStringExtra("CourseLearnImageActivityImageString"));

        list.performItemClick(row, 0, 0);
        CourseGradeActivity grade = Screens.open(CourseGradeActivity.class);
        EditText scoreLine = grade.findViewById(R.id.scoreline_edittext);
        CheckBox answers = grade.findViewById(R.id.displayanswer_checkbox);
        // The grade screen starts from the course's current values: 60 and answers shown.
        assertEquals("60", scoreLine.getText().toString());
        assertTrue(answers.isChecked());
        scoreLine.setText("75");
        answers.setChecked(false);
        // saved while the home screen reloads its classes
        main.findViewById(R.id.menu_item_myclass).performClick();
        grade.findViewById(R.id.grade_save_button).performClick();
        Screens.waitFor(grade::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Resuming the list reloads it; after saving, the row shows the unified level, 75 and
        // answers hidden.
        resume(grades);
        shadowOf(list).populateItems();
        row = list.getChildAt(0);
        assertEquals("\u7edf\u4e00\u8bbe\u7f6e", ((TextView) row.findViewById(R.id.level_textview)).getText());
        assertEquals(String.format(passLine, 75), ((TextView) row.findViewById(R.id.scoreline_textview)).getText());
        assertEquals("\u4e0d\u663e\u793a\u8bfe\u7a0b\u7b54\u6848", ((TextView) row.findViewById(R.id.displayanswer_textview)).getText());

        // what the server stored comes back on the next visit
        grades.finish();
        tap(settings, settings.getString(R.string.main_menu_item_courselistgrade));
        ListView again = Screens.open(CourseListGradeActivity.class).findViewById(R.id.store_listview);
        Screens.waitFor(() -> again.getAdapter().getCount() > 0);
        shadowOf(again).populateItems();
        // A fresh visit reads the setting back from the server, so the saved values show up again.
        assertEquals(String.format(passLine, 75),
                ((TextView) again.getChildAt(0).findViewById(R.id.scoreline_textview)).getText());
        assertEquals("\u7edf\u4e00\u8bbe\u7f6e", ((TextView) again.getChildAt(0).findViewById(R.id.level_textview)).getText());

        // the classes reload while a save is on its way
        again.performItemClick(again.getChildAt(0), 0, 0);
        Screens.open(CourseGradeActivity.class).findViewById(R.id.grade_save_button).performClick();
        // Earlier class-list requests are counted first, so the wait below ends only when a new
        // reload reaches the server while this save is pending.
        long reloads = server.requests().stream().filter(r -> r.startsWith("GET /class/classDetailList")).count();
        main.findViewById(R.id.menu_item_myclass).performClick();
        Screens.waitFor(() -> server.requests().stream().filter(r -> r.startsWith("GET /class/classDetailList")).count() > reloads);

        // the server outlives the test: back to the sample setting
        HttpURLConnection post = (HttpURLConnection) new URL(server.url() + "scoreline/config").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("{\"courseID\":4002,\"level\":1,\"scoreLine\":60,\"displayAnswer\":1}"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void courseGradesShowTheToastAndReminderWhenTheRequestFails()
    {
        SettingActivity settings = settingsAfterCourses();
        // offline: the config request fails at once
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(settings, settings.getString(R.string.main_menu_item_courselistgrade));
        CourseListGradeActivity grades = Screens.open(CourseListGradeActivity.class);
        View remind = grades.findViewById(R.id.remind_course_layout);
        // The failure shows the reminder layout and a toast, and the list stays empty.
        Screens.waitFor(() -> remind.getVisibility() == View.VISIBLE);
        assertEquals("\u8bf7\u6c42\u8bfe\u7a0b\u6210\u7ee9\u8bbe\u7f6e\u5931\u8d25\uff01\u8bf7\u8fd4\u56de\u91cd\u8bd5\uff01", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) grades.findViewById(R.id.store_listview)).getAdapter().getCount());
    }
}
