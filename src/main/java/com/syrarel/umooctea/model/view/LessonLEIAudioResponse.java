package com.syrarel.umooctea.model.view;

import java.io.Serializable;

/**
 * Serializable holder for one audio response. It stores six strings (audio, playback, model, text,
 * record and prototype) and an int type that defaults to 0. It can be written or passed as a
 * serialized object, while the string fields stay null until they are set.
 */
public class LessonLEIAudioResponse implements Serializable	{

	private String mAudio;
	private String mPlayback;
	private String mModel;
	private String mText;
	private String mRecord;
	private String mPrototype;
    private int mType;

	public String getAudio() {
		return mAudio;
	}
	public void setAudio(String audio) {
		mAudio = audio;
	}
	public String getPlayback() {
		return mPlayback;
	}
	public void setPlayback(String playback) {
		mPlayback = playback;
	}
	public String getModel() {
		return mModel;
	}
	public void setModel(String model) {
		mModel = model;
	}
	public String getText() {
		return mText;
	}
	public void setText(String text) {
		mText = text;
	}
	public String getRecord() {
		return mRecord;
	}
	public void setRecord(String record) {
		mRecord = record;
	}
	public String getPrototype() {
		return mPrototype;
	}
	/**
	 * The parameter has the same name as the field, so this is needed to assign the field instead
	 * of the parameter.
	 */
	public void setPrototype(String mPrototype) {
		this.mPrototype = mPrototype;
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}
}
