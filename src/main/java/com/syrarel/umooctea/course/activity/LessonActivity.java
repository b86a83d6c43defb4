/*
 * Shows a course's lessons as a swipeable stack of cards, one per lesson, with a page indicator
 * and each lesson's download and study state. onCreate rotates a copy of the course's lesson list
 * so that the offset saved in onDestroy is restored, and each left or right swipe rotates the list
 * by one while mCurrent keeps the indicator in step. onResume reloads study progress from
 * StudyRecordDao, marks finished and in-progress lessons on the indicator and redraws the cards.
 * Each card is a LessonItemView that starts, pauses or resumes its lesson's download through
 * managers held in LessonManagerPool under the key "courseId-lessonIndex". It receives that
 * manager's callbacks and copies status changes back to the course with updateLesson.
 */
package com.syrarel.umooctea.course.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.LessonManager;
import com.syrarel.umooctea.manager.LessonManagerPool;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.model.LearnProgress;
import com.syrarel.umooctea.util.ApplicationUtil;
import com.syrarel.umooctea.util.DateUtil;
import com.syrarel.umooctea.util.FileUtil;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.TimeUtil;
import com.syrarel.umooctea.util.ViewUtil;
import com.syrarel.umooctea.view.GenericHeaderView;
import com.syrarel.umooctea.view.PageControlView;
import com.syrarel.umooctea.view.ViewFactory;
import com.syrarel.umooctea.widget.AnimationProgressView;
import com.syrarel.umooctea.widget.flingswipe.SwipeFlingAdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class LessonActivity extends BaseActivity {

    private SwipeFlingAdapterView flingContainer;
    private LessonAdapter mAdapter;
    private PageControlView mIndicator;
    private GenericHeaderView mGenericHeaderView;
    private ImageView mFirstRemindImageView, mFirstRemindImageView1;
    /**
     * Rotation offset of the card list: the net number of lessons moved from the front to the
     * back. The swipe handlers keep it in 0..size-1, it is shown as the indicator's current page,
     * and onDestroy saves it as lastIndex.
     */
    private int mCurrent = 0;
    /**
     * Preference key; once it holds false, the two-step first-use overlay has been dismissed and
     * is not shown again.
     */
    private final String REMIND_IMAGE = "lessonactivity_remind_4.0";
    /**
     * Course positions from the progress map whose lessons have study time but are below 100
     * percent; rebuilt on every onResume.
     */
    private List<Integer> mLearningIndexs = new ArrayList<Integer>();
    /**
     * Course positions whose calculated progress is exactly 100; rebuilt on every onResume.
     */
    private List<Integer> mFinishIndexs = new ArrayList<Integer>();
    /**
     * Lesson indexes treated as locked: getView passes true to setLock for them, and a click on
     * their card opens nothing.
     */
    private Vector<Integer> mLoackIndexs = new Vector<Integer>();
    /**
     * One layout-params object shared by every card: full size and centred, with side margins set
     * in onCreate. getView assigns it only to a card that has no params yet.
     */
    private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    /**
     * Working copy of the course's lessons in display order; swipes rotate it, so position 0 is
     * always the top card.
     */
    private ArrayList<Lesson> mLessons;
    private StoreCourse mStoreCourse;
    /**
     * Study progress keyed by lesson index. It is loaded in onResume and read by each finished
     * lesson's card in setLesson.
     */
    private HashMap<Integer, LearnProgress> mLessonLearnProgress;
    /**
     * Broadcast action that makes the receiver call loadPlanData.
     */
    public static final String LESSON_PLAN = "LESSON_PLAN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_layout);

        params.gravity = Gravity.CENTER;
        // Margins are set in pixels, so 10dip is converted here before any card uses params.
        params.leftMargin = MetrisUtil.dip2Pixel(getBaseContext(), 10);
        params.rightMargin = params.leftMargin;
        String courseID = getIntent().getStringExtra("courseID");
        mStoreCourse = getCourse(courseID);
        // ArrayList.clone is shallow: rotating the copy leaves the course's own order intact, but
        // the Lesson objects are the course's own, so a status set on a card's lesson is visible
        // in the course as well.
        mLessons = (ArrayList<Lesson>) mStoreCourse.getCourse().getLessons()
                .clone();
        if (mLessons != null && mLessons.size() > 0) {
            // The saved value is the offset mCurrent had when the activity was last destroyed.
            // With no saved value, the first lesson's index is used, which skips the rotation when
            // that index is 0.
            int index = getSharedPreferences(getClass().getSimpleName(),
                    Context.MODE_PRIVATE).getInt(
                    "lastIndex_" + mStoreCourse.getId(),
                    mLessons.get(0).getIndex());
            // Rotate the list so the last viewed lesson is on top
            if (index != 0) {
                // Moves the first index lessons, one at a time, into a temporary list and appends
                // them. With five lessons and index 2, [0,1,2,3,4] becomes [2,3,4,0,1], so the
                // stack reopens where it was left.
                ArrayList<Lesson> tempLessons = new ArrayList<Lesson>();
                for (int i = 0; i < index; i++) {
                    tempLessons.add(mLessons.get(0));
                    mLessons.remove(0);
                }
                mLessons.addAll(tempLessons);
            }
            // mCurrent starts at the same offset, so the indicator and later swipes stay aligned
            // with the rotated list.
            mCurrent = index;
        }
        mIndicator = (PageControlView) findViewById(R.id.indicator);
        mIndicator.setTotalPage(mLessons.size());
        mIndicator.setCurrentPage(mCurrent);
        // Green marks lessons in mFinishIndexs and orange marks those in mLearningIndexs, once
        // onResume hands the lists over.
        mIndicator.setFinishColor(Color.rgb(158, 220, 106));
        mIndicator.setLearningColor(Color.rgb(255, 201, 117));
        mIndicator.setSpacing(MetrisUtil.dip2Pixel(getBaseContext(), 5));
        mIndicator.setHighlightColor(getResources().getColor(R.color.white_bg));
        mIndicator.setBackgroundColor(Color.rgb(213, 213, 213));
        mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mGenericHeaderView.showBackButton();
        // The header title carries the number of lessons in the course.
        mGenericHeaderView.setTitle(String.format("单元(%d)", mLessons.size()));

        mGenericHeaderView.setRightButton(R.drawable.title_more_p,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The header's right button opens the course menu screen for this course.
                        Intent intent = new Intent(getBaseContext(),
                                MyStoreCourseMenuItemActivity.class);
                        intent.putExtra("courseID", mStoreCourse.getId());
                        startActivity(intent);
                    }
                });
        flingContainer = (SwipeFlingAdapterView) findViewById(R.id.frame);
        mAdapter = new LessonAdapter();
        flingContainer.setAdapter(mAdapter);
        flingContainer
                .setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClicked(int itemPosition,
                                              Object dataObject) {
                        // Only unlocked lessons open. The extra carries the lesson's own index
                        // rather than the card position, because mLessons is rotated and positions
                        // no longer match the course order.
                        if (!mLoackIndexs.contains(mLessons.get(itemPosition)
                                .getIndex())) {
                            Intent intent = new Intent(getBaseContext(),
                                    LessonActivitiesActivity.class);
                            intent.putExtra("courseID", mStoreCourse.getId());
                            intent.putExtra(
                                    "GenericActivityCourseLessonPositionInt",
                                    mLessons.get(itemPosition).getIndex());
                            startActivity(intent);
                        }
                    }
                });
        // Swipes never shrink the stack: each exit rotates mLessons by one and refreshes the
        // adapter, so the cards cycle endlessly.
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                // A left exit moves forward with wrap-around. With five lessons, mCurrent 4
                // becomes 0, matching the top lesson going to the back.
                if (mCurrent == (mLessons.size() - 1)) {
                    mCurrent = 0;
                } else {
                    mCurrent++;
                }
                mIndicator.setCurrentPage(mCurrent);
                // remove by object drops the first equal element, which is the top card at
                // position 0; appending it puts it at the bottom of the stack.
                Lesson lesson = mLessons.get(0);
                mLessons.remove(lesson);
                mLessons.add(lesson);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                // A right exit moves backward with wrap-around. mCurrent 0 becomes size-1 and the
                // last lesson returns to the front, undoing one left exit.
                if (mCurrent == 0) {
                    mCurrent = mLessons.size() - 1;
                } else {
                    mCurrent--;
                }
                mIndicator.setCurrentPage(mCurrent);
                Lesson lesson = mLessons.get(mLessons.size() - 1);
                mLessons.remove(lesson);
                mLessons.add(0, lesson);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
            }

            @Override
            public void onScroll(float progress) {
            }
        });
        mFirstRemindImageView = (ImageView) findViewById(R.id.first_remind_imageview1);
        mFirstRemindImageView1 = (ImageView) findViewById(R.id.first_remind_imageview);
        showFirstRemind();
        mSyncResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only two actions, so the else branch is the course-sync
                // action, which stops the header's sync animation.
                if (intent.getAction().equals(LESSON_PLAN)) {
                    loadPlanData();
                } else {
                    mGenericHeaderView.startSyncAnimation(false);
                }
            }
        };
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter(
                "com.syrarel.leiapp.action.sync_course");
        filter.addAction(LESSON_PLAN);
        registerReceiver(mSyncResultReceiver, filter);
    }

    private BroadcastReceiver mSyncResultReceiver;

    /**
     * Responds to a LESSON_PLAN broadcast by showing the progress dialog.
     */
    private void loadPlanData() {
        showProgressDialog();
    }

    /**
     * Two-step overlay. Clicking the first image swaps it for the second, and clicking the second
     * calls hideFirstRemind, which stores the flag so later launches skip both images. The default
     * of true means the overlay shows until that flag is written.
     */
    private void showFirstRemind() {
        SharedPreferences sharedPreferences = LEIApplication.getInstance()
                .getSharePref(getClass().getSimpleName());
        boolean showFirstRemind = sharedPreferences.getBoolean(REMIND_IMAGE,
                true);
        if (showFirstRemind) {
            mFirstRemindImageView.setVisibility(View.VISIBLE);
            mFirstRemindImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mFirstRemindImageView.setVisibility(View.GONE);
                    mFirstRemindImageView1.setVisibility(View.VISIBLE);

                }
            });
            mFirstRemindImageView1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideFirstRemind();
                }
            });
        }
    }

    private void hideFirstRemind() {
        // The flag is written only while the second image is still showing. commit writes the
        // preference synchronously before the image is hidden.
        if (mFirstRemindImageView1.getVisibility() != View.GONE) {
            SharedPreferences sharedPreferences = LEIApplication.getInstance()
                    .getSharePref(getClass().getSimpleName());
            sharedPreferences.edit().putBoolean(REMIND_IMAGE, false).commit();
            mFirstRemindImageView1.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are cleared first because progress is recomputed on every resume, for example
        // after returning from a lesson screen.
        mFinishIndexs.clear();
        mLearningIndexs.clear();
        // Integer.valueOf needs a numeric course id; a non-numeric id throws NumberFormatException
        // here.
        mLessonLearnProgress = StudyRecordDao.getInstance(getBaseContext())
                .getLessonsProgress(Integer.valueOf(mStoreCourse.getId()));
        // Progress keys are positions in the course's unrotated list, so page sizes are looked up
        // there and not in the rotated mLessons.
        List<Lesson> lessons = mStoreCourse.getCourse().getLessons();
        if (mLessonLearnProgress != null) {
            Iterator<Integer> keys = mLessonLearnProgress.keySet().iterator();
            while (keys.hasNext()) {
                Integer position = keys.next();
                LearnProgress pro = mLessonLearnProgress.get(position);
                pro.calc(lessons.get(position).getPageSize());
                // A lesson at exactly 100 counts as finished even with zero study time. One below
                // 100 counts as learning only if its study time is above zero; otherwise it is in
                // neither list.
                if (pro.getProgress() == 100) {
                    mFinishIndexs.add(position);
                } else if (pro.getStudyTime() > 0) {
                    mLearningIndexs.add(position);
                }
            }
            // The indicator is only updated when a progress map was returned; with null it is left
            // as it was.
            mIndicator.setLearningIndexs(mLearningIndexs);
            mIndicator.setFinishIndexs(mFinishIndexs);
            mIndicator.update();
        }
        // Redraws every card so that setLesson reads the freshly loaded progress map.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mLessons != null && mLessons.size() > 0) {
            // Stores mCurrent per course id; the next onCreate applies it as the rotation count.
            getSharedPreferences(getClass().getSimpleName(),
                    Context.MODE_PRIVATE)
                    .edit()
                    .putInt("lastIndex_" + mStoreCourse.getId(), mCurrent)
                    .commit();
        }
        // The receiver is created in onCreate, so this check only skips the unregister call if it
        // was never assigned.
        if (mSyncResultReceiver != null) {
            unregisterReceiver(mSyncResultReceiver);
        }

    }

    /**
     * Left empty; views are looked up in onCreate and in LessonItemView.createView.
     */
    @Override
    protected void findView() {

    }

    /**
     * Adapter over mLessons, whose positions are positions in the rotated list, so position 0 is
     * the top card.
     */
    class LessonAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return mLessons == null ? 0 : mLessons.size();
        }

        @Override
        public Object getItem(int position) {

            // Returns the position itself rather than the lesson; the click handler looks lessons
            // up in mLessons by position.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LessonItemView itemView;
            // A recycled view is cast back to LessonItemView. setLesson then detaches it from the
            // previous lesson's download before it shows the new one.
            if (convertView == null) {
                itemView = new LessonItemView(getBaseContext());
            } else {
                itemView = (LessonItemView) convertView;
            }
            itemView.setLesson(mLessons.get(position));
            // The lock flag is recomputed on every bind, because a recycled card may have shown a
            // lesson with a different lock state.
            if (mLoackIndexs.contains(mLessons.get(position).getIndex())) {
                itemView.setLock(true);
            } else {
                itemView.setLock(false);
            }
            // Params are attached once per card, so recycled cards keep the shared object.
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(params);
            }

            return itemView;
        }

    }

    /**
     * A card bound to one lesson at a time. It chooses its layout from the lesson's status and
     * acts as the callback of that lesson's LessonManager, so download events change its own
     * mLesson and redraw the stack.
     */
    class LessonItemView extends FrameLayout implements
            LessonManager.LessonManagerCallback {
        private TextView mTitleTextView;

        private LinearLayout mProgressLaoyout, mNotDownloadLayout;

        private RelativeLayout mDownloadProgressLayout;
        private TextView mDownloadProgressTextView;
        private TextView mDownloadingTextView;
        private ImageView mLessonNotDownloadRemindImageView;

        private Button mDownloadAndStartStudyButton;
        private TextView mProgress, mStudyTime, mScore;
        private AnimationProgressView mProgressView, mScoreProgressView;

        private Lesson mLesson;

        public LessonItemView(Context context) {
            super(context);
            createView();
        }

        private void createView() {
            // Inflates the item layout into this FrameLayout itself, so the lookups below search
            // the card's own children.
            ViewUtil.inflate(getBaseContext(), this,
                    R.layout.lesson_item_layout);
            mProgressView = (AnimationProgressView) findViewById(R.id.course_progress_progressview);
            mScoreProgressView = (AnimationProgressView) findViewById(R.id.course_score_progressview);
            mDownloadProgressLayout = (RelativeLayout) findViewById(R.id.lesson_download_progress_layout);
            mDownloadProgressTextView = (TextView) findViewById(R.id.lesson_download_progress_textview);
            mDownloadingTextView = (TextView) findViewById(R.id.lesson_downloading_textview);
            mLessonNotDownloadRemindImageView = (ImageView) findViewById(R.id.lesson_nodownload_remind_imageview);

            mTitleTextView = (TextView) findViewById(R.id.lesson_title_textview);
            mProgressLaoyout = (LinearLayout) findViewById(R.id.progress_layout);
            mNotDownloadLayout = (LinearLayout) findViewById(R.id.not_download_remind_linearlayout);
            mDownloadAndStartStudyButton = (Button) findViewById(R.id.downloadAndStart_button);
            mProgress = (TextView) findViewById(R.id.progress_textview);
            mStudyTime = (TextView) findViewById(R.id.studytime_textview);
            mScore = (TextView) findViewById(R.id.score_textview);

            mDownloadAndStartStudyButton
                    .setOnClickListener(new View.OnClickListener() {

                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onClick(View v) {
                            if (mLesson != null) {
                                // The wifi-only setting defaults to true, so with no stored value
                                // a download over a non-wifi connection first asks for
                                // confirmation.
                                boolean settingWifi = getSharedPreferences(
                                        "BankAppSharedPreference",
                                        Context.MODE_PRIVATE)
                                        .getBoolean(
                                                "BankAppSharedPreferenceKeySettingWifi",
                                                true);
                                // A lesson that was never downloaded or whose files were deleted
                                // needs a fresh download. The network is checked first; if
                                // wifi-only is set and the connection is not wifi, a dialog asks
                                // whether to download anyway, and otherwise the download starts at
                                // once.
                                if (mLesson.getStatus() == Lesson.DOWNLOAD_NO
                                        || mLesson.getStatus() == Lesson.STATUS_DELETE) {
                                    if (!isNetworkAvailable()) {

                                        showMsg(
                                                R.string.package_download_none_network_message,
                                                Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    if (settingWifi
                                            && LEIApplication
                                            .getInstance()
                                            .checkNetworkInfo() != ConnectivityManager.TYPE_WIFI) {
                                        AlertDialog.Builder builder = ViewFactory
                                                .createDialogBuilder(
                                                        LessonActivity.this,
                                                        AlertDialog.THEME_HOLO_LIGHT,
                                                        "",
                                                        getResources()
                                                                .getString(
                                                                        R.string.package_download_none_wifi_confirm),
                                                        -1);
                                        builder.setPositiveButton("下载",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        startDownload();
                                                    }
                                                });
                                        builder.setNegativeButton(
                                                "先不下载",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        // The dialog is only shown while the activity is not
                                        // finishing, so a click that lands during teardown opens
                                        // no dialog over a closing window.
                                        if (!isFinishing()) {
                                            builder.create().show();
                                        }
                                    } else {
                                        startDownload();
                                    }
                                } else if (mLesson.getStatus() == Lesson.DOWNLOAD_PROCESS) {
                                    // While downloading, the button acts as pause.
                                    pauseDownload();
                                } else if (mLesson.getStatus() == Lesson.DOWNLOAD_PAUSE) {
                                    // A paused download goes through the same network check, then
                                    // refuses to continue when DateUtil.isExpire reports the
                                    // course's limit as expired.
                                    if (!isNetworkAvailable()) {

                                        showMsg(
                                                R.string.package_download_none_network_message,
                                                Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    if (DateUtil.isExpire(mStoreCourse
                                            .getLimit())) {
                                        showMsg("该课程已过期，暂不能下载！",
                                                Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    if (settingWifi
                                            && LEIApplication
                                            .getInstance()
                                            .checkNetworkInfo() != ConnectivityManager.TYPE_WIFI) {
                                        AlertDialog.Builder builder = ViewFactory
                                                .createDialogBuilder(
                                                        LessonActivity.this,
                                                        AlertDialog.THEME_HOLO_LIGHT,
                                                        "",
                                                        getResources()
                                                                .getString(
                                                                        R.string.package_download_none_wifi_confirm),
                                                        -1);
                                        builder.setPositiveButton("下载",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // A confirmed resume over a non-wifi connection
                                                        // calls startDownload. It reattaches to a pooled
                                                        // manager if one exists and otherwise requests the
                                                        // lesson anew.
                                                        startDownload();
                                                    }
                                                });
                                        builder.setNegativeButton(
                                                "先不下载",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        if (!isFinishing()) {
                                            builder.create().show();
                                        }
                                    } else {
                                        // Without the wifi prompt, resumeDownload asks a pooled
                                        // manager to resume, or falls back to startDownload.
                                        resumeDownload();
                                    }
                                } else if (mLesson.getStatus() == Lesson.DOWNLOAD_FINISH) {
                                    // A finished lesson opens its activities screen. The return
                                    // skips the redraw, since no status changed.
                                    Intent intent = new Intent(getBaseContext(),
                                            LessonActivitiesActivity.class);
                                    intent.putExtra("courseID",
                                            mStoreCourse.getId());
                                    intent.putExtra(
                                            "GenericActivityCourseLessonPositionInt",
                                            mLesson.getIndex());
                                    startActivity(intent);
                                    return;
                                }
                                // Redraws all cards so a status set by pauseDownload or the
                                // download callbacks is shown. When a dialog was opened, this runs
                                // before the user chooses.
                                mAdapter.notifyDataSetChanged();
                            }

                        }
                    });
        }

        public void setLock(boolean lock) {

        }

        /**
         * Rebinds the card. It moves its manager callback, checks the extracted files, turns a
         * waiting status into not-downloaded, and then fills the layout for the lesson's status.
         */
        public void setLesson(Lesson lesson) {
            // A card recycled for another lesson stops hearing the download of the lesson it
            // showed, unless another card has taken that download over already.
            LessonManager old = mLesson == null || mLesson == lesson ? null
                    : LessonManagerPool.getInstance().getLessonManager(mStoreCourse.getId() + "-" + mLesson.getIndex());
            if (old != null && old.getLessonManagerCallback() == this) {
                old.setLessonManagerCallback(null);
            }
            mLesson = lesson;
            // Folder of the extracted lesson's images; %02d pads the one-based lesson number, so
            // index 0 gives lesson-01 and index 9 gives lesson-10.
            String sourseFile = String.format(
                    "%s/course_extract_%s_%s/lesson-%02d/image/",
                    ApplicationUtil.getSpaceDirectory(getBaseContext()), ""
                            + mUser.getUserID(), mStoreCourse.getId(),
                    (mLesson.getIndex() + 1));
            // Extracted lesson whose files are gone on disk
            if (mLesson.getStatus() == Lesson.DOWNLOAD_FINISH
                    && !FileUtil.validLessonResourse(sourseFile)) {
                // Marking the lesson STATUS_DELETE makes the card offer a re-download with the
                // deleted-files message. Because the Lesson object is shared with the course, the
                // course sees the change too.
                mLesson.setStatus(Lesson.STATUS_DELETE);
            }
            // Reattaches, so callbacks from a download already running for this lesson reach the
            // card now showing it.
            if (LessonManagerPool.getInstance().hasLessonManager(
                    mStoreCourse.getId() + "-" + mLesson.getIndex())) {
                LessonManagerPool
                        .getInstance()
                        .getLessonManager(
                                mStoreCourse.getId() + "-" + mLesson.getIndex())
                        .setLessonManagerCallback(this);
            }
            mTitleTextView.setText((lesson.getIndex() + 1) + " "
                    + lesson.getTitle());
            // A lesson still waiting to download is shown and handled as not downloaded.
            if (mLesson.getStatus() == Lesson.DOWNLOAD_WAIT) {
                mLesson.setStatus(Lesson.DOWNLOAD_NO);
            }
            // Re-enabled on every bind, because the extracting branch disables it and a recycled
            // card may still carry that state.
            mDownloadAndStartStudyButton.setEnabled(true);
            if (mLesson.getStatus() == Lesson.DOWNLOAD_NO
                    || mLesson.getStatus() == Lesson.STATUS_DELETE) {
                mNotDownloadLayout.setVisibility(View.VISIBLE);
                mLessonNotDownloadRemindImageView.setVisibility(View.VISIBLE);
                mDownloadProgressLayout.setVisibility(View.GONE);
                if (mLesson.getStatus() == Lesson.STATUS_DELETE) {
                    mDownloadingTextView.setText("音视频文件可能已被删除，请重新下载");
                } else {
                    mDownloadingTextView.setText("还未下载本单元的音视频文件");
                }
                mProgressLaoyout.setVisibility(View.GONE);
                mDownloadAndStartStudyButton.setText("下载音视频");
            } else if (mLesson.getStatus() == Lesson.DOWNLOAD_PROCESS) {
                mNotDownloadLayout.setVisibility(View.VISIBLE);
                mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
                mDownloadProgressLayout.setVisibility(View.VISIBLE);
                // The percentage comes from the lesson, and the byte counts from its current and
                // total lengths, formatted by FileUtil.getFileSize.
                mDownloadProgressTextView.setText(mLesson.getProgress() + "%");
                mDownloadingTextView.setText(String.format("正在下载 %s/%s",
                        FileUtil.getFileSize(mLesson.getCurrent()),
                        FileUtil.getFileSize(mLesson.getLength())));
                mProgressLaoyout.setVisibility(View.GONE);
                mDownloadAndStartStudyButton.setText("暂停");
            } else if (mLesson.getStatus() == Lesson.DOWNLOAD_PAUSE) {
                mNotDownloadLayout.setVisibility(View.VISIBLE);
                mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
                mDownloadProgressLayout.setVisibility(View.VISIBLE);
                mDownloadProgressTextView.setText(mLesson.getProgress() + "%");
                mDownloadingTextView.setText(String.format("已暂停 %s/%s",
                        FileUtil.getFileSize(mLesson.getCurrent()),
                        FileUtil.getFileSize(mLesson.getLength())));
                mProgressLaoyout.setVisibility(View.GONE);
                mDownloadAndStartStudyButton.setText("继续下载");
            } else if (mLesson.getStatus() == Lesson.DOWNLOAD_FINISH) {
                mNotDownloadLayout.setVisibility(View.GONE);
                mProgressLaoyout.setVisibility(View.VISIBLE);
                mDownloadAndStartStudyButton.setText("继续学习");
                // Finished lessons show the rings and texts only when a progress record exists for
                // this lesson index; otherwise the else branch shows zeros.
                if (mLessonLearnProgress != null
                        && mLessonLearnProgress.containsKey(mLesson.getIndex())) {
                    LearnProgress learnProgress = mLessonLearnProgress.get(mLesson
                           .getIndex());
                    // calc is given the lesson's page size before progress is read, the same way
                    // onResume computes it for the indicator.
                    learnProgress.calc(mLesson.getPageSize());
                    mProgress.setText(String.format("%d%%",
                            learnProgress.getProgress()));
                    mStudyTime.setText("累计学习时间: "
                            + TimeUtil.secondToString(learnProgress
                            .getStudyTime()));
                    mScore.setText("" + learnProgress.getScore());

                    // Each ring uses the done colour only at exactly 100; any lower value uses
                    // orange.
                    if (learnProgress.getScore() == 100) {
                        mScoreProgressView.setCircleProgressColor(getResources().getColor(R.color.done));
                    } else {
                        mScoreProgressView.setCircleProgressColor(Color.rgb(255, 136, 0));
                    }

                    if (learnProgress.getProgress() == 100) {
                        mProgressView.setCircleProgressColor(getResources().getColor(R.color.done));
                    } else {
                        mProgressView.setCircleProgressColor(Color.rgb(255, 136, 0));
                    }

                    mProgressView.setProgress(learnProgress.getProgress());
                    mScoreProgressView.setProgress(learnProgress.getScore());

                    // A lesson with a record but zero study time still offers to start rather than
                    // continue.
                    if (learnProgress.getStudyTime() == 0) {
                        mDownloadAndStartStudyButton.setText("开始学习");
                    }
                } else {
                    // No record for this lesson yet: everything is shown as zero and the button
                    // offers to start.
                    mDownloadAndStartStudyButton.setText("开始学习");
                    mProgress.setText("0%");
                    mScore.setText("0");
                    mScoreProgressView.setCircleProgressColor(Color.rgb(255, 136, 0));
                    mProgressView.setCircleProgressColor(Color.rgb(255, 136, 0));
                    mProgressView.setProgress(0);
                    mScoreProgressView.setProgress(0);
                    mStudyTime.setText("累计学习时间: 00:00:00");

                }

            } else if (mLesson.getStatus() == Lesson.EXTRACT_PROCESS) {
                // While extracting, the card shows 100 percent and disables the button, so it can
                // neither pause nor open the lesson until a later bind with another status.
                mNotDownloadLayout.setVisibility(View.VISIBLE);
                mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
                mDownloadProgressLayout.setVisibility(View.VISIBLE);
                mDownloadProgressTextView.setText("100%");
                mDownloadingTextView.setText("正在解压...");
                mDownloadAndStartStudyButton.setText("解压中");
                mDownloadAndStartStudyButton.setEnabled(false);

                mProgressLaoyout.setVisibility(View.GONE);
            }

        }

        /**
         * Shows the preparing state at once. It then reattaches to an existing pooled manager, or,
         * if the pool accepts another download, creates one, requests the lesson with this card as
         * callback, and adds it to the pool only after requestLesson returns. If requestLesson
         * throws, nothing is pooled and the card stays in its preparing state.
         */
        private void startDownload() {
            Mobclick("LESSON_DOWNLOAD_BEGIN");
            mDownloadAndStartStudyButton.setText("暂停");
            mNotDownloadLayout.setVisibility(View.VISIBLE);
            mLessonNotDownloadRemindImageView.setVisibility(View.GONE);
            mDownloadProgressLayout.setVisibility(View.VISIBLE);
            mDownloadingTextView.setText("准备下载");
            if (LessonManagerPool.getInstance().hasLessonManager(
                    mStoreCourse.getId() + "-" + mLesson.getIndex())) {
                LessonManagerPool
                        .getInstance()
                        .getLessonManager(
                                mStoreCourse.getId() + "-" + mLesson.getIndex())
                        .setLessonManagerCallback(this);
            } else {
                if (LessonManagerPool.getInstance().canAddDownload()) {
                    LessonManager lessonManager = new LessonManager(
                            getBaseContext());
                    try {
                        lessonManager.requestLesson(mStoreCourse, mLesson, this);
                        LessonManagerPool.getInstance().addLessonManager(
                                lessonManager);
                    } catch (Exception e) {
                    }
                } else {
                    // The pool refused another concurrent download, so only a toast is shown; the
                    // card keeps the preparing text set above.
                    showMsg("最多支持三个单元同时下载！", Toast.LENGTH_SHORT);
                }
            }
        }

        private void pauseDownload() {
            // At 100 percent the transfer is done and extraction is under way, so pausing is
            // refused.
            if (mLesson.getProgress() == 100) {
                showMsg("正在解压中...", Toast.LENGTH_SHORT);
                return;
            }
            Mobclick("LESSON_DOWNLOAD_PAUSE");
            if (LessonManagerPool.getInstance().hasLessonManager(
                    mStoreCourse.getId() + "-" + mLesson.getIndex())) {
                // The manager leaves the pool, so a later resume finds none and goes through
                // startDownload.
                LessonManagerPool.getInstance().removeLessonManager(
                        mStoreCourse.getId() + "-" + mLesson.getIndex());
            }
            mLesson.setStatus(Lesson.DOWNLOAD_PAUSE);
        }

        private void resumeDownload() {
            // Pool capacity is checked first, even when a manager for this lesson already exists.
            if (LessonManagerPool.getInstance().canAddDownload()) {
                if (LessonManagerPool.getInstance().hasLessonManager(
                        mStoreCourse.getId() + "-" + mLesson.getIndex())) {
                    try {
                        LessonManagerPool
                                .getInstance()
                                .getLessonManager(
                                        mStoreCourse.getId() + "-"
                                                + mLesson.getIndex()).resume();
                    } catch (Exception e) {

                        // If resume throws, the manager is dropped from the pool, so the next
                        // attempt creates a new one through startDownload.
                        LessonManagerPool.getInstance().removeLessonManager(
                                mStoreCourse.getId() + "-" + mLesson.getIndex());

                    }
                } else {
                    startDownload();
                }

            } else {
                showMsg("最多支持三个单元同时下载！", Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onLessonRequestFinish() {
            // The finished manager leaves the pool and frees a slot. The status is then copied to
            // the course, and the redraw shows the finished layout.
            if (LessonManagerPool.getInstance().hasLessonManager(
                    mStoreCourse.getId() + "-" + mLesson.getIndex())) {
                LessonManagerPool.getInstance().removeLessonManager(
                        mStoreCourse.getId() + "-" + mLesson.getIndex());
            }
            mLesson.setStatus(Lesson.DOWNLOAD_FINISH);
            updateLesson(mLesson);
            mDownloadAndStartStudyButton.setText("开始学习");
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLessonRequestProcess(int progress) {
            // Each progress event only sets the status; the percentage shown is read from the
            // lesson by setLesson during the redraw.
            mLesson.setStatus(Lesson.DOWNLOAD_PROCESS);
            updateLesson(mLesson);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLessonRequestFail(String msg) {
            // On failure the manager leaves the pool and the manager's message is shown. The
            // lesson goes back to not downloaded, so the button offers the download again.
            if (LessonManagerPool.getInstance().hasLessonManager(
                    mStoreCourse.getId() + "-" + mLesson.getIndex())) {
                LessonManagerPool.getInstance().removeLessonManager(
                        mStoreCourse.getId() + "-" + mLesson.getIndex());
            }
            showMsg(msg, Toast.LENGTH_SHORT);
            mLesson.setStatus(Lesson.DOWNLOAD_NO);
            updateLesson(mLesson);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onExtracting() {
            // The redraw shows the extracting layout, with the button disabled until another
            // status arrives.
            mLesson.setStatus(Lesson.EXTRACT_PROCESS);
            updateLesson(mLesson);
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Copies the lesson's status onto every lesson in the course's list with an equal id. A null
     * course, course body or lesson list skips the copy, and the passed lesson's id must not be
     * null.
     */
    private void updateLesson(Lesson lesson) {
        if (mStoreCourse != null && mStoreCourse.getCourse() != null
                && mStoreCourse.getCourse().getLessons() != null) {
            for (Lesson courseLesson : mStoreCourse.getCourse().getLessons()) {
                if (lesson.getId().equals(courseLesson.getId())) {
                    courseLesson.setStatus(lesson.getStatus());
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key opens the same course menu as the header's right button. The event still
        // goes to super, whose result is returned.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Intent intent = new Intent(getBaseContext(),
                    MyStoreCourseMenuItemActivity.class);
            intent.putExtra("courseID", mStoreCourse.getId());
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

}
