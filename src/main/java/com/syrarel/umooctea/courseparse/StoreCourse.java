/*
 * Represents a course as listed and tracked on the device: store metadata such as title, cover,
 * price and links, a status from the COURSE_STATUS_ constants, and the learner's records, notes,
 * bookmarks and last-viewed pages. The parsed course structure is attached with setCourse, and
 * getSectionSize reads its lessons. The course type decides where page counts come from. Type 1 is
 * treated as a zip course, types 1 and 4 count sections, and other types use an incrementing
 * counter.
 */
package com.syrarel.umooctea.courseparse;

import com.syrarel.umooctea.entity.StoreCourseBookmark;
import com.syrarel.umooctea.entity.StoreCourseNote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StoreCourse implements Serializable {

    public static final int COURSE_STATUS_LOCKING = 0;
    public static final int COURSE_STATUS_READY_FOR_DOWNLOAD = 1;
    public static final int COURSE_STATUS_DOWNLOADING = 2;
    public static final int COURSE_STATUS_READY_FOR_LEARN = 3;
    public static final int COURSE_STATUS_UPDATE = 4;

    /**
     * A fixed serial version keeps serialized instances readable as long as the class keeps a
     * compatible shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * String fields start as empty strings rather than null, so getCover can call string methods
     * on its field without a null check.
     */
    private String mId = "";
    private int mIndex = 0;
    private String mTitle = "";
    private int mCourseType;
    private int mInUCC;
    private String mCode = "";
    private String mIntroduction = "";
    private String mObjective = "";
    private String mCover = "";
    private Date mLimit = null;
    private float mPrice = 0;
    private String mLink = "";
    private String mDownload = "";
    private String mExtract = "";
    private long mSize = 0;
    private int mProgress = 0;
    /**
     * Records, notes and the last-learn-page map are null until set. getNotes and getBookmarks
     * create empty containers on first use, but getRecords and getLastLearnPageIndex do not.
     */
    private HashMap<Integer, StoreCourseRecord> mRecords;
    private HashMap<Integer, ArrayList<StoreCourseNote>> mNotes;
    private ArrayList<StoreCourseBookmark> mBookmarks;
    private Course mCourse;
    private int mStatus;
    private String structModifyDate = "";
    /**
     * Counter increased by addPageSize. getPageSize reads it only for course types other than 1
     * and 4.
     */
    private int mPageSize = 0;
    private boolean zipCourse;
    private HashMap<String, Integer> mLastLearnPageIndex;
    /**
     * This class has a setter for the field but no getter.
     */
    private Date lastStudyDate;

    public void addPageSize() {
        mPageSize++;
    }

    /**
     * For course types 4 and 1 (zip, whose sections are its pages) this counts sections from the
     * parsed course and ignores the counter. Every other type returns the addPageSize counter,
     * which has no setter and only grows.
     */
    public int getPageSize() {
        if (mCourseType == 4 || mCourseType == 1) {
            return getSectionSize();
        }
        return mPageSize;
    }

    /**
     * Sums section counts over all lessons of the attached Course, skipping null lessons and
     * lessons without a section list. The result is 0 when no course or lesson list is attached.
     * For example, lessons with 2 and 4 sections plus one with null sections give 6.
     */
    public int getSectionSize() {

        int sectionsize = 0;
        if (mCourse != null) {
            List<Lesson> lessons = mCourse.getLessons();
            if (lessons != null) {
                for (Lesson lesson : lessons) {
                    if (lesson != null && lesson.getSections() != null) {
                        sectionsize += lesson.getSections().size();
                    }
                }
            }
        }

        return sectionsize;
    }

    public int getCourseType() {
        return mCourseType;
    }

    public void setCourseType(int mCourseType) {
        this.mCourseType = mCourseType;
    }

    public int getInUCC() {
        return mInUCC;
    }

    public void setInUCC(int mInUCC) {
        this.mInUCC = mInUCC;
    }

    public HashMap<String, Integer> getLastLearnPageIndex() {
        return mLastLearnPageIndex;
    }

    public void setLastLearnPageIndex(
            HashMap<String, Integer> mLastLearnPageIndex) {
        this.mLastLearnPageIndex = mLastLearnPageIndex;
    }

    public String getStructModifyDate() {
        return structModifyDate;
    }

    public void setStructModifyDate(String structModifyDate) {
        this.structModifyDate = structModifyDate;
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

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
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

    public String getCover() {
        if (mCover.startsWith("www.")) {
            mCover = "http://" + mCover;
        }
        return mCover;
    }

    public void setCover(String cover) {
        if (cover.startsWith("www.")) {
            mCover = "http://" + cover;
        } else {
            mCover = cover;
        }
    }

    public Date getLimit() {
        return mLimit;
    }

    public void setLimit(Date limit) {
        mLimit = limit;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float price) {
        mPrice = price;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getDownload() {
        return mDownload;
    }

    public void setDownload(String download) {
        mDownload = download;
    }

    public String getExtract() {
        return mExtract;
    }

    public void setExtract(String extract) {
        mExtract = extract;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public HashMap<Integer, StoreCourseRecord> getRecords() {
        return mRecords;
    }

    public void setRecords(HashMap<Integer, StoreCourseRecord> records) {
        mRecords = records;
    }

    public HashMap<Integer, ArrayList<StoreCourseNote>> getNotes() {
        if (mNotes == null) {
            mNotes = new HashMap<Integer, ArrayList<StoreCourseNote>>();
        }
        return mNotes;
    }

    public void setNotes(HashMap<Integer, ArrayList<StoreCourseNote>> notes) {
        mNotes = notes;
    }

    public ArrayList<StoreCourseBookmark> getBookmarks() {
        if (mBookmarks == null) {
            mBookmarks = new ArrayList<StoreCourseBookmark>();
        }
        return mBookmarks;
    }

    public void setBookmarks(ArrayList<StoreCourseBookmark> bookmarks) {
        mBookmarks = bookmarks;
    }


    public void setCourse(Course course) {
        mCourse = course;
    }

    public Course getCourse() {
        return mCourse;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Only type 1 counts as zip here, whereas getPageSize also counts sections for type 4.
     */
    public boolean isZipCourse() {
        if (mCourseType == 1)
            return true;
        return false;
    }


    public void setLastStudyDate(Date lastStudyDate) {
        this.lastStudyDate = lastStudyDate;
    }


}
