package com.syrarel.umooctea.model.view;

import java.io.Serializable;

/**
 * One entry of an audio-text section: an audio file and the text read in it.
 */
public class LessonLEIAudioText implements Serializable {

	private String mAudio;
	private String mText;

	public String getAudio() {
		return mAudio;
	}

	public void setAudio(String audio) {
		mAudio = audio;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}
}
