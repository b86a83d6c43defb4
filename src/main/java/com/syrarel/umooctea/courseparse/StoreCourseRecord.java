/*
 * Serializable holder of one learning record: the last page, accumulated time, score, last access
 * time, a list of page numbers and a learned flag, all set and read through plain accessors.
 */
package com.syrarel.umooctea.courseparse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class StoreCourseRecord implements Serializable {
	/**
	 * Stays -1 until setLastPage is called, so it differs from any non-negative page value.
	 */
	private int mLastPage = -1;
	private long mTotalTime = 0;
	private int mScore = 0;
	private Date mLastTime;
	/**
	 * Null until setPages is called; getPages returns the stored list itself.
	 */
	private ArrayList<Integer> mPages;
	private boolean learned;


	public boolean isLearned() {
		return learned;
	}

	public void setLearned(boolean learned) {
		this.learned = learned;
	}

	public int getLastPage() {
		return mLastPage;
	}

	public void setLastPage(int lastPage) {
		mLastPage = lastPage;
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	public void setTotalTime(long totalTime) {
		mTotalTime = totalTime;
	}

	public int getScore() {
		return mScore;
	}

	public void setScore(int score) {
		mScore = score;
	}

	public Date getLastTime() {
		return mLastTime;
	}

	public void setLastTime(Date lastTime) {
		mLastTime = lastTime;
	}

	public ArrayList<Integer> getPages() {
		return mPages;
	}

	public void setPages(ArrayList<Integer> pages) {
		mPages = pages;
	}

}
