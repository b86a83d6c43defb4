/*
 * Lists the lessons of one course whose status is Lesson.DOWNLOAD_FINISH, so they can be cleared
 * through LessonsClearAdapter. initView hides the reminder panel, and initData resolves the course
 * from the intent's courseID and fills the list through getData. The reminder panel with a
 * no-courseware message appears when the course is missing or nothing is downloaded. onRefresh
 * re-runs the filter and hands the result to the adapter, and storeCourse exposes the course to
 * other code.
 */
package com.syrarel.umooctea.mycourses.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.mycourses.ui.adapter.LessonsClearAdapter;

import java.util.ArrayList;

/**
 * 课件清理
 */

public class LessonsClearActivity extends BaseActivity {
	private ListView lessons_listview;
	private ArrayList<Lesson> lessons;
	private RelativeLayout remind__rela;
	private ImageView remind_imageview;
	private TextView textView1;
	private ArrayList<Lesson> downloaded;
	private StoreCourse mStoreCourse;
	public LessonsClearAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lessons_clear);
		// initView must come first, since initData and getData use the reminder views it looks up.
		initView();
		initData();
	}

	@Override
	public void initView() {
		remind__rela = (RelativeLayout) findViewById(R.id.remind__rela);
		remind_imageview = (ImageView) findViewById(R.id.remind_imageview);
		lessons_listview = (ListView) findViewById(R.id.lessons_listview);
		textView1 = (TextView) findViewById(R.id.textView1);
		remind__rela.setBackgroundColor(getResources().getColor(R.color.white_bg));
		remind__rela.setVisibility(View.GONE);

	}

	@Override
	public void initData() {
		String courseID = getIntent().getStringExtra("courseID");
		mStoreCourse = this.getCourse(courseID);
		if (mStoreCourse !=null && mStoreCourse.getCourse() != null) {
			getData();
			// The adapter is only built when at least one lesson is downloaded; otherwise getData
			// has already shown the reminder.
			if (downloaded.size() != 0) {
				adapter = new LessonsClearAdapter(LessonsClearActivity.this,
						downloaded);
				lessons_listview.setAdapter(adapter);
			}
		} else {
			remind__rela.setVisibility(View.VISIBLE);
			remind_imageview.setImageResource(R.drawable.remind_img_myyh);
			textView1.setText("您没有下载本课程的课件");
		}
	}

	/**
	 * Rebuilds downloaded in place, keeping the same list instance across calls, and shows the
	 * reminder when the filtered list ends up empty.
	 */
	public void getData() {
		lessons = mStoreCourse.getCourse().getLessons();
		if (downloaded == null) {
			downloaded = new ArrayList<Lesson>();
		}
		if (downloaded.size() != 0) {
			downloaded.clear();
		}
		for (Lesson lesson : lessons) {
			// 只保留已下载的课件
			if (lesson.getStatus() == Lesson.DOWNLOAD_FINISH) {
				downloaded.add(lesson);
			}
		}
		if (downloaded.size() == 0) {
			remind__rela.setVisibility(View.VISIBLE);
			remind_imageview.setImageResource(R.drawable.remind_img_myyh);
			textView1.setText("您没有下载本课程的课件");
		}
		
	}

	@Override
	protected void findView() {

	}

	/**
	 * 点击返回关闭页面
	 * 
	 * @param view
	 */
	public void finish(View view) {
		finish();
	}

	public void onRefresh() {
		getData();
		adapter.dataSetChanged(downloaded);
	}

	
	public StoreCourse storeCourse() {
		return mStoreCourse;
	}

}
