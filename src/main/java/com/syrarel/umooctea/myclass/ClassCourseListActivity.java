/*
 * Shows the teacher's courses as a multiple-choice list with the class's current courses checked,
 * and saves the checked set through MyClassManager.modifyClass under key "coursesID". mCourses
 * holds the courses in row order, so row i and mCourses.get(i) always match. showCourses rebuilds
 * both together, first from the cached courses and again when the server request succeeds. On
 * save, the checked ids are joined in row order, and a successful update broadcasts "classupdate"
 * before returning the result.
 */
package com.syrarel.umooctea.myclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.mycourses.manager.CourseManager;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the courses of the class in extra "myclass" from the teacher's courses. Saving sends the
 * comma-separated ids to the server and returns RESULT_UPDATE_COURSE with "course" (the ids) and
 * "input" (their titles).
 */
public class ClassCourseListActivity extends BaseActivity {

	private ImageButton back_view;
	private TextView title, save, empty;
	private ListView listView;
	private Classes mClass;
	/**
	 * Index-aligned with the list rows; it maps checked positions back to course ids.
	 */
	private List<StoreCourse> mCourses = new ArrayList<StoreCourse>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_tool_list_activity);
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		save = (TextView) findViewById(R.id.tv_confirm);
		empty = (TextView) findViewById(R.id.tool_empty_text);
		listView = (ListView) findViewById(R.id.tool_listview);
		back_view.setOnClickListener(this);
		save.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		back_view.setImageResource(R.drawable.public_title_backview);
		title.setText("班级课程");
		save.setText("保存");
		save.setVisibility(View.VISIBLE);
		mClass = (Classes) getIntent().getSerializableExtra("myclass");
		empty.setText("还没有课程");
		listView.setEmptyView(empty);
		// Multiple-choice mode is what lets setItemChecked and isItemChecked keep a check per row.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		showCourses();
		// the cached courses at once, then the teacher's courses from the server
		ManagerFactory.managerFactory().courseManager()
				.requestMyStoreCourses(new CourseManager.CourseManagerCallback() {
					@Override
					public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
						showCourses();
					}

					// On failure the cached courses already shown stay as they are.
					@Override
					public void onCoursesRequestFail(String errorMessage) {
					}
				});
	}

	private void showCourses() {
		// The class's coursesID is split on commas, so "3,7" gives ["3","7"]; a row is checked
		// when its course id is in this list.
		List<String> selected = Arrays.asList(mClass.getCoursesID().split(","));
		// Cleared and refilled on each call, so the second call after the server reply replaces
		// the rows instead of appending them.
		mCourses.clear();
		List<StoreCourse> courses = ManagerFactory.managerFactory().courseManager()
				.getMyStoreCourses();
		if (courses != null) {
			mCourses.addAll(courses);
		}
		List<String> titles = new ArrayList<String>();
		for (StoreCourse course : mCourses) {
			titles.add(course.getTitle());
		}
		// Setting a new adapter clears all checks, so they are rebuilt below from the class's
		// stored ids.
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, titles));
		for (int i = 0; i < mCourses.size(); i++) {
			listView.setItemChecked(i, selected.contains(mCourses.get(i).getId()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.tv_confirm:
			// Checked ids are joined with commas in row order and with no trailing comma; for
			// example, rows 0 and 2 checked with ids 5 and 9 give "5,9".
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < mCourses.size(); i++) {
				if (listView.isItemChecked(i)) {
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append(mCourses.get(i).getId());
				}
			}
			// Final so that the callback returns exactly the string that was saved.
			final String course = ids.toString();
			new MyClassManager(this).modifyClass(mUser.getUserID(), mClass.getClassID() + "",
					"coursesID", course, new MyClassManager.MyClassUpdateInfoCallBack() {
						@Override
						public void onUpdateClassInfoSuccessed() {
							// Other screens are told first, and then the result is set and the
							// screen closes.
							sendBroadcast(new Intent("classupdate"));
							Intent data = new Intent();
							data.putExtra("course", course);
							data.putExtra("input", StringUtil.getCourse(course.split(",")));
							setResult(ClassDetailsActivity.RESULT_UPDATE_COURSE, data);
							finish();
						}

						@Override
						public void onUpdateClassInfoFailed(String errMsg) {
							ToastUtil.showToast(ClassCourseListActivity.this,
									errMsg == null || errMsg.equals("") ? "修改失败!" : errMsg);
						}
					});
			break;
		}
	}
}
