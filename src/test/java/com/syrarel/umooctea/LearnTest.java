/*
 * Robolectric tests of studying a course. download() walks from home to My Courses and downloads
 * one of its two courses. The helpers then open a learning page either from the zip course's
 * lesson deck (zipLesson) or from the online course's chapter grid (onlineCourse, onlinePage). The
 * fields home, courses and course carry screens and the course between helpers and test bodies, so
 * later steps reuse the same My Courses screen. On the learning screen, swipe and tap turn pages,
 * settle waits for the turn animation, and items and texts read what a page shows. Tests check
 * page contents, study records, notes and bookmarks through their DAOs, and the server requests
 * made when synced entries are deleted.
 */
package com.syrarel.umooctea;

import static com.syrarel.umooctea.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.activity.CourseLearnActivity;
import com.syrarel.umooctea.activity.CourseLearnImageActivity;
import com.syrarel.umooctea.activity.CourseLearnTranscriptActivity;
import com.syrarel.umooctea.activity.GlosarryActivity;
import com.syrarel.umooctea.activity.LoginActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.activity.MarkActivity;
import com.syrarel.umooctea.course.bookmark.dao.BookmarkDao;
import com.syrarel.umooctea.course.bookmark.model.BookMarkModel;
import com.syrarel.umooctea.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.umooctea.activity.NoteActivity;
import com.syrarel.umooctea.activity.SettingActivity;
import com.syrarel.umooctea.course.note.dao.NoteDao;
import com.syrarel.umooctea.view.CourseLearnPageNoteItemView;
import com.syrarel.umooctea.course.activity.LessonActivitiesActivity;
import com.syrarel.umooctea.course.activity.LessonActivity;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.mycourses.ui.activity.ChapterDetailActivity;
import com.syrarel.umooctea.mycourses.ui.activity.MyCourseDetailActivity;
import com.syrarel.umooctea.mycourses.ui.activity.MyCoursesActivity;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.view.CourseLearnPageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stub.server.SchoolServer;

/** Learning a lesson page by page: the page items, page turns, study records, notes, bookmarks, glossary, transcript. */
@RunWith(RobolectricTestRunner.class)
public class LearnTest
{
    /**
     * The stub server from Screens. Tests search the requests it logs after a delete for the
     * matching notes or bookmarks delete call.
     */
    private final SchoolServer server = Screens.server();
    /**
     * Set by download(). Later steps click the drawer and course rows on these screens, so a test
     * must download before it uses them.
     */
    private MainActivity home;
    private MyCoursesActivity courses;
    /**
     * Set by zipLesson() and onlineCourse(), so onlineCourse() downloads only while it is still
     * null.
     */
    private StoreCourse course;

