/*
 * A lesson row in the course detail list that shows the title, study time, progress and score, and
 * starts or pauses that lesson's download. Running downloads live in the shared PackageManagerPool
 * under the key "<courseId>-<lessonId>". setLesson rebuilds that key and makes this row the
 * callback of a running PackageManager. onClick adds a pool entry, or cancels the running download
 * and removes its entry. The PackageManagerCallback methods then update the percentage text and
 * the icon while the download runs.
 */
package com.syrarel.umooctea.mycourses.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.manager.PackageManager;
import com.syrarel.umooctea.manager.PackageManagerPool;
import com.syrarel.umooctea.record.model.LearnProgress;
import com.syrarel.umooctea.util.LogUtil;
import com.syrarel.umooctea.util.TimeUtil;
import com.syrarel.umooctea.util.ToastUtil;
import com.syrarel.umooctea.util.ViewUtil;

import java.util.HashMap;

public class LessonListItemView extends LinearLayout implements PackageManager.PackageManagerCallback, View.OnClickListener {

    private Lesson lesson;
    private Context mContext;
    private TextView lessTitle;
    private TextView progress;
    private String lessonDownloadKey;
    private LinearLayout mDownloadStatusView;
    private TextView download_progress;
    private StoreCourse mStoreCourse;
    ImageView downloadImg;
    private TextView sumStytime;
    private TextView score;
    private LearnProgress learnProgress;




    public LessonListItemView(Context context) {
        super(context);
        mContext = context;
        ViewUtil.inflate(context, this, R.layout.activity_my_course_detail_item);
        this.lessTitle = (TextView) this.findViewById(R.id.lesson_title);
        progress = (TextView) this.findViewById(R.id.progress_textview);
        sumStytime = (TextView) findViewById(R.id.sum_stytime);
        score = (TextView) findViewById(R.id.score_textview);
        downloadImg = (ImageView) findViewById(R.id.download_img);
        download_progress = (TextView) findViewById(R.id.download_progress_text);
        mDownloadStatusView = (LinearLayout) findViewById(R.id.lesson_listitem_statusview);
        downloadImg.setOnClickListener(this);
    }
    public void setLesson(Lesson lesson,HashMap<Integer, LearnProgress> lessonProgress, StoreCourse storeCourse) {
        // A recycled row stops hearing the download of the lesson it showed, unless another row
        // has taken that download over already.
        PackageManager oldManager = lessonDownloadKey == null ? null
                : ManagerFactory.managerFactory().packageManagerPool().getPackageManager(lessonDownloadKey);
        if (oldManager != null && oldManager.getPackageManagerCallback() == this) {
            oldManager.setPackageManagerCallback(null);
        }
        mStoreCourse = storeCourse;
        this.lesson = lesson;
        // Course id 5 and lesson id 17 give the key "5-17", which is used for every lookup in the
        // pool.
        lessonDownloadKey = String.format("%s-%s", mStoreCourse.getId(), lesson.getId());
        this.lessTitle.setText(this.lesson.getTitle());
        int downloadStatus = lesson.getStatus();
        // 下载状态初始化
        PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
        // Both views are shown first because rows are recycled; each branch below then hides only
        // what it does not need.
        mDownloadStatusView.setVisibility(View.VISIBLE);
        download_progress.setVisibility(View.VISIBLE);

        // A running download in the pool takes priority over the stored status, and this row
        // becomes its progress listener.
        if (packageManagerPool.hasPackageManager(lessonDownloadKey)) {
            download_progress.setText(lesson.getDownloadProgress() + "%");
            PackageManager packageManager = packageManagerPool.getPackageManager(lessonDownloadKey);
            packageManager.setPackageManagerCallback(this);
            downloadImg.setImageResource(R.drawable.course_pause_selector);
        } else if (downloadStatus == 0) {
            // Status 0 hides the percentage, status 1 hides the whole status area, and statuses 3
            // and 7 keep the area visible with a different icon.
            download_progress.setVisibility(View.GONE);
            downloadImg.setImageResource(R.drawable.course_download_selector);
        } else if (downloadStatus == 3) {
            downloadImg.setImageResource(R.drawable.course_download_selector);
        } else if (downloadStatus == 1) {
            mDownloadStatusView.setVisibility(View.GONE);
        } else if (downloadStatus == 7) {
            downloadImg.setImageResource(R.drawable.course_redownload_selector);
        }
        //学习进度
        if (lessonProgress!=null && lessonProgress.containsKey(Integer.valueOf(lesson.getId().trim()))) {
            // The lesson id is trimmed and parsed as an int to key the map; calc is given the
            // section count before progress is read.
            learnProgress = lessonProgress.get(Integer.valueOf(lesson.getId().trim()));
            learnProgress.calc(lesson.getSections().size());
        } else {
            // Cleared so a recycled row does not show the previous lesson's progress.
            learnProgress = null;
        }
        // 脏数据处理
        if (learnProgress == null) {
            // A default LearnProgress is used when there is no record, so the text below never
            // reads from null.
            learnProgress = new LearnProgress();
        }
        // 学习时间
        String studyTime = TimeUtil.secondToString(learnProgress.getStudyTime());
        // For a progress of 40 this gives "进度:40%"; the score line below caps values above 100 at
        // 100.
        String jindu = String.format("进度:%d%%", learnProgress.getProgress());
        //分数不能大于100分
        score.setText(String.format("成绩:%d分",learnProgress.getScore()>100 ? 100 : learnProgress.getScore()));
        progress.setText(jindu);
        sumStytime.setText("时间:" + studyTime);
    }

