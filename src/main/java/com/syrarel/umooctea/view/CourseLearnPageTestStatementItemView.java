/*
 * Renders a block of true/false statements from a LessonStatementTestItem, reusing the parent's
 * addTextView, addSubmitButton and showResult but not its option rows. Each statement gets a pair
 * of choice rows that act as one group. Submit collects one value per statement, stores them on
 * the item and shows whether they match the answers. Submission is reported through this class's
 * own callback, and the parent's callback field is never used here.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.model.view.LessonStatementTestItem;

import java.util.ArrayList;

/**
 * Type 11: statements judged true or false. Each selection is 1 for "正确" and 0 for "错误",
 * compared with the answer of the same statement on submit.
 */
public class CourseLearnPageTestStatementItemView extends CourseLearnPageTestOptionItemView {

	public interface CourseLearnPageTestStatementItemViewCallback {
		public void onCourseLearnPageTestSubmited(CourseLearnPageTestStatementItemView view);
	}

	private CourseLearnPageTestStatementItemViewCallback mStatementCallback;

	public CourseLearnPageTestStatementItemView(Context context) {
		super(context);
	}

	public void setCourseLearnPageTestStatementItemViewCallback(CourseLearnPageTestStatementItemViewCallback callback) {
		mStatementCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);
		final LessonStatementTestItem item = (LessonStatementTestItem) getLessonSectionItem();
		// The note is optional; when it is null, the block starts directly with the first
		// statement.
		if (item.getNote() != null) {
			addTextView(item.getNote());
		}
		final ArrayList<TextView[]> choiceViews = new ArrayList<TextView[]>();
		ArrayList<String> statements = item.getStatements();
		for (int i = 0; statements != null && i < statements.size(); i++) {
			addTextView((i + 1) + ". " + statements.get(i));
			// Both choice rows are added right after their statement, so the layout alternates
			// statement, 正确, 错误.
			final TextView[] choices = { addTextView("正确"), addTextView("错误") };
			for (final TextView choice : choices) {
				choice.setBackgroundResource(R.drawable.question_item_bg_selector);
				choice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both rows of the pair are set on every tap, so at most one is selected;
						// tapping an already selected row leaves it selected.
						choices[0].setSelected(choice == choices[0]);
						choices[1].setSelected(choice == choices[1]);
					}
				});
			}
			choiceViews.add(choices);
		}
		addSubmitButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Integer> selections = new ArrayList<Integer>();
				StringBuilder answer = new StringBuilder();
				for (int i = 0; i < choiceViews.size(); i++) {
					TextView[] choices = choiceViews.get(i);
					// The value is 1 for the first row, 0 for the second and -1 when neither is
					// picked; for example, picks 正确, nothing, 错误 give [1, -1, 0].
					selections.add(choices[0].isSelected() ? 1 : choices[1].isSelected() ? 0 : -1);
					// Answer text is built only for statements that have an answer entry; a value
					// of 1 reads 正确 and any other value reads 错误.
					if (item.getAnswers() != null && i < item.getAnswers().size()) {
						answer.append(i > 0 ? "," : "").append(i + 1).append(item.getAnswers().get(i) == 1 ? "正确" : "错误");
					}
				}
				// Unlike the parent, only the selections are stored; the submitted and passed
				// flags are left untouched.
				item.setSelections(selections);
				// The result is correct only when the lists have the same length and every value
				// equals its answer, so any -1 fails. The feedback is null, so no third line is
				// shown.
				showResult(selections.equals(item.getAnswers()), answer.toString(), null);
				if (mStatementCallback != null) {
					mStatementCallback.onCourseLearnPageTestSubmited(CourseLearnPageTestStatementItemView.this);
				}
			}
		});
	}
}
