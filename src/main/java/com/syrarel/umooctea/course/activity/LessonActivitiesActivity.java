package com.syrarel.umooctea.course.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.activity.CourseLearnActivity;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one lesson of a zip course (extras "courseID" and the lesson position); a tap
 * opens the lesson at that page.
 */
public class LessonActivitiesActivity extends BaseActivity {

	private GenericHeaderView mGenericHeaderView;
	private ListView mListView;
	private String mCourseID;
	private int mLessonPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_header_listview_layout);
		findView();
		initData();
	}

	@Override
	protected void findView() {
		mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mListView = (ListView) findViewById(R.id.listView1);
	}

	@Override
	protected void initData() {
		mCourseID = getIntent().getStringExtra("courseID");
		mLessonPosition = getIntent().getIntExtra("GenericActivityCourseLessonPositionInt", 0);
		final Lesson lesson = getCourse(mCourseID).getCourse().getLessons().get(mLessonPosition);
		mGenericHeaderView.showBackButton();
		mGenericHeaderView.setTitle(lesson.getTitle());
		List<String> titles = new ArrayList<String>();
		for (LessonSection page : lesson.getSections()) {
			titles.add((titles.size() + 1) + ". " + page.getTitle());
		}
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				titles));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(LessonActivitiesActivity.this, CourseLearnActivity.class);
				intent.putExtra("courseID", mCourseID);
				intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
				// The learning screen reads the section at this position even for zip lessons and
				// defaults it to the lesson position, which a short lesson does not have.
				intent.putExtra("GenericActivityCourseLessonSectionPositionInt",
						Math.min(mLessonPosition, lesson.getSections().size() - 1));
				intent.putExtra("GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT", position);
				startActivity(intent);
			}
		});
	}
}
