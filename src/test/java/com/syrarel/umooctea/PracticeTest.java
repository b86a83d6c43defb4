/*
 * Exercises practice and test items on course learning pages under Robolectric. Static helpers
 * walk from the home screen through My Courses, a course download, the lesson list or deck and the
 * page grid to a CourseLearnActivity. Views are located by class with find and answerViews, and
 * sub-questions by child index, so the tests depend on the exact child order inside each practice
 * view. Grading is checked both on screen and in the StudyRecord stored for the page, read back
 * through StudyRecordDao, including after leaving a page and after an app restart.
 */
package com.syrarel.umooctea;

import static com.syrarel.umooctea.Screens.answer;
import static com.syrarel.umooctea.Screens.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.activity.CourseLearnActivity;
import com.syrarel.umooctea.activity.CourseLearnLEIPracticeAnswerActivity;
import com.syrarel.umooctea.activity.CourseLearnOptionTestAnswerActivity;
import com.syrarel.umooctea.activity.MainActivity;
import com.syrarel.umooctea.course.activity.LessonActivitiesActivity;
import com.syrarel.umooctea.course.activity.LessonActivity;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.mycourses.ui.activity.ChapterDetailActivity;
import com.syrarel.umooctea.mycourses.ui.activity.MyCourseDetailActivity;
import com.syrarel.umooctea.mycourses.ui.activity.MyCoursesActivity;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.view.CourseLearnPageLEIPracticeItemContentView;
import com.syrarel.umooctea.view.CourseLearnPageTestOptionItemView;
import com.syrarel.umooctea.view.CourseLearnPageTestStatementItemView;
import com.syrarel.umooctea.view.question.IAnswerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stub.server.SchoolServer;

