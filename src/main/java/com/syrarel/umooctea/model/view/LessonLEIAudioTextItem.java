/*
 * Lesson section item of the LEI audio text type that holds a list of LessonLEIAudioText entries.
 * The setter keeps the list it is given, and the list stays null until it is set.
 */
package com.syrarel.umooctea.model.view;

import java.util.ArrayList;

public class LessonLEIAudioTextItem extends LessonSectionItem {

	private ArrayList<LessonLEIAudioText> mAudioTexts;

	public LessonLEIAudioTextItem() {
		super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT);

	}

	public ArrayList<LessonLEIAudioText> getAudioTexts() {
		return mAudioTexts;
	}

	public void setAudioTexts(ArrayList<LessonLEIAudioText> audioTexts) {
		mAudioTexts = audioTexts;
	}
}
