package com.syrarel.umooctea.model.view;

import com.syrarel.umooctea.entity.Question;

import java.util.ArrayList;

/**
 * Lesson section item of the LEI practice type that holds two separate question lists:
 * LessonLEIPracticeQuestion entries and entity Question entries. Setting one list does not fill or
 * check the other. Each setter keeps the list it is given, and both lists stay null until they are
 * set.
 */
public class LessonLEIPracticeItem extends LessonSectionItem {

	private ArrayList<LessonLEIPracticeQuestion> mQuestions;
	private ArrayList<Question> tskQuestions;

	public LessonLEIPracticeItem() {
		super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE);
	}

	public ArrayList<LessonLEIPracticeQuestion> getQuestions() {
		return mQuestions;
	}

	public void setQuestions(ArrayList<LessonLEIPracticeQuestion> questions) {
		mQuestions = questions;
	}
	
	public ArrayList<Question> getTskQuestions(){
		return tskQuestions;
	}
	
	public void setTskQuestions(ArrayList<Question> tskQuestions){
		this.tskQuestions = tskQuestions;
	}
}
