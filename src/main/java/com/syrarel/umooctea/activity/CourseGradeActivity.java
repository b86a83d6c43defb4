/*
 * onCreate reads the courseID extra and looks up that course's entry in the class manager's loaded
 * configs, along with its per-class ClassConfig list. findView fills the form from the first
 * class. onClick checks the input, sends a level-2 score-line request through the class manager,
 * and waits for the callback. Only on success does it write level, score line and answer flag into
 * the held config objects and close the screen.
 */
package com.syrarel.umooctea.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.entity.ClassConfig;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.mycourses.manager.ClassManager;
import com.syrarel.umooctea.util.ToastUtil;
import com.syrarel.umooctea.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edits one course's score line and answer display for all its classes (level 2).
 * The config comes from the list CourseListGradeActivity loaded; a saved value is written back
 * into it, so the list shows it on return.
 */
public class CourseGradeActivity extends BaseActivity {
	private String mCourseID;
	/**
	 * Entry taken from getClassesConfig(); the save callback writes the new level through this
	 * reference.
	 */
	private HashMap<String, Object> mConfig;
	private ArrayList<ClassConfig> mClassConfigs;
	private EditText mScoreLineEditText;
	private CheckBox mDisplayAnswerCheckBox;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_grade);
		mCourseID = getIntent().getStringExtra("courseID");
		// The courseID extra must name a course already in the loaded config map, and that entry
		// must have a "classconfigs" list. A missing entry ends onCreate with a
		// NullPointerException.
		mConfig = ManagerFactory.managerFactory().classManager()
				.getClassesConfig().get(mCourseID);
		mClassConfigs = (ArrayList<ClassConfig>) mConfig.get("classconfigs");
		findView();
	}

	@Override
	protected void findView() {
		GenericHeaderView headerView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		headerView.setTitle(R.string.main_menu_item_courselistgrade);
		headerView.setBackButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		StoreCourse course = getCourse(mCourseID);
		((TextView) findViewById(R.id.course_title_textview)).setText(course.getTitle());
		mScoreLineEditText = (EditText) findViewById(R.id.scoreline_edittext);
		mDisplayAnswerCheckBox = (CheckBox) findViewById(R.id.displayanswer_checkbox);
		// The first class's values stand for the whole course. With an empty list, both fields
		// keep their layout defaults.
		if (mClassConfigs.size() > 0) {
			mScoreLineEditText.setText("" + mClassConfigs.get(0).getScoreLine());
			mDisplayAnswerCheckBox.setChecked(mClassConfigs.get(0).isDisplayAnswer());
		}
		findViewById(R.id.grade_save_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() != R.id.grade_save_button) {
			return;
		}
		// Trimmed text is parsed, so "  80 " gives 80. Empty input is refused with a prompt. Text
		// that is not a plain integer, such as 80.5, makes parseInt throw.
		String scoreLineText = mScoreLineEditText.getText().toString().trim();
		if (scoreLineText.length() == 0) {
			ToastUtil.showToast(this, "请输入及格分数线");
			return;
		}
		final int scoreLine = Integer.parseInt(scoreLineText);
		final boolean displayAnswer = mDisplayAnswerCheckBox.isChecked();
		HashMap<String, Integer> argMap = new HashMap<String, Integer>();
		// courseID goes as a number, so the extra must be numeric text. displayAnswer travels as 1
		// or 0 because the map holds only Integers.
		argMap.put("courseID", Integer.valueOf(mCourseID));
		argMap.put("level", 2);
		argMap.put("scoreLine", scoreLine);
		argMap.put("displayAnswer", displayAnswer ? 1 : 0);
		ManagerFactory.managerFactory().classManager()
				.saveScoreLineConfig(argMap, new ClassManager.ClassManagerCallback() {
					@Override
					public void onPostScoreLineConfigSuccessed() {
						// Local values change only after the server accepts the save, so a failed
						// save leaves the cached config as it was. For example, saving 60 with the
						// box ticked sets every ClassConfig to 60 and true.
						mConfig.put("level", 2);
						for (ClassConfig config : mClassConfigs) {
							config.setScoreLine(scoreLine);
							config.setDisplayAnswer(displayAnswer);
						}
						ToastUtil.showToast(CourseGradeActivity.this, "保存成功");
						finish();
					}

					@Override
					public void onPostScoreLineConfigFailed() {
						// The screen stays open with the entered values, so the user can press
						// save again.
						ToastUtil.showToast(CourseGradeActivity.this, "保存失败，请重试");
					}

					// The remaining callbacks belong to other ClassManager requests and have
					// nothing to do for a save.
					@Override
					public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {
					}

					@Override
					public void onCoursesRequestFail(String message) {
					}

					@Override
					public void onCourseProgressRequestSucceed(
							ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses) {
					}

					@Override
					public void onCourseProgressRequestFail(String message) {
					}

					@Override
					public void onRequsetCourseClassConfigSuccessed(
							HashMap<String, HashMap<String, Object>> configMap) {
					}

					@Override
					public void onRequsetCourseClassConfigFailed() {
					}
				});
	}
}
