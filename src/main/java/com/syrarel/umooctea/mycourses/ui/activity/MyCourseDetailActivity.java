/*
 * Shows one course as a cover image above its lesson list inside a custom scroll view, and
 * switches the top bar between a transparent and a solid style as the page scrolls. onCreate binds
 * the views, then initData loads the course named by the "courseID" extra, fills the lesson
 * adapter and sizes the list. onResume reloads lesson progress into that adapter, so progress is
 * refreshed each time the screen comes back. Lesson taps, the menu and the cleanup button pass the
 * course id on to other screens, and the sync handler works from local record counts.
 */
package com.syrarel.umooctea.mycourses.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.common.view.ViewUtils;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.activity.MyStoreCourseMenuItemActivity;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.mycourses.ui.CourseDetailScrollView;
import com.syrarel.umooctea.mycourses.ui.adapter.MyCourseDetailAdapter;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.dao.SyncRecordDao;
import com.syrarel.umooctea.record.model.LearnProgress;
import com.syrarel.umooctea.util.DipPxUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCourseDetailActivity extends BaseActivity {

    private ListView course_listview;
    private MyCourseDetailAdapter myCourseDetailAdapter;
    private StoreCourse mStoreCourse;
    private ImageView top_img, back_button, course_sync, lesson_menu;
    private RelativeLayout navigation_bar;
    private TextView title;
    private HashMap<Integer, LearnProgress> mLessonProgress;
    private CourseDetailScrollView course_detail_scollview;
    private String courseID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_course_detail);
        findView();
        initData();
    }

    @Override
    protected void findView() {
        top_img = (ImageView) findViewById(R.id.top_img);
        back_button = (ImageView) findViewById(R.id.back_button);
        lesson_menu = (ImageView) findViewById(R.id.lesson_menu);
        course_listview = (ListView) findViewById(R.id.coursedetail_listview);
        course_detail_scollview = (CourseDetailScrollView) findViewById(R.id.course_detail_scollview);
        course_sync = (ImageView) findViewById(R.id.course_sync);
        title = (TextView) findViewById(R.id.title);
        navigation_bar = (RelativeLayout) findViewById(R.id.navigation_bar);
        // The cover image takes focus so the list below does not get initial focus when the screen
        // opens.
        top_img.setFocusable(true);
        top_img.setFocusableInTouchMode(true);
        top_img.requestFocus();
    }

    @Override
    protected void initData() {
        // 182 dp converted to pixels; the bar style flips when the scroll offset crosses this
        // value.
        final int scrollThreshold = DipPxUtils.dip2px(MyCourseDetailActivity.this, 182);
        course_detail_scollview.Scroll(new CourseDetailScrollView.ScrollChangedCallBack() {
            @Override
            public void getScrollY(int scrolly) {
                // The scroll view's tag holds the current bar style, 0 or unset for transparent
                // and 1 for solid, so colors and icons change only when the offset crosses the
                // threshold and not on every scroll event.
                int tag = 0;
                if (course_detail_scollview.getTag() != null)
                    tag = (int) course_detail_scollview.getTag();
                if (tag == 0 && course_detail_scollview.getScrollY() > scrollThreshold) {
                    course_detail_scollview.setTag(1);
                    title.setTextColor(getResources().getColor(
                            R.color.text_main));
                    lesson_menu.setImageResource(R.drawable.title_more_p);
                    course_sync.setImageResource(R.drawable.title_synu_p);
                    back_button.setImageResource(R.drawable.tea_back_img_pressed);
                    navigation_bar.setBackgroundColor(getResources().getColor(
                            R.color.white_bg));
                } else if (tag != 0 && course_detail_scollview.getScrollY() <= scrollThreshold) {
                    course_detail_scollview.setTag(0);
                    title.setTextColor(getResources().getColor(
                            R.color.white_bg));
                    lesson_menu.setImageResource(R.drawable.title_more_n);
                    course_sync.setImageResource(R.drawable.title_synu_n);
                    back_button.setImageResource(R.drawable.tea_back_img_normal);
                    navigation_bar.setBackgroundColor(getResources().getColor(
                            R.color.blank));
                }
            }
        });
        // Kept as a field because myDownload passes this raw extra, while the other handlers pass
        // mStoreCourse.getId().
        courseID = getIntent().getStringExtra("courseID");
        mStoreCourse = getCourse(courseID);
        ArrayList<Lesson> lessons = mStoreCourse.getCourse().getLessons();
        myCourseDetailAdapter = new MyCourseDetailAdapter(this, lessons);
        course_listview.setAdapter(myCourseDetailAdapter);
        course_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyCourseDetailActivity.this, ChapterDetailActivity.class);
                intent.putExtra("courseID", mStoreCourse.getId());
                // The row position is passed as the lesson index; it matches the order of the
                // lessons list because the adapter is built from that list.
                intent.putExtra("GenericActivityCourseLessonPositionInt", position);
                startActivity(intent);
            }
        });
        LEIApplication.getBitmapUtils().display(top_img, mStoreCourse.getCover());
        // Done after setAdapter so the list's height can be set from its rows.
        ViewUtils.setListViewHeightBasedOnChildren(course_listview);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen; the course id string is trimmed and parsed as an
        // integer, which throws NumberFormatException if it is not numeric.
        mLessonProgress = StudyRecordDao.getInstance(this).getMoocLessonsProgress(Integer.valueOf(mStoreCourse.getId().trim()));
        // The adapter's progress field is replaced directly, so notifyDataSetChanged is needed to
        // redraw the rows with the new values.
        myCourseDetailAdapter.mLessonProgress = mLessonProgress;
        myCourseDetailAdapter.notifyDataSetChanged();
    }

    public StoreCourse storeCourse() {
        return mStoreCourse;
    }

    public void back(View v) {
        finish();
    }

    public void sync(View v) {
        // Without a network only a short toast is shown and no records are touched.
        if (!isNetworkAvailable()) {
            showMsg(R.string.package_download_none_network_message, Toast.LENGTH_SHORT);
        } else {
            // count is the number of sync records for this course, and studyCount is the number of
            // all study records.
            int count = SyncRecordDao.getInstance(getBaseContext()).countSyncRecord(Integer.valueOf(mStoreCourse.getId().trim()));
            int studyCount = StudyRecordDao.getInstance(getBaseContext()).countStudyRecord();

            // With no study records at all, the user's record timestamp in the "record"
            // preferences is reset to "0"; commit writes it before the code continues.
            if (studyCount <= 0) {
                String key = mUser.getUserID() + "_recordtimestamp";
                LEIApplication
                        .getInstance()
                        .getSharePref("record").edit()
                        .putString(key, "0").commit();
            }
            // Example: count 0 and studyCount 3 shows the toast; count 2, or studyCount 0 after
            // the reset above, goes to the Mobclick call instead.
            if (count <= 0 && studyCount > 0) {
                showMsg("已自动同步学习记录", Toast.LENGTH_SHORT);
            } else {
                Mobclick("COURSE_SYNC");
            }
        }
    }

    public void menuClick(View v) {
        Intent intent = new Intent(getBaseContext(), MyStoreCourseMenuItemActivity.class);
        // The menu screen gets the cover URL and the course id from the loaded course.
        intent.putExtra("img_url", mStoreCourse.getCover());
        intent.putExtra("courseID", mStoreCourse.getId());
        startActivity(intent);
    }

    // 课程清理
    public void myDownload(View v) {
        Intent intent = new Intent(this, LessonsClearActivity.class);
        intent.putExtra("courseID", courseID);
        startActivity(intent);
    }
}
