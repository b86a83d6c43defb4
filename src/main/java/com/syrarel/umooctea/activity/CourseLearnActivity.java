/*
 * Shows the pages of one lesson section of a stored course, one page at a time, and records study
 * progress for each page. Pages are turned with the toolbar arrows, horizontal swipes, the
 * directory result or the option-test result. Each turn follows the same steps: countPageView
 * saves the old page, then mPageIndex moves, initPageData loads the new page's record, note and
 * bookmark, and setLessonSection draws it. Several nullable item-view fields act as flags for LEI
 * audio play, LEI video play, recording and role-play in progress. While any flag is set, most
 * buttons and page turns only stop that activity instead of doing their usual action. An inline
 * MediaPlayer with a one-second timer drives an in-page video surface, overlay panels for font,
 * sync, rules, glossary and role-play options slide in and out, and the lifecycle callbacks pause,
 * stop or hand back media and store the last page per lesson section.
 */
package com.syrarel.umooctea.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.course.bookmark.dao.BookmarkDao;
import com.syrarel.umooctea.course.bookmark.model.BookMarkModel;
import com.syrarel.umooctea.course.note.dao.NoteDao;
import com.syrarel.umooctea.course.note.model.NoteModel;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Glossary;
import com.syrarel.umooctea.entity.StoreCourseNote;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.model.view.LessonLEIAudioResponseItem;
import com.syrarel.umooctea.model.view.LessonLEIPracticeItem;
import com.syrarel.umooctea.model.view.LessonLEIRolePlayDialog;
import com.syrarel.umooctea.model.view.LessonLEIRolePlayItem;
import com.syrarel.umooctea.model.view.LessonNoteTextItem;
import com.syrarel.umooctea.model.view.LessonOptionTestItem;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.model.view.LessonSectionItem;
import com.syrarel.umooctea.model.view.LessonStatementTestItem;
import com.syrarel.umooctea.mycourses.manager.CourseManager;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.manager.StudyRecordManager;
import com.syrarel.umooctea.record.model.LearnProgress;
import com.syrarel.umooctea.record.model.Question;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.util.ApplicationSettings;
import com.syrarel.umooctea.util.CoursePageUtil;
import com.syrarel.umooctea.util.DialogUtil;
import com.syrarel.umooctea.util.JsonUtil;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.util.StudyRecordUtil;
import com.syrarel.umooctea.util.StyleUtil;
import com.syrarel.umooctea.view.CourseLearnPageItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIAudioItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIAudioResponseItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIAudioTextItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIPracticeItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIRolePlayItemView;
import com.syrarel.umooctea.view.CourseLearnPageLEIVideoItemView;
import com.syrarel.umooctea.view.CourseLearnPageView;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLearnActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell apart the directory result, the option-test
     * answer result and the full-screen video playback result.
     */
    private final static int COURSE_LEARN_ACTIVITY_DIRECTORY_REQUEST = 0;
    private final static int COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST = 1;
    private final static int COURSE_LEARN_ACTIVITY_OPTION_VIDEOPLAY_REQUEST = 2;

    /**
     * Swipe thresholds in pixels used by FlingGestureDetector.onScroll. Horizontal travel must
     * exceed 50 while vertical drift stays at or under 20. For example, dx=60 with dy=10 turns the
     * page, while dx=60 with dy=25 is passed on as an ordinary scroll.
     */
    private final static int SWIPE_MIN_DISTANCE = 50;
    private final static int SWIPE_MAX_OFF_PATH = 20;

    private ImageView mCourseBackButton;
    private ImageView mCourseNextButton;
    private ImageButton mCourseBookmarkButton;
    private ImageView mCourseNoteButton;

    private ScrollView mCourseLearnPageScrollView;
    private TextView mPageNumberTextView;
    private CourseLearnPageView mCourseLearnPageView;

    /**
     * Shows a bitmap of the old page while the slide animation runs. While it is visible,
     * FlingGestureDetector ignores scrolls, so one drag cannot turn several pages.
     */
    private ImageView mCourseLearnSnapImaveView;

    /**
     * Views for the in-page audio control. hideAudioControl pauses any player before hiding them,
     * and resetAudioControl clears the progress to zero and the time to 00:00.
     */
    private RelativeLayout mCourseAudioControlLayout;
    private ProgressBar mCourseAudioControlProgressBar;
    private TextView mCourseAudioControlProgressTextView;
    /**
     * In-page audio player and its progress timer and handler. stopCourseAudio cancels the timer,
     * clears queued messages, releases the player and nulls all three.
     */
    private MediaPlayer mAudioPlayer;
    private Timer mAudioPlayerTimer;
    private Handler mAudioPlayerHandler;

    /**
     * The first three fields mark the LEI item view that is playing audio, recording or playing
     * video. A non-null value means that activity is in progress. The isCourseLEI... helpers only
     * test these fields for null, and the page-view callbacks set and clear them.
     */
    private CourseLearnPageItemView mCourseLearnPageAudioPlayView;
    private CourseLearnPageItemView mCourseLearnPageAudioRecordView;
    private CourseLearnPageItemView mCourseLearnPageVideoPlayView;

    private SeekBar mFontSeekBar;

    /**
     * Views and player for the inline video. The surface view and play button are created in
     * playCourseVideo and removed again in stopCourseVideo.
     */
    private RelativeLayout mVideoViewLayout;
    private SurfaceView mVideoSufaceView;
    private SeekBar mCourseVideoControlProgressBar;
    private TextView mCourseVideoControlProgressTextView;
    private ImageButton mCourseVideoControlButton;
    private MediaPlayer mVideoPlayer;
    private Timer mVideoPlayerTimer;
    private Handler mVideoPlayerHandler;
    /**
     * True while the user drags the video seek bar. The progress handler skips its updates so the
     * thumb does not jump back under the finger.
     */
    private boolean mVideoPlayerSeeking;
    /**
     * Millisecond offset to seek to once the inline video is prepared, or -1 for none. onPrepared
     * uses it once and resets it to -1.
     */
    private int mVideoPlayerLastPosition;
    /**
     * Item view that started the current video, for both the full-screen player and the inline
     * player. onActivityResult uses it to update that item's video record, and video completion
     * uses it to hand playback back to LEI items.
     */
    private CourseLearnPageItemView mVideoPlayerItemView;

    /**
     * Hides the page-number label. Any message it handles fades the label out, and showPageView
     * queues message 0 with a 3 second delay.
     */
    private Handler mPageNumberHandler;

    /**
     * Index of the lesson in the course's lesson list. It must be valid, because onCreate reads
     * the lesson directly with it.
     */
    private int mLessonPosition;
    /**
     * Index into the lesson's sections. When no section extra is given, it takes the same value as
     * the lesson position.
     */
    private int mCurrentLessonSectionIndex;
    /**
     * Index into mPages of the page on screen. Every page turn changes it only after countPageView
     * has saved the old page.
     */
    private int mPageIndex;
    /**
     * Key of the last-learn-page map, written as "lesson-section". For example, lesson 2, section
     * 0 gives "2-0".
     */
    private String mLessonSectionStr;
    private StoreCourse mStoreCourse;
    private Lesson mLesson;
    private ArrayList<LessonSection> mLessonSections;
    /**
     * For normal courses, the pages of the selected section. For zip courses, the lesson's
     * sections themselves serve as the pages.
     */
    private ArrayList<LessonSection> mPages;
    private String mVideoFile;

    /**
     * Bookmark, note and study record of the current page. initPageData replaces them on each page
     * change, so they always belong to mPageIndex.
     */
    private BookMarkModel mBookmarkModel;
    private NoteModel mNote;
    private StoreCourseNote mStoreCourseNote;
    private StudyRecordManager mRecordManager;
    private StudyRecord mStudyRecord;

    /**
     * Role-play item view that is waiting for an option choice or is recording. Cancelling always
     * sets its stage back to selecting and nulls this field.
     */
    private CourseLearnPageLEIRolePlayItemView mCourseLearnPageLEIRolePlayItemView;

    private RelativeLayout mSyncViewLayout;
    private Button mSyncButton;
    private TextView mSyncTextView;
    private LinearLayout mFontSeekBarLayout;

    private RelativeLayout mFontViewLayout;

    private RelativeLayout mRuleViewLayout;
    private TextView mRuleDetailTextView;

    private RelativeLayout mGlossaryViewLayout;
    private TextView mGlossaryTextView;

    private RelativeLayout mLEIRolePlayViewLayout;
    private View mLEIRolePlayOptionAView;
    private ImageView mLEIRolePlayOptionAImageView;
    private TextView mLEIRolePlayOptionATextView;
    private View mLEIRolePlayOptionBView;
    private ImageView mLEIRolePlayOptionBImageView;
    private TextView mLEIRolePlayOptionBTextView;
    private View mLEIRolePlayOptionCView;
    private ImageView mLEIRolePlayOptionCImageView;
    private TextView mLEIRolePlayOptionCTextView;
    private Button mLEIRolePlayOptionButton;

    /**
     * When true, onResume reapplies style settings and redraws the page once. onCreate sets it
     * false last.
     */
    private boolean mUpdateNeeded;

    /**
     * Bitmap of the old page during a page-turn animation. It is recycled when the slide-out
     * animation ends.
     */
    private Bitmap snapshotBitmap;
    private SharedPreferences videoremind;

    /**
     * Wall-clock times in milliseconds. countPageView turns their difference into whole seconds of
     * study time and then restarts the begin time.
     */
    private long pageStayBeginTime = 0L;
    private long pageStayEndTime = 0L;
    private LinearLayout mCourseToolbarButtons;
    /**
     * Set when the LEI practice answer screen opens. Because that screen is started without a
     * result, onResume uses this flag to reload the page record once and then clears it.
     */
    private boolean mSubmited = false;

    /**
     * Builds the screen for the course and position given in the intent and wires every listener.
     * It then loads and draws the first page. initPageData must run before setLessonSection so a
     * saved note's text item is on the page before it is drawn.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.courselearnactivity);

        // 设置在课程页面学习的时候保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Used by countPageView to save each page's study record. It is created here, before any
        // page can be counted.
        mRecordManager = new StudyRecordManager(getBaseContext());

        StyleUtil.checkSettingUpdate(this);

        Intent intent = getIntent();

        // Everything below reads mStoreCourse, so the "courseID" extra must resolve to a loaded
        // course.
        String courseID = this.getIntent().getStringExtra("courseID");
        mStoreCourse = getCourse(courseID);

        // -1 marks a missing extra. The lesson position has no fallback, the section index falls
        // back to the lesson position, and the page index is resolved further down.
        mLessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
        mCurrentLessonSectionIndex = intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
        mPageIndex = intent.getIntExtra("GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT", -1);

        // For example, lesson 3 with no section extra opens section 3 and uses the key "3-3".
        if (mCurrentLessonSectionIndex == -1) {
            mCurrentLessonSectionIndex = mLessonPosition;
        }

        mLessonSectionStr = mLessonPosition + "-" + mCurrentLessonSectionIndex;

        mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
        mLessonSections = mLesson.getSections();
        // Zip courses have no separate page level, so their lesson sections are used directly as
        // pages.
        if (!mStoreCourse.isZipCourse()) {
            mPages = mLessonSections.get(mCurrentLessonSectionIndex).getPages();
        } else {
            mPages = mLessonSections;
        }

        //友盟学习时长统计
        pageStayBeginTime = System.currentTimeMillis();
        // Sends an analytics event for opening the course, tagged with the user ID and course ID.
        // Page timing starts just above.
        HashMap<String, String> eventData = new HashMap<>();
        eventData.put("userId", mUser.getUserID() + "");
        eventData.put("courseId", mStoreCourse.getId());
        MobclickAgent.onEvent(this, "COURSE_OPEN", eventData);

        // An explicit page extra wins. Otherwise the index saved for this lesson-section key is
        // used, and if none is saved, page 0. For example, key "1-2" mapped to 4 opens the fifth
        // page. A missing map is replaced by an empty one.
        if (mPageIndex == -1) {
            HashMap<String, Integer> lastLearnPageIndexMap = mStoreCourse.getLastLearnPageIndex();
            if (lastLearnPageIndexMap != null) {
                if (lastLearnPageIndexMap.containsKey(mLessonSectionStr)) {
                    mPageIndex = lastLearnPageIndexMap.get(mLessonSectionStr);
                }
            } else {
                mStoreCourse.setLastLearnPageIndex(new HashMap());
            }
        }
        // No extra and no saved index, so the first page opens.
        if (mPageIndex == -1) {
            mPageIndex = 0;
        }

        mCourseToolbarButtons = (LinearLayout) findViewById(R.id.course_learn_toolbar_layout);
        final View activityRootView = findViewById(R.id.course_learn_activity_layout);
        // Treats a height gap of more than 100 px between the root view and the content view as
        // the soft keyboard being open, and hides the toolbar while it is. For example, root 1920
        // and content 1100 gives 820, so the toolbar is hidden.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) {
                    mCourseToolbarButtons.setVisibility(View.GONE);
                } else {
                    mCourseToolbarButtons.setVisibility(View.VISIBLE);
                }
            }
        });
        // Keeps the keyboard closed when the screen opens. Note editing opens it on demand.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mCourseBookmarkButton = (ImageButton) this.findViewById(R.id.course_learn_page_bookmark_imageview);
        // Bookmark toggle. If video, role-play, LEI audio, LEI video or recording is active, a tap
        // only stops that activity and leaves the bookmark unchanged, so a second tap is needed to
        // toggle.
        mCourseBookmarkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideAudioControl(false);
                if (mVideoPlayer != null) {
                    pauseCourseVideo();
                } else if (mCourseLearnPageLEIRolePlayItemView != null) {
                    mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                    mCourseLearnPageLEIRolePlayItemView = null;
                } else if (isCourseLEIAudioPlaying()) {
                    stopCourseLEIAudioPlaying();
                } else if (isCourseLEIVideoPlaying()) {
                    stopCourseLEIVideoPlaying();
                } else if (isCourseLEIAudioRecording()) {
                    stopCourseLEIAudioRecording();
                } else {

                    // The bookmark is keyed by lesson, section and page IDs. The lesson ID is a
                    // string and must parse as an integer.
                    final int _lessonID = Integer.valueOf(mLesson.getId());
                    final int _sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
                    final int _pageID = mPages.get(mPageIndex).getId();

                    // A synced bookmark (sync == 1) is deleted on the server first. Both success
                    // and failure then delete the local row and clear the button, so local state
                    // clears whenever the call reports back. The UI fields are touched only if the
                    // activity is not finishing.
                    if (mBookmarkModel != null && mBookmarkModel.getSync() == 1) {

                        try {
                            // The payload is a one-element JSON array holding course, user,
                            // lesson, section and page IDs, the same shape the note deletion
                            // sends.
                            JSONArray data = new JSONArray();
                            JSONObject obj = new JSONObject();
                            obj.put("courseID", Integer.valueOf(mStoreCourse.getId()));
                            obj.put("userID", mUser.getUserID() + "");
                            obj.put("lessonID", _lessonID);
                            obj.put("sectionID", _sectionID);
                            obj.put("pageID", _pageID);
                            data.put(obj);
                            ManagerFactory.managerFactory().courseManager().deleteMarks(new CourseManager.NoteAndBookMarkCallback() {
                                @Override
                                public void onDeleteSuccessed() {
                                    BookmarkDao.getInstance(getBaseContext()).deleteBookmark(mBookmarkModel);
                                    showMsg(R.string.course_learn_page_bookmark_remove, Toast.LENGTH_SHORT);
                                    if (!isFinishing()) {
                                        mCourseBookmarkButton.setSelected(false);
                                        mBookmarkModel = null;
                                    }
                                }

                                @Override
                                public void onDeleteFailed() {
                                    BookmarkDao.getInstance(getBaseContext()).deleteBookmark(mBookmarkModel);
                                    showMsg(R.string.course_learn_page_bookmark_remove, Toast.LENGTH_SHORT);
                                    if (!isFinishing()) {
                                        mCourseBookmarkButton.setSelected(false);
                                        mBookmarkModel = null;
                                    }
                                }
                            }, data);
                        } catch (Exception e) {
                            // Building the payload failed, for example because the course ID is
                            // not numeric. The bookmark is kept, an error toast is shown and the
                            // error is reported.
                            showMsg("删除书签失败", Toast.LENGTH_SHORT);
                            MobclickAgent.reportError(getBaseContext(), e);
                        }

                    } else if (mBookmarkModel != null) {
                        BookmarkDao.getInstance(getBaseContext()).deleteBookmark(mBookmarkModel);
                        showMsg(R.string.course_learn_page_bookmark_remove, Toast.LENGTH_SHORT);
                        mCourseBookmarkButton.setSelected(false);
                        mBookmarkModel = null;
                    } else {
                        // Creates and saves a new bookmark for the current page. It is then read
                        // back through findOne so the field holds the stored row. If that lookup
                        // throws, the unsaved model object stays in the field.
                        mBookmarkModel = new BookMarkModel();
                        mBookmarkModel.setCourseId(Integer.valueOf(mStoreCourse.getId()));
                        mBookmarkModel.setPageId(_pageID);
                        mBookmarkModel.setDate(new Date());
                        mBookmarkModel.setLessonId(_lessonID);
                        mBookmarkModel.setSectionId(_sectionID);
                        BookmarkDao.getInstance(getBaseContext()).saveBookmark(mBookmarkModel);
                        try {
                            mBookmarkModel = BookmarkDao.getInstance(getBaseContext()).findOne(mBookmarkModel.getCourseId(), _lessonID, _sectionID, _pageID);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        mCourseBookmarkButton.setSelected(true);
                        Toast.makeText(getApplicationContext(), R.string.course_learn_page_bookmark_add, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mCourseBackButton = (ImageView) this.findViewById(R.id.course_learn_toolbar_back);
        mCourseNextButton = (ImageView) this.findViewById(R.id.course_learn_toolbar_next);
        // The toolbar arrows turn pages in the same way as swipes and the option-test result.
        mCourseBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performPageUp();
            }
        });
        mCourseNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performPageDown();
            }
        });

        mCourseNoteButton = (ImageView) this.findViewById(R.id.course_learn_toolbar_note);
        // Opens the current page's note for editing. The same "stop the active media first" gate
        // applies. Otherwise a note text item is ensured as the last page item, and the page then
        // scrolls to the bottom and starts editing.
        mCourseNoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideAudioControl(false);
                if (mVideoPlayer != null) {
                    pauseCourseVideo();
                } else if (mCourseLearnPageLEIRolePlayItemView != null) {
                    mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                    mCourseLearnPageLEIRolePlayItemView = null;
                } else if (isCourseLEIAudioPlaying()) {
                    stopCourseLEIAudioPlaying();
                } else if (isCourseLEIVideoPlaying()) {
                    stopCourseLEIVideoPlaying();
                } else if (isCourseLEIAudioRecording()) {
                    stopCourseLEIAudioRecording();
                } else {
                    LessonSection lessonSection = mPages.get(mPageIndex);
                    ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();

                    LessonSectionItem item = null;
                    // An empty page has no last item, so item stays null and a note item is
                    // appended.
                    if (lessonSectionItems.size() != 0) {
                        item = lessonSectionItems.get(lessonSectionItems.size() - 1);
                    }
                    // The note text item is always kept as the page's last item. initPageData,
                    // countPageView and note deletion all look only at the last item to find it.
                    if (item == null || item.getType() != LessonSectionItem.LESSON_SECTION_ITEM_TYPE_NOTE_TEXT) {
                        LessonNoteTextItem lessonNoteTextItem = new LessonNoteTextItem();
                        lessonSectionItems.add(lessonNoteTextItem);
                        // Redraws the page so the new empty note item exists before editing
                        // starts.
                        mCourseLearnPageView.setLessonSection(mLesson.getTitle(), lessonSection);
                        int lessonID = Integer.valueOf(mLesson.getId());
                        int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
                        int pageID = mPages.get(mPageIndex).getId();
                        // A fresh note starts with empty text. If it is still empty when the page
                        // is counted, countPageView removes the item and deletes the note instead
                        // of saving it.
                        mNote = new NoteModel();
                        mNote.setCourseId(Integer.valueOf(mStoreCourse.getId()));
                        mNote.setLessonId(lessonID);
                        mNote.setSectionId(sectionID);
                        mNote.setPageId(pageID);
                        mNote.setNote("");
                        mNote.setDate(Calendar.getInstance().getTime());
                    }

                    // Posted so scrolling and editing happen after the redraw has laid out the new
                    // item at the bottom.
                    mCourseLearnPageScrollView.post(new Runnable() {
                        public void run() {
                            mCourseLearnPageScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            mCourseLearnPageView.startNoteEdit();
                        }
                    });

                    // Analytics event for adding a note, tagged with user ID, login name and
                    // course ID.
                    HashMap<String, String> eventData = new HashMap<>();
                    eventData.put("userId", mUser.getUserID() + "");
                    eventData.put("userName", mUser.getLoginName());
                    eventData.put("courseID", mStoreCourse.getCourse().getId());
                    MobclickAgent.onEvent(CourseLearnActivity.this, "ADD_NOTE", eventData);

                }
            }
        });

        mCourseAudioControlLayout = (RelativeLayout) this.findViewById(R.id.course_learn_page_audio_control_layout);
        mCourseAudioControlProgressBar = (ProgressBar) this.findViewById(R.id.course_learn_page_audio_control_progressbar);
        mCourseAudioControlProgressTextView = (TextView) this.findViewById(R.id.course_learn_page_audio_control_textview);

        mCourseLearnSnapImaveView = (ImageView) this.findViewById(R.id.course_learn_page_snapshot_imageview);
        mCourseLearnPageScrollView = (ScrollView) this.findViewById(R.id.course_learn_page_scrollview);
        mPageNumberTextView = (TextView) this.findViewById(R.id.course_learn_page_number_textview);
        mCourseLearnPageView = (CourseLearnPageView) this.findViewById(R.id.course_learn_page_view);

        // Usable page height is the screen height minus a 50 dp toolbar and the status bar. For
        // example, a 1920 px screen at density 3 with a 75 px status bar gives 1920 - 150 - 75 =
        // 1695.
        int pageHeight = MetrisUtil.screenHeightInPixels(this) - MetrisUtil.dip2Pixel(this, 50) - MetrisUtil.statusHeightInPixels(this);
        mCourseLearnPageView.setPageHeight(pageHeight);

        mCourseLearnPageView.setStoreCourse(mStoreCourse, mLessonPosition);

        // The page view reports item actions through this callback. The activity handles
        // navigation, saving, and keeping at most one LEI audio, video or recording active at a
        // time.
        mCourseLearnPageView.setCourseLearnPageViewCallback(new CourseLearnPageView.CourseLearnPageViewCallback() {


            @Override
            public void onPlayCourseVideo(CourseLearnPageItemView view, String video, int position) {
                mVideoFile = video;
                if (mVideoFile != null && !mVideoFile.equals("")) {
                    Intent intent = new Intent(CourseLearnActivity.this, VideoPlayActivity.class);
                    intent.putExtra("filePath", mVideoFile);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, COURSE_LEARN_ACTIVITY_OPTION_VIDEOPLAY_REQUEST);
                    // Remembered so the returned play time and position can be written to this
                    // item's record and, for LEI video items, to the view itself.
                    mVideoPlayerItemView = view;
                }
            }

            @Override
            public void onSubmitCourseOptionTest(CourseLearnPageView view, LessonOptionTestItem lessonSectionItem) {
                // The answer screen takes the item from lesson.getSections(), which are the pages here
                Intent intent = new Intent(CourseLearnActivity.this, CourseLearnOptionTestAnswerActivity.class);
                intent.putExtra("mStoreCourse", mStoreCourse);
                intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
                intent.putExtra("GenericActivityCourseLessonSectionPositionInt", mPageIndex);
                intent.putExtra("GenericActivityCourseLessonSectionItemPositionInt", lessonSectionItem.getIndex());
                // RESULT_OK from the answer screen makes onActivityResult turn to the next page.
                startActivityForResult(intent, COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST);
            }

            @Override
            public void onSelectCourseImage(CourseLearnPageView view, String image) {
                // Opens the tapped image in its own full-screen screen. No result is expected.
                Intent intent = new Intent(CourseLearnActivity.this, CourseLearnImageActivity.class);
                intent.putExtra("CourseLearnImageActivityImageString", image);
                startActivity(intent);
            }

            @Override
            public void onDeleteCourseNote(CourseLearnPageView view, LessonNoteTextItem lessonNoteTextItem) {
                try {
                    if (mNote.getSync() == 0) {
                        NoteDao.getInstance(getBaseContext()).deleteNoteModel(mNote);
                        mNote = null;

                        Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
                        ArrayList<LessonSection> lessonSections = lesson.getSections();
                        LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
                        ArrayList<LessonSectionItem> lessonSectionItems;
                        if (mStoreCourse.isZipCourse()) {
                            lessonSectionItems = mPages.get(mPageIndex).getItems();
                        } else {
                            lessonSectionItems = mPages.get(mPageIndex).getItems();
                        }
                        // Only a trailing note item is removed, matching where the note button and
                        // initPageData add it. The redraw is skipped while finishing.
                        if (lessonSectionItems.get(lessonSectionItems.size() - 1) instanceof LessonNoteTextItem) {
                            lessonSectionItems.remove(lessonSectionItems.size() - 1);
                            if (!isFinishing()) {
                                mCourseLearnPageView.setLessonSection(lesson.getTitle(), mPages.get(mPageIndex));
                            }
                        }
                    } else {
                        // Same payload shape as the bookmark deletion. The course ID is trimmed
                        // before parsing so padded IDs still parse.
                        JSONArray data = new JSONArray();
                        JSONObject obj = new JSONObject();
                        int lessonID = Integer.valueOf(mLesson.getId());
                        int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
                        int pageID = mPages.get(mPageIndex).getId();
                        obj.put("courseID", Integer.valueOf(mStoreCourse.getId().trim()));
                        obj.put("userID", mUser.getUserID() + "");
                        obj.put("lessonID", lessonID);
                        obj.put("sectionID", sectionID);
                        obj.put("pageID", pageID);
                        data.put(obj);
                        ManagerFactory.managerFactory().courseManager().deleteNotes(new CourseManager.NoteAndBookMarkCallback() {
                            @Override
                            public void onDeleteSuccessed() {

                                NoteDao.getInstance(getBaseContext()).deleteNoteModel(mNote);
                                mNote = null;

                                Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
                                ArrayList<LessonSection> lessonSections = lesson.getSections();
                                LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
                                ArrayList<LessonSectionItem> lessonSectionItems;
                                if (mStoreCourse.isZipCourse()) {
                                    lessonSectionItems = mPages.get(mPageIndex).getItems();
                                } else {
                                    lessonSectionItems = mPages.get(mPageIndex).getItems();
                                }
                                if (lessonSectionItems.get(lessonSectionItems.size() - 1) instanceof LessonNoteTextItem) {
                                    lessonSectionItems.remove(lessonSectionItems.size() - 1);
                                    if (!isFinishing()) {
                                        mCourseLearnPageView.setLessonSection(lesson.getTitle(), mPages.get(mPageIndex));
                                    }
                                }

                            }

                            @Override
                            public void onDeleteFailed() {
                                // Server deletion failed: the local note and its item are kept and
                                // a toast is shown.
                                showMsg("删除失败！", Toast.LENGTH_SHORT);
                            }
                        }, data);
                    }
                } catch (Exception e) {
                    // Any failure here, such as a missing note or a non-numeric ID, is only
                    // reported. The page stays as it was.
                    MobclickAgent.reportError(getBaseContext(), e);
                }
            }

            @Override
            public void onConfirmCourseNote(CourseLearnPageView view, LessonNoteTextItem lessonNoteTextItem) {
                if (mNote != null) {
                    String noteText = lessonNoteTextItem.getText();
                    mNote.setDate(Calendar.getInstance().getTime());
                    mNote.setNote(noteText);

                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    } else if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    } else if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                }
            }

            @Override
            public void onSubmitCourseStatementTest(CourseLearnPageView view, LessonStatementTestItem lessonSectionItem) {
            }

            @Override
            public void onClickCourseGlossary(CourseLearnPageView view, String name) {
                ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
                for (Glossary glossary : glossaries) {
                    if (glossary.getName() != null && glossary.getName().equals(name)) {
                        showGlossaryView(true, glossary.getContent());
                        break;
                    }
                }
            }

            @Override
            public void onShowCourseTranscript(CourseLearnPageView view, String transcript) {
                if (transcript != null && transcript.length() > 0) {

                    Intent intent = new Intent(CourseLearnActivity.this, CourseLearnTranscriptActivity.class);
                    intent.putExtra("courseID", mStoreCourse.getId());
                    intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
                    intent.putExtra("GenericActivityCourseLessonSectionPositionInt", mCurrentLessonSectionIndex);
                    intent.putExtra("GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT", mPageIndex);
                    intent.putExtra("CourseLearnTranscriptActivityContentString", transcript);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.course_learn_page_lei_empty_transcript, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSubmitCourseLEIPractice(CourseLearnPageView view, LessonLEIPracticeItem item) {
                // Marks that the answer screen was opened. It is started without a result, so
                // onResume reloads the page record when the user returns.
                mSubmited = true;
                Intent intent = new Intent(CourseLearnActivity.this, CourseLearnLEIPracticeAnswerActivity.class);
                intent.putExtra("courseID", mStoreCourse.getId());
                intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
                intent.putExtra("GenericActivityCourseLessonSectionPositionInt", mCurrentLessonSectionIndex);
                intent.putExtra("GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT", mPageIndex);
                intent.putExtra("GenericActivityCourseLessonSectionItemPositionInt", item.getIndex());
                startActivity(intent);
            }

            @Override
            public void onShowCourseLEIRolePlayTranscript(final CourseLearnPageLEIRolePlayItemView view, final LessonLEIRolePlayItem item) {
            }

            @Override
            public void onSelectCourseLEIRolePlaySpeaker(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem item, int speaker) {
                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("userId", mUser.getUserID() + "");
                eventData.put("courseId", mStoreCourse.getId());
                MobclickAgent.onEvent(CourseLearnActivity.this, "COURSE_ROLE_PLAY", eventData);

                item.setSpeaker(speaker);
                showLEIRolePlayView(true, view);
            }

            @Override
            public void onFinishCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem item) {
                view.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING);
            }

            @Override
            public void onCheckCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem item) {
                view.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING);
            }

            @Override
            public void onRedoCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem item) {
                view.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            }

            @Override
            public void onFinishCourseLEIRolePlayChecking(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem item) {
                view.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            }

            @Override
            public void onPlayCourseLEIAudio(CourseLearnPageItemView courseLearnPageItemView, boolean playing) {
                if (playing) {
                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    }
                    if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    }
                    if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                    mCourseLearnPageAudioPlayView = courseLearnPageItemView;
                } else {
                    mCourseLearnPageAudioPlayView = null;
                }
            }

            @Override
            public void onPlayCourseLEIVideo(CourseLearnPageItemView courseLearnPageItemView, boolean playing) {
                if (playing) {
                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    }
                    if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    }
                    if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                    mCourseLearnPageVideoPlayView = courseLearnPageItemView;
                }
            }

            @Override
            public void onRequestCourseTurnPage(CourseLearnPageItemView view, boolean pageDown) {
                if (pageDown) {
                    performPageDown();
                } else {
                    performPageUp();
                }
            }

            @Override
            public void onRecordCourseLEIAudio(CourseLearnPageItemView courseLearnPageItemView, boolean recording) {
                if (recording) {
                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    }
                    if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    }
                    if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                    mCourseLearnPageAudioRecordView = courseLearnPageItemView;
                } else {
                    mCourseLearnPageAudioRecordView = null;
                }
            }

            @Override
            public void onSubmit(ArrayList<Question> recordQuestions) {
                JSONArray answerJsonArray = new JSONArray();
                for (int i = 0; i < recordQuestions.size(); i++) {
                    Question _question = recordQuestions.get(i);
                    JSONObject answerJsonObj = new JSONObject();
                    try {
                        answerJsonObj.put("questionID", _question.getQuestionID());
                        answerJsonObj.put("answer", _question.getAnswer());
                        answerJsonObj.put("score", _question.getQuestioniScore());
                        answerJsonArray.put(answerJsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mStudyRecord.setAnswerRecord(answerJsonArray.toString());
            }

            @Override
            public HashMap<Integer, Question> getAnsweredQuestionRecord() {
                if (mStudyRecord != null && StringUtil.valid(mStudyRecord.getAnswerRecord())) {
                    HashMap<Integer, Question> map = new HashMap<>();
                    try {
                        JSONArray answerJsonArray = new JSONArray(mStudyRecord.getAnswerRecord());
                        for (int i = 0; i < answerJsonArray.length(); i++) {
                            JSONObject answerJsonObj = answerJsonArray.getJSONObject(i);
                            Question question = new Question();
                            question.setQuestionID(JsonUtil.getInt(answerJsonObj, "questionID"));
                            question.setAnswer(JsonUtil.getString(answerJsonObj, "answer"));
                            question.setQuestioniScore(JsonUtil.getInt(answerJsonObj, "score"));
                            map.put(question.getQuestionID(), question);
                        }
                        return map;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });

        // Gets touches through dispatchTouchEvent, so swipes are detected anywhere on the screen.
        mGestureDetector = new GestureDetector(new FlingGestureDetector());

        // Any touch on the page ends note editing and hides the keyboard. Returning false lets the
        // scroll view still scroll.
        mCourseLearnPageScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (mCourseLearnPageView.isNoteEditing()) {
                    mCourseLearnPageView.stopNoteEdit();
                }

                InputMethodManager imm = (InputMethodManager) CourseLearnActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });

        // Any message fades the page number out. showPageView cancels pending messages so the
        // countdown restarts on each display.
        mPageNumberHandler = new Handler() {

            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                hidePageView(true);
            }

        };

        // Loads the page's record and note before drawing, so a saved note appears as the page's
        // last item.
        initPageData();
        setLessonSection();

        // A freshly opened page starts at the top with its page number showing.
        mCourseLearnPageScrollView.fullScroll(View.FOCUS_UP);
        showPageView(true);

        mVideoViewLayout = (RelativeLayout) this.findViewById(R.id.course_learn_page_video_view_layout);
        mCourseVideoControlProgressBar = (SeekBar) this.findViewById(R.id.course_learn_page_video_control_seekbar);
        mCourseVideoControlProgressTextView = (TextView) this.findViewById(R.id.course_learn_page_video_control_textview);
        // While the thumb is dragged, progress updates are paused. On release, the progress is
        // mapped to milliseconds. For example, 250 of max 1000 on a 120000 ms video seeks to
        // 30000. A message is then sent at once to refresh the label.
        mCourseVideoControlProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                int duration = mVideoPlayer.getDuration();
                int position = progress * duration / mCourseVideoControlProgressBar.getMax();
                mVideoPlayer.seekTo(position);

                mVideoPlayerSeeking = false;
                mVideoPlayerHandler.sendEmptyMessage(0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mVideoPlayerSeeking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
        // Touching the video area pauses playing video, which also shows the play button.
        // ACTION_DOWN is always consumed.
        mVideoViewLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (isCourseVideoPlaying()) {
                            pauseCourseVideo();
                        }
                        result = true;
                        break;
                }

                return result;
            }
        });

        mFontViewLayout = (RelativeLayout) this.findViewById(R.id.course_learn_page_font_view_layout);
        mFontSeekBarLayout = (LinearLayout) this.findViewById(R.id.course_learn_page_font_seekbar_layout);
        mFontSeekBar = (SeekBar) this.findViewById(R.id.course_learn_page_font_seekbar);
        // Tapping the panel background closes the font panel. Every touch is consumed so nothing
        // reaches the page behind it.
        mFontViewLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFontView(true);
                }
                return true;
            }
        });
        // Picks font size 0, 1 or 2 from which third of the panel width was touched. For example,
        // width 1080 and x=800 gives 0.74, so size 2. Only a real change is saved, after which
        // styles are reapplied and the page redrawn.
        mFontSeekBarLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float touchX = event.getX() / mFontViewLayout.getWidth();
                    boolean touchChanged = false;
                    if (touchX < 0.33f) {
                        if (mFontSeekBar.getProgress() != 0) {
                            mFontSeekBar.setProgress(0);
                            touchChanged = true;
                        }
                    } else if (touchX > 0.66f) {
                        if (mFontSeekBar.getProgress() != 2) {
                            mFontSeekBar.setProgress(2);
                            touchChanged = true;
                        }
                    } else {
                        if (mFontSeekBar.getProgress() != 1) {
                            mFontSeekBar.setProgress(1);
                            touchChanged = true;
                        }
                    }
                    if (touchChanged) {
                        // Disabled during the closing slide so the bar cannot be dragged.
                        // hideFontView enables it again when the animation ends.
                        mFontSeekBar.setEnabled(false);

                        SharedPreferences preferences = getSharedPreferences("BankAppSharedPreference", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("BankAppSharedPreferenceKeySettingFont", mFontSeekBar.getProgress());
                        editor.commit();

                        hideFontView(true);
                        StyleUtil.checkSettingUpdate(CourseLearnActivity.this);
                        setLessonSection();
                    }
                }
                return true;
            }
        });

        // When the drag ends, the value is compared with the stored setting (default 1). It is
        // saved, applied and the page redrawn only when different.
        mFontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences preferences = getSharedPreferences("BankAppSharedPreference", Activity.MODE_PRIVATE);
                int fontValue = preferences.getInt("BankAppSharedPreferenceKeySettingFont", 1);
                if (seekBar.getProgress() != fontValue) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("BankAppSharedPreferenceKeySettingFont", seekBar.getProgress());
                    editor.commit();

                    hideFontView(true);
                    StyleUtil.checkSettingUpdate(CourseLearnActivity.this);
                    setLessonSection();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        mSyncViewLayout = (RelativeLayout) this.findViewById(R.id.course_learn_page_sync_view_layout);
        mSyncButton = (Button) this.findViewById(R.id.course_learn_page_sync_button);
        mSyncTextView = (TextView) this.findViewById(R.id.course_learn_page_sync_textview);
        // Tapping the sync panel background closes it. The button shows a progress dialog and runs
        // performCoursesSync.
        mSyncViewLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSyncView(true);
                }
                return true;
            }
        });
        mSyncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgressDialog();
                performCoursesSync();
            }
        });
        // Shows the last sync date from the user preferences, filled into the date format string,
        // or the "never synced" text when none is stored.
        SharedPreferences preferences = getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, Activity.MODE_PRIVATE);
        String syncDateString = preferences.getString("BankAppSharedPreferenceKeySettingSyncDate", null);
        if (syncDateString != null) {
            mSyncTextView.setText(String.format(getResources().getString(R.string.main_menu_statistics_sync_date), syncDateString));
        } else {
            mSyncTextView.setText(R.string.main_menu_setting_sync_empty);
        }

        mRuleViewLayout = (RelativeLayout) this.findViewById(R.id.course_learn_page_rule_view_layout);
        mRuleDetailTextView = (TextView) this.findViewById(R.id.course_learn_page_rule_detail_textview);
        // The rule text takes the course's minimum page ratio as a percentage (the %d%% pattern
        // turns 80 into "80%") and its pass mark as a score.
        String courseRuleString = String.format("必须完成该课程%d%%页面的浏览，并在课程测试中获得不低于%d分的成绩方可获得相应的学时。" + "\n" + "在课程内容的任意页点击左下角的单元目录图标即可查看该单元下所有页面的完成情况。", mStoreCourse.getCourse().getMinratio(), mStoreCourse.getCourse().getPassmark());
        mRuleDetailTextView.setText(courseRuleString);
        mRuleViewLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideRuleView(true);
                }
                return true;
            }
        });

        mGlossaryViewLayout = (RelativeLayout) this.findViewById(R.id.course_learn_page_glossary_view_layout);
        mGlossaryTextView = (TextView) this.findViewById(R.id.course_learn_page_glossary_title_textview);
        // Tapping the glossary panel closes it.
        mGlossaryViewLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideGlossaryView(true);
                }
                return true;
            }
        });

        mLEIRolePlayViewLayout = (RelativeLayout) this.findViewById(R.id.course_learn_page_lei_role_play_view_layout);
        mLEIRolePlayOptionAView = this.findViewById(R.id.course_learn_page_lei_role_play_a_layout);
        mLEIRolePlayOptionAImageView = (ImageView) this.findViewById(R.id.course_learn_page_lei_role_play_a_imageview);
        mLEIRolePlayOptionATextView = (TextView) this.findViewById(R.id.course_learn_page_lei_role_play_a_textview);

        mLEIRolePlayOptionBView = this.findViewById(R.id.course_learn_page_lei_role_play_b_layout);
        mLEIRolePlayOptionBImageView = (ImageView) this.findViewById(R.id.course_learn_page_lei_role_play_b_imageview);
        mLEIRolePlayOptionBTextView = (TextView) this.findViewById(R.id.course_learn_page_lei_role_play_b_textview);

        mLEIRolePlayOptionCView = this.findViewById(R.id.course_learn_page_lei_role_play_c_layout);
        mLEIRolePlayOptionCImageView = (ImageView) this.findViewById(R.id.course_learn_page_lei_role_play_c_imageview);
        mLEIRolePlayOptionCTextView = (TextView) this.findViewById(R.id.course_learn_page_lei_role_play_c_textview);
        mLEIRolePlayOptionButton = (Button) this.findViewById(R.id.course_learn_page_lei_role_play_button);
        // The role-play overlay consumes every touch, so the page behind cannot scroll or turn
        // while options are shown. It closes only through its button or the back key.
        mLEIRolePlayViewLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Options A, B and C act like radio buttons. Tapping an unselected option selects it and
        // clears the other two, and tapping the selected one changes nothing.
        mLEIRolePlayOptionAView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mLEIRolePlayOptionAImageView.isSelected()) {
                    if (mLEIRolePlayOptionAImageView.isSelected()) {
                        mLEIRolePlayOptionAImageView.setSelected(false);
                    } else {
                        mLEIRolePlayOptionAImageView.setSelected(true);
                    }
                    mLEIRolePlayOptionBImageView.setSelected(false);
                    mLEIRolePlayOptionCImageView.setSelected(false);
                }
            }
        });

        // Mirrors press state onto the option's text. Returning false lets the click listener
        // still fire.
        mLEIRolePlayOptionAView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mLEIRolePlayOptionATextView.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    mLEIRolePlayOptionATextView.setPressed(false);
                }
                return false;
            }
        });

        mLEIRolePlayOptionBView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mLEIRolePlayOptionBImageView.isSelected()) {
                    if (mLEIRolePlayOptionBImageView.isSelected()) {
                        mLEIRolePlayOptionBImageView.setSelected(false);
                    } else {
                        mLEIRolePlayOptionBImageView.setSelected(true);
                    }
                    mLEIRolePlayOptionAImageView.setSelected(false);
                    mLEIRolePlayOptionCImageView.setSelected(false);
                }
            }
        });
        mLEIRolePlayOptionBView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mLEIRolePlayOptionBTextView.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    mLEIRolePlayOptionBTextView.setPressed(false);
                }
                return false;
            }
        });

        mLEIRolePlayOptionCView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mLEIRolePlayOptionCImageView.isSelected()) {
                    if (mLEIRolePlayOptionCImageView.isSelected()) {
                        mLEIRolePlayOptionCImageView.setSelected(false);
                    } else {
                        mLEIRolePlayOptionCImageView.setSelected(true);
                    }
                    mLEIRolePlayOptionAImageView.setSelected(false);
                    mLEIRolePlayOptionBImageView.setSelected(false);
                }
            }
        });
        mLEIRolePlayOptionCView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mLEIRolePlayOptionCTextView.setPressed(true);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    mLEIRolePlayOptionCTextView.setPressed(false);
                }
                return false;
            }
        });
        // Copies the selected option (0, 1 or 2) to the item. If none is selected, the earlier
        // selection stays. It then closes the overlay and starts recording. This depends on
        // showLEIRolePlayView having set the active role-play view.
        mLEIRolePlayOptionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem) mCourseLearnPageLEIRolePlayItemView.getLessonSectionItem();
                if (mLEIRolePlayOptionAImageView.isSelected()) {
                    lessonLEIRolePlayItem.setSelection(0);
                } else if (mLEIRolePlayOptionBImageView.isSelected()) {
                    lessonLEIRolePlayItem.setSelection(1);
                } else if (mLEIRolePlayOptionCImageView.isSelected()) {
                    lessonLEIRolePlayItem.setSelection(2);
                }
                hideLEIRolePlayView(true);
                mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING);
            }
        });

        // No resume position is pending and no item owns a video when the screen starts.
        mVideoPlayerLastPosition = -1;
        mVideoPlayerItemView = null;

        mUpdateNeeded = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    /**
     * Handles the directory choice, the option-test answer and the full-screen video play result.
     * Each is identified by its request code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == COURSE_LEARN_ACTIVITY_DIRECTORY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The directory returns the new page index under the section-position key. -1 or
                // the current page changes nothing.
                int pageIndex = data.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
                // All media and role-play on the old page are stopped before switching. As on a
                // page turn, the old page is saved and the new page's record, note and bookmark
                // are loaded.
                if (pageIndex != -1 && mPageIndex != pageIndex) {
                    if (mAudioPlayer != null) {
                        stopCourseAudio();
                        hideAudioControl(false);
                        resetAudioControl();
                    }
                    if (mVideoPlayer != null) {
                        stopCourseVideo();
                        hideVideoControl(false);
                        resetVideoControl();
                    }
                    if (mCourseLearnPageLEIRolePlayItemView != null) {
                        mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                        mCourseLearnPageLEIRolePlayItemView = null;
                    }
                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    }
                    if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    }
                    if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                    // The old page is counted and saved before mPageIndex moves, because
                    // countPageView reads the current page.
                    countPageView();
                    mPageIndex = pageIndex;
                    initPageData();
                    setLessonSection();
                    mCourseBookmarkButton.setSelected(mBookmarkModel != null);
                    mCourseLearnPageScrollView.scrollTo(0, 0);
                    showPageView(true);
                }
            }
        } else if (requestCode == COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // A passed test answer screen moves straight on to the next page.
                performPageDown();
            }
        } else if (requestCode == COURSE_LEARN_ACTIVITY_OPTION_VIDEOPLAY_REQUEST) {
            if (data != null) {
                if (resultCode == VideoPlayActivity.VideoResult) {
                    // The player returns seconds played, the last position in milliseconds, and
                    // total time. position/1000 turns the position into seconds for the record.
                    // For example, 95500 ms is stored as 95.
                    float recordTime = data.getFloatExtra("recordTime", 0);
                    int position = data.getIntExtra("position", -1);
                    float totalTime = data.getFloatExtra("totalTime", 0);

                    if (mVideoPlayerItemView != null) {
                        LessonSectionItem lessonSectionItem = mVideoPlayerItemView.getLessonSectionItem();
                        // Type-19 items are updated through a CourseLearnPageLEIVideoItemView
                        // cast; a type-8 item has only its video record.
                        if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                            ((CourseLearnPageLEIVideoItemView) mVideoPlayerItemView).setVideoPlayerPosition(position);
                            ((CourseLearnPageLEIVideoItemView) mVideoPlayerItemView).mVideoPlayTime += recordTime;
                            // For a type-19 item, the video record is updated and the view
                            // stopped. If the record update throws, the view is not stopped.
                            int videoID = lessonSectionItem.getId();
                            try {
                                StudyRecordUtil.updateVideoRecord(mStudyRecord, videoID, totalTime, recordTime, position / 1000);
                                ((CourseLearnPageLEIVideoItemView) mVideoPlayerItemView).stopVideoPlaying(1, 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_VIDEO) {
                            try {
                                StudyRecordUtil.updateVideoRecord(mStudyRecord, lessonSectionItem.getId(), totalTime, recordTime, position / 1000);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Clearing both fields ends the LEI video's active state, so later taps
                        // and page turns are no longer gated by it.
                        mCourseLearnPageVideoPlayView = null;
                        mVideoPlayerItemView = null;
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mVideoPlayer != null) {
            mVideoPlayerLastPosition = mVideoPlayer.getCurrentPosition();
            // Captured before stopCourseVideo and resetVideoControl null mVideoPlayerItemView.
            CourseLearnPageItemView videoPlayerItemView = null;
            if (mVideoPlayerItemView != null) {
                LessonSectionItem lessonSectionItem = mVideoPlayerItemView.getLessonSectionItem();
                if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY || lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                    videoPlayerItemView = mVideoPlayerItemView;
                }
            }
            stopCourseVideo();
            hideVideoControl(false);
            resetVideoControl();
            if (videoPlayerItemView != null) {
                LessonSectionItem lessonSectionItem = videoPlayerItemView.getLessonSectionItem();
                if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY) {
                    ((CourseLearnPageLEIRolePlayItemView) videoPlayerItemView).resumeVideoPlaying(-1);
                } else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                    ((CourseLearnPageLEIVideoItemView) videoPlayerItemView).resumeVideoPlaying(-1);
                }
            }
        }

        if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Saves the current page under the lesson-section key so reopening without a page extra
     * resumes here. It then stops all media and recording, stamps the last study date and
     * broadcasts a course update.
     */
    protected void onDestroy() {
        super.onDestroy();

        // The map can still be null here, for example when the course opened with an explicit page
        // extra, because onCreate only installs a map when it has to look one up.
        if (mStoreCourse.getLastLearnPageIndex() == null) {
            mStoreCourse.setLastLearnPageIndex(new HashMap<String, Integer>());
        }

        mStoreCourse.getLastLearnPageIndex().put(mLessonSectionStr, mPageIndex);

        if (mAudioPlayer != null) {
            stopCourseAudio();
        }
        if (mVideoPlayer != null) {
            stopCourseVideo();
        }
        if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;
        }
        if (isCourseLEIAudioPlaying()) {
            stopCourseLEIAudioPlaying();
        }
        if (isCourseLEIVideoPlaying()) {
            stopCourseLEIVideoPlaying();
        }
        if (isCourseLEIAudioRecording()) {
            stopCourseLEIAudioRecording();
        }
        // Hidden without animation so no fade runs during destruction.
        hidePageView(false);
        mStoreCourse.setLastStudyDate(new Date());
        sendBroadcast(new Intent("com.syrarel.leiapp.action.mystorecourseupdate"));
    }

    @Override
    protected void findView() {

    }

    /**
     * Resumes an inline video that still exists. If only a saved position is left,
     * showVideoControl builds a new player that seeks to it. This also applies a pending style
     * update, reloads the record after a practice submit, and syncs the bookmark button.
     */
    protected void onResume() {
        super.onResume();

        if (mVideoPlayer != null) {
            playCourseVideo();
        } else if (mVideoPlayerLastPosition >= 0) {
            showVideoControl(true);
        }

        if (mUpdateNeeded) {
            mUpdateNeeded = false;
            StyleUtil.checkSettingUpdate(this);
            setLessonSection();
            showPageView(true);
        }

        // The counterpart of onPause: an LEI video item that was paused with playAudio(true) is
        // told playAudio(false) on return.
        if (isCourseLEIVideoPlaying() && mCourseLearnPageVideoPlayView != null) {
            LessonSectionItem lessonSectionItem = mCourseLearnPageVideoPlayView.getLessonSectionItem();
            if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                ((CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView).playAudio(false);
            }
        }

        if (mSubmited) {
            initPageData();
            mSubmited = false;
        }

        if (mBookmarkModel != null) {
            mCourseBookmarkButton.setSelected(true);
        } else {
            mCourseBookmarkButton.setSelected(false);
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        hideAudioControl(false);
        if (mVideoPlayer != null) {
            pauseCourseVideo();
        }
        if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;
        }
        if (isCourseLEIAudioPlaying()) {
        }
        if (isCourseLEIVideoPlaying()) {
            stopCourseLEIVideoPlaying();
            if (mCourseLearnPageVideoPlayView != null) {
                LessonSectionItem lessonSectionItem = mCourseLearnPageVideoPlayView.getLessonSectionItem();
                if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                    ((CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView).playAudio(true);
                }
            }
        }
        if (isCourseLEIAudioRecording()) {
            stopCourseLEIAudioRecording();
        }
    }

    /**
     * Back first saves the page record, even when it only stops media. It then releases the first
     * active thing in priority order: inline video, role-play overlay, LEI audio, LEI video,
     * recording. Only when nothing is active does the default back handling run. Menu closes the
     * first open overlay in a similar order.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            countPageView();
            hideAudioControl(false);
            if (mVideoPlayer != null) {
                CourseLearnPageItemView videoPlayerItemView = null;
                // The position must be read before stopCourseVideo releases the player.
                int videoPlayerLastPosition = 0;
                if (mVideoPlayerItemView != null) {
                    LessonSectionItem lessonSectionItem = mVideoPlayerItemView.getLessonSectionItem();
                    if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY || lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                        videoPlayerLastPosition = mVideoPlayer.getCurrentPosition();
                        videoPlayerItemView = mVideoPlayerItemView;
                    }
                }
                // A plain playing video is only paused with a hint toast, so a second back is
                // needed to close it. A paused video, or one tied to an LEI item, is closed at
                // once and handed back to its item at the current position.
                if (videoPlayerItemView == null && isCourseVideoPlaying()) {
                    pauseCourseVideo();
                    Toast.makeText(getApplicationContext(), R.string.course_learn_page_back_during_video_message, Toast.LENGTH_SHORT).show();
                } else {
                    stopCourseVideo();
                    hideVideoControl(true);
                    resetVideoControl();
                    if (videoPlayerItemView != null) {
                        LessonSectionItem lessonSectionItem = videoPlayerItemView.getLessonSectionItem();
                        if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY) {
                            ((CourseLearnPageLEIRolePlayItemView) videoPlayerItemView).resumeVideoPlaying(videoPlayerLastPosition);
                        } else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                            ((CourseLearnPageLEIVideoItemView) videoPlayerItemView).resumeVideoPlaying(videoPlayerLastPosition);
                        }
                    }
                }
            } else if (isLEIRolePlayViewShown()) {
                // Back from the role-play overlay cancels the choice, ends the active role-play
                // and closes the overlay.
                mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
                hideLEIRolePlayView(true);
            } else if (isCourseLEIAudioPlaying()) {
                stopCourseLEIAudioPlaying();
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
            } else if (isCourseLEIAudioRecording()) {
                stopCourseLEIAudioRecording();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu closes font, sync, rules or glossary, whichever is checked first and shown.
            // With the role-play overlay up, the key is consumed without action.
            if (isFontViewShown()) {
                hideFontView(true);
            } else if (isSyncViewShown()) {
                hideSyncView(true);
            } else if (isRuleViewShown()) {
                hideRuleView(true);
            } else if (isGlossaryViewShown()) {
                hideGlossaryView(true);
            } else if (isLEIRolePlayViewShown()) {
            } else if (isCourseLEIAudioPlaying()) {
                stopCourseLEIAudioPlaying();
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
            } else if (isCourseLEIAudioRecording()) {
                stopCourseLEIAudioRecording();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so no menu entries exist for onOptionsItemSelected to
        // match.
        return true;
    }

    /**
     * Opens the font, sync or rule panel for the item IDs FIRST+1, +2 and +3. It always returns
     * false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST + 1:
                showFontView(true);
                break;
            case Menu.FIRST + 2:
                showSyncView(true);
                break;
            case Menu.FIRST + 3:
                showRuleView(true);
                break;
        }
        return false;
    }

    /**
     * Finds the page with this ID in the current mPages by linear scan. A page not found counts as
     * not a practice page.
     */
    private boolean isPracticePage(int pageID) {
        boolean isPracticeSection = false;
        for (int i = 0; i < mPages.size(); i++) {
            LessonSection page = mPages.get(i);
            if (page.getId() == pageID) {
                isPracticeSection = page.isIsPracticeSection();
                break;
            }
        }
        return isPracticeSection;
    }

    /**
     * Adds the time since the page opened to the study record, works out the page's completion
     * flag and score, updates the section totals, and saves the record and note. Every page
     * change, back press and sync calls it before mPageIndex moves, then the timer restarts.
     */
    private void countPageView() {

        // Ends editing first so the note text being typed is final before the note is saved below.
        if (mCourseLearnPageView.isNoteEditing()) {
            mCourseLearnPageView.stopNoteEdit();
        }

        pageStayEndTime = System.currentTimeMillis();

        // Whole seconds since the page opened, truncated. For example, 90.7 s adds 90 to both the
        // page and the section study time.
        long studyTime = (pageStayEndTime - pageStayBeginTime) / 1000;
        mStudyRecord.setStudyTime((int) (mStudyRecord.getStudyTime() + studyTime));
        mStudyRecord.setSectionStudyTime((int) (mStudyRecord.getSectionStudyTime() + studyTime));

        int _complete = 0;
        int score = 0;
        LessonSection _page = mPages.get(mPageIndex);
        // For a zip practice page, the stored score is kept. It is complete if already marked
        // complete or if the page has been submitted.
        if (mStoreCourse.isZipCourse() && _page.isIsPracticeSection()) {
            score = mStudyRecord.getScore();
            if (mStudyRecord.getComplete() == 1) {
                _complete = 1;
            } else if (_page.isSubmited()) {
                _complete = 1;
            } else {
                _complete = 0;
            }
        } else if (_page.isIsPracticeSection() && StringUtil.valid(mStudyRecord.getAnswerRecord())) {
            _complete = 1;
            try {
                JSONArray _ansRecordJsonArr = new JSONArray(mStudyRecord.getAnswerRecord());
                int _rightCount = 0;
                for (int ai = 0; ai < _ansRecordJsonArr.length(); ai++) {
                    JSONObject _ansRecordJson = _ansRecordJsonArr.getJSONObject(ai);
                    int _qScore = JsonUtil.getInt(_ansRecordJson, "score");
                    if (_qScore == -1) _qScore = 0;
                    if (_qScore > 0) {
                        _rightCount++;
                    }
                }
                if (_ansRecordJsonArr.length() > 0) {
                    score = (int) (((float) _rightCount / ((float) _ansRecordJsonArr.length())) * 100);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (_page.isIsPracticeSection()) {
            _complete = mStudyRecord.getComplete();
            score = mStudyRecord.getScore();
        } else if (CoursePageUtil.containVideoItem(_page)) {
            if (CoursePageUtil.videoPageStatus(_page, mStudyRecord)) {
                _complete = 1;
                score = 100;
            }
        } else {
            // Any other page is complete with 100 once it has any study time, including the
            // seconds just added. A first visit under one second leaves it incomplete.
            if (mStudyRecord.getStudyTime() > 0) {
                _complete = 1;
                score = 100;
            }
        }

        // Audio-response items replace the score with the per-response average. They can only
        // lower completion, never raise it. A missing record or an item without responses marks
        // the page incomplete and stops the scan.
        ArrayList<LessonSectionItem> _items = _page.getItems();
        for (int i = 0; i < _items.size(); i++) {
            if (_items.get(i).getClass().equals(LessonLEIAudioResponseItem.class)) {
                LessonLEIAudioResponseItem _item = (LessonLEIAudioResponseItem) _items.get(i);
                if (StringUtil.valid(mStudyRecord.getRecord()) && _item.getResponses() != null && _item.getResponses().size() != 0) {
                    try {
                        JSONArray array = new JSONArray(mStudyRecord.getRecord());
                        score = 0;
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject jo = array.getJSONObject(j);
                            int _index = JsonUtil.getInt(jo, "index");
                            // Entries whose index reads -1 are skipped. Each other entry adds its
                            // score, with -1 counted as 0. An entry recorded fewer times than the
                            // page requires makes the page incomplete.
                            if (_index != -1) {
                                int recordCount = JsonUtil.getInt(jo, "recordedCount");
                                int _score = JsonUtil.getInt(jo, "score");
                                if (_score == -1) _score = 0;
                                score += _score;
                                if (recordCount < _page.getRecordCount()) {
                                    _complete = 0;
                                }
                            }
                        }
                        // Integer average over the item's response count. For example, scores 80,
                        // 60 and -1 with 3 responses give (80+60+0)/3 = 46.
                        score = (int) ((float) score / _item.getResponses().size());
                        if (score == -1) score = 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    _complete = 0;
                    break;
                }
            }
        }

        // Section totals apply to normal courses only. Pages in the progress table are summed: the
        // current page uses the new values, non-practice pages add completePageSize*100, and
        // practice pages add their stored score.
        if (!mStoreCourse.isZipCourse()) {
            int _sectionPageSize = mLessonSections.get(mCurrentLessonSectionIndex).getPageSize();
            int courseID = Integer.valueOf(mStoreCourse.getId().trim());
            int lessonID = Integer.valueOf(mLesson.getId().trim());
            int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
            HashMap<Integer, LearnProgress> _pagesLearnProgress = StudyRecordDao.getInstance(this).getPagesProgress(courseID, lessonID, sectionID);
            if (_pagesLearnProgress != null) {
                Set<Integer> _pageIDs = _pagesLearnProgress.keySet();
                Iterator<Integer> pageIDIterator = _pageIDs.iterator();
                int learnTotalScore = 0;
                int learnTotalComplete = 0;
                while (pageIDIterator.hasNext()) {
                    int pageID = pageIDIterator.next();
                    if (pageID == _page.getId()) {
                        learnTotalScore += score;
                        learnTotalComplete += _complete;
                    } else {
                        if (!isPracticePage(pageID)) {
                            learnTotalScore += _pagesLearnProgress.get(pageID).getCompletePageSize() * 100;
                            learnTotalComplete += _pagesLearnProgress.get(pageID).getCompletePageSize();
                        } else {
                            learnTotalScore += _pagesLearnProgress.get(pageID).getScore();
                            learnTotalComplete += _pagesLearnProgress.get(pageID).getCompletePageSize();
                        }
                    }
                }
                // Integer division means the section is complete only when every page counts as
                // complete. For example, 4 of 4 complete with scores totalling 360 gives complete
                // 1 and score 90, while 3 of 4 gives 0 and leaves the section score untouched.
                if (_sectionPageSize > 0) {
                    int sectionScore = learnTotalScore / _sectionPageSize;
                    mStudyRecord.setSectionComplete(learnTotalComplete / _sectionPageSize);
                    if (mStudyRecord.getSectionComplete() >= 1) {
                        mStudyRecord.setSectionScore(sectionScore);
                    }
                }
            } else {
                // Without progress data, a one-page section takes the page's values directly. With
                // more pages, _complete (0 or 1) divided by the size truncates to 0, so the
                // section stays incomplete and its score is not set.
                if (_sectionPageSize == 1) {
                    mStudyRecord.setSectionComplete(_complete);
                    mStudyRecord.setSectionScore(score);
                } else if (_sectionPageSize > 0) {
                    int sectionScore = score / _sectionPageSize;
                    mStudyRecord.setSectionComplete(_complete / _sectionPageSize);
                    if (mStudyRecord.getSectionComplete() >= 1) {
                        mStudyRecord.setSectionScore(sectionScore);
                    }
                }
            }
        }

        mStudyRecord.setComplete(_complete);
        mStudyRecord.setScore(score);

        try {
            // The record is saved through the manager. A note with text is saved, and an empty
            // note has its trailing note item removed and its row deleted. Database errors are
            // only logged.
            if (mRecordManager != null) {
                mRecordManager.record(mStudyRecord, null);
            }
            if (mNote != null && StringUtil.valid(mNote.getNote())) {
                NoteDao.getInstance(getBaseContext()).saveNoteModel(mNote);
            } else if (mNote != null) {
                ArrayList<LessonSectionItem> lessonSectionItems = mPages.get(mPageIndex).getItems();
                LessonSectionItem item = null;
                if (lessonSectionItems.size() == 0) {

                } else {
                    item = lessonSectionItems.get(lessonSectionItems.size() - 1);
                }
                if (item != null && item.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_NOTE_TEXT) {
                    lessonSectionItems.remove(item);
                }
                NoteDao.getInstance(getBaseContext()).deleteNoteModel(mNote);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Restarts timing so the next page's time is measured from now.
        pageStayBeginTime = System.currentTimeMillis();
    }

    /**
     * Shows "current-total" with a 1-based current page. For example, index 2 of 10 pages gives
     * "3-10". The label hides after 3 s, counted from the end of the fade-in or from now if it is
     * already visible. Pending hides are cancelled first so the countdown restarts.
     */
    private void showPageView(boolean animated) {
        mPageNumberHandler.removeMessages(0);
        mPageNumberTextView.setText(String.format("%d-%d", mPageIndex + 1, mPages.size()));
        if (mPageNumberTextView.getVisibility() != View.VISIBLE) {
            if (animated) {
                mPageNumberTextView.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
                    }
                });
                mPageNumberTextView.startAnimation(fadeInAnimation);
            } else {
                mPageNumberTextView.setVisibility(View.VISIBLE);
            }
        } else {
            mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
        }
    }

    /**
     * Fades the label out and makes it INVISIBLE when the fade ends, which keeps its layout space.
     * Pending timed hides are dropped first.
     */
    private void hidePageView(boolean animated) {
        if (mPageNumberTextView.getVisibility() == View.VISIBLE) {
            mPageNumberHandler.removeMessages(0);
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mPageNumberTextView.setVisibility(View.INVISIBLE);
                    }
                });
                mPageNumberTextView.startAnimation(fadeOutAnimation);
            } else {
                mPageNumberTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Enables the seek bar, because a change made on the strip leaves it disabled, then slides the
     * panel up.
     */
    private void showFontView(boolean animated) {
        if (mFontViewLayout.getVisibility() != View.VISIBLE) {
            mFontSeekBar.setEnabled(true);
            if (animated) {
                mFontViewLayout.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                mFontViewLayout.startAnimation(fadeInAnimation);
            } else {
                mFontViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Slides the panel down and sets it GONE when the animation ends, re-enabling the seek bar at
     * the same moment.
     */
    private void hideFontView(boolean animated) {
        if (mFontViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mFontViewLayout.setVisibility(View.GONE);
                        mFontSeekBar.setEnabled(true);
                    }
                });
                mFontViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mFontViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean isFontViewShown() {
        // True while the panel is visible or has an animation attached. The menu key uses this to
        // decide what to close.
        return mFontViewLayout.getVisibility() == View.VISIBLE || mFontViewLayout.getAnimation() != null;
    }

    /**
     * The sync, rule, glossary and role-play panels below follow the same pattern: slide up to
     * show, slide down and then GONE to hide.
     */
    private void showSyncView(boolean animated) {
        if (mSyncViewLayout.getVisibility() != View.VISIBLE) {
            if (animated) {
                mSyncViewLayout.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                mSyncViewLayout.startAnimation(fadeInAnimation);
            } else {
                mSyncViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideSyncView(boolean animated) {
        if (mSyncViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mSyncViewLayout.setVisibility(View.GONE);
                    }
                });
                mSyncViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mSyncViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean isSyncViewShown() {
        return mSyncViewLayout.getVisibility() == View.VISIBLE || mSyncViewLayout.getAnimation() != null;
    }

    private void showRuleView(boolean animated) {
        if (mRuleViewLayout.getVisibility() != View.VISIBLE) {
            if (animated) {
                mRuleViewLayout.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                mRuleViewLayout.startAnimation(fadeInAnimation);
            } else {
                mRuleViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideRuleView(boolean animated) {
        if (mRuleViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRuleViewLayout.setVisibility(View.GONE);
                    }
                });
                mRuleViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mRuleViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean isRuleViewShown() {
        return mRuleViewLayout.getVisibility() == View.VISIBLE || mRuleViewLayout.getAnimation() != null;
    }

    /**
     * The text is replaced even when the panel is already open, so tapping another term swaps the
     * content in place.
     */
    private void showGlossaryView(boolean animated, String glossary) {
        mGlossaryTextView.setText(glossary);
        if (mGlossaryViewLayout.getVisibility() != View.VISIBLE) {
            if (animated) {
                mGlossaryViewLayout.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                mGlossaryViewLayout.startAnimation(fadeInAnimation);
            } else {
                mGlossaryViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideGlossaryView(boolean animated) {
        if (mGlossaryViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mGlossaryViewLayout.setVisibility(View.GONE);
                    }
                });
                mGlossaryViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mGlossaryViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean isGlossaryViewShown() {
        return mGlossaryViewLayout.getVisibility() == View.VISIBLE || mGlossaryViewLayout.getAnimation() != null;
    }

    /**
     * Acts only if the overlay is closed. The view becomes the active role-play, and the dialog of
     * the chosen speaker fills the options. A selection below 0 becomes 0. If no dialog matches
     * the speaker, the overlay stays closed but the view is still marked active.
     */
    private void showLEIRolePlayView(boolean animated, CourseLearnPageLEIRolePlayItemView view) {
        if (mLEIRolePlayViewLayout.getVisibility() != View.VISIBLE) {
            mCourseLearnPageLEIRolePlayItemView = view;
            LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem) mCourseLearnPageLEIRolePlayItemView.getLessonSectionItem();
            ArrayList<LessonLEIRolePlayDialog> speakerDialogs = lessonLEIRolePlayItem.getSpeakerDialogs();
            for (int speakerDialogsIndex = 0; speakerDialogsIndex < speakerDialogs.size(); speakerDialogsIndex++) {

                LessonLEIRolePlayDialog speakerDialog = speakerDialogs.get(speakerDialogsIndex);
                if (speakerDialog.getSpeaker() == lessonLEIRolePlayItem.getSpeaker()) {

                    ArrayList<String> helpscripts = speakerDialog.getHelpscripts();
                    if (lessonLEIRolePlayItem.getSelection() < 0) {
                        lessonLEIRolePlayItem.setSelection(0);
                    }
                    // The first two help scripts fill options A and B. The third slot gets empty
                    // text and is selected whenever the selection is neither 0 nor 1. For example,
                    // selection 2 selects C. Scripts beyond the third are ignored.
                    for (int index = 0; index < helpscripts.size(); index++) {

                        if (index == 0) {
                            String helpscript = helpscripts.get(index);
                            mLEIRolePlayOptionATextView.setText(helpscript);
                            mLEIRolePlayOptionAImageView.setSelected(lessonLEIRolePlayItem.getSelection() == 0);
                        } else if (index == 1) {
                            String helpscript = helpscripts.get(index);
                            mLEIRolePlayOptionBTextView.setText(helpscript);
                            mLEIRolePlayOptionBImageView.setSelected(lessonLEIRolePlayItem.getSelection() == 1);
                        } else if (index == 2) {
                            mLEIRolePlayOptionCTextView.setText("");
                            mLEIRolePlayOptionCImageView.setSelected(!(lessonLEIRolePlayItem.getSelection() == 0 || lessonLEIRolePlayItem.getSelection() == 1));
                        }

                    }

                    if (mLEIRolePlayViewLayout.getVisibility() != View.VISIBLE) {
                        if (animated) {
                            mLEIRolePlayViewLayout.setVisibility(View.VISIBLE);
                            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                            mLEIRolePlayViewLayout.startAnimation(fadeInAnimation);
                        } else {
                            mLEIRolePlayViewLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Slides the role-play overlay down and sets it GONE when the animation ends.
     */
    private void hideLEIRolePlayView(boolean animated) {
        if (mLEIRolePlayViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLEIRolePlayViewLayout.setVisibility(View.GONE);
                    }
                });
                mLEIRolePlayViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mLEIRolePlayViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean isLEIRolePlayViewShown() {
        return mLEIRolePlayViewLayout.getVisibility() == View.VISIBLE || mLEIRolePlayViewLayout.getAnimation() != null;
    }

    /**
     * Pauses in-page audio before hiding. The layout becomes INVISIBLE, not GONE, so the page does
     * not reflow.
     */
    private void hideAudioControl(boolean animated) {
        if (mCourseAudioControlLayout.getVisibility() == View.VISIBLE) {
            pauseCourseAudio();
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mCourseAudioControlLayout.setVisibility(View.INVISIBLE);
                    }
                });
                mCourseAudioControlLayout.startAnimation(fadeOutAnimation);
            } else {
                mCourseAudioControlLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void resetAudioControl() {
        mCourseAudioControlProgressBar.setProgress(0);
        mCourseAudioControlProgressTextView.setText("00:00");
    }

    private void pauseCourseAudio() {
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
            }
        }
    }

    /**
     * The timer is cancelled before queued handler messages are removed, so no new progress
     * message can arrive after the cleanup. The player is then stopped if playing and released.
     */
    private void stopCourseAudio() {
        if (mAudioPlayerTimer != null) {
            mAudioPlayerTimer.cancel();
            mAudioPlayerTimer.purge();
            mAudioPlayerTimer = null;
        }
        if (mAudioPlayerHandler != null) {
            mAudioPlayerHandler.removeMessages(0);
            mAudioPlayerHandler = null;
        }
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    /**
     * With animation, the progress views stay hidden while the layout fades in. Playback starts
     * only when the fade ends, and the progress views then fade in over 500 ms.
     */
    private void showVideoControl(boolean animated) {
        if (mVideoViewLayout.getVisibility() != View.VISIBLE) {
            if (animated) {
                mVideoViewLayout.setVisibility(View.VISIBLE);
                mCourseVideoControlProgressTextView.setVisibility(View.INVISIBLE);
                mCourseVideoControlProgressBar.setVisibility(View.INVISIBLE);

                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        playCourseVideo();

                        mCourseVideoControlProgressTextView.setVisibility(View.VISIBLE);
                        mCourseVideoControlProgressBar.setVisibility(View.VISIBLE);
                        Animation postAnimation = AnimationUtils.loadAnimation(CourseLearnActivity.this, android.R.anim.fade_in);
                        postAnimation.setDuration(500);
                        mCourseVideoControlProgressTextView.startAnimation(postAnimation);
                        mCourseVideoControlProgressBar.startAnimation(postAnimation);
                    }
                });
                mVideoViewLayout.startAnimation(fadeInAnimation);
            } else {
                mVideoViewLayout.setVisibility(View.VISIBLE);
                mCourseVideoControlProgressTextView.setVisibility(View.VISIBLE);
                mCourseVideoControlProgressBar.setVisibility(View.VISIBLE);
                playCourseVideo();
            }
        }
    }

    /**
     * Pauses first. With animation, the layout is set GONE when the fade ends and the player is
     * then released and reset. The nested call finds the layout already GONE and does nothing.
     */
    private void hideVideoControl(boolean animated) {
        if (mVideoViewLayout.getVisibility() == View.VISIBLE) {
            pauseCourseVideo();
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mVideoViewLayout.setVisibility(View.GONE);

                        stopCourseVideo();
                        hideVideoControl(false);
                        resetVideoControl();
                    }
                });
                mVideoViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mVideoViewLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears any saved resume position and detaches the video from its item.
     */
    private void resetVideoControl() {
        mVideoPlayerLastPosition = -1;
        mVideoPlayerItemView = null;
    }

    /**
     * The first call builds the player, completion listener, 1 s progress timer, handler, surface
     * view and play button. Playback begins only once the surface exists and asynchronous
     * preparation finishes. Later calls just resume a paused player and hide the play button.
     */
    private void playCourseVideo() {
        if (mVideoPlayer == null) {
            mVideoPlayer = new MediaPlayer();
            mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // When playback completes, the video is closed. For an LEI role-play or video item,
            // playback is handed back to the item from its own start point (-1), the same as in
            // onStop.
            mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    CourseLearnPageItemView videoPlayerItemView = null;
                    if (mVideoPlayerItemView != null) {
                        LessonSectionItem lessonSectionItem = mVideoPlayerItemView.getLessonSectionItem();
                        if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY || lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                            videoPlayerItemView = mVideoPlayerItemView;
                        }
                    }

                    stopCourseVideo();
                    hideVideoControl(true);
                    resetVideoControl();

                    if (videoPlayerItemView != null) {
                        LessonSectionItem lessonSectionItem = videoPlayerItemView.getLessonSectionItem();
                        if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY) {
                            ((CourseLearnPageLEIRolePlayItemView) videoPlayerItemView).resumeVideoPlaying(-1);
                        } else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                            ((CourseLearnPageLEIVideoItemView) videoPlayerItemView).resumeVideoPlaying(-1);
                        }
                    }
                }
            });
            mVideoPlayerTimer = new Timer();
            // The timer runs on a background thread and posts to the handler so UI changes happen
            // on the main thread. It only posts while the player is playing, which starts after
            // preparation, by which time the handler exists.
            mVideoPlayerTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
                        mVideoPlayerHandler.sendEmptyMessage(0);
                    }
                }
            }, 0, 1000);
            mVideoPlayerHandler = new Handler() {

                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // While not seeking, the bar is set to max*position/duration and the label to
                    // the remaining mm:ss. For example, position 5000 of 125000 with max 1000
                    // gives 40 and "02:00". A zero duration skips the update.
                    if (!mVideoPlayerSeeking) {
                        if (mVideoPlayer == null) {
                            return;
                        }
                        int position = mVideoPlayer.getCurrentPosition();
                        int duration = mVideoPlayer.getDuration();
                        if (duration > 0) {
                            long progress = mCourseVideoControlProgressBar.getMax() * position / duration;
                            mCourseVideoControlProgressBar.setProgress((int) progress);

                            int left = (duration - position) / 1000;
                            int minutes = left / 60;
                            int seconds = left - minutes * 60;
                            mCourseVideoControlProgressTextView.setText(String.format("%02d:%02d", minutes, seconds));
                        }
                    }
                }
            };

            // The surface starts at wrap-content size, centred. onPrepared resizes it once the
            // video size is known.
            mVideoSufaceView = new SurfaceView(this);
            RelativeLayout.LayoutParams videoSufaceViewLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            videoSufaceViewLayoutParam.setMargins(0, 0, 0, 0);
            videoSufaceViewLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            mVideoSufaceView.setLayoutParams(videoSufaceViewLayoutParam);
            mVideoSufaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mVideoSufaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                    mVideoPlayer.setDisplay(mVideoSufaceView.getHolder());
                    FileInputStream fis = null;
                    try {
                        if (mVideoFile.startsWith("http://")) {
                            mVideoPlayer.setDataSource(mVideoFile);
                        } else {
                            fis = new FileInputStream(mVideoFile);
                            mVideoPlayer.setDataSource(fis.getFD());
                        }
                        mVideoPlayer.prepareAsync();
                        mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Fits the surface to the screen width and keeps the aspect ratio.
                                // For example, 640x360 on a 1080 px screen gives 607 px high. A
                                // saved position is then applied once before the progress refresh
                                // and start.
                                if (!isFinishing()) {
                                    int videoWidth = mVideoPlayer.getVideoWidth();
                                    int videoHeight = mVideoPlayer.getVideoHeight();

                                    int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                                    int viewWidth = screenWidth;
                                    int viewHeight = (int) ((float) videoHeight / (float) videoWidth * (float) screenWidth);

                                    RelativeLayout.LayoutParams videoSufaceViewLayoutParam = (RelativeLayout.LayoutParams) mVideoSufaceView.getLayoutParams();
                                    videoSufaceViewLayoutParam.width = viewWidth;
                                    videoSufaceViewLayoutParam.height = viewHeight;
                                    mVideoSufaceView.setLayoutParams(videoSufaceViewLayoutParam);

                                    if (mVideoPlayerLastPosition >= 0) {
                                        mVideoPlayer.seekTo(mVideoPlayerLastPosition);
                                        mVideoPlayerLastPosition = -1;
                                    }

                                    mVideoPlayerHandler.sendEmptyMessage(0);
                                    mVideoPlayer.start();
                                }
                            }
                        });

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }
            });
            mVideoViewLayout.addView(mVideoSufaceView);

            // A centred play button, hidden until pauseCourseVideo shows it. Tapping it resumes
            // through playCourseVideo.
            mCourseVideoControlButton = new ImageButton(this);
            RelativeLayout.LayoutParams courseVideoControlButtonParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            courseVideoControlButtonParam.setMargins(0, 0, 0, 0);
            courseVideoControlButtonParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            mCourseVideoControlButton.setLayoutParams(courseVideoControlButtonParam);
            mCourseVideoControlButton.setImageResource(R.drawable.course_learn_video_play);
            mCourseVideoControlButton.setBackgroundColor(android.R.color.transparent);
            mCourseVideoControlButton.setVisibility(View.INVISIBLE);
            mVideoViewLayout.addView(mCourseVideoControlButton);
            mCourseVideoControlButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playCourseVideo();
                }
            });
        } else {
            if (!mVideoPlayer.isPlaying()) {
                mVideoPlayer.start();
                mCourseVideoControlButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Pauses only a playing player and shows the play button so the user can resume.
     */
    private void pauseCourseVideo() {
        if (mVideoPlayer != null) {
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.pause();
                mCourseVideoControlButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isCourseVideoPlaying() {
        return mVideoPlayer != null ? mVideoPlayer.isPlaying() : false;
    }

    /**
     * Releases the player and removes the surface and play button, so the next playCourseVideo
     * builds new ones. The timer and handler are cleared first so no progress tick touches a
     * released player.
     */
    private void stopCourseVideo() {
        if (mVideoPlayerTimer != null) {
            mVideoPlayerTimer.cancel();
            mVideoPlayerTimer.purge();
            mVideoPlayerTimer = null;
        }
        if (mVideoPlayerHandler != null) {
            mVideoPlayerHandler.removeMessages(0);
            mVideoPlayerHandler = null;
        }
        if (mVideoPlayer != null) {
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.stop();
            }
            mVideoPlayer.release();
            mVideoPlayer = null;

            mVideoViewLayout.removeView(mVideoSufaceView);
            mVideoSufaceView = null;

            mVideoViewLayout.removeView(mCourseVideoControlButton);
            mCourseVideoControlButton = null;
        }
    }

    private boolean isCourseLEIAudioPlaying() {
        return mCourseLearnPageAudioPlayView != null;
    }

    /**
     * Stops the active audio item by casting it to its view type, chosen by item type. The field
     * is left set.
     */
    private void stopCourseLEIAudioPlaying() {
        if (mCourseLearnPageAudioPlayView != null) {
            LessonSectionItem lessonSectionItem = mCourseLearnPageAudioPlayView.getLessonSectionItem();
            if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO) {
                ((CourseLearnPageLEIAudioItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
            } else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT) {
                ((CourseLearnPageLEIAudioTextItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
            } else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE) {
                ((CourseLearnPageLEIAudioResponseItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
            } else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE) {
                ((CourseLearnPageLEIPracticeItemView) mCourseLearnPageAudioPlayView).stopAudioPlaying();
            }
        }
    }

    private boolean isCourseLEIVideoPlaying() {
        return mCourseLearnPageVideoPlayView != null;
    }

    /**
     * Stops the active video item for role-play or LEI video types, then clears the field so the
     * activity counts as no longer playing.
     */
    private void stopCourseLEIVideoPlaying() {
        if (mCourseLearnPageVideoPlayView != null) {
            LessonSectionItem lessonSectionItem = mCourseLearnPageVideoPlayView.getLessonSectionItem();
            if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY) {
                ((CourseLearnPageLEIRolePlayItemView) mCourseLearnPageVideoPlayView).stopVideoPlaying();
            } else if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO) {
                ((CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView).stopVideoPlaying();
            }
            mCourseLearnPageVideoPlayView = null;
        }
    }

    private boolean isCourseLEIAudioRecording() {
        return mCourseLearnPageAudioRecordView != null;
    }

    /**
     * Only audio-response items record, so only that type is stopped. The field is left set.
     */
    private void stopCourseLEIAudioRecording() {
        if (mCourseLearnPageAudioRecordView != null) {
            LessonSectionItem lessonSectionItem = mCourseLearnPageAudioRecordView.getLessonSectionItem();
            if (lessonSectionItem.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE) {
                ((CourseLearnPageLEIAudioResponseItemView) mCourseLearnPageAudioRecordView).stopAudioRecording();
            }
        }
    }

    /**
     * On a page that is not the last, a tap with active role-play, LEI video, audio or recording
     * only stops it. Otherwise the old page is saved, the next one loaded and drawn, and the
     * transition animated. On the last page, active role-play or video is cancelled, or an
     * end-of-lesson toast is shown.
     */
    private void performPageDown() {
        if (mPageIndex < mPages.size() - 1) {
            if (mCourseLearnPageLEIRolePlayItemView != null) {
                mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
            } else if (isCourseLEIAudioPlaying()) {
                stopCourseLEIAudioPlaying();
            } else if (isCourseLEIAudioRecording()) {
                stopCourseLEIAudioRecording();
            } else {
                // The snapshot is the size of the visible viewport. Translating by -scrollY draws
                // the part of the page the user was looking at, not its top.
                snapshotBitmap = Bitmap.createBitmap(mCourseLearnPageScrollView.getWidth(), mCourseLearnPageScrollView.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(snapshotBitmap);
                canvas.translate(0, -mCourseLearnPageScrollView.getScrollY());
                mCourseLearnPageView.draw(canvas);
                mCourseLearnSnapImaveView.setImageBitmap(snapshotBitmap);
                mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);

                // Inline media belongs to the old page, so it is stopped before that page is
                // counted.
                if (mAudioPlayer != null) {
                    stopCourseAudio();
                    hideAudioControl(false);
                    resetAudioControl();
                }
                if (mVideoPlayer != null) {
                    stopCourseVideo();
                    hideVideoControl(false);
                    resetVideoControl();
                }

                //统计并保存上一页的学习记录
                countPageView();

                // Moves only after countPageView, which reads the old index.
                mPageIndex++;
                syncPageRecord();
                initPageData();
                setLessonSection();

                mCourseLearnPageScrollView.scrollTo(0, 0);
                showPageView(true);

                if (mBookmarkModel != null) {
                    mCourseBookmarkButton.setSelected(true);
                } else {
                    mCourseBookmarkButton.setSelected(false);
                }

                // The snapshot slides out left while the new page slides in from the right. When
                // the slide-out ends, the snapshot view hides and its bitmap is recycled.
                Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
                        mCourseLearnSnapImaveView.setImageBitmap(null);
                        if (snapshotBitmap != null && !snapshotBitmap.isRecycled()) {
                            snapshotBitmap.recycle();
                            snapshotBitmap = null;
                        }
                    }
                });
                mCourseLearnSnapImaveView.startAnimation(animationOut);
                Animation animationIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                mCourseLearnPageScrollView.startAnimation(animationIn);

                // Arriving on the last page shows the end-of-lesson toast once.
                if (mPageIndex == mPages.size() - 1) {
                    Toast.makeText(getApplicationContext(), R.string.course_learn_page_end_of_lesson, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;
        } else if (isCourseLEIVideoPlaying()) {
            stopCourseLEIVideoPlaying();
        } else {
            Toast.makeText(getApplicationContext(), R.string.course_learn_page_end_of_lesson, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of performPageDown going back one page: the same gating, snapshot, save and load
     * steps, with the slides reversed and a first-page toast at index 0.
     */
    public void performPageUp() {
        if (mPageIndex > 0) {
            if (mCourseLearnPageLEIRolePlayItemView != null) {
                mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
            } else if (isCourseLEIAudioPlaying()) {
                stopCourseLEIAudioPlaying();
            } else if (isCourseLEIAudioRecording()) {
                stopCourseLEIAudioRecording();
            } else {
                snapshotBitmap = Bitmap.createBitmap(mCourseLearnPageScrollView.getWidth(), mCourseLearnPageScrollView.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(snapshotBitmap);
                canvas.translate(0, -mCourseLearnPageScrollView.getScrollY());
                mCourseLearnPageView.draw(canvas);
                mCourseLearnSnapImaveView.setImageBitmap(snapshotBitmap);
                mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);

                if (mAudioPlayer != null) {
                    stopCourseAudio();
                    hideAudioControl(false);
                    resetAudioControl();
                }
                if (mVideoPlayer != null) {
                    stopCourseVideo();
                    hideVideoControl(false);
                    resetVideoControl();
                }

                //统计并保存上一页的学习记录
                countPageView();

                // Moves only after countPageView has saved the page being left.
                mPageIndex--;
                syncPageRecord();
                initPageData();
                setLessonSection();

                mCourseLearnPageScrollView.scrollTo(0, 0);
                showPageView(true);

                if (mBookmarkModel != null) {
                    mCourseBookmarkButton.setSelected(true);
                } else {
                    mCourseBookmarkButton.setSelected(false);
                }

                Animation animationOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
                        mCourseLearnSnapImaveView.setImageBitmap(null);
                        if (snapshotBitmap != null && !snapshotBitmap.isRecycled()) {
                            snapshotBitmap.recycle();
                            snapshotBitmap = null;
                        }
                    }
                });
                mCourseLearnSnapImaveView.startAnimation(animationOut);
                Animation animationIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                mCourseLearnPageScrollView.startAnimation(animationIn);
            }
        } else if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;

        } else if (isCourseLEIVideoPlaying()) {
            stopCourseLEIVideoPlaying();

        } else {
            Toast.makeText(getApplicationContext(), "已是第一页", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The gesture detector sees every touch unless the page view is handling its own gesture. The
     * event is always dispatched normally afterwards.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mCourseLearnPageView.isHandleGesuture()) mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Enables the arrows by position (back off on the first page, next off on the last) and draws
     * the page. Zip courses show the lesson title and others the section title. A page whose type
     * is 4 also calls showVideoDialog.
     */
    private void setLessonSection() {
        if (mPageIndex == 0) {
            mCourseBackButton.setEnabled(false);
        } else {
            mCourseBackButton.setEnabled(true);
        }
        if (mPageIndex == mPages.size() - 1) {
            mCourseNextButton.setEnabled(false);
        } else {
            mCourseNextButton.setEnabled(true);
        }
        if (mStoreCourse.isZipCourse()) {
            mCourseLearnPageView.setLessonSection(mLesson.getTitle(), mPages.get(mPageIndex));
        } else {
            mCourseLearnPageView.setLessonSection(mLessonSections.get(mCurrentLessonSectionIndex).getTitle(), mPages.get(mPageIndex));
        }
        if (mPages.get(mPageIndex).getType() == 4) {
            showVideoDialog();
        }
    }

    private void performCoursesSync() {
        // A network check result of -1 means no connection: the progress dialog is closed and an
        // error shown. Otherwise the current page record is saved through countPageView and the
        // dialog closed.
        if (LEIApplication.getInstance().checkNetworkInfo() == -1) {
            hideProgressDialog();
            Toast.makeText(this, R.string.login_error_message_no_connection, Toast.LENGTH_LONG).show();
        } else {
            //提交page信息
            countPageView();
            hideProgressDialog();
        }
    }

    private void syncPageRecord() {
    }

    /**
     * 加载当前页的学习记录、笔记和书签
     */
    private void initPageData() {
        // The four IDs form the key shared by the record, note and bookmark DAOs. If one lookup
        // throws, the fields after it keep the previous page's values.
        try {
            int courseID = Integer.valueOf(mStoreCourse.getId());
            int lessonID = Integer.valueOf(mLesson.getId());
            int sectionID = mLessonSections.get(mCurrentLessonSectionIndex).getId();
            int pageID = mPages.get(mPageIndex).getId();

            mStudyRecord = StudyRecordDao.getInstance(getBaseContext()).getStudyRecord(courseID, lessonID, sectionID, pageID);
            mNote = NoteDao.getInstance(getBaseContext()).findOne(courseID, lessonID, sectionID, pageID);
            mBookmarkModel = BookmarkDao.getInstance(getBaseContext()).findOne(courseID, lessonID, sectionID, pageID);

            // A saved note is shown by appending a note item with its text. Nothing is added when
            // the page is empty or already ends with a note item, which keeps repeated loads from
            // adding a second one.
            if (mNote != null) {
                ArrayList<LessonSectionItem> lessonSectionItems = mPages.get(mPageIndex).getItems();
                LessonSectionItem item = null;
                if (lessonSectionItems.size() == 0) {

                } else {
                    item = lessonSectionItems.get(lessonSectionItems.size() - 1);
                }
                if (item == null || item.getType() == LessonSectionItem.LESSON_SECTION_ITEM_TYPE_NOTE_TEXT) {
                } else {
                    LessonNoteTextItem lessonNoteTextItem = new LessonNoteTextItem();
                    lessonNoteTextItem.setText(mNote.getNote());
                    lessonSectionItems.add(lessonNoteTextItem);
                }
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Gives callers outside this class the current page's study record.
     */
    public StudyRecord studyRecord() {
        return mStudyRecord;
    }

    /**
     * Shows the reminder dialog until the user taps its confirm button. That stores true under the
     * user's ID, so each user sees it only until then. Closing it any other way shows it again on
     * the next such page.
     */
    public void showVideoDialog() {
        videoremind = getSharedPreferences("videoremind", Activity.MODE_PRIVATE);
        boolean remind = videoremind.getBoolean(mUser.getUserID() + "", false);
        if (!remind) {
            final Dialog dialog = DialogUtil.getDialog(CourseLearnActivity.this, R.layout.video_dialog);
            TextView iknow = (TextView) dialog.findViewById(R.id.video_dialog_ok);
            iknow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    videoremind.edit().putBoolean(mUser.getUserID() + "", true).commit();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    private GestureDetector mGestureDetector;

    /**
     * Turns pages from onScroll rather than onFling, so a turn fires during the drag as soon as
     * the thresholds are crossed. The visible snapshot then blocks further turns until the
     * animation ends.
     */
    class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = true;
            if (mCourseLearnSnapImaveView.getVisibility() != View.VISIBLE) {
                try {
                    // Vertical drift over 20 px is treated as a normal scroll. Otherwise
                    // horizontal travel over 50 px turns the page: leftward goes forward,
                    // rightward goes back.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                        result = super.onScroll(e1, e2, distanceX, distanceY);
                    }
                    // right to left swipe
                    else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
                        performPageDown();
                    }
                    // left to right swipe
                    else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
                        performPageUp();
                    } else {
                        result = super.onScroll(e1, e2, distanceX, distanceY);
                    }
                } catch (Exception e) {
                    // Any exception, such as a missing start event, falls back to default scroll
                    // handling.
                    e.printStackTrace();
                    result = super.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            return result;
        }
    }
}
