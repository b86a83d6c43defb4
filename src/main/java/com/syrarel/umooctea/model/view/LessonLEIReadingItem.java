package com.syrarel.umooctea.model.view;

/**
 * Reading section with type code 23, unique among these item classes.
 */
public class LessonLEIReadingItem extends LessonSectionItem {

	private String mText;

	public LessonLEIReadingItem() {
		super(23);

	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}
}
