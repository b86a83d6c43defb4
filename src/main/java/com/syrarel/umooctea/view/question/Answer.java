package com.syrarel.umooctea.view.question;

import android.content.Context;
import android.widget.EditText;

import com.syrarel.umooctea.model.view.LessonLEIPracticeQuestion;

/**
 * An essay question: one multi-line input box; any text counts as answered.
 */
public class Answer extends Fill {

	public Answer(Context context) {
		super(context);
	}

	@Override
	protected int getBlankCount() {
		return 1;
	}

	@Override
	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question) {
		super.setLessonLEIPracticeQuestion(question);
		for (EditText editText : mEditTexts) {
			editText.setMinLines(4);
		}
	}
}
