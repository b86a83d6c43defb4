package com.syrarel.umooctea.view.question;

import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.umooctea.view.CourseLearnPageLEIPracticeItemContentView;

/**
 * The answer area of one legacy practice question. Setters come first, then
 * setLessonLEIPracticeQuestion builds the views from the question's current selections. commit
 * writes the user's answer back into the question.
 */
public interface IAnswerView {
	public void setStoreCourse(StoreCourse storeCourse);

	public void setCallback(CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback callback);

	/** true: read only, showing the stored answer */
	public void setCheckAnswer(boolean checkAnswer);

	/** true: also show the right answer */
	public void setShowAnswer(boolean showAnswer);

	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question);

	public void commit();
}
