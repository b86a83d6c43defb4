/*
 * Serializable holder of a class id, that class's score line and whether answers are shown, with
 * plain getters and setters.
 */
package com.syrarel.umooctea.entity;

import java.io.Serializable;

/**
 * A class's score line and answer display setting for one course.
 */
public class ClassConfig implements Serializable {

	/**
	 * A fixed serial version keeps stored or passed instances readable as long as the fields stay
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private int classID;
	private int scoreLine;
	private boolean displayAnswer;

	public int getClassID() {
		return classID;
	}

	public void setClassID(int classID) {
		this.classID = classID;
	}

	public int getScoreLine() {
		return scoreLine;
	}

	public void setScoreLine(int scoreLine) {
		this.scoreLine = scoreLine;
	}

	public boolean isDisplayAnswer() {
		return displayAnswer;
	}

	public void setDisplayAnswer(boolean displayAnswer) {
		this.displayAnswer = displayAnswer;
	}
}
