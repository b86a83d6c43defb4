package com.syrarel.umooctea.model.view;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable role-play dialog line that holds an int speaker, an int duration, a video string, a
 * list of help scripts, a transcript and a record string. The ints default to 0 and the other
 * fields stay null until they are set. The help script setter keeps the caller's list without
 * copying it.
 */
public class LessonLEIRolePlayDialog implements Serializable {

	private int mSpeaker;
	private int mDuration;
	private String mVideo;
	private ArrayList<String> mHelpscripts;
	private String mTranscript;
	private String mRecord;

	public int getSpeaker() {
		return mSpeaker;
	}

	public void setSpeaker(int speaker) {
		mSpeaker = speaker;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public String getVideo() {
		return mVideo;
	}

	public void setVideo(String video) {
		mVideo = video;
	}

	public ArrayList<String> getHelpscripts() {
		return mHelpscripts;
	}

	public void setHelpscripts(ArrayList<String> helpscripts) {
		mHelpscripts = helpscripts;
	}

	public String getTranscript() {
		return mTranscript;
	}

	public void setTranscript(String transcript) {
		mTranscript = transcript;
	}

	public String getRecord() {
		return mRecord;
	}

	public void setRecord(String record) {
		mRecord = record;
	}

}
