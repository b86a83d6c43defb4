/*
 * Builds the answer area for a choice question and reads the user's choice back.
 * setLessonLEIPracticeQuestion creates one row per option text. It marks chosen and right rows by
 * matching either the old numbered list or the new valued list, and taps select rows unless check
 * mode is on. commit turns the selected rows into both forms and writes the one that matches the
 * question's style. Subclasses change the option texts, stored values, answer names or
 * multiplicity through the protected hooks. The setters must run before
 * setLessonLEIPracticeQuestion, which reads mCheckAnswer and mShowAnswer.
 */
package com.syrarel.umooctea.view.question;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StyleUtil;
import com.syrarel.umooctea.view.CourseLearnPageLEIPracticeItemContentView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Choice rows "A. option", each with its image and a play icon for its audio when the question
 * has them. One row can be picked. Old-style questions (Integer answers) keep 1-based option
 * numbers in selections, new-style ones the option letters in newSelections.
 */
public class SingleSelection extends LinearLayout implements IAnswerView {

	protected Context mContext;
	protected StoreCourse mStoreCourse;
	protected CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback mCallback;
	protected boolean mCheckAnswer;
	protected boolean mShowAnswer;
	/**
	 * Set by setLessonLEIPracticeQuestion; commit and the audio click both depend on it.
	 */
	protected LessonLEIPracticeQuestion mQuestion;
	/**
	 * The rows are in option order, so position i is option i; commit relies on that order.
	 */
	protected ArrayList<View> mOptionViews = new ArrayList<View>();

	public SingleSelection(Context context) {
		super(context);
		mContext = context;
		setOrientation(VERTICAL);
	}

	public void setStoreCourse(StoreCourse storeCourse) {
		mStoreCourse = storeCourse;
	}

	public void setCallback(CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback callback) {
		mCallback = callback;
	}

	public void setCheckAnswer(boolean checkAnswer) {
		mCheckAnswer = checkAnswer;
	}

	public void setShowAnswer(boolean showAnswer) {
		mShowAnswer = showAnswer;
	}

	protected ArrayList<String> getOptionTexts() {
		return mQuestion.getOptions();
	}

	/**
	 * This is the value stored for a new-style pick; by default it is the option's character from
	 * the shared table.
	 */
	protected String getOptionValue(int index) {
		return CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[index];
	}

	/** How the answer screen names a right option. */
	protected String getAnswerName(int index) {
		return getOptionValue(index);
	}

	protected boolean isMultiple() {
		return false;
	}

