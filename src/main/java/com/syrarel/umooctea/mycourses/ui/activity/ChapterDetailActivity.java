/*
 * Shows one lesson of a course as a list of its sections, each row holding a grid of that
 * section's pages with completion icons, and opens CourseLearnActivity for a tapped page. onCreate
 * resolves the course and lesson from the intent. initData builds one placeholder list per
 * section, and the sizes of those lists set the grid cell counts; ListViewAdapter wraps them.
 * onResume loads section and page progress from StudyRecordDao into two maps that both adapters
 * read while binding. It then refreshes the list so scores and icons follow progress made in the
 * learning screen.
 */
package com.syrarel.umooctea.mycourses.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.activity.CourseLearnActivity;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.record.dao.StudyRecordDao;
import com.syrarel.umooctea.record.model.LearnProgress;
import com.syrarel.umooctea.util.TimeUtil;
import com.syrarel.umooctea.view.GenericHeaderView;
import com.syrarel.umooctea.widget.NoScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChapterDetailActivity extends BaseActivity implements
        View.OnClickListener {
    private StoreCourse mStoreCourse;
    /**
     * Progress of each page in the current lesson, keyed by page id; replaced on every onResume
     * and read by GridViewAdapter.getView to pick done or plain icons.
     */
    private HashMap<Integer, LearnProgress> mPagesProgress;
    /**
     * Progress of each section of the course, keyed by section id; replaced on every onResume and
     * read by ListViewAdapter.updateView for study time and score.
     */
    private HashMap<Integer, LearnProgress> mSectionsProgress;
    private ArrayList<LessonSection> mLessonSections;
    /**
     * Page being bound by the latest GridViewAdapter.getView call; every grid adapter shares it,
     * so it only holds the right page within that call.
     */
    private LessonSection mCurrentPage;
    private ListView mSectionListView;
    private int mLessonPosition, mStoreCoursePosition;
    private Lesson mLesson;

    private ListViewAdapter mListViewAdapter;
    private GenericHeaderView mGenericHeaderView;
    /**
     * One inner list per section, holding one empty map per page; only the inner sizes are used,
     * as the cell counts of each section's grid.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> mArrayList;

    /**
     * Number of sections in the lesson, which is the row count of the section list.
     */
    private int mSectionSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapterdetailactivity);
        init();
    }

    /**
     * 初始化页面
     */
    public void init() {
        mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mGenericHeaderView.showBackButton();
        mSectionListView = (ListView) findViewById(R.id.section_listview);
        // The intent must carry a valid lesson index; the default of -1 would make the get calls
        // below throw.
        mLessonPosition = getIntent()
                .getIntExtra("GenericActivityCourseLessonPositionInt", -1);
        String courseID = getIntent().getStringExtra("courseID");
        mStoreCourse = getCourse(courseID);
        mLessonSections = mStoreCourse.getCourse().getLessons()
                .get(mLessonPosition).getSections();
        mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
        mGenericHeaderView.setTitle(mLesson.getTitle());
        mSectionSize = mLesson.getSections().size();
        // initData must run before the adapter is built, because ListViewAdapter copies the
        // mArrayList reference when it is constructed.
        initData();
        mListViewAdapter = new ListViewAdapter(ChapterDetailActivity.this);
        mSectionListView.setAdapter(mListViewAdapter);
        // Row clicks do nothing; navigation happens through the click layout of each grid cell
        // instead.
        mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });
    }

    @Override
    protected void initData() {
        mArrayList = new ArrayList<ArrayList<HashMap<String, Object>>>();

        for (int i = 0; i < mSectionSize; i++) {
            ArrayList<HashMap<String, Object>> arrayListForEveryGridView = new ArrayList<HashMap<String, Object>>();
            ArrayList<LessonSection> pages;
            // For a zip course the section list itself stands in for the pages, so every grid gets
            // one cell per section: with 3 sections, each of the 3 grids gets 3 cells.
            if (mStoreCourse.isZipCourse()) {
                pages = mLesson.getSections();
            } else {
                pages = mLesson.getSections().get(i).getPages();
            }
            for (int j = 0; j < pages.size(); j++) {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                arrayListForEveryGridView.add(hashMap);
            }
            mArrayList.add(arrayListForEveryGridView);
        }

    }

    public class ListViewAdapter extends BaseAdapter {
        /**
         * Takes the list built by initData at construction; a later reassignment of mArrayList is
         * not seen here.
         */
        private ArrayList<ArrayList<HashMap<String, Object>>> mList = mArrayList;
        private Context mContext;

        public ListViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int postion) {
            return mList == null ? null : mList.get(postion);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills one section row: study time and score from mSectionsProgress, the page grid from
         * this row's placeholder list, and the title with an alternating background.
         */
        private void updateView(TextView sectionStudyTimeTextView,
                                TextView sectionScoreYesTextView, TextView sectionScoreNoTextView,
                                NoScrollGridView pageGridView, TextView sectionNameTextView,
                                LinearLayout controlBackgroundLayout, int position) {

            ArrayList<HashMap<String, Object>> arrayListForEveryGridView = mList
                    .get(position);

            // Looks up this row's section by its id; a section with no stored record yields null,
            // which shows as zero study time and a "--" score.
            LearnProgress learnProgress = mSectionsProgress
                    .containsKey(mLesson.getSections().get(position).getId()) ? mSectionsProgress
                    .get(mLesson.getSections().get(position).getId()) : null;

            if (sectionStudyTimeTextView != null)
                sectionStudyTimeTextView.setText(learnProgress == null ? TimeUtil.timeToString(0L)
                        : TimeUtil.timeToString(learnProgress.getStudyTime()));

            // A complete page size of exactly 1 is read as the whole section being finished; any
            // other value, or no record, keeps the placeholder score.
            if (learnProgress == null
                    || learnProgress.getCompletePageSize() != 1) {

                sectionScoreNoTextView.setVisibility(View.VISIBLE);
                sectionScoreYesTextView.setVisibility(View.GONE);
                sectionScoreNoTextView.setText("--");

            } else {
                // 该节所有页面都完成
                sectionScoreNoTextView.setVisibility(View.GONE);
                sectionScoreYesTextView.setVisibility(View.VISIBLE);
                int score = learnProgress.getScore();
                // Scores above 100 are capped, so a stored 120 is shown as 100分.
                sectionScoreYesTextView.setText((score > 100 ? 100 : score)
                        + "分");

            }

            if (pageGridView != null) {

                // A recycled row already owns a GridViewAdapter, so it is repointed at this row's
                // section and refreshed rather than replaced.
                if (pageGridView.getAdapter() == null) {
                    GridViewAdapter gridViewAdapter = new GridViewAdapter(mContext,
                            arrayListForEveryGridView, mLesson.getSections().get(
                            position));
                    pageGridView.setAdapter(gridViewAdapter);
                } else {
                    ((GridViewAdapter) pageGridView.getAdapter()).setSection(
                            arrayListForEveryGridView,
                            mLesson.getSections().get(position));
                    ((GridViewAdapter) pageGridView.getAdapter()).notifyDataSetChanged();
                }
            }

            if (sectionNameTextView != null) {
                sectionNameTextView.setText(mLesson.getSections().get(position)
                        .getTitle());
                // Rows alternate background: even positions such as 0 use white_bg, and odd
                // positions such as 1 use light grey 243,243,243.
                if (position % 2 == 1) {
                    controlBackgroundLayout.setBackgroundColor(Color.rgb(
                            243, 243, 243));
                } else {
                    controlBackgroundLayout.setBackgroundColor(
                            getResources().getColor(R.color.white_bg));
                }

            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and reused; every subview is looked up again on each bind,
            // and updateView skips some of them when they are null.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.section_item, null, false);
            }

            updateView((TextView) convertView
                            .findViewById(R.id.section_study_time),
                    (TextView) convertView.findViewById(R.id.section_score_yes),
                    (TextView) convertView.findViewById(R.id.section_score_no),
                    (NoScrollGridView) convertView.findViewById(R.id.page_gridview),
                    (TextView) convertView.findViewById(R.id.section_name),
                    (LinearLayout) convertView.findViewById(R.id.control_background_layout),
                    position);
            return convertView;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Progress is reloaded on every resume, which also covers returning from
        // CourseLearnActivity. The course and lesson ids must parse as integers after trimming, or
        // Integer.valueOf throws NumberFormatException. Both maps are read by the adapters without
        // null checks, so they must be loaded before binding.
        mSectionsProgress = StudyRecordDao
                .getInstance(ChapterDetailActivity.this).getSectionsProgress(
                        Integer.valueOf(mStoreCourse.getId().trim()));
        mPagesProgress = StudyRecordDao.getInstance(ChapterDetailActivity.this)
                .getPagesProgress(
                        Integer.valueOf(mStoreCourse.getId().trim()),
                        Integer.valueOf(mLesson.getId().trim()));
        // Redraws the rows so newly loaded progress shows in the scores and page icons.
        if (mListViewAdapter != null) {
            mListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds the page cells of one section's grid: icon by page type and completion, practice
     * counters, and a click that opens the page in CourseLearnActivity.
     */
    public class GridViewAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<HashMap<String, Object>> mList;
        private LessonSection mSection;

        public GridViewAdapter(Context context,
                               ArrayList<HashMap<String, Object>> list, LessonSection section) {
            mContext = context;
            mList = list;
            mSection = section;
        }

        /**
         * Lets a recycled section row reuse this adapter for a different section; the caller must
         * call notifyDataSetChanged afterwards.
         */
        public void setSection(ArrayList<HashMap<String, Object>> list, LessonSection section) {
            mList = list;
            mSection = section;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int postion) {
            return mList == null ? null : mList.get(postion);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Cell views are inflated once and their subviews cached in a ViewHolder stored as the
            // view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.page_gridview_item, null, false);

                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView
                        .findViewById(R.id.page_imageview);
                viewHolder.pageTextView1 = (TextView) convertView
                        .findViewById(R.id.page_textview1);
                viewHolder.pageTextView2 = (TextView) convertView
                        .findViewById(R.id.page_textview2);
                viewHolder.listenerControlLayout = (LinearLayout) convertView
                        .findViewById(R.id.listener_control_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (mList != null) {
                // The cell count comes from mList while the page is read from mSection's own page
                // list, so both must have the same length for every position to exist.
                mCurrentPage = mSection.getPages() == null ? null : mSection
                        .getPages().get(position);

                if (mCurrentPage != null) {

                    if (viewHolder.imageView != null) {
                        // Page completion uses the same rule as sections: a complete page size of
                        // 1 selects the done_ drawables, and no record counts as 0.
                        LearnProgress learnProgress = mPagesProgress.containsKey(
                                mCurrentPage.getId()) ? mPagesProgress
                                .get(mCurrentPage.getId()) : null;
                        int completeSize = learnProgress == null ? 0
                                : learnProgress.getCompletePageSize();
                        if (completeSize == 1) {
                            // Type 3 maps to the pic drawable, 4 to video, 6 to exercise, and any
                            // other type falls back to pic; the same mapping is used for the
                            // not-done icons below.
                            switch (mCurrentPage.getType()) {
                                case 3:
                                    viewHolder.imageView.setImageDrawable(mContext
                                            .getResources().getDrawable(
                                                    R.drawable.done_pic));
                                    break;
                                case 4:
                                    viewHolder.imageView.setImageDrawable(mContext
                                            .getResources().getDrawable(
                                                    R.drawable.done_video));
                                    break;
                                case 6:
                                    viewHolder.imageView.setImageDrawable(mContext
                                            .getResources()
                                            .getDrawable(R.drawable.done_exercise));
                                    break;
                                default:
                                    viewHolder.imageView.setImageDrawable(mContext
                                            .getResources().getDrawable(
                                                    R.drawable.done_pic));
                                    break;
                            }
                        } else {
                            switch (mCurrentPage.getType()) {
                                case 3:
                                    viewHolder.imageView.setImageDrawable(mContext
                                            .getResources().getDrawable(
                                                    R.drawable.pic));
                                    break;
                                case 4:
                                    viewHolder.imageView.setImageDrawable(mContext
                                            .getResources().getDrawable(
                                                    R.drawable.video));
                                    break;
                                case 6:
                                    viewHolder.imageView.setImageDrawable(mContext
                                            .getResources().getDrawable(
                                                    R.drawable.exercise));
                                    break;
                                default:
                                    viewHolder.imageView.setImageDrawable(mContext
                                            .getResources().getDrawable(
                                                    R.drawable.pic));
                                    break;
                            }
                        }
                    }

                    // Practice pages show a progress/total counter, for example "2" / "5" for
                    // progress 2 on a page with 5 items; other pages hide both numbers and the
                    // slash.
                    if (mCurrentPage.isIsPracticeSection()) {
                        viewHolder.pageTextView1.setVisibility(View.VISIBLE);

                        if (viewHolder.pageTextView1 != null
                                && mCurrentPage != null) {
                            viewHolder.pageTextView1.setText(mCurrentPage
                                    .getmProgress() + "");
                        }
                        if (viewHolder.pageTextView2 != null
                                && mCurrentPage != null
                                && mCurrentPage.isIsPracticeSection()) {

                            viewHolder.pageTextView2.setText(mCurrentPage
                                    .getItems().size() + "");

                        }

                        viewHolder.pageTextView2.setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.page_textview_slash)
                                .setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.pageTextView1.setVisibility(View.GONE);
                        viewHolder.pageTextView2.setVisibility(View.GONE);
                        convertView.findViewById(R.id.page_textview_slash)
                                .setVisibility(View.GONE);
                    }

                    if (viewHolder.listenerControlLayout != null) {
                        viewHolder.listenerControlLayout
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Passes course id, lesson index, section index and page
                                        // position so CourseLearnActivity can open this exact
                                        // page; mSection is read at tap time, so it is whichever
                                        // section the adapter holds then.
                                        Intent intent = new Intent(
                                                ChapterDetailActivity.this,
                                                CourseLearnActivity.class);
                                        intent.putExtra("courseID", mStoreCourse.getId());
                                        intent.putExtra(
                                                "GenericActivityCourseLessonPositionInt",
                                                mLessonPosition);
                                        intent.putExtra(
                                                "GenericActivityCourseLessonSectionPositionInt",
                                                mSection.getIndex());
                                        intent.putExtra(
                                                "GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT",
                                                position);
                                        startActivity(intent);
                                    }
                                });
                    }
                }
            }

            return convertView;
        }

        /**
         * Caches one grid cell's subviews so rebinding avoids repeated lookups; the slash view is
         * not cached and is found again on each bind.
         */
        private class ViewHolder {
            ImageView imageView;
            TextView pageTextView1, pageTextView2;
            LinearLayout listenerControlLayout;
        }

    }

    @Override
    protected void findView() {
    }

}
