/*
 * Renders a choice question from a LessonOptionTestItem and grades it on the device.
 * onSectionItemLayout adds the question, then one tappable row per option whose selected state is
 * restored from the item's stored 1-based selections, then the submit button and a hidden result
 * line. On submit the selected rows become a sorted 1-based list, which is written back to the
 * item with the submitted and passed flags; the answer characters and feedback are shown, and the
 * registered callback is told. Subclasses reuse addTextView, addSubmitButton and showResult, and
 * showResult needs addSubmitButton to have run first.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.model.view.LessonOptionTestItem;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StyleUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Type 10: a choice question. Options are picked by tapping (one, or several when the item has
 * several answers); submit stores the 1-based selections, marks the item submitted and passed or
 * not, and shows the result under the button.
 */
public class CourseLearnPageTestOptionItemView extends CourseLearnPageItemView {

	public interface CourseLearnPageTestOptionItemViewCallback {
		public void onCourseLearnPageTestSubmited(CourseLearnPageTestOptionItemView view);
	}

	/**
	 * Optional: when it is null, submit still grades and shows the result but notifies nobody.
	 */
	private CourseLearnPageTestOptionItemViewCallback mCallback;
	/**
	 * Created by addSubmitButton and null until then, so showResult must not be called before the
	 * button exists.
	 */
	protected TextView mResultTextView;

	public CourseLearnPageTestOptionItemView(Context context) {
		super(context);
	}

	public void setCourseLearnPageTestOptionItemViewCallback(CourseLearnPageTestOptionItemViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);
		final LessonOptionTestItem item = (LessonOptionTestItem) getLessonSectionItem();
		addTextView(item.getQuestion());
		final ArrayList<TextView> optionViews = new ArrayList<TextView>();
		ArrayList<String> options = item.getOptions();
		for (int i = 0; options != null && i < options.size(); i++) {
			// optionNumberCharacters is indexed by option position, so the table must have at
			// least as many entries as there are options.
			TextView optionView = addTextView(CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[i] + ".  " + options.get(i));
			optionView.setBackgroundResource(R.drawable.question_item_bg_selector);
			// Stored selections are 1-based, so option i is checked against i + 1; for example,
			// selections [2] restore the second row as selected.
			optionView.setSelected(item.getSelections() != null && item.getSelections().contains(i + 1));
			optionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no answers or a single answer, the rows act like radio buttons: every
					// row is cleared, then the tapped one is set. With several answers, each tap
					// toggles only its own row.
					if (item.getAnswers() == null || item.getAnswers().size() <= 1) {
						for (TextView view : optionViews) {
							view.setSelected(false);
						}
						v.setSelected(true);
					} else {
						v.setSelected(!v.isSelected());
					}
				}
			});
			optionViews.add(optionView);
		}
		addSubmitButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Integer> selections = new ArrayList<Integer>();
				// optionViews is in option order, so the position of each selected row plus one is
				// its option number.
				for (int i = 0; i < optionViews.size(); i++) {
					if (optionViews.get(i).isSelected()) {
						selections.add(i + 1);
					}
				}
				// The equality test below compares the lists element by element. It can only pass
				// when the item's answers are also in ascending order; for example, picks [3, 1]
				// become [1, 3] and pass against answers [1, 3].
				Collections.sort(selections);
				item.setSelections(selections);
				item.setSubmited(true);
				// Passing needs exact list equality. Null answers never equal the non-null
				// selections, and an empty pick passes only against an empty answer list.
				item.setPassed(selections.equals(item.getAnswers()));
				StringBuilder answer = new StringBuilder();
				for (int i = 0; item.getAnswers() != null && i < item.getAnswers().size(); i++) {
					// Answers are 1-based, so 1 is subtracted to index the table; for example,
					// answers [1, 3] give the first and third characters joined by a comma.
					answer.append(i > 0 ? "," : "").append(CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[item.getAnswers().get(i) - 1]);
				}
				showResult(item.isPassed(), answer.toString(), item.getFeedback());
				if (mCallback != null) {
					mCallback.onCourseLearnPageTestSubmited(CourseLearnPageTestOptionItemView.this);
				}
			}
		});
	}

	protected TextView addTextView(String text) {
		TextView textView = new TextView(mContext);
		textView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
		textView.setText(text);
		textView.setTextColor(StyleUtil.getLearnPageTextColor());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		textView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		addView(textView, param);
		return textView;
	}

	protected void addSubmitButton(View.OnClickListener listener) {
		Button submitButton = new Button(mContext);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 200), MetrisUtil.dip2Pixel(mContext, 35));
		param.gravity = Gravity.CENTER;
		submitButton.setBackgroundResource(R.drawable.generic_button_background);
		submitButton.setText(R.string.course_learn_page_option_submit);
		submitButton.setTextColor(Color.WHITE);
		submitButton.setPadding(0, 0, 0, 0);
		submitButton.setOnClickListener(listener);
		addView(submitButton, param);
		// The result line is added right after the button and set to GONE, so it takes no space
		// until showResult reveals it.
		mResultTextView = addTextView("");
		mResultTextView.setVisibility(View.GONE);
	}

	protected void showResult(boolean correct, String answer, String feedback) {
		// The text is the verdict, then the answer label resource followed by the answer string,
		// then the feedback on a third line only when it is non-empty.
		String result = (correct ? "回答正确" : "回答错误") + "\n"
				+ mContext.getResources().getString(R.string.course_learn_option_test_answer) + answer;
		if (feedback != null && feedback.length() > 0) {
			result += "\n" + feedback;
		}
		mResultTextView.setText(result);
		mResultTextView.setTextColor(correct ? StyleUtil.getLearnPageCorrectTextColor() : StyleUtil.getLearnPageWrongTextColor());
		mResultTextView.setVisibility(View.VISIBLE);
	}
}
