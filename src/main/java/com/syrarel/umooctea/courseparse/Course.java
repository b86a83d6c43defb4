/*
 * Holds a parsed course: descriptive fields, dates and scores, plus its lessons and glossary
 * entries, and is Serializable so it can be passed or stored whole. getPageSize totals sections
 * across lessons, and getLesson looks up a lesson by numeric id. Both give an empty result (0 or
 * null) when no lesson list has been set.
 */
package com.syrarel.umooctea.courseparse;

import com.syrarel.umooctea.entity.Glossary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Course implements Serializable{
	private String mId;
	private int mIndex;
	private String mTitle;
	private String mType;
	private String mIntroduction;
	private String mObjective;
	private int mValidity;
	private int mMintime, mMinratio,mPassmark;
	private int mCommentCount;
	private String mCover;
	private int mPercentage, mScore;
	private Date mCreateDate, mExpireDate, mCompleteDate;
	/**
	 * Null until setLessons is called; getLessons returns this list itself.
	 */
	private ArrayList<Lesson> mLessons;
	private ArrayList<Glossary> mGlossaries;
	/**
	 * Counts sections, not lessons: two lessons with 3 and 5 sections give 8. Every lesson in the
	 * list must have a non-null section list, because size() is called on each one.
	 */
	public  int getPageSize(){
		int _pageSize = 0;
		if(mLessons != null){
			for(int i =0;i<mLessons.size();i++){
				_pageSize +=mLessons.get(i).getSections().size();
			}
		}
		return _pageSize;
	}
	
	public String getId() {
		return mId;
	}
	public void setId(String id) {
		mId = id;
	}
	public int getIndex() {
		return mIndex;
	}
	public void setIndex(int index) {
		mIndex = index;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	public String getType() {
		return mType;
	}
	public void setType(String type) {
		mType = type;
	}
	public String getIntroduction() {
		return mIntroduction;
	}
	public void setIntroduction(String introduction) {
		mIntroduction = introduction;
	}
	public String getObjective() {
		return mObjective;
	}
	public void setObjective(String objective) {
		mObjective = objective;
	}
	public int getValidity() {
		return mValidity;
	}
	public void setValidity(int validity) {
		mValidity = validity;
	}
	public int getMintime() {
		return mMintime;
	}
	public void setMintime(int mintime) {
		mMintime = mintime;
	}
	public int getMinratio() {
		return mMinratio;
	}
	public void setMinratio(int minratio) {
		mMinratio = minratio;
	}
	public int getPassmark() {
		return mPassmark;
	}
	public void setPassmark(int passmark) {
		mPassmark = passmark;
	}
	public int getCommentCount() {
		return mCommentCount;
	}
	public void setCommentCount(int commentCount) {
		mCommentCount = commentCount;
	}
	public String getCover() {
		return mCover;
	}
	public void setCover(String cover) {
		mCover = cover;
	}
	public int getPercentage() {
		return mPercentage;
	}
	public void setPercentage(int percentage) {
		mPercentage = percentage;
	}
	public int getScore() {
		return mScore;
	}
	public void setScore(int score) {
		mScore = score;
	}
	public Date getCreateDate() {
		return mCreateDate;
	}
	public void setCreateDate(Date createDate) {
		mCreateDate = createDate;
	}
	public Date getExpireDate() {
		return mExpireDate;
	}
	public void setExpireDate(Date expireDate) {
		mExpireDate = expireDate;
	}
	public Date getCompleteDate() {
		return mCompleteDate;
	}
	public void setCompleteDate(Date completeDate) {
		mCompleteDate = completeDate;
	}
	public ArrayList<Lesson> getLessons() {
		return mLessons;
	}
	public void setLessons(ArrayList<Lesson> lessons) {
		mLessons = lessons;
	}
	public ArrayList<Glossary> getGlossaries() {
		return mGlossaries;
	}
	public void setGlossaries(ArrayList<Glossary> glossaries) {
		mGlossaries = glossaries;
	}
	
	/**
	 * Lesson ids are strings, so each one is parsed with Integer.valueOf and unboxed for the
	 * comparison. A lesson id that is null or not numeric throws NumberFormatException instead of
	 * being skipped. The first match wins, and the result is null when nothing matches or lessons
	 * were never set.
	 */
	public Lesson getLesson(int id) {
		if (mLessons != null) {
			for (Lesson lesson : mLessons) {
				if (id == Integer.valueOf(lesson.getId())) {
					return lesson;
				}
			}
		}
		return null;
	}
}
