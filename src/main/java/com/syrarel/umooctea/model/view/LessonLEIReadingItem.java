/*
 * Lesson section item of the LEI reading type that holds one text string, which stays null until
 * it is set.
 */
package com.syrarel.umooctea.model.view;

public class LessonLEIReadingItem extends LessonSectionItem {

	private String mText;

	public LessonLEIReadingItem() {
		super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_READING);

	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}
}
