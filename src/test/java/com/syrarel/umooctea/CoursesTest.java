/*
 * Covers My Courses against the stub server: the course list and its cache, downloading and
 * updating the online course and the zip course, lesson media downloads on lesson cards, clearing
 * a lesson's media, and the course menu. myCourses opens the screen from the home drawer and waits
 * for the two server courses; download taps a row's button, accepts the dialog and waits for the
 * course to finish. count reads the server's request log from this test's first request on, so the
 * assertions see only requests this test caused. Tests that edit a server course's JSON restore it
 * in a finally block, so a failing assertion does not leave it changed.
 */
package com.syrarel.umooctea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syrarel.umooctea.Screens.answer;
import static com.syrarel.umooctea.Screens.child;
import static com.syrarel.umooctea.Screens.freeSpace;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.activity.CourseLearnActivity;
import com.syrarel.umooctea.activity.GlosarryActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.MarkActivity;
import com.syrarel.umooctea.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.umooctea.activity.NoteActivity;
import com.syrarel.umooctea.activity.ScoreActivity;
import com.syrarel.umooctea.course.activity.LessonActivitiesActivity;
import com.syrarel.umooctea.course.activity.LessonActivity;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.LessonManagerPool;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.manager.PackageManager;
import com.syrarel.umooctea.manager.PackageManagerPool;
import com.syrarel.umooctea.mycourses.ui.activity.ChapterDetailActivity;
import com.syrarel.umooctea.mycourses.ui.activity.LessonsClearActivity;
import com.syrarel.umooctea.mycourses.ui.activity.MyCourseDetailActivity;
import com.syrarel.umooctea.mycourses.ui.activity.MyCoursesActivity;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.widget.flingswipe.SwipeFlingAdapterView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.server.SchoolServer;

