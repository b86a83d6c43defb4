/*
 * Lesson section item of the LEI video type that holds four strings: a direction, a video
 * reference, a cover and a transcript. All four stay null until their setters are called.
 */
package com.syrarel.umooctea.model.view;

public class LessonLEIVideoItem extends LessonSectionItem {

	private String mDirection;
	private String mVideo;
	private String mCover;
	private String mTranscript;

	public LessonLEIVideoItem() {
		super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_VIDEO);

	}

	public String getDirection() {
		return mDirection;
	}

	public void setDirection(String direction) {
		mDirection = direction;
	}

	public String getVideo() {
		return mVideo;
	}

	public void setVideo(String video) {
		mVideo = video;
	}

	public String getCover() {
		return mCover;
	}

	public void setCover(String cover) {
		mCover = cover;
	}

	public String getTranscript() {
		return mTranscript;
	}

	public void setTranscript(String transcript) {
		mTranscript = transcript;
	}
}