	/**
	 * Whether either list holds the option. A reopened page's lists hold the stored record's raw
	 * JSON values, so numbers, letters and booleans are matched by their text.
	 */
	private boolean isOptionIn(int index, ArrayList<?> numbers, ArrayList<?> values) {
		// The numbers list is checked first, then the values list, and a null list is skipped.
		// Option index i matches either the text of i + 1 or its option value.
		for (ArrayList<?> list : Arrays.asList(numbers, values)) {
			for (int i = 0; list != null && i < list.size(); i++) {
				String value = String.valueOf(list.get(i));
				// Comparing text lets different stored types match; for example, an Integer 2 and
				// a String "2" both become "2" and select index 1, and in Judge a Boolean true
				// becomes "true" and selects row 0.
				if (value.equals(String.valueOf(index + 1)) || value.equals(getOptionValue(index))) {
					return true;
				}
			}
		}
		return false;
	}

	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question) {
		mQuestion = question;
		ArrayList<String> options = getOptionTexts();
		StringBuilder rightAnswer = new StringBuilder();
		for (int i = 0; options != null && i < options.size(); i++) {
			final int index = i;
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackgroundResource(R.drawable.question_item_bg_selector);
			row.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
			// The selected state is restored from either list, so a reopened page shows both
			// old-style and new-style picks.
			row.setSelected(isOptionIn(i, question.getSelections(), question.getNewSelections()));
			LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
			addView(row, rowParam);

			TextView textView = new TextView(mContext);
			textView.setText(CourseLearnPageLEIPracticeItemContentView.optionNumberCharacters[i] + ".  " + options.get(i));
			textView.setTextColor(StyleUtil.getLearnPageTextColor());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			// A row is right when either answer list holds it; its name is added with a trailing
			// space, which is trimmed before display.
			boolean right = isOptionIn(i, question.getAnswers(), question.getNewAnswers());
			if (right) {
				rightAnswer.append(getAnswerName(i)).append(' ');
			}
			// Colour is applied only to chosen rows: a chosen right row turns the correct colour
			// and a chosen wrong row the wrong colour. Right rows that were not chosen keep the
			// normal colour and appear only in the answer line.
			if (mShowAnswer && row.isSelected()) {
				textView.setTextColor(right ? StyleUtil.getLearnPageCorrectTextColor() : StyleUtil.getLearnPageWrongTextColor());
			}
			row.addView(textView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

			// Images are matched to options by index; a missing, null or empty entry adds no
			// image.
			if (question.getImages() != null && i < question.getImages().size() && question.getImages().get(i) != null
					&& question.getImages().get(i).length() > 0) {
				ImageView imageView = new ImageView(mContext);
				LEIApplication.getBitmapUtils(R.drawable.study_noimg).display(imageView, question.getImages().get(i));
				row.addView(imageView, new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 80), MetrisUtil.dip2Pixel(mContext, 60)));
			}
			if (question.getAudios() != null && i < question.getAudios().size() && question.getAudios().get(i) != null
					&& question.getAudios().get(i).length() > 0) {
				ImageView audioView = new ImageView(mContext);
				audioView.setImageResource(R.drawable.course_lei_practice_audio_play);
				// The tags carry the option index and the icon itself for the callback; the
				// question index is added at click time.
				audioView.setTag(R.id.lei_practice_audio_tag_option, i);
				audioView.setTag(R.id.lei_practice_audio_tag_imageview, audioView);
				audioView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This requires the answer view to be a direct child of a
						// CourseLearnPageLEIPracticeItemContentView.
						CourseLearnPageLEIPracticeItemContentView contentView = (CourseLearnPageLEIPracticeItemContentView) getParent();
						// indexOf is evaluated on each click, so it gives -1 if mQuestion is not
						// in the item's question list.
						v.setTag(R.id.lei_practice_audio_tag_question, contentView.getLessonLEIPracticeItem().getQuestions().indexOf(mQuestion));
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIPracticeAudioClicked(contentView, v);
						}
					}
				});
				row.addView(audioView, new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 40), MetrisUtil.dip2Pixel(mContext, 40)));
			}

			// In check mode the rows get no click listener and keep their restored state.
			if (!mCheckAnswer) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A single choice clears every row, then selects the tapped one; a
						// multiple choice toggles only the tapped row.
						if (!isMultiple()) {
							for (View optionView : mOptionViews) {
								optionView.setSelected(false);
							}
							v.setSelected(true);
						} else {
							v.setSelected(!v.isSelected());
						}
					}
				});
			}
			mOptionViews.add(row);
		}
		if (mShowAnswer) {
			// The names of the right options are separated by single spaces; for example, right
			// options A and C give "正确答案：A C".
			addAnswerText("正确答案：" + rightAnswer.toString().trim());
		}
	}

	protected void addAnswerText(String text) {
		TextView answerView = new TextView(mContext);
		answerView.setText(text);
		answerView.setTextColor(StyleUtil.getLearnPageCorrectTextColor());
		answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		addView(answerView, param);
	}

	/**
	 * Both forms are built side by side from the same selected rows, so they always describe the
	 * same picks.
	 */
	public void commit() {
		ArrayList<Integer> selections = new ArrayList<Integer>();
		ArrayList<String> newSelections = new ArrayList<String>();
		for (int i = 0; i < mOptionViews.size(); i++) {
			if (mOptionViews.get(i).isSelected()) {
				selections.add(i + 1);
				newSelections.add(getOptionValue(i));
			}
		}
		// Non-null answers mark an old-style question, and then only the 1-based numbers are
		// written; otherwise only the option values go to newSelections. For example, picking the
		// second row writes [2] in the first case and [getOptionValue(1)] in the second.
		if (mQuestion.getAnswers() != null) {
			mQuestion.setSelections(selections);
		} else {
			mQuestion.setNewSelections(newSelections);
		}
	}
}
