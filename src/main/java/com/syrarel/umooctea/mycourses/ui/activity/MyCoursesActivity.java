/*
 * Lists the user's courses with pull-to-refresh and opens a course when its row is tapped.
 * mStoreCourses is the list the adapter was built with, so every load clears and refills it in
 * place. onPostCreate first fills it from the course manager's cached courses and then requests a
 * fresh list, and a swipe or a COURSE_CHANGED_ACTION broadcast repeats that request. The broadcast
 * receiver is registered in initData and unregistered in onDestroy. onResume reloads the two
 * progress maps before redrawing, and the adapter reports taps back through courseClick.
 */
package com.syrarel.umooctea.mycourses.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.course.activity.LessonActivity;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.group.ui.view.LoadingPage;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.message.utils.CommonUtils;
import com.syrarel.umooctea.mycourses.manager.CourseManager;
import com.syrarel.umooctea.mycourses.ui.adapter.MyCoursesListAdapter;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.model.LearnProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCoursesActivity extends BaseActivity implements MyCoursesListAdapter.CourseCallback {
    private static final String COURSE_LIST_STORE_KEY_FORMAT = "COURSE_LIST_STORE_%s";

    private List<StoreCourse> mStoreCourses = new ArrayList<StoreCourse>();

    private HashMap<Integer, Bitmap> mMyStoreCourseListViewImageBitmaps;
    private HashMap<String, ArrayList<Integer>> mMyStoreCourseListViewItemImageLoadMap;

    /**
     * Progress maps keyed by Integer, read fresh from StudyRecordDao in onResume; they are null
     * until the first onResume.
     */
    public HashMap<Integer, LearnProgress> mStudyRecordMap;
    public HashMap<Integer, LearnProgress> mUStudyRecordMap;
    private ListView mCourseListView;
    private MyCoursesListAdapter myCoursesListAdapter;
    private BroadcastReceiver updateCourseReceiver;
    private LoadingPage nullLoadpage;
    /**
     * Broadcast action that makes this screen reload its course list; the receiver built in
     * initData listens for it.
     */
    public static final String COURSE_CHANGED_ACTION = "course_changed_action";
    private SwipeRefreshLayout swipeRefreshLayout;

    private BroadcastReceiver mCoursesUpdateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tea_mycourses_activity);
        findView();
        initData();
    }

    @Override
    protected void findView() {
        ImageButton back_image = (ImageButton) findViewById(R.id.ib_leftview);
        back_image.setImageResource(R.drawable.public_title_backview);
        TextView title = (TextView) findViewById(R.id.tv_midtext);
        title.setTextColor(getResources().getColor(R.color.text_main));
        title.setText(R.string.main_menu_courses_title);
        back_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nullLoadpage = (LoadingPage) findViewById(R.id.load_view);
        nullLoadpage.setEmpText(getString(R.string.courselist_activity));
        mCourseListView = (ListView) findViewById(R.id.course_listview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
        // The refresh spinner cycles through these four colors.
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh1, R.color.refresh2, R.color.refresh3, R.color.refresh4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on explicitly, and loadCourse hides it again when the
                // request ends or when there is no network.
                setRefreshing(true);
                loadCourse();
            }
        });

    }

    @Override
    protected void initData() {
        myCoursesListAdapter = new MyCoursesListAdapter(this, mStoreCourses,
                mCourseListView);
        // Registers this activity so the adapter's row clicks reach courseClick.
        myCoursesListAdapter.mCallback = this;
        mCourseListView.setAdapter(myCoursesListAdapter);

        // Kept in a field so onDestroy can unregister the same instance.
        updateCourseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (COURSE_CHANGED_ACTION.equals(intent.getAction())) {
                    loadCourse();
                }
            }
        };

        IntentFilter mainFilter = new IntentFilter(COURSE_CHANGED_ACTION);
        registerReceiver(updateCourseReceiver, mainFilter);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Handler handler = new Handler();
        // The spinner is turned on 358 ms after this point, while loadCourse below runs at once.
        // Example: with no network, loadCourse posts the hide with a 1000 ms delay, so the spinner
        // shows from about 358 ms to 1000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(true);
            }
        }, 358);

        // Cached courses are shown first, so the list is not blank while the network request runs;
        // a null cache leaves the list as it was.
        List<StoreCourse> acacheCourses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
        if (acacheCourses != null) {
            mStoreCourses.clear();
            mStoreCourses.addAll(acacheCourses);
        }
        if (mStoreCourses != null) {
            myCoursesListAdapter.notifyDataSetChanged();
        }

        loadCourse();
    }

    public void setRefreshing(boolean isRefreshing) {

        // Hiding is delayed by 1000 ms while showing is immediate, so even a fast load leaves the
        // spinner visible briefly.
        if (!isRefreshing) {
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }, 1000);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both maps are reread each time the screen becomes visible, so progress written while
        // another screen was open appears after returning.
        mStudyRecordMap = StudyRecordDao.getInstance(this).getCoursesProgress();
        mUStudyRecordMap = StudyRecordDao.getInstance(this).getUCoursesProgress();
       if (myCoursesListAdapter!=null) myCoursesListAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    private void loadCourse() {
        // Offline, the existing list stays; the empty page is shown only when no courses are
        // loaded, and its text is replaced by a network error message.
        if (!CommonUtils.isNetWorkConnected(this)) {
            setRefreshing(false);
            if (mStoreCourses.size() <= 0) {
                // The visibility check keeps showPagerView from running again if the empty page is
                // already showing.
                if (nullLoadpage.getVisibility() == View.GONE) {
                    nullLoadpage.setVisibility(View.VISIBLE);
                    nullLoadpage.showPagerView(LoadingPage.STATE_EMPTY);
                }
                nullLoadpage.setEmpText("网络异常,请检查网络~~");
            }
        } else {
            ManagerFactory.managerFactory().courseManager().requestMyStoreCourses(new CourseManager.CourseManagerCallback() {
                @Override
                public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
                    setRefreshing(false);
                    // Only a non-empty result replaces the list; a null or empty response keeps
                    // the current courses and leaves the empty page as it was.
                    if (courses != null && courses.size() > 0) {
                        if (nullLoadpage.getVisibility() == View.VISIBLE) {
                            nullLoadpage.setVisibility(View.GONE);
                        }
                        mStoreCourses.clear();
                        mStoreCourses.addAll(courses);

                        // The adapter is handed the same list instance that was just refilled.
                        myCoursesListAdapter.setRefresh(mStoreCourses);
                    }
                }

                @Override
                public void onCoursesRequestFail(String msg) {
                    setRefreshing(false);
                    // On failure the cached or earlier list is kept; the empty page appears only
                    // when nothing is loaded, and it keeps whatever text it already has.
                    if (mStoreCourses.size() <= 0) {
                        if (nullLoadpage.getVisibility() == View.GONE) {
                            nullLoadpage.setVisibility(View.VISIBLE);
                            nullLoadpage.showPagerView(LoadingPage.STATE_EMPTY);
                        }

                    }
                }
            });
        }
    }

    @Override
    public void courseClick(StoreCourse storeCourse) {

        // Taps on courses not in the ready-for-learn status do nothing. Type 4 courses open the
        // lesson list in MyCourseDetailActivity, and all others open LessonActivity; both get the
        // course id extra.
        if (storeCourse.getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_LEARN) {
            if (storeCourse.getCourseType() == 4) {
                Intent i = new Intent(MyCoursesActivity.this, MyCourseDetailActivity.class);
                i.putExtra("courseID", storeCourse.getId());
                startActivity(i);
            } else {
                Intent i = new Intent(MyCoursesActivity.this, LessonActivity.class);
                i.putExtra("courseID", storeCourse.getId());
                startActivity(i);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initData.
        unregisterReceiver(updateCourseReceiver);
    }
}
