/*
 * Replaces the option rows of its parent with text inputs. setLessonLEIPracticeQuestion adds
 * getBlankCount EditTexts, prefills them from newSelections and disables them in check mode.
 * commit reads them back in order into newSelections. When show mode is on, the right answers are
 * listed, joined by two spaces.
 */
package com.syrarel.umooctea.view.question;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syrarel.umooctea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.umooctea.util.StyleUtil;

import java.util.ArrayList;

/**
 * One input box per blank (one per right answer). The texts go to newSelections.
 */
public class Fill extends SingleSelection {

	protected ArrayList<EditText> mEditTexts = new ArrayList<EditText>();

	public Fill(Context context) {
		super(context);
	}

	protected int getBlankCount() {
		// The count falls back to one box when newAnswers is null or empty; for example, three
		// answers give three boxes.
		return mQuestion.getNewAnswers() != null && mQuestion.getNewAnswers().size() > 0 ? mQuestion.getNewAnswers().size() : 1;
	}

	@Override
	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question) {
		// mQuestion must be set before the loop, because getBlankCount reads it on every
		// iteration.
		mQuestion = question;
		// The parent's method is not called, so no option rows or tap handling are built for this
		// question.
		for (int i = 0; i < getBlankCount(); i++) {
			EditText editText = new EditText(mContext);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			if (question.getNewSelections() != null && i < question.getNewSelections().size()) {
				// A reopened page's texts are the stored record's raw JSON values: a number stays a number.
				editText.setText(String.valueOf(((ArrayList<?>) question.getNewSelections()).get(i)));
			}
			// The setters must run before this method, because mCheckAnswer is read while the
			// boxes are built.
			editText.setEnabled(!mCheckAnswer);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
			addView(editText, param);
			mEditTexts.add(editText);
		}
		if (mShowAnswer && question.getNewAnswers() != null) {
			addAnswerText("正确答案：" + TextUtils.join("  ", question.getNewAnswers()));
		}
	}

	@Override
	public void commit() {
		// newSelections is always written, even for a question with old-style answers, and every
		// box adds an entry, including empty ones.
		ArrayList<String> newSelections = new ArrayList<String>();
		for (EditText editText : mEditTexts) {
			newSelections.add(editText.getText().toString());
		}
		mQuestion.setNewSelections(newSelections);
	}
}