/** Practice on the learning pages: inline graded practice, the legacy answer screen, option and statement tests. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest
{
    /**
     * Screens.server() runs when the test instance is created, before any screen is opened.
     */
    private final SchoolServer server = Screens.server();

    /** From the home screen to My Courses, downloads the course in the row (0 online, 1 zip). */
    static MyCoursesActivity download(int row)
    {
        // Sets the free space that Screens reports before the download is started.
        Screens.freeSpace(100000);
        MyCoursesActivity courses = courses(Screens.home());
        ListView list = courses.findViewById(R.id.course_listview);
        // The StoreCourse is taken before the click so its status can be polled; the wait ends
        // when it reaches 3.
        StoreCourse course = (StoreCourse) list.getAdapter().getItem(row);
        child(list, row).findViewById(R.id.course_download_button).performClick();
        // Confirms the download dialog.
        answer(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> course.getStatus() == 3);
        return courses;
    }

    /** From the home screen to My Courses, its two courses listed. */
    static MyCoursesActivity courses(MainActivity home)
    {
        home.findViewById(R.id.menu_item_course).performClick();
        MyCoursesActivity courses = Screens.open(MyCoursesActivity.class);
        // Waits for both courses, row 0 online and row 1 zip, because the list fills later.
        Screens.waitFor(() -> ((ListView) courses.findViewById(R.id.course_listview)).getAdapter().getCount() == 2);
        return courses;
    }

    /** The online course's first lesson, its media downloaded, at the page of its first section. */
    static CourseLearnActivity onlinePage(int page)
    {
        MyCoursesActivity courses = download(0);
        child(courses.findViewById(R.id.course_listview), 0).performClick();
        MyCourseDetailActivity detail = Screens.open(MyCourseDetailActivity.class);
        ListView lessons = detail.findViewById(R.id.coursedetail_listview);
        View lessonRow = child(lessons, 0);
        // Downloads the lesson's media, then waits for the row's status view to disappear before
        // opening the lesson.
        lessonRow.findViewById(R.id.download_img).performClick();
        View status = lessonRow.findViewById(R.id.lesson_listitem_statusview);
        Screens.waitFor(() -> status.getVisibility() == View.GONE);
        lessons.performItemClick(lessonRow, 0, 0);
        ChapterDetailActivity chapter = Screens.open(ChapterDetailActivity.class);
        View section = child(chapter.findViewById(R.id.section_listview), 0);
        // Opens the chosen page from the first section's page grid through its
        // listener_control_layout.
        child(section.findViewById(R.id.page_gridview), page).findViewById(R.id.listener_control_layout).performClick();
        return Screens.open(CourseLearnActivity.class);
    }

    /**
     * The zip course's third lesson (the deck last left at it), its media downloaded, at the page.
     */
    static CourseLearnActivity zipPage(int page)
    {
        return zipPage(download(1), 2, page);
    }

    /** The zip course's lesson (the deck last left at it), its media downloaded if it isn't, at the page. */
    static CourseLearnActivity zipPage(MyCoursesActivity courses, int lesson, int page)
    {
        // Writes lastIndex_4002 into the LessonActivity preferences so the deck opens at the given
        // lesson; the top card is the frame's last child.
        courses.getSharedPreferences("LessonActivity", 0).edit().putInt("lastIndex_4002", lesson).commit();
        child(courses.findViewById(R.id.course_listview), 1).performClick();
        LessonActivity deck = Screens.open(LessonActivity.class);
        ViewGroup cards = deck.findViewById(R.id.frame);
        Button button = cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.downloadAndStart_button);
        // Media is downloaded only while the button reads 下载音视频, and after that the button must
        // read 开始学习, so a second call on the same course skips the download.
        if ("下载音视频".equals(button.getText().toString()))
        {
            button.performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            Screens.waitFor(() -> "开始学习".equals(button.getText().toString()));
        }
        button.performClick();
        LessonActivitiesActivity pages = Screens.open(LessonActivitiesActivity.class);
        ((ListView) pages.findViewById(R.id.listView1)).performItemClick(null, page, page);
        return Screens.open(CourseLearnActivity.class);
    }

    static StudyRecord record(int course, int lesson, int section, int page) throws Exception
    {
        return StudyRecordDao.getInstance(RuntimeEnvironment.getApplication()).getStudyRecord(course, lesson, section, page);
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    /** The first view of the class under the view, depth first. */
    static <T extends View> T find(View view, Class<T> type)
    {
        // Depth-first preorder: the view itself wins if it matches, then each child subtree in
        // order; the result is null when nothing matches.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The i-th sub-question of the inline practice on the page. */
    private static LinearLayout question(CourseLearnActivity learn, int i)
    {
        CourseLearnPageLEIPracticeItemContentView practice = find(learn.findViewById(R.id.course_learn_page_view),
                CourseLearnPageLEIPracticeItemContentView.class);
        // Child 1 of the practice view holds the sub-questions in order; child 3 is the submit
        // button.
        return (LinearLayout) ((ViewGroup) practice.getChildAt(1)).getChildAt(i);
    }

    private static Button submit(CourseLearnActivity learn)
    {
        return (Button) find(learn.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIPracticeItemContentView.class)
                .getChildAt(3);
    }

    /** The text after "label" in the sub-question's result rows. */
    private static String result(LinearLayout question, String label)
    {
        // Only rows that are LinearLayouts with at least two children and a leading TextView equal
        // to the label count, so the label must match exactly, colon included; the text of the
        // row's last child is returned, or null when no row matches.
        for (int i = 0; i < question.getChildCount(); i++)
        {
            View row = question.getChildAt(i);
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildCount() > 1
                    && ((LinearLayout) row).getChildAt(0) instanceof TextView
                    && label.equals(text(((LinearLayout) row).getChildAt(0))))
                return text(((LinearLayout) row).getChildAt(((LinearLayout) row).getChildCount() - 1));
        }
        return null;
    }

    /** The mark drawn on the option row: a tick, a cross, or 0 for none. */
    private static int mark(LinearLayout question, int option)
    {
        // Option rows start at child 1 because child 0 is the question itself, so option 1 reads
        // child 2, the B row.
        LinearLayout row = (LinearLayout) question.getChildAt(option + 1);
        View last = row.getChildAt(row.getChildCount() - 1);
        // Gives the resource id the mark's drawable was created from, or 0 when the row ends in
        // something other than an ImageView.
        return last instanceof ImageView ? shadowOf(((ImageView) last).getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void inlinePracticeGradesEachKindKeepsTheAnswersAndScoreAndRedoClearsThem() throws Exception
    {
        CourseLearnActivity learn = onlinePage(1);
        question(learn, 0).getChildAt(2).performClick();                    // single: B (right)
        question(learn, 1).getChildAt(2).performClick();                    // judge: 错误 (wrong)
        question(learn, 2).getChildAt(1).performClick();                    // multiple: A and C (right)
        question(learn, 2).getChildAt(3).performClick();
        ((EditText) question(learn, 3).getChildAt(1)).setText("after noon"); // fill: spaces don't count
        ViewGroup tiles = (ViewGroup) question(learn, 5).getChildAt(question(learn, 5).getChildCount() - 1);
        tiles.getChildAt(2).performClick();                                 // matching: B then A (right)
        tiles.getChildAt(0).performClick();
        submit(learn).performClick();                                       // essay left empty

        // After submit the button reads 重做; the marks and result rows are drawn in place.
        assertEquals("重做", submit(learn).getText().toString());
        assertEquals(R.drawable.question_right, mark(question(learn, 0), 1));
        assertEquals(R.drawable.question_wrong, mark(question(learn, 1), 1));
        assertEquals("正确", result(question(learn, 1), "正确答案："));
        assertEquals("错误", result(question(learn, 1), "你的答案："));
        assertEquals("A C", result(question(learn, 2), "你的答案："));
        assertEquals("Hello 是常用问候语。", result(question(learn, 1), "解析").trim());
        assertEquals("B A", result(question(learn, 5), "你的答案："));

        // Leaving the page stores the record for course 4001, lesson 101, section 201 and page
        // 302.
        learn.findViewById(R.id.course_learn_toolbar_back).performClick();
        StudyRecord record = record(4001, 101, 201, 302);
        JSONArray answers = new JSONArray(record.getAnswerRecord());
        // Six answers are stored; the essay, index 4, scores 0, and the page total is 66 and
        // marked complete.
        assertEquals(6, answers.length());
        assertEquals(0, answers.getJSONObject(4).getInt("score"));
        assertEquals(66, record.getScore());
        assertEquals(1, record.getComplete());

        // The next button comes back enabled later, so the test waits for it; returning to the
        // page shows the stored answers in submitted state.
        Screens.waitFor(() -> learn.findViewById(R.id.course_learn_toolbar_next).isEnabled());
        learn.findViewById(R.id.course_learn_toolbar_next).performClick();
        assertEquals("重做", submit(learn).getText().toString());
        assertEquals("错误", result(question(learn, 1), "你的答案："));
        assertEquals("after noon", ((EditText) question(learn, 3).getChildAt(1)).getText().toString());
        assertEquals("B A", result(question(learn, 5), "你的答案："));              // in the order given

        // Redo switches the button back to 提交 but keeps the earlier single-choice selection.
        submit(learn).performClick();
        assertEquals("提交", submit(learn).getText().toString());
        assertTrue(question(learn, 0).getChildAt(2).isSelected());
    }

    @Test
    public void aFillIsGradedOnAllItsLettersAndAMatchingSlotTakenBackCountsNot() throws Exception
    {
        CourseLearnActivity learn = onlinePage(1);
        ((EditText) question(learn, 3).getChildAt(1)).setText("afternoo");            // a letter short: wrong
        LinearLayout matching = question(learn, 5);
        ((ViewGroup) matching.getChildAt(matching.getChildCount() - 1)).getChildAt(2).performClick();   // B
        ((ViewGroup) matching.getChildAt(matching.getChildCount() - 2)).getChildAt(0).performClick();   // taken back
        submit(learn).performClick();
        assertEquals("", result(question(learn, 5), "你的答案："));
        JSONArray answers = new JSONArray(learn.studyRecord().getAnswerRecord());
        // The fill answer is a letter short and scores 0.
        assertEquals(0, answers.getJSONObject(3).getInt("score"));
        assertEquals("", answers.getJSONObject(5).getString("answer"));

        submit(learn).performClick();                                                   // redo
        ((EditText) question(learn, 3).getChildAt(1)).setText("after|noon");
        submit(learn).performClick();
        assertEquals("after noon", result(question(learn, 3), "你的答案："));
        assertEquals(10, new JSONArray(learn.studyRecord().getAnswerRecord()).getJSONObject(3).getInt("score"));
    }

    @Test
    public void theLegacyAnswerScreenGradesTheQuestionsShowsThemReadOnlyAndAPageReopenedAfterARestartKeepsThemAndTheScore() throws Exception
    {
        // Each media source reports a 1000 ms duration with no preparation delay, so the audio in
        // the answer screen can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        CourseLearnActivity learn = zipPage(1);
        ViewGroup practice = find(learn.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIPracticeItemContentView.class);
        List<View> questions = answerViews(practice);
        ((ViewGroup) questions.get(0)).getChildAt(0).performClick();               // 在二楼 (right)
        ((EditText) ((ViewGroup) questions.get(1)).getChildAt(0)).setText("School Library"); // right, any case
        ((EditText) ((ViewGroup) questions.get(1)).getChildAt(1)).setText("2");
        ((ViewGroup) questions.get(2)).getChildAt(1).performClick();               // 错误 (wrong)
        ((ViewGroup) questions.get(3)).getChildAt(0).performClick();               // A and C (right)
        ((ViewGroup) questions.get(3)).getChildAt(2).performClick();
        // The first Button under the practice view is its submit button, which opens the legacy
        // answer screen.
        find(practice, Button.class).performClick();

        CourseLearnLEIPracticeAnswerActivity answers = Screens.open(CourseLearnLEIPracticeAnswerActivity.class);
        assertEquals(String.format(answers.getString(R.string.course_learn_page_practice_score), 75),
                text(answers.findViewById(R.id.practice_score_textview)));
        StudyRecord record = record(4002, 2, 2, 1);
        assertEquals(75, record.getScore());
        // Choice answers are stored as indexes, fills as their typed text, judges as "false" or
        // "true" and multiple choice as letters, each under its question index.
        assertEquals("[{\"0\":[1]},{\"1\":[\"School Library\",\"2\"]},{\"2\":[\"false\"]},{\"3\":[\"A\",\"C\"]}]",
                record.getAnswerRecord());
        List<View> shown = answerViews(answers.findViewById(R.id.course_learn_lei_practice_answer_scrollview));
        // The answer screen shows the questions read-only, with fills disabled and the correct
        // judge answer spelled out.
        assertFalse(((EditText) ((ViewGroup) shown.get(1)).getChildAt(0)).isEnabled());
        assertEquals("正确答案：正确", text(((ViewGroup) shown.get(2)).getChildAt(2)));
        ImageView audio = find(shown.get(0), ImageView.class);
        audio.performClick();
        // Playing the audio swaps its icon to the stop drawable.
        Screens.waitFor(() -> shadowOf(audio.getDrawable()).getCreatedFromResId() == R.drawable.course_lei_practice_audio_stop);

        answers.finish();
        // Finishing the answer screen by hand does not resume the page, so onResume is called
        // directly as it would be on return.
        ReflectionHelpers.callInstanceMethod(learn, "onResume");            // back on the page
        learn.findViewById(R.id.course_learn_toolbar_next).performClick();
        record = record(4002, 2, 2, 1);
        assertEquals(1, record.getComplete());
        assertEquals(75, record.getScore());

        // After the restart the deck is opened again at lesson 2, page 1, and the stored answers
        // must be restored into the inputs.
        Screens.restart();                                                  // reopened after a restart: the stored answers shown
        Screens.launch();
        CourseLearnActivity reopened = zipPage(courses(Screens.open(MainActivity.class)), 2, 1);
        List<View> again = answerViews(find(reopened.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIPracticeItemContentView.class));
        assertEquals("School Library", ((EditText) ((ViewGroup) again.get(1)).getChildAt(0)).getText().toString());
        assertEquals("2", ((EditText) ((ViewGroup) again.get(1)).getChildAt(1)).getText().toString());
        assertTrue(((ViewGroup) again.get(2)).getChildAt(1).isSelected());
        assertTrue(((ViewGroup) again.get(3)).getChildAt(0).isSelected() && ((ViewGroup) again.get(3)).getChildAt(2).isSelected());
        // Submitting the restored answers again keeps the stored score at 75.
        find(reopened.findViewById(R.id.course_learn_page_view), Button.class).performClick();
        assertEquals(75, record(4002, 2, 2, 1).getScore());
    }

    @Test
    public void aZipLessonsPracticeAnsweredRightCompletesItsPageAndTheLesson() throws Exception
    {
        MyCoursesActivity courses = download(1);
        CourseLearnActivity learn = zipPage(courses, 1, 0);
        // The pause stands for reading the text page before moving on.
        Thread.sleep(1000);                                                          // the text page read
        learn.findViewById(R.id.course_learn_toolbar_next).performClick();
        // The practice view is built after the page turn, so the test polls for it.
        Screens.waitFor(() -> find(learn.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIPracticeItemContentView.class) != null);
        CourseLearnLEIPracticeAnswerActivity answers = answerRight(learn);
        assertEquals(String.format(answers.getString(R.string.course_learn_page_practice_score), 100),
                text(answers.findViewById(R.id.practice_score_textview)));
        answers.finish();
        ReflectionHelpers.callInstanceMethod(learn, "onResume");
        // Leaving the page saves its record: complete, with a score of 100.
        LearnTest.back(learn);
        StudyRecord record = record(4002, 1, 1, 1);
        assertEquals(1, record.getComplete());
        assertEquals(100, record.getScore());

        child(courses.findViewById(R.id.course_listview), 1).performClick();
        ViewGroup cards = Screens.open(LessonActivity.class).findViewById(R.id.frame);
        // With its practice done, the lesson's card on the deck shows 100%.
        assertEquals("100%", text(cards.getChildAt(cards.getChildCount() - 1).findViewById(R.id.progress_textview)));
    }

    /** Answers the page's practice, one judge question, right (正确) and submits it: the answer screen. */
    static CourseLearnLEIPracticeAnswerActivity answerRight(CourseLearnActivity learn)
    {
        ViewGroup practice = find(learn.findViewById(R.id.course_learn_page_view), CourseLearnPageLEIPracticeItemContentView.class);
        ((ViewGroup) answerViews(practice).get(0)).getChildAt(0).performClick();
        find(practice, Button.class).performClick();
        return Screens.open(CourseLearnLEIPracticeAnswerActivity.class);
    }

    /** The legacy question views under the view, in order. */
    private static List<View> answerViews(View view)
    {
        // Preorder collection, so nested question views are kept in on-screen order and a question
        // view's own descendants follow it.
        List<View> found = new ArrayList<>();
        if (view instanceof IAnswerView)
            found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(answerViews(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    @Test
    public void anOptionTestOpensItsAnswerScreenWhoseSwipePagesOnAndAStatementTestShowsItsResult()
    {
        CourseLearnActivity learn = zipPage(0);
        View page = learn.findViewById(R.id.course_learn_page_view);
        CourseLearnPageTestStatementItemView statements = find(page, CourseLearnPageTestStatementItemView.class);
        // Statement children 2 and 6 are the 正确 choice of statement 1 and the 错误 choice of
        // statement 2.
        statements.getChildAt(2).performClick();                                   // 1 正确 (right)
        statements.getChildAt(6).performClick();                                   // 2 错误 (right)
        find(statements, Button.class).performClick();
        // The last child of the statement view shows the verdict and the key after submitting.
        assertEquals("回答正确\n答案1正确,2错误", text(statements.getChildAt(statements.getChildCount() - 1)));

        CourseLearnPageTestOptionItemView option = find(page, CourseLearnPageTestOptionItemView.class);
        option.getChildAt(1).performClick();                                       // A (wrong)
        find(option, Button.class).performClick();
        CourseLearnOptionTestAnswerActivity result = Screens.open(CourseLearnOptionTestAnswerActivity.class);
        assertEquals("你的答案是：错误。", text(result.findViewById(R.id.course_option_test_result_textview)));
        assertEquals("答案B", text(result.findViewById(R.id.course_option_test_answer_textview)));
        assertEquals("where 问地点。", text(result.findViewById(R.id.course_option_test_description_textview)));

        // A right-to-left drag finishes the answer screen with the forward flag set; feeding that
        // result back moves the page on to 练习.
        swipe(result, 400, 100);
        assertTrue(result.isFinishing());
        assertTrue(shadowOf(result).getResultIntent().getBooleanExtra("CourseLearnOptionTestAnswerActivityFowwardBool", false));
        shadowOf(learn).receiveResult(result.getIntent(), shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        Screens.waitFor(() -> "练习".equals(text(page.findViewById(R.id.course_title_textview))));

        learn.findViewById(R.id.course_learn_toolbar_back).performClick();
        // Going back returns to the 选择题 page, where a fresh option view is looked up.
        Screens.waitFor(() -> "选择题".equals(text(page.findViewById(R.id.course_title_textview))));
        option = find(page, CourseLearnPageTestOptionItemView.class);
        option.getChildAt(2).performClick();                                       // B (right)
        find(option, Button.class).performClick();
        result = Screens.open(CourseLearnOptionTestAnswerActivity.class);
        assertEquals("你的答案是：正确。", text(result.findViewById(R.id.course_option_test_result_textview)));
        // A left-to-right drag also finishes the screen, but with RESULT_CANCELED.
        swipe(result, 100, 400);
        assertTrue(result.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(result).getResultCode());
    }

    /** A horizontal drag across the screen from x to x. */
    private static void swipe(Activity activity, float from, float to)
    {
        // A down, two moves and an up, all at y 300 over 120 ms; the middle move is the midpoint,
        // for example 250 for a drag from 400 to 100.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, 300, 0));
    }
}
