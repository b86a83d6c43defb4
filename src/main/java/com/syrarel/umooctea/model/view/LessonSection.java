/*
 * Serializable view model for one lesson section: its title, audio, content items and study
 * statistics such as time, score, progress and record and practice counts. A section can hold its
 * own pages, each another LessonSection, which getPage looks up by id. pageSize is a separate
 * counter that only setPageSize and addPageSize change, so it need not match the number of entries
 * in the pages list.
 */
package com.syrarel.umooctea.model.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class LessonSection implements Serializable {
    /**
     * Fixed stream version; changing it makes instances serialized with the old value fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private int mIndex; // 序号
    private String mTitle;
    private String mAudio;
    /**
     * Stays null until setItems is called; getItems returns this same list object, so changes made
     * through the getter affect the section.
     */
    private ArrayList<LessonSectionItem> mItems;
    private long mStudyTime;
    private int mRecordCount;
    private int mActivityID;
    private float mScore;
    private int mProgress;
    private int mPracticeCount;
    private boolean mIsPracticeSection;
    private boolean mSubmited;
    private int type;
    private int mPageType;
    /**
     * Starts at 0 and is only changed by setPageSize or addPageSize, never from mPages.
     */
    private int pageSize = 0;
    /* activity内page集合 */
    private ArrayList<LessonSection> mPages;

    public int getPageType() {
		return mPageType;
	}

	public void setPageType(int mPageType) {
		this.mPageType = mPageType;
	}

	public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSubmited() {
        return mSubmited;
    }

    public void setSubmited(boolean submited) {
        mSubmited = submited;
    }

    public boolean isIsPracticeSection() {
        return mIsPracticeSection;
    }

    public void setIsPracticeSection(boolean isPracticeSection) {
        mIsPracticeSection = isPracticeSection;
    }

    public ArrayList<LessonSection> getPages() {
        return mPages;
    }

    public void setPages(ArrayList<LessonSection> pages) {
        mPages = pages;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRecordCount() {
        return mRecordCount;
    }

    public void setRecordCount(int recordCount) {
        mRecordCount = recordCount;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        mAudio = audio;
    }

    public ArrayList<LessonSectionItem> getItems() {
        return mItems;
    }

    public void setItems(ArrayList<LessonSectionItem> items) {
        mItems = items;
    }

    public long getmStudyTime() {
        return mStudyTime;
    }

    public void setmStudyTime(long mStudyTime) {
        this.mStudyTime = mStudyTime;
    }

    public int getmActivityID() {
        return mActivityID;
    }

    public void setmActivityID(int mActivityID) {
        this.mActivityID = mActivityID;
    }

    public float getmScore() {
        return mScore;
    }

    public void setmScore(float mScore) {
        this.mScore = mScore;
    }

    public int getmProgress() {
        return mProgress;
    }

    public void setmProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    public int getPracticeCount() {
        return mPracticeCount;
    }

    public void setPracticeCount(int practiceCount) {
        mPracticeCount = practiceCount;
    }

    public void setPageSize(int size) {
        this.pageSize = size;
    }
    /**
     * Adds one per call, so three calls starting from 0 give 3.
     */
    public void addPageSize() {
        this.pageSize++;
    }

    public int getPageSize() {
        return pageSize;
    }


    /**
     * 通过id获取page
     */
    public LessonSection getPage(int id) {
        // Scans the pages in list order and returns the first one whose id matches, so with
        // duplicate ids the earlier page wins; a null page list is treated like an empty one.
        if (mPages != null) {
            Iterator<LessonSection> iterator = mPages.iterator();
            while (iterator.hasNext()) {
                LessonSection page = iterator.next();
                if (page.getId() == id) {
                    return page;
                }
            }
        }
        // Null means either no pages were set or none has the requested id, so callers must check
        // before use.
        return null;
    }

}