    public void onClick(View v) {
        PackageManagerPool packageManagerPool = ManagerFactory
                .managerFactory().packageManagerPool();
        // the download limit only applies to starting a new download, not to pausing a running one
        if (!packageManagerPool.hasPackageManager(lessonDownloadKey)
                && packageManagerPool.getPackageManagers() != null && packageManagerPool.getPackageManagers().size() >= 3 ) {
            // Only starting a new download is refused here, when the pool already holds three or
            // more managers.
            Toast.makeText(mContext,"最多支持三个资源同时下载！", Toast.LENGTH_SHORT).show();
        } else if (!packageManagerPool.hasPackageManager(lessonDownloadKey)) {
            downloadImg.setImageResource(R.drawable.course_pause_selector);
            // A new manager is created with this row as its callback and is added to the pool
            // under the lesson key after its request has started.
            PackageManager packageManager = new PackageManager(mContext);
            packageManager.requestLesson(mStoreCourse, lesson, this);
            packageManagerPool.addLessonDownload(lessonDownloadKey,
                    packageManager);
        } else {
            // The lesson is marked paused before cancelling, so a rebind shows the download icon.
            lesson.setStatus(Lesson.DOWNLOAD_PAUSE);
            downloadImg.setImageResource(R.drawable.course_download_selector);
            packageManagerPool.getPackageManager(lessonDownloadKey)
                    .cancelPackageRequest();
            // Removing the entry frees a slot under the limit of three and lets the next click
            // start a new request.
            packageManagerPool.removePackageManager(lessonDownloadKey);
        }
    }

    @Override
    public void onPackageRequestFinish() {
		LogUtil.err("完成下载");
        // A finished lesson hides the status area, and a lesson needing redownload gets the
        // redownload icon; any other status leaves the row as it is.
        if (lesson.getStatus() == Lesson.DOWNLOAD_FINISH) {
            mDownloadStatusView.setVisibility(View.GONE);
        } else if (Lesson.STATUS_REDOWNLOAD == lesson.getStatus()) {
            downloadImg.setImageResource(R.drawable.course_redownload_selector);
        }

    }

    @Override
    public void onPackageRequestProcess(int percentage) {
        // Shows the percentage again in case it was hidden for status 0.
        if (download_progress.getVisibility() == View.GONE) {
            download_progress.setVisibility(View.VISIBLE);
        }
        // Only the upper bound is clamped: 104 is shown as "100%".
        if (percentage > 100)
            percentage = 100;
        this.download_progress.setText(percentage + "%");
        LogUtil.err("" + percentage);



    }


    public void onPackageRequestFail(String error) {
        // mContext must be an Activity; the icon goes back to download so the user can try again.
        ToastUtil.showToast((Activity) mContext, error);
        downloadImg.setImageResource(R.drawable.course_download_selector);
    }
}
