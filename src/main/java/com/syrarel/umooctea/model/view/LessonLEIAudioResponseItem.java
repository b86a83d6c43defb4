/*
 * Lesson section item of the LEI audio response type that holds a list of LessonLEIAudioResponse
 * entries. The setter stores the given list itself, and the list stays null until it is set.
 */
package com.syrarel.umooctea.model.view;

import java.util.ArrayList;

public class LessonLEIAudioResponseItem extends LessonSectionItem {

	private ArrayList<LessonLEIAudioResponse> mResponses;

	public LessonLEIAudioResponseItem() {
		super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE);
	}


	public ArrayList<LessonLEIAudioResponse> getResponses() {
		return mResponses;
	}

	public void setResponses(ArrayList<LessonLEIAudioResponse> responses) {
		mResponses = responses;
	}
}