/** My courses: the list, downloading and updating a course, opening it, clearing lesson media, the course menu. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest
{
    private final SchoolServer server = Screens.server();
    /**
     * The log size at construction marks where this test's own requests begin.
     */
    private final int firstRequest = server.requests().size();

    /**
     * Kept so that calling myCourses again reuses the same home activity instead of opening
     * another.
     */
    private MainActivity home;

    /** From the home screen's drawer to My Courses, once the server's list is shown. */
    private MyCoursesActivity myCourses()
    {
        // Resets the free space before each visit, because one test lowers it to make a download
        // fail.
        Screens.freeSpace(100000);
        if (home == null)
            home = Screens.home();
        home.findViewById(R.id.menu_item_course).performClick();
        MyCoursesActivity courses = Screens.open(MyCoursesActivity.class);
        ListView list = courses.findViewById(R.id.course_listview);
        // The list is filled asynchronously: the online course at position 0 and the zip course at
        // position 1.
        Screens.waitFor(() -> list.getAdapter().getCount() == 2);
        return courses;
    }

    private static View row(MyCoursesActivity courses, int position)
    {
        return Screens.child(courses.findViewById(R.id.course_listview), position);
    }

    /** The zip course's lesson cards, with downloads allowed on mobile data. */
    private static LessonActivity lessonCards(MyCoursesActivity courses)
    {
        // Turns off the Wi-Fi-only setting, so a card's download starts on the first tap without
        // the confirm dialog that an unchanged setting shows.
        courses.getSharedPreferences("BankAppSharedPreference", 0).edit()
                .putBoolean("BankAppSharedPreferenceKeySettingWifi", false).commit();
        row(courses, 1).performClick();
        return Screens.open(LessonActivity.class);
    }

    private static StoreCourse course(MyCoursesActivity courses, int position)
    {
        return (StoreCourse) ((ListView) courses.findViewById(R.id.course_listview)).getAdapter().getItem(position);
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the row's download button, accepts the Wi-Fi confirm and waits until the course is ready and stored. */
    private static StoreCourse download(MyCoursesActivity courses, int position)
    {
        // Courses observed in these tests reach status 3 when ready, 4 when an update is offered
        // and stay at 1 after a refused download.
        StoreCourse course = course(courses, position);
        row(courses, position).findViewById(R.id.course_download_button).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // Status 3 alone is not enough: the pool must also have dropped the course's manager, so
        // the next step does not race the end of the download.
        Screens.waitFor(() -> course.getStatus() == 3
                && !ManagerFactory.managerFactory().packageManagerPool().hasPackageManager(course.getId()));
        return course;
    }

    /** Opens the downloaded online course and downloads its first lesson's media. */
    private static MyCourseDetailActivity openOnlineCourseWithFirstLesson(MyCoursesActivity courses)
    {
        row(courses, 0).performClick();
        MyCourseDetailActivity detail = Screens.open(MyCourseDetailActivity.class);
        View lessonRow = Screens.child(detail.findViewById(R.id.coursedetail_listview), 0);
        // The row's status view hides once the lesson's media is downloaded.
        lessonRow.findViewById(R.id.download_img).performClick();
        View status = lessonRow.findViewById(R.id.lesson_listitem_statusview);
        Screens.waitFor(() -> status.getVisibility() == View.GONE);
        return detail;
    }

    private static View topCard(LessonActivity lessons)
    {
        ViewGroup deck = lessons.findViewById(R.id.frame);
        // The deck's top card is its last child.
        return deck.getChildAt(deck.getChildCount() - 1);
    }

    /** How many requests of this test start so. */
    private long count(String request)
    {
        // Copies the log first, so the sublist and stream read a snapshot of it.
        List<String> all = new ArrayList<>(server.requests());
        // Skips the requests logged before this test started, then counts those starting with the
        // given text.
        return all.subList(firstRequest, all.size()).stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void myCoursesShowsTheServersListThenTheCachedOneWithLockedCourses()
    {
        JsonObject zipCourse = server.course("4002");
        String link = zipCourse.get("link").getAsString();
        // An empty link locks the zip course, so its download button is disabled while the online
        // course's stays enabled.
        zipCourse.addProperty("link", "");
        try
        {
            MyCoursesActivity courses = myCourses();
            assertEquals("大学英语在线课程", text(row(courses, 0), R.id.course_title_textview));
            assertTrue(row(courses, 0).findViewById(R.id.course_download_button).isEnabled());
            assertFalse(row(courses, 1).findViewById(R.id.course_download_button).isEnabled());
            assertEquals(1, count("GET /courses/getCourse?operation=getCourse&userID=1001"));

            // Leaving and reopening shows the cached list at once: two rows before any request,
            // then a time-stamp check, while getCourse is still requested only once.
            courses.finish();
            long stamps = count("GET /courses/getTimeStamp");
            home.findViewById(R.id.menu_item_course).performClick();
            courses = Screens.open(MyCoursesActivity.class);
            assertEquals(2, ((ListView) courses.findViewById(R.id.course_listview)).getAdapter().getCount());
            Screens.waitFor(() -> count("GET /courses/getTimeStamp") > stamps);
            assertEquals(1, count("GET /courses/getCourse"));
        }
        finally
        {
            zipCourse.addProperty("link", link);
        }
    }

    @Test
    public void anOnlineCourseDownloadsItsStructureThenOpensItsLessonsAndPageGrid()
    {
        home = Screens.home();
        // A saved record of 65 seconds on page 301 of section 201, with the section scored and
        // complete.
        StudyRecord record = new StudyRecord();
        record.setCourseID(4001);
        record.setLessonID(101);
        record.setSectionID(201);
        record.setPageID(301);
        record.setStudyTime(65);
        record.setSectionStudyTime(65);
        record.setSectionScore(80);
        record.setSectionComplete(1);
        StudyRecordDao.getInstance(RuntimeEnvironment.getApplication()).saveOrUpdateStudyRecords(Collections.singletonList(record));
        StudyRecordDao.getInstance(RuntimeEnvironment.getApplication()).getStudyRecord(4001, 101, 201, 302);   // the section's other page, opened
        MyCoursesActivity courses = myCourses();
        StoreCourse course = download(courses, 0);
        // The online course's structure comes from one coursestruct request with classID -1 and
        // inUCC 0.
        assertEquals(1, count("GET /courses/coursestruct?classID=-1&userID=1001&courseID=4001&inUCC=0"));
        assertEquals(2, course.getCourse().getLessons().size());
        assertEquals(View.GONE, row(courses, 0).findViewById(R.id.course_download_layout).getVisibility());
        assertEquals("50%", text(row(courses, 0), R.id.progress_textview));
        // 65 seconds are shown as 00:01:05.
        assertEquals("00:01:05", text(row(courses, 0), R.id.studytime_textview));

        MyCourseDetailActivity detail = openOnlineCourseWithFirstLesson(courses);
        Lesson lesson = course.getCourse().getLessons().get(0);
        assertEquals(1, lesson.getStatus());
        // The downloaded lesson's media is unpacked into the lesson's extract folder.
        assertTrue(new File(lesson.getExtract() + "/lesson1-greeting.png").isFile());
        View lessonRow = Screens.child(detail.findViewById(R.id.coursedetail_listview), 0);
        // The complete section makes the lesson's progress 100%, and its time is the same 65
        // seconds.
        assertEquals("进度:100%", text(lessonRow, R.id.progress_textview));
        assertEquals("时间:00:01:05", text(lessonRow, R.id.sum_stytime));

        ((ListView) detail.findViewById(R.id.coursedetail_listview)).performItemClick(lessonRow, 1, 1);
        ChapterDetailActivity chapter = Screens.open(ChapterDetailActivity.class);
        View section = Screens.child(chapter.findViewById(R.id.section_listview), 0);
        // The second page in the section's grid is tapped, so the page position passed on is 1.
        Screens.child(section.findViewById(R.id.page_gridview), 1).findViewById(R.id.listener_control_layout).performClick();
        Intent learn = Screens.open(CourseLearnActivity.class).getIntent();
        assertEquals(1, learn.getIntExtra("GenericActivityCourseLessonPositionInt", -1));
        assertEquals(1, learn.getIntExtra("GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT", -1));

        // A record for lesson 102 that reuses section id 201, with 30 seconds of section time.
        StudyRecord other = new StudyRecord();   // the second lesson's section, with the same id
        other.setCourseID(4001);
        other.setLessonID(102);
        other.setSectionID(201);
        other.setPageID(303);
        other.setSectionStudyTime(30);
        StudyRecordDao.getInstance(RuntimeEnvironment.getApplication()).saveOrUpdateStudyRecords(Collections.singletonList(other));
        // The total becomes 65 + 30 = 95 seconds, shown as 00:01:35, so the two lessons' times are
        // added, not merged by section id.
        assertEquals("00:01:35", text(row(myCourses(), 0), R.id.studytime_textview));
    }

    @Test
    public void aZipCourseUnpacksAndOpensItsLessonCardsWhoseMediaDownloadThenItsPages()
    {
        MyCoursesActivity courses = myCourses();
        StoreCourse course = download(courses, 1);
        // Fetching the zip course is counted on the server once.
        assertEquals(1, count("GET /courses/downloadCount?userID=1001&courseID=4002"));
        // The downloaded zip file is deleted once unpacked; the parsed course stays in memory.
        assertFalse(new File(course.getDownload()).exists());
        assertEquals(2, course.getCourse().getGlossaries().size());
        assertEquals(2, course.getCourse().getLessons().get(1).getSections().size());
        // The zip course has 18 pages in all, the base for its progress percentage.
        assertEquals(18, course.getPageSize());

        row(courses, 1).performClick();
        LessonActivity lessons = Screens.open(LessonActivity.class);
        // The card's single button first offers to download the lesson's media.
        Button button = topCard(lessons).findViewById(R.id.downloadAndStart_button);
        assertEquals("下载音视频", button.getText().toString());
        button.performClick();
        // The Wi-Fi-only setting is unchanged here, so a confirm dialog must be accepted.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Lesson lesson = course.getCourse().getLessons().get(0);
        // Lessons observed in these tests are 0 when not downloaded, 1 when downloaded, 2 while
        // downloading and 3 when paused.
        Screens.waitFor(() -> lesson.getStatus() == 1);
        assertTrue(new File(course.getExtract() + "/lesson-01/image/p1.png").isFile());
        button = topCard(lessons).findViewById(R.id.downloadAndStart_button);
        // Once the media is in place the same button offers to start learning.
        assertEquals("开始学习", button.getText().toString());
        lessons.finish();
        courses.finish();
        // Reopening from a new My Courses screen shows the downloaded state again.
        row(myCourses(), 1).performClick();
        button = topCard(Screens.open(LessonActivity.class)).findViewById(R.id.downloadAndStart_button);
        assertEquals("开始学习", button.getText().toString());

        button.performClick();
        LessonActivitiesActivity pages = Screens.open(LessonActivitiesActivity.class);
        ListView list = pages.findViewById(R.id.listView1);
        // The lesson's page list has 8 entries; tapping position 1 passes page position 1 to the
        // learning screen.
        assertEquals(8, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        Intent learn = Screens.open(CourseLearnActivity.class).getIntent();
        assertEquals(1, learn.getIntExtra("GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT", -1));
    }

    @Test
    public void aCourseChangedOnTheServerShowsAnUpdateThatFetchesItAgain()
    {
        home = Screens.home();
        // A complete record of 65 seconds, then a second record for the same course with less page
        // time and more section time.
        StudyRecord record = new StudyRecord();
        record.setCourseID(4002);
        record.setComplete(1);
        record.setStudyTime(65);
        StudyRecordDao.getInstance(RuntimeEnvironment.getApplication()).saveOrUpdateStudyRecords(Collections.singletonList(record));
        StudyRecord older = new StudyRecord();   // a server copy with less page time, more section time
        older.setCourseID(4002);
        older.setStudyTime(10);
        older.setSectionStudyTime(5);
        StudyRecordDao.getInstance(RuntimeEnvironment.getApplication()).saveOrUpdateStudyRecords(Collections.singletonList(older));
        MyCoursesActivity courses = myCourses();
        download(courses, 0);
        download(courses, 1);
        // Moving both courses' structModifyDate makes the next visit find them changed; the old
        // date is read from the online course and restored to both.
        JsonObject[] changed = {server.course("4001"), server.course("4002")};
        String date = changed[0].get("structModifyDate").getAsString();
        for (JsonObject course : changed)
            course.addProperty("structModifyDate", "2017-03-01 08:00:00");
        try
        {
            courses.finish();
            home.findViewById(R.id.menu_item_course).performClick();
            MyCoursesActivity again = Screens.open(MyCoursesActivity.class);
            // Both courses are marked with status 4 once the visit compares the dates.
            Screens.waitFor(() -> course(again, 0).getStatus() == 4 && course(again, 1).getStatus() == 4);
            for (int row = 0; row < 2; row++)
            {
                View update = row(again, row).findViewById(R.id.update_background_layout);
                assertEquals(View.VISIBLE, update.getVisibility());
                row(again, row).findViewById(R.id.course_update_button).performClick();
                Screens.answer(DialogInterface.BUTTON_POSITIVE);
                // Copies the loop counter, since the lambda can use only an effectively final
                // variable.
                int position = row;
                Screens.waitFor(() -> course(again, position).getStatus() == 3);
                assertEquals(View.GONE, row(again, row).findViewById(R.id.update_background_layout).getVisibility());
            }
            assertEquals(2, count("GET /courses/coursestruct"));
            // One complete page of 18 gives 100 / 18 = 5.55, shown as 5%.
            assertEquals("5%", text(row(again, 1), R.id.progress_textview));   // 1 of the zip course's 18 pages
            // The time shown is the larger 65 seconds, not the other record's 10.
            assertEquals("00:01:05", text(row(again, 1), R.id.studytime_textview));
        }
        finally
        {
            for (JsonObject course : changed)
                course.addProperty("structModifyDate", date);
        }
    }

    @Test
    public void downloadsAskOnMobileDataNeedSpaceRunThreeAtOnceAndReportFailures()
    {
        MyCoursesActivity courses = myCourses();
        View button = row(courses, 1).findViewById(R.id.course_download_button);
        button.performClick();
        // Declining the dialog starts nothing, so the course stays at status 1.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, course(courses, 1).getStatus());

        // With too little free space the download is refused with a toast after the dialog.
        Screens.freeSpace(100);
        button.performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("存储空间不足，请清理后再下载", ShadowToast.getTextOfLatestToast());
        assertEquals(1, course(courses, 1).getStatus());

        Screens.freeSpace(100000);
        // Three running lesson downloads fill the pool, so a fourth download is refused.
        for (int i = 0; i < 3; i++)
            ManagerFactory.managerFactory().packageManagerPool().addLessonDownload("9-" + i, new PackageManager(courses));
        button.performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("最多支持三个资源同时下载！", ShadowToast.getTextOfLatestToast());
        PackageManagerPool pool = ManagerFactory.managerFactory().packageManagerPool();
        // removeLessonDownload("9") drops "9-0" but keeps "91", so only ids with the dash after
        // that prefix count as its lessons.
        pool.addLessonDownload("91", new PackageManager(courses));
        pool.removeLessonDownload("9");
        assertFalse(pool.hasPackageManager("9-0"));
        assertTrue(pool.hasPackageManager("91"));
        pool.removePackageManager("91");
        // Frees the pool so the next download can start.
        for (int i = 0; i < 3; i++)
            ManagerFactory.managerFactory().packageManagerPool().removePackageManager("9-" + i);

        // A link to a file the server lacks makes the download fail and show the download layout
        // again.
        course(courses, 1).setLink(server.url() + "course/4002/missing.zip");
        button.performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> "下载失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, row(courses, 1).findViewById(R.id.course_download_layout).getVisibility());
    }

    @Test
    public void aLessonCardPausesItsDownloadAndResumesItOnlyBeforeTheCourseExpires()
    {
        JsonObject zipCourse = server.course("4002");
        // A limit date already past marks the zip course as expired.
        zipCourse.addProperty("limit", "2000-01-01");
        try
        {
            MyCoursesActivity courses = myCourses();
            StoreCourse course = download(courses, 1);
            LessonActivity lessons = lessonCards(courses);
            Lesson lesson = course.getCourse().getLessons().get(0);
            Button button = topCard(lessons).findViewById(R.id.downloadAndStart_button);
            // The Wi-Fi setting is off, so the first tap starts the download without a dialog:
            // status 2 and a pause label.
            button.performClick();
            assertEquals("暂停", button.getText().toString());
            assertEquals(2, lesson.getStatus());
            // Pausing sets status 3 and changes the label to continue.
            button.performClick();
            assertEquals("继续下载", button.getText().toString());
            assertEquals(3, lesson.getStatus());
            // The expired course refuses to resume, and the lesson stays paused.
            button.performClick();
            assertEquals("该课程已过期，暂不能下载！", ShadowToast.getTextOfLatestToast());
            assertEquals(3, lesson.getStatus());
        }
        finally
        {
            // Sets the limit to a date that is not past, as the zip course is used by the other
            // tests.
            zipCourse.addProperty("limit", "2099-12-31");
        }
    }

    /** A callback that notes "name finish" or "name fail". */
    private static PackageManager.PackageManagerCallback heard(List<String> into, String name)
    {
        // Progress calls are ignored; only finishing or failing adds an entry to the list.
        return new PackageManager.PackageManagerCallback()
        {
            public void onPackageRequestFinish()
            {
                into.add(name + " finish");
            }

            public void onPackageRequestProcess(int process)
            {
            }

            public void onPackageRequestFail(String message)
            {
                into.add(name + " fail");
            }
        };
    }

    @Test
    public void aReusedManagerReportsEachCourseRequestToItsOwnCallback()
    {
        MyCoursesActivity courses = myCourses();
        StoreCourse online = course(courses, 0);
        PackageManager manager = new PackageManager(courses);
        List<String> heard = new ArrayList<>();
        // One manager serves several requests in turn, each with its own callback.
        manager.requestPackage(online, heard(heard, "first"));
        Screens.waitFor(() -> heard.size() == 1);
        manager.requestPackage(online, heard(heard, "second"));
        Screens.waitFor(() -> heard.size() == 2);
        // This request is cancelled before it reports, so "cancelled" never appears.
        manager.requestPackage(online, heard(heard, "cancelled"));
        manager.cancelPackageRequest();
        manager.requestPackage(online, heard(heard, "again"));
        // The request made after the cancel still reports to its own callback.
        Screens.waitFor(() -> heard.size() == 3);
        assertEquals(List.of("first finish", "second finish", "again finish"), heard);
        // After the last request finishes, the online course has status 3.
        assertEquals(3, online.getStatus());
    }

    @Test
    public void aLessonCardSwipedAwayLeavesItsDownloadToItsOwnLesson()
    {
        MyCoursesActivity courses = myCourses();
        StoreCourse course = download(courses, 1);
        LessonActivity lessons = lessonCards(courses);
        // Starts the top card's download, then runs the fling listener's left-exit directly, as a
        // swipe would.
        topCard(lessons).findViewById(R.id.downloadAndStart_button).performClick();
        ReflectionHelpers.<SwipeFlingAdapterView.onFlingListener>getField(lessons.findViewById(R.id.frame), "mFlingListener")
                .onLeftCardExit(null);
        Lesson first = course.getCourse().getLessons().get(0);
        // The first lesson still finishes, the second is left untouched, and the pool no longer
        // holds the manager for "4002-0".
        Screens.waitFor(() -> first.getStatus() == 1);
        assertEquals(0, course.getCourse().getLessons().get(1).getStatus());
        assertFalse(LessonManagerPool.getInstance().hasLessonManager("4002-0"));
    }

    @Test
    public void clearingALessonsMediaDeletesItsFilesAndItsRow()
    {
        MyCoursesActivity courses = myCourses();
        StoreCourse course = download(courses, 0);
        MyCourseDetailActivity detail = openOnlineCourseWithFirstLesson(courses);
        Lesson lesson = course.getCourse().getLessons().get(0);
        File image = new File(lesson.getExtract() + "/lesson1-greeting.png");
        assertTrue(image.isFile());

        // The download button opens a screen listing only lessons whose media are on disk, here
        // the first lesson.
        detail.findViewById(R.id.my_download).performClick();
        LessonsClearActivity clear = Screens.open(LessonsClearActivity.class);
        ListView list = clear.findViewById(R.id.lessons_listview);
        assertEquals(1, list.getAdapter().getCount());
        View lessonRow = Screens.child(list, 0);
        assertEquals("第一课 问候", text(lessonRow, R.id.lesson_title));
        lessonRow.findViewById(R.id.clear_lesson).performClick();
        // Clearing asks for confirmation in a dialog before deleting anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_confirm).performClick();
        // Confirming deletes the file, resets the lesson to status 0, empties the list and shows
        // the empty-list notice.
        assertFalse(image.exists());
        assertEquals(0, lesson.getStatus());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, clear.findViewById(R.id.remind__rela).getVisibility());
        // The lesson's resource map keeps its entry, but the value is now null.
        assertNull(lesson.getLessonResourceMap().values().iterator().next());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theCourseMenuOpensGlossaryBookmarksNotesAndScore()
    {
        MyCoursesActivity courses = myCourses();
        download(courses, 0);
        download(courses, 1);
        row(courses, 0).performClick();
        Screens.open(MyCourseDetailActivity.class).findViewById(R.id.lesson_menu).performClick();
        MyStoreCourseMenuItemActivity menu = Screens.open(MyStoreCourseMenuItemActivity.class);
        // The online course's menu hides the glossary item.
        assertEquals(View.GONE, menu.findViewById(R.id.menu_glosarry).getVisibility());
        menu.findViewById(R.id.menu_score).performClick();
        ScoreActivity score = Screens.open(ScoreActivity.class);
        ImageView image = score.findViewById(R.id.course_cover_imageview);
        // The score screen loads the course cover asynchronously.
        Screens.waitFor(() -> image.getDrawable() != null);

        row(courses, 1).performClick();
        LessonActivity lessons = Screens.open(LessonActivity.class);
        lessons.findViewById(R.id.generic_header_view).findViewById(R.id.header_right_button).performClick();
        // The menu intent is kept so a fresh menu can be built for each item, since each menu
        // finishes after one tap.
        Intent menuIntent = Screens.nextStarted();
        assertEquals("4002", menuIntent.getStringExtra("courseID"));
        Object[][] items = {{R.id.menu_glosarry, GlosarryActivity.class}, {R.id.menu_mark, MarkActivity.class},
                {R.id.menu_note, NoteActivity.class}};
        for (Object[] item : items)
        {
            menu = Robolectric.buildActivity(MyStoreCourseMenuItemActivity.class, menuIntent).setup().get();
            assertEquals(View.VISIBLE, menu.findViewById((Integer) item[0]).getVisibility());
            menu.findViewById((Integer) item[0]).performClick();
            Activity screen = Screens.open((Class<? extends Activity>) item[1]);
            assertEquals("4002", screen.getIntent().getStringExtra("courseID"));
            assertTrue(menu.isFinishing());
            if (screen instanceof GlosarryActivity)
                assertEquals(2, ((ListView) screen.findViewById(R.id.listView1)).getAdapter().getCount());
        }
    }
}
