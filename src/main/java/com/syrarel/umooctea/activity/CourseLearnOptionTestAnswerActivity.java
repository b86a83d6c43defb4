/*
 * Shows the result of an option test. It compares the chosen options with the answers, marks the
 * item passed or not, colors part of the result message, lists the correct options as letters and
 * shows the feedback. A GestureDetector receives every touch through dispatchTouchEvent. A
 * leftward swipe finishes with a forward result, and a rightward swipe just finishes.
 */
package com.syrarel.umooctea.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.model.view.LessonOptionTestItem;
import com.syrarel.umooctea.model.view.LessonSection;
import com.syrarel.umooctea.util.StyleUtil;

import java.util.ArrayList;

public class CourseLearnOptionTestAnswerActivity extends BaseActivity
{
	private TextView mHeadTextView;
	private TextView mTitleTextView;
	private TextView mCourseLearnOptionTestResultTextView;
	private TextView mCourseLearnOptionTestAnswerTextView;
	private TextView mCourseLearnOptionTestDescriptionTextView;
	private StoreCourse mStoreCourse;
	private ArrayList<LessonSection> mLessonSections;
	private LessonSection mLessonSection;
	private LessonOptionTestItem mLessonOptionTestItem;

	/**
	 * Created at the end of onCreate. dispatchTouchEvent relies on it being set.
	 */
	private GestureDetector mGestureDetector;

	private int mLessonPosition;

	private int mSectionPostion;

	private int mItemPosition;

	/**
	 * Both are pixel distances between the first and current touch points of a scroll.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 250;

	/**
	 * Answers are 1-based, so 1 shows as "A" and 26 as "Z". A value outside 1 to 26 throws when
	 * the answers are listed.
	 */
	private static final String[] answerNumberCharacters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z" };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.courselearnoptiontestansweractivity);

		Intent intent = getIntent();
		mLessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
		mSectionPostion = intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
		mItemPosition = intent.getIntExtra("GenericActivityCourseLessonSectionItemPositionInt", -1);
		// Unlike the practice answer screen, the course arrives serialized in the intent instead
		// of being loaded by id.
		mStoreCourse = (StoreCourse) intent.getSerializableExtra("mStoreCourse");
		mLessonSections = mStoreCourse.getCourse().getLessons().get(mLessonPosition).getSections();
		mLessonSection = mLessonSections.get(mSectionPostion);
		mLessonOptionTestItem = (LessonOptionTestItem) mLessonSection.getItems().get(mItemPosition);

		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);
		mCourseLearnOptionTestResultTextView = (TextView) findViewById(R.id.course_option_test_result_textview);
		mCourseLearnOptionTestAnswerTextView = (TextView) findViewById(R.id.course_option_test_answer_textview);
		mCourseLearnOptionTestDescriptionTextView = (TextView) findViewById(R.id.course_option_test_description_textview);

		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		mTitleTextView.setText(mLessonSection.getTitle());

		ArrayList<Integer> selections = mLessonOptionTestItem.getSelections();
		ArrayList<Integer> answers = mLessonOptionTestItem.getAnswers();

		// A pass needs the same count and the same value at each index, so order matters. For
		// example, selections [1,3] against answers [3,1] are wrong.
		boolean correct = true;
		if (selections.size() == answers.size())
		{
			for (int i = 0, count = selections.size(); i < count; i++ )
			{
				Integer selection = selections.get(i);
				Integer answer = answers.get(i);
				if (selection.intValue() != answer.intValue())
				{
					correct = false;
					break;
				}
			}
		}
		else
		{
			correct = false;
		}

		if (correct)
		{
			mLessonOptionTestItem.setPassed(true);
			mCourseLearnOptionTestResultTextView.setText(R.string.course_learn_test_result_answer_correct);
			SpannableStringBuilder style = new SpannableStringBuilder(mCourseLearnOptionTestResultTextView.getText());
			// Colors the characters at indices 6 and 7 (the end is exclusive) of the localized
			// result string. That string must be at least 8 characters long, or setSpan throws.
			style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageCorrectTextColor()), 6, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mCourseLearnOptionTestResultTextView.setText(style);
		}
		else
		{
			mLessonOptionTestItem.setPassed(false);
			mCourseLearnOptionTestResultTextView.setText(R.string.course_learn_test_result_answer_wrong);
			SpannableStringBuilder style = new SpannableStringBuilder(mCourseLearnOptionTestResultTextView.getText());
			style.setSpan(new ForegroundColorSpan(StyleUtil.getLearnPageWrongTextColor()), 6, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mCourseLearnOptionTestResultTextView.setText(style);
		}

		// Joins the correct options as letters with commas. For example, answers [1,3] give "A,C".
		StringBuffer answerString=new StringBuffer();
		for (int i = 0, count = answers.size(); i < count; i++ )
		{
			Integer answer = answers.get(i);
			if(answerString.length()>0)
			{
				answerString.append(",");
			}
			answerString.append(answerNumberCharacters[answer - 1]);
		}
		mCourseLearnOptionTestAnswerTextView.setText(getResources().getString(R.string.course_learn_option_test_answer) + answerString);

		mCourseLearnOptionTestDescriptionTextView.setText(mLessonOptionTestItem.getFeedback());

		mGestureDetector = new GestureDetector(new FlingGestureDetector());
	}

	@Override
	protected void findView()
	{
	}

	class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// Returning true for a tap tells dispatchTouchEvent the event was handled.
			return true;
		}

		// A mostly horizontal swipe to the left goes forward, to the right closes the page
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// onScroll fires repeatedly during a drag, so the page acts as soon as the drag passes
			// 50 px. For example, going from x=300 to x=240 is 60 px leftward, which triggers the
			// forward case. Any exception is logged, and the event falls through to super.
			try
			{
				// A drag with more than 250 px of vertical drift is ignored as a swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				{
				}
				else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
				{
					Intent intent = new Intent();
					// The caller reads this extra along with RESULT_OK to move forward.
					intent.putExtra("CourseLearnOptionTestAnswerActivityFowwardBool", true);
					setResult(RESULT_OK, intent);
					finish();
					return true;
				}
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
				{
					finish();
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Each event goes to the gesture detector first. Only events it does not report as handled
		// reach the normal dispatch to the views.
		return mGestureDetector.onTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}
}