    /** Downloads the course at the position of My Courses (0 online, 1 zip). */
    private StoreCourse download(int position)
    {
        // Sets the free space that Screens reports before the download starts.
        Screens.freeSpace(100000);
        home = Screens.home();
        home.findViewById(R.id.menu_item_course).performClick();
        courses = Screens.open(MyCoursesActivity.class);
        ListView list = courses.findViewById(R.id.course_listview);
        // The course list fills asynchronously and must reach its two entries before a row is
        // picked.
        Screens.waitFor(() -> list.getAdapter().getCount() == 2);
        StoreCourse course = (StoreCourse) list.getAdapter().getItem(position);
        // The download button asks for confirmation, which is answered with the positive button;
        // the helper then waits until the course's status is 3.
        Screens.child(list, position).findViewById(R.id.course_download_button).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> course.getStatus() == 3);
        return course;
    }

    /** The zip course's first lesson, its media downloaded, opened at the page from its page list. */
    private CourseLearnActivity zipLesson(int page)
    {
        course = download(1);
        Screens.child(courses.findViewById(R.id.course_listview), 1).performClick();
        LessonActivity lessons = Screens.open(LessonActivity.class);
        ViewGroup deck = lessons.findViewById(R.id.frame);
        // The deck's last child is the card drawn on top. Its button first downloads the lesson
        // media after a confirmation; once the lesson status is 1, a second click starts the
        // lesson.
        deck.getChildAt(deck.getChildCount() - 1).findViewById(R.id.downloadAndStart_button).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> course.getCourse().getLessons().get(0).getStatus() == 1);
        deck.getChildAt(deck.getChildCount() - 1).findViewById(R.id.downloadAndStart_button).performClick();
        ListView pages = Screens.open(LessonActivitiesActivity.class).findViewById(R.id.listView1);
        // The page position serves as both row position and ID, so the learning screen opens at
        // that page.
        pages.performItemClick(null, page, page);
        return Screens.open(CourseLearnActivity.class);
    }

    /** The online course's lesson detail (the course downloaded first). */
    private MyCourseDetailActivity onlineCourse()
    {
        // Downloads only on the first call in a test. Each call then clicks the online course's
        // row on the kept My Courses screen and opens a fresh detail screen.
        if (course == null)
            course = download(0);
        Screens.child(courses.findViewById(R.id.course_listview), 0).performClick();
        return Screens.open(MyCourseDetailActivity.class);
    }

    /** A page of the first section of the online course's lesson, from the lesson's page grid. */
    private static CourseLearnActivity onlinePage(MyCourseDetailActivity detail, int lesson, int page)
    {
        ListView lessons = detail.findViewById(R.id.coursedetail_listview);
        // lesson is the row in the detail list. Only the grid of the chapter's first section is
        // used, with page as the grid position.
        lessons.performItemClick(Screens.child(lessons, lesson), lesson, lesson);
        ChapterDetailActivity chapter = Screens.open(ChapterDetailActivity.class);
        View section = Screens.child(chapter.findViewById(R.id.section_listview), 0);
        Screens.child(section.findViewById(R.id.page_gridview), page).findViewById(R.id.listener_control_layout).performClick();
        return Screens.open(CourseLearnActivity.class);
    }

    private static ViewGroup body(CourseLearnActivity learn)
    {
        return learn.findViewById(R.id.course_body_layout);
    }

    private static String title(CourseLearnActivity learn)
    {
        return ((TextView) learn.findViewById(R.id.course_title_textview)).getText().toString();
    }

    /** Every text shown under the view, one per line. */
    private static String texts(View view)
    {
        // Walks the tree depth-first. A TextView adds its text and a newline, a group adds its
        // children in order, and any other leaf adds nothing; for example, a row with texts A then
        // B yields "A\nB\n".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** The page's item views. */
    private static List<CourseLearnPageItemView> items(CourseLearnActivity learn)
    {
        // Only direct children of the body that are item views are kept, in layout order, so the
        // last entry is the note item whenever one is shown.
        List<CourseLearnPageItemView> items = new ArrayList<>();
        ViewGroup body = learn.findViewById(R.id.course_body_layout);
        for (int i = 0; i < body.getChildCount(); i++)
            if (body.getChildAt(i) instanceof CourseLearnPageItemView)
                items.add((CourseLearnPageItemView) body.getChildAt(i));
        return items;
    }

    /** A horizontal swipe over the page (dx < 0: to the next page), then the turn's animation. */
    private static void swipe(CourseLearnActivity learn, int dx)
    {
        // Down at x 240, a move and an up at 240 + dx, 50 ms apart. A dx of -100 ends at x 140, a
        // leftward swipe that goes to the next page; +100 goes back.
        long t = SystemClock.uptimeMillis();
        learn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 400, 0));
        learn.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 240 + dx, 400, 0));
        learn.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 240 + dx, 400, 0));
        settle(learn);
    }

    /** Taps the toolbar button, then lets the page turn's animation end. */
    private static void tap(CourseLearnActivity learn, int button)
    {
        learn.findViewById(button).performClick();
        settle(learn);
    }

    private static void settle(CourseLearnActivity learn)
    {
        // The snapshot image is visible while a page turn animates, so once it is hidden the new
        // page is in place.
        View snapshot = learn.findViewById(R.id.course_learn_page_snapshot_imageview);
        Screens.waitFor(() -> snapshot.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aLessonShowsEveryKindOfItemPageByPageInTheChosenTextSize()
    {
        // The stored font setting is written before the lesson opens. Page 0 then checks that its
        // text is 18 sp.
        RuntimeEnvironment.getApplication().getSharedPreferences("BankAppSharedPreference", 0).edit()
                .putInt("BankAppSharedPreferenceKeySettingFont", 2).commit();
        CourseLearnActivity learn = zipLesson(0);
        // Swiping back on the first page only shows a toast, and the loop then starts from page 0.
        swipe(learn, 100);
        assertEquals("已是第一页", ShadowToast.getTextOfLatestToast());
        // title, item views, texts shown
        String[][] pages = {
                {"课文", "PlainText Image", "请问图书馆在哪里？"},
                {"练习", "LEIPractice", "library 的意思是？"},
                {"读一读", "Think Example DidYouKnow Remember Important LEIPlainText LEIReading", "怎样礼貌地问路？",
                        "how can I get to the station?", "Pardon?", "问路前先说", "不是 bookstore", "turn left.", "Tom asks"},
                {"看一看", "LEIPlainImage Html Flash"},
                {"听一听", "LEIAudio LEIAudioText LEIAudioResponse", "Turn right.", "Where is the library?"},
                {"视频", "Video LEIVideo"},
                {"测验", "TestOption TestStatement", "A.  图书馆", "B.  书店", "1. library 是书店。"},
                {"角色扮演", "LEIRolePlay", "Tom", "Lady"}};
        // Each row of pages gives the title, the item view names with the CourseLearnPage prefix
        // and ItemView suffix removed, and text fragments that must appear on that page.
        for (int p = 0; p < pages.length; p++)
        {
            assertEquals(pages[p][0], ((TextView) learn.findViewById(R.id.course_title_textview)).getText().toString());
            assertEquals("第一课 问路", ((TextView) learn.findViewById(R.id.course_head_textview)).getText().toString());
            // The page number reads current-total; for example, the third of eight pages shows
            // 3-8.
            assertEquals((p + 1) + "-8", ((TextView) learn.findViewById(R.id.course_learn_page_number_textview)).getText().toString());
            StringBuilder kinds = new StringBuilder();
            String shown = "";
            for (CourseLearnPageItemView item : items(learn))
            {
                kinds.append(kinds.length() > 0 ? " " : "").append(item.getClass().getSimpleName()
                        .replace("CourseLearnPage", "").replace("ItemView", ""));
                shown += texts(item);
            }
            assertEquals(pages[p][1], kinds.toString());
            for (int t = 2; t < pages[p].length; t++)
                assertTrue(pages[p][t] + " in " + shown, shown.contains(pages[p][t]));
            if (p == 0)
            {
                TextView text = (TextView) ((ViewGroup) items(learn).get(0)).getChildAt(0);
                // 18 × scaledDensity converts 18 sp to pixels, and the 0.01 delta allows for float
                // rounding.
                assertEquals(18 * text.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
            }
            if (p == 3)
            {
                // The HTML item's WebView gets its markup through loadDataWithBaseURL, and the
                // last loaded data must contain the paragraph. File access must be off, and the
                // client must take over a link and start it as an intent.
                String html = shadowOf((WebView) items(learn).get(1).getChildAt(0)).getLastLoadDataWithBaseURL().data;
                assertTrue(html.contains("<p>The <b>library</b> is on the map.</p>"));
                WebView web = (WebView) items(learn).get(1).getChildAt(0);
                assertFalse(web.getSettings().getAllowFileAccess());
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/map"));
                assertEquals("http://www.example.com/map", Screens.nextStarted().getDataString());   // opened outside only
            }
            // Even pages turn by swipe and odd pages by the next button, so both turn paths run
            // across the eight pages.
            if (p < pages.length - 1)
                (p % 2 == 0 ? (Runnable) () -> swipe(learn, -100)
                        : (Runnable) () -> tap(learn, R.id.course_learn_toolbar_next)).run();
        }
        // Turning from the last page shows the last-page toast. The reset makes sure the second
        // toast comes from the swipe and is not left over.
        assertEquals("已经是本课最后一页", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        swipe(learn, -100);
        assertEquals("已经是本课最后一页", ShadowToast.getTextOfLatestToast());
        // The back button on the last page returns to the previous page, the test page.
        tap(learn, R.id.course_learn_toolbar_back);
        assertEquals("测验", ((TextView) learn.findViewById(R.id.course_title_textview)).getText().toString());
    }

    /** The code counts whole seconds of (real) time on a page. */
    private static void stay()
    {
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            // An interrupt fails the test instead of cutting the wait short, because the
            // study-time checks need at least one whole second.
            throw new AssertionError(e);
        }
    }

    static void back(CourseLearnActivity learn)
    {
        // Both the down and the up event are sent, as a complete back press.
        learn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        learn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }


    private String progress(Activity screen, int list, int row, int text)
    {
        // The text of a view inside the given row of a list on the screen.
        return ((TextView) Screens.child(screen.findViewById(list), row).findViewById(text)).getText().toString();
    }

    @Test
    public void leavingPagesWritesTheirRecordsAndTheProgressShownReaches100()
    {
        // Two passes, one for each lesson of the online course. Each lesson goes from 0% to 100%,
        // and the course on My Courses shows 50% after the first and 100% after the second.
        for (int lesson = 0; lesson < 2; lesson++)
        {
            MyCourseDetailActivity detail = onlineCourse();
            StudyRecordDao records = StudyRecordDao.getInstance(detail);
            assertEquals("进度:0%", progress(detail, R.id.coursedetail_listview, lesson, R.id.progress_textview));
            CourseLearnActivity learn = onlinePage(detail, lesson, 0);
            stay();
            tap(learn, R.id.course_learn_toolbar_next);
            // Record keys follow course 4001, lesson 101 + l, section 201 + l and page 301 + 2l;
            // lesson 0 uses pages 301 and 302, and lesson 1 uses 303 and 304. A text page left
            // after a second is complete with score 100.
            StudyRecord text = records.getStudyRecord(4001, 101 + lesson, 201 + lesson, 301 + 2 * lesson);
            assertEquals(1, text.getComplete());
            assertEquals(100, text.getScore());
            assertTrue(text.getStudyTime() >= 1);
            List<CourseLearnPageItemView> practice = items(learn);
            // The practice is submitted as it stands. Leaving with back finishes the screen, and
            // the record is complete with score 0 and the section marked complete.
            withText(practice.get(practice.size() - 1), "提交").performClick();
            back(learn);
            assertTrue(learn.isFinishing());
            StudyRecord record = records.getStudyRecord(4001, 101 + lesson, 201 + lesson, 302 + 2 * lesson);
            assertEquals(1, record.getComplete());
            assertEquals(0, record.getScore());
            assertEquals(1, record.getSectionComplete());
            // Reopening the online course's detail must show the lesson at 100%.
            assertEquals("进度:100%", progress(onlineCourse(), R.id.coursedetail_listview, lesson, R.id.progress_textview));
            home.findViewById(R.id.menu_item_course).performClick();
            courses = Screens.open(MyCoursesActivity.class);
            assertEquals(lesson == 0 ? "50%" : "100%", progress(courses, R.id.course_listview, 0, R.id.progress_textview));
        }
    }

    @Test
    public void onlyAVisitedPageWithItsWorkDoneCompletesAndTheLessonCardShowsTheirShare()
    {
        CourseLearnActivity learn = zipLesson(1);
        StudyRecordDao records = StudyRecordDao.getInstance(learn);
        // 练习 unsubmitted, 读一读, 听一听 unrecorded and 视频 unplayed each read a second; 看一看 left at once
        for (int page = 1; page < 6; page++)
        {
            if (page != 3)
                stay();
            tap(learn, R.id.course_learn_toolbar_next);
        }
        // Indexed by page ID. Index 0 is unused because the lesson was opened at page 1.
        int[] complete = {0, 0, 1, 0, 0, 0};
        int[] score = {0, 0, 100, 0, 100, 0};    // an unrecorded audio response keeps the score of its time
        for (int page = 1; page < 6; page++)
        {
            // The zip course's records use course 4002, with lesson and section 0 and the page
            // index as page ID.
            StudyRecord record = records.getStudyRecord(4002, 0, 0, page);
            assertEquals("page " + page, complete[page], record.getComplete());
            assertEquals("page " + page, score[page], record.getScore());
            assertEquals("page " + page, page != 3, record.getStudyTime() >= 1);
        }
        back(learn);
        Screens.child(courses.findViewById(R.id.course_listview), 1).performClick();
        ViewGroup deck = Screens.open(LessonActivity.class).findViewById(R.id.frame);
        View card = deck.getChildAt(deck.getChildCount() - 1);
        assertEquals("12%", ((TextView) card.findViewById(R.id.progress_textview)).getText().toString());   // 1 of 8 pages
        assertEquals("25", ((TextView) card.findViewById(R.id.score_textview)).getText().toString());      // 200 / 8
        // Four pages were each stayed on for at least a second, so the total is expected between
        // four and nine seconds.
        assertTrue(((TextView) card.findViewById(R.id.studytime_textview)).getText().toString().matches("累计学习时间: 00:00:0[4-9]"));
        assertEquals("继续学习", ((Button) card.findViewById(R.id.downloadAndStart_button)).getText().toString());
    }

    @Test
    public void aSavedNoteDeletedOrEmptiedLeavesItsOwnPageAndTheStore() throws Exception
    {
        CourseLearnActivity learn = zipLesson(2);
        NoteDao notes = NoteDao.getInstance(learn);
        // The same note is removed twice, once with its delete button and once by saving it
        // emptied.
        for (boolean byButton : new boolean[] {true, false})
        {
            note(learn, "先说 Excuse me");
            // Leaving the page and coming back saves the note, so the store holds it under page 2.
            tap(learn, R.id.course_learn_toolbar_next);
            tap(learn, R.id.course_learn_toolbar_back);
            assertEquals("先说 Excuse me", notes.findOne(4002, 0, 0, 2).getNote());
            if (byButton)
                withText(items(learn).get(items(learn).size() - 1), "删除").performClick();   // not synced: deleted here
            else
            {
                note(learn, "");                                                          // the saved note, emptied
                tap(learn, R.id.course_learn_toolbar_next);
                tap(learn, R.id.course_learn_toolbar_back);
            }
            // Either way, the stored note and the page's note item are gone and the page stays on
            // 读一读.
            assertNull(notes.findOne(4002, 0, 0, 2));
            assertFalse(items(learn).get(items(learn).size() - 1) instanceof CourseLearnPageNoteItemView);
            assertEquals("读一读", title(learn));
        }
    }

    @Test
    public void aPageChosenFromTheDirectoryKeepsTheOldPagesRecordAndLoadsItsOwn() throws Exception
    {
        CourseLearnActivity learn = zipLesson(0);
        // A bookmark is set on page 0, and a second is spent there, before the jump.
        learn.findViewById(R.id.course_learn_page_bookmark_imageview).performClick();
        stay();
        // Calls the private result handler as a returning directory screen would, asking for page
        // position 2.
        ReflectionHelpers.callInstanceMethod(learn, "onActivityResult", ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putExtra("GenericActivityCourseLessonSectionPositionInt", 2)));
        assertEquals("读一读", title(learn));
        // The current record switches to page 2, whose bookmark is not set. Page 0's record keeps
        // the second spent there.
        assertEquals(2, learn.studyRecord().getPageID());
        assertFalse(learn.findViewById(R.id.course_learn_page_bookmark_imageview).isSelected());
        assertTrue(StudyRecordDao.getInstance(learn).getStudyRecord(4002, 0, 0, 0).getStudyTime() >= 1);
    }

    @Test
    public void aLessonWhoseImagesAreGoneAsksForItsMediaAgainOnItsCard()
    {
        CourseLearnActivity learn = zipLesson(0);
        // Deleting one extracted image makes the lesson card report missing media and offer to
        // download it again.
        assertTrue(new File(course.getExtract() + "/lesson-01/image/p1.png").delete());
        back(learn);
        Screens.child(courses.findViewById(R.id.course_listview), 1).performClick();
        ViewGroup deck = Screens.open(LessonActivity.class).findViewById(R.id.frame);
        View card = deck.getChildAt(deck.getChildCount() - 1);
        assertEquals("音视频文件可能已被删除，请重新下载", ((TextView) card.findViewById(R.id.lesson_downloading_textview)).getText().toString());
        Button again = card.findViewById(R.id.downloadAndStart_button);
        assertEquals("下载音视频", again.getText().toString());
        // Downloading again after the confirmation restores the file and hides the not-downloaded
        // reminder.
        again.performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> course.getCourse().getLessons().get(0).getStatus() == 1);
        assertTrue(new File(course.getExtract() + "/lesson-01/image/p1.png").exists());
        assertEquals(View.GONE, card.findViewById(R.id.not_download_remind_linearlayout).getVisibility());
    }

    /** The page's last item: the note, started with the note button, gets the text and is left. */
    private static CourseLearnPageNoteItemView note(CourseLearnActivity learn, String text)
    {
        learn.findViewById(R.id.course_learn_toolbar_note).performClick();
        // Idling the main looper lets the note item appear before the page's items are read.
        ShadowLooper.idleMainLooper();
        List<CourseLearnPageItemView> items = items(learn);
        CourseLearnPageNoteItemView note = (CourseLearnPageNoteItemView) items.get(items.size() - 1);
        assertTrue(note.isNoteEditing());
        // Every EditText inside the note item gets the text.
        for (int i = 0; i < note.getChildCount(); i++)
            if (note.getChildAt(i) instanceof EditText)
                ((EditText) note.getChildAt(i)).setText(text);
        return note;
    }

    @Test
    public void aShortZipLessonsPageKeepsItsRecordNoteAndBookmarkUnderOneKey() throws Exception
    {
        CourseLearnActivity learn = PracticeTest.zipPage(PracticeTest.download(1), 3, 0);   // 2 pages, fourth lesson
        PracticeTest.answerRight(learn).finish();
        ReflectionHelpers.callInstanceMethod(learn, "onResume");
        learn.findViewById(R.id.course_learn_page_bookmark_imageview).performClick();
        note(learn, "复习问路");
        back(learn);

        // A fresh learning screen built from the same intent must find the page's record (score
        // 100), its bookmark and its note. The note is then deleted with its button.
        CourseLearnActivity again = Robolectric.buildActivity(CourseLearnActivity.class, learn.getIntent()).setup().get();
        assertEquals(100, again.studyRecord().getScore());
        assertTrue(again.findViewById(R.id.course_learn_page_bookmark_imageview).isSelected());
        withText(items(again).get(items(again).size() - 1), "删除").performClick();
        // This page's note is stored under course 4002, lesson 3, section 1, page 0.
        assertNull(NoteDao.getInstance(again).findOne(4002, 3, 1, 0));
    }

    @Test
    public void aZipNoteOpensFromTheNotesListOnItsOwnPageAndIsDeletedThere() throws Exception
    {
        CourseLearnActivity learn = zipLesson(4);
        NoteDao notes = NoteDao.getInstance(learn);
        note(learn, "Turn right 是右转");
        back(learn);
        // Marking the notes synced makes a later delete go through the server.
        notes.syncNote(notes.findByCourseId(4002));
        Screens.child(courses.findViewById(R.id.course_listview), 1).performClick();
        Screens.open(LessonActivity.class).findViewById(R.id.generic_header_view).findViewById(R.id.header_right_button).performClick();
        Screens.open(MyStoreCourseMenuItemActivity.class).findViewById(R.id.menu_note).performClick();
        ListView rows = Screens.open(NoteActivity.class).findViewById(R.id.listView1);
        rows.performItemClick(Screens.child(rows, 0), 0, 0);
        CourseLearnActivity page = Screens.open(CourseLearnActivity.class);
        assertEquals("听一听", title(page));
        // The log length before the delete, so only requests logged afterwards are searched.
        int requests = server.requests().size();
        withText(items(page).get(items(page).size() - 1), "删除").performClick();
        // The synced delete finishes asynchronously. The note item must leave the page, a delete
        // request must be logged, and the local note must be gone.
        Screens.waitFor(() -> !(items(page).get(items(page).size() - 1) instanceof CourseLearnPageNoteItemView));
        assertTrue(server.requests().subList(requests, server.requests().size()).contains("POST /study/notesdelete"));
        assertNull(notes.findOne(4002, 0, 0, 4));
    }

    @Test
    public void anEditedSyncedNoteIsToBeSentAgainAndAnotherUserHasNotesAndBookmarksOfHisOwn() throws Exception
    {
        CourseLearnActivity learn = zipLesson(2);
        NoteDao notes = NoteDao.getInstance(learn);
        note(learn, "先说 Excuse me");
        tap(learn, R.id.course_learn_toolbar_next);
        // Syncing happens while the test is on the next page, so the note is already stored.
        // Editing it afterwards must set its sync flag back to 0.
        notes.syncNote(notes.findByCourseId(4002));
        tap(learn, R.id.course_learn_toolbar_back);
        note(learn, "先说 Excuse me, please");
        learn.findViewById(R.id.course_learn_page_bookmark_imageview).performClick();
        back(learn);
        assertEquals(0, notes.findOne(4002, 0, 0, 2).getSync());   // to be sent again

        // Signs out through settings and opens home as teacher2. The other user must see no note
        // and no bookmark for course 4002.
        home.findViewById(R.id.menu_item_setting).performClick();
        Screens.open(SettingActivity.class).findViewById(R.id.item_exit).performClick();
        Screens.open(LoginActivity.class);
        MainActivity other = Screens.home("teacher2");
        assertNull(NoteDao.getInstance(other).findOne(4002, 0, 0, 2));
        assertTrue(BookmarkDao.getInstance(other).findByCourseId(4002).isEmpty());
    }

    /** A screen of the course menu, from the online course's detail. */
    private <T extends Activity> T menu(int item, Class<T> screen)
    {
        // Opens the online course's menu from its detail screen and then the chosen menu entry's
        // screen.
        onlineCourse().findViewById(R.id.lesson_menu).performClick();
        Screens.open(MyStoreCourseMenuItemActivity.class).findViewById(item).performClick();
        return Screens.open(screen);
    }

    @Test
    public void notesAreKeptOnLeavingAPageListedOpenedAndDeleted() throws Exception
    {
        CourseLearnActivity learn = onlinePage(onlineCourse(), 0, 0);
        NoteDao notes = NoteDao.getInstance(learn);
        // An empty note on page 301 is not stored on leaving.
        note(learn, "");
        tap(learn, R.id.course_learn_toolbar_next);
        assertNull(notes.findOne(4001, 101, 201, 301));
        note(learn, "B: 练习要复习");
        tap(learn, R.id.course_learn_toolbar_back);
        assertEquals(2, items(learn).size());
        note(learn, "A: Good morning 用于上午");
        back(learn);
        assertEquals("A: Good morning 用于上午", notes.findOne(4001, 101, 201, 301).getNote());
        assertEquals("B: 练习要复习", notes.findOne(4001, 101, 201, 302).getNote());

        NoteActivity list = menu(R.id.menu_note, NoteActivity.class);
        ListView rows = list.findViewById(R.id.listView1);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 holds the page-2 note. Each row shows the note and page number, then the lesson
        // title.
        assertEquals("B: 练习要复习 第2页\n第一课 问候\n", texts(Screens.child(rows, 0)));
        assertEquals("A: Good morning 用于上午 第1页\n第一课 问候\n", texts(Screens.child(rows, 1)));
        // The row's delete button needs a confirmation. The unsynced note is then removed from the
        // list and the store.
        Screens.child(rows, 0).findViewById(R.id.listview_setting_hotline).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows.getAdapter().getCount());
        assertNull(notes.findOne(4001, 101, 201, 302));

        // Once synced, deleting from the opened page must log a notes delete request and remove
        // the local note.
        notes.syncNote(notes.findByCourseId(4001));
        rows.performItemClick(Screens.child(rows, 0), 0, 0);
        CourseLearnActivity page = Screens.open(CourseLearnActivity.class);
        // The note row opens the learning screen at the note's page, with the note item last.
        assertEquals("课文与插图", ((TextView) page.findViewById(R.id.course_title_textview)).getText().toString());
        CourseLearnPageItemView shown = items(page).get(items(page).size() - 1);
        assertTrue(texts(shown).contains("A: Good morning 用于上午"));
        int requests = server.requests().size();
        withText(shown, "删除").performClick();
        Screens.waitFor(() -> !(items(page).get(items(page).size() - 1) instanceof CourseLearnPageNoteItemView));
        assertTrue(server.requests().subList(requests, server.requests().size()).contains("POST /study/notesdelete"));
        assertNull(notes.findOne(4001, 101, 201, 301));
    }

    @Test
    public void theBookmarkButtonTogglesThePagesBookmarkWhichMarksListsOpensAndDeletes() throws Exception
    {
        CourseLearnActivity learn = onlinePage(onlineCourse(), 0, 0);
        BookmarkDao marks = BookmarkDao.getInstance(learn);
        View bookmark = learn.findViewById(R.id.course_learn_page_bookmark_imageview);
        bookmark.performClick();
        assertEquals("已添加书签", ShadowToast.getTextOfLatestToast());
        assertTrue(bookmark.isSelected());
        assertEquals(4001, marks.findOne(4001, 101, 201, 301).getCourseId());
        bookmark.performClick();
        assertEquals("已删除书签", ShadowToast.getTextOfLatestToast());
        assertFalse(bookmark.isSelected());
        assertNull(marks.findOne(4001, 101, 201, 301));
        // Page 301 is bookmarked, the next page shows unselected, and bookmarking it too leaves
        // two bookmarks.
        bookmark.performClick();
        tap(learn, R.id.course_learn_toolbar_next);
        assertFalse(bookmark.isSelected());
        bookmark.performClick();
        back(learn);

        MarkActivity list = menu(R.id.menu_mark, MarkActivity.class);
        ListView rows = list.findViewById(R.id.listView1);
        assertEquals(2, rows.getAdapter().getCount());
        // A bookmark row shows the page title, a minute-precision date and time, and the page
        // number.
        assertTrue(texts(Screens.child(rows, 0)).matches("课文与插图 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d 第1页\n"));
        assertTrue(texts(Screens.child(rows, 1)).endsWith(" 第2页\n"));
        Screens.child(rows, 0).findViewById(R.id.listview_setting_hotline).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows.getAdapter().getCount());
        assertNull(marks.findOne(4001, 101, 201, 301));

        // The bookmark is saved again with sync 1, so deleting it from the page must go through
        // the server.
        BookMarkModel synced = marks.findOne(4001, 101, 201, 302);
        marks.deleteBookmark(synced);
        synced.setSync(1);
        marks.saveBookmark(synced);
        rows.performItemClick(Screens.child(rows, 0), 0, 0);
        CourseLearnActivity page = Screens.open(CourseLearnActivity.class);
        assertEquals("课堂练习", ((TextView) page.findViewById(R.id.course_title_textview)).getText().toString());
        bookmark = page.findViewById(R.id.course_learn_page_bookmark_imageview);
        assertTrue(bookmark.isSelected());
        int requests = server.requests().size();
        bookmark.performClick();
        View button = bookmark;
        // The synced deletion finishes asynchronously, so the test waits for the icon to clear
        // before checking the toast, request and store.
        Screens.waitFor(() -> !button.isSelected());
        assertEquals("已删除书签", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().subList(requests, server.requests().size()).contains("POST /study/bookmarksdelete"));
        assertNull(marks.findOne(4001, 101, 201, 302));
    }

    /**
     * Taps the word in the text, as laid out on the screen. (Robolectric's text layout puts every
     * position at the text's end, so the sample terms end their texts.)
     */
    private static void tapWord(TextView text, String word)
    {
        // An offset one past the word's start lands inside the word. y is 2 px below the line's
        // top, plus padding, so the touch falls on that line.
        int offset = text.getText().toString().indexOf(word) + 1;
        float x = text.getLayout().getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        float y = text.getLayout().getLineTop(text.getLayout().getLineForOffset(offset)) + text.getTotalPaddingTop() + 2;
        long t = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theGlossaryListsAndExpandsItsTermsAndATermTappedOnAPageOrTranscriptShowsItsText()
    {
        CourseLearnActivity learn = zipLesson(0);
        View panel = learn.findViewById(R.id.course_learn_page_glossary_view_layout);
        // A tap on Excuse on page 0 leaves the glossary panel hidden.
        tapWord((TextView) items(learn).get(0).getChildAt(0), "Excuse");
        assertEquals(View.GONE, panel.getVisibility());
        tap(learn, R.id.course_learn_toolbar_next);
        tap(learn, R.id.course_learn_toolbar_next);
        // Two turns reach page 2, where the seventh item's text holds library. Tapping it shows
        // the panel with the term's text.
        tapWord((TextView) items(learn).get(6).getChildAt(0), "library");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("图书馆", ((TextView) learn.findViewById(R.id.course_learn_page_glossary_title_textview)).getText().toString());

        tap(learn, R.id.course_learn_toolbar_next);
        tap(learn, R.id.course_learn_toolbar_next);
        // Two more turns reach page 4. The first item's text button opens the transcript, where a
        // tapped term shows the transcript's own glossary panel.
        withText(items(learn).get(0), "文本").performClick();
        CourseLearnTranscriptActivity transcript = Screens.open(CourseLearnTranscriptActivity.class);
        TextView detail = transcript.findViewById(R.id.course_learn_transcript_detail_textview);
        assertEquals("Excuse me, where is the library", detail.getText().toString());
        tapWord(detail, "library");
        assertEquals(View.VISIBLE, transcript.findViewById(R.id.course_learn_glossary_view_layout).getVisibility());
        assertEquals("图书馆", ((TextView) transcript.findViewById(R.id.course_learn_glossary_title_textview)).getText().toString());

        back(learn);
        Screens.child(courses.findViewById(R.id.course_listview), 1).performClick();
        Screens.open(LessonActivity.class).findViewById(R.id.generic_header_view).findViewById(R.id.header_right_button).performClick();
        Screens.open(MyStoreCourseMenuItemActivity.class).findViewById(R.id.menu_glosarry).performClick();
        ListView glossary = Screens.open(GlosarryActivity.class).findViewById(R.id.listView1);
        // Glossary rows start collapsed, showing only the term. Clicking row 1 expands it so that
        // its text appears.
        assertEquals("library\n", texts(Screens.child(glossary, 0)));
        glossary.performItemClick(Screens.child(glossary, 1), 1, 1);
        assertTrue(texts(Screens.child(glossary, 1)).contains("价格"));
    }

    @Test
    public void anImageItemOpensTheImageFullScreen()
    {
        CourseLearnActivity learn = zipLesson(0);
        // The second item on page 0 is the image item. A down and an up on it open the full-screen
        // image screen.
        ImageView image = (ImageView) items(learn).get(1).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        CourseLearnImageActivity shown = Screens.open(CourseLearnImageActivity.class);
        // The full-screen screen receives the extracted image's path as an extra.
        assertEquals(course.getExtract() + "/lesson-01/image/p1.png", shown.getIntent().getStringExtra("CourseLearnImageActivityImageString"));
        // The image view is the first child of the content frame.
        ImageView full = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // the 64 x 48 sample image, in place of the 48 x 48 loading placeholder
        Screens.waitFor(() -> full.getDrawable() != null && full.getDrawable().getIntrinsicWidth() == 64);
    }
}
