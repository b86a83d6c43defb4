/*
 * Describes one lesson of a course together with its download state: sections, a resource map,
 * byte counts, a progress value and a status taken from the DOWNLOAD_, EXTRACT_ and STATUS_
 * constants. getDownloadProgress derives a percentage from the resource map, and getSection finds
 * a section by integer id. The setters store values without checks, so status and progress hold
 * whatever callers set.
 */
package com.syrarel.umooctea.courseparse;

import com.syrarel.umooctea.model.view.LessonSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class Lesson implements Serializable {

    private String mId;
    private int mIndex;
    private Date expireDate;
    private String mTitle;
    private ArrayList<LessonSection> mSections;

    private String resourceDownloadLink;
    private String extract;
    /**
     * pageSize only grows, through addPageSize. It has no setter, so it stays 0 until pages are
     * counted.
     */
    private int progress, status, pageSize, lessonStatus;
    private long length, current;
    private float size;

    private boolean checked;// 是否选中
    public final static int DOWNLOAD_NO = 0;// 没有下载
    public final static int DOWNLOAD_FINISH = 1;// 下载完成
    public final static int DOWNLOAD_PROCESS = 2;// 下载中
    public final static int DOWNLOAD_PAUSE = 3;// 下载暂停
    public final static int DOWNLOAD_WAIT = 4;// 等待下载中
    public final static int EXTRACT_PROCESS = 5;// 课程解压中
    public final static int STATUS_DELETE = 6;// 已删除的课程
    public final static int STATUS_REDOWNLOAD = 7;//重新下载
    /**
     * Created lazily by its getter, so getLessonResourceMap never returns null.
     * setLessonResourceMap may still store null, which the next get replaces with an empty map.
     */
    private HashMap<String, String> lessonResourceMap;

    public void setLessonResourceMap(HashMap<String, String> lessonResourceMap) {
        this.lessonResourceMap = lessonResourceMap;
    }

    public HashMap<String, String> getLessonResourceMap() {
        if (lessonResourceMap == null) {
            lessonResourceMap = new HashMap<String, String>();
        }
        return lessonResourceMap;
    }

    public String getExtract() {
        return extract;
    }

    public void setExtract(String extract) {
        this.extract = extract;
    }

    public int getLessonStatus() {
        return lessonStatus;
    }

    public void setLessonStatus(int lessonStatus) {
        this.lessonStatus = lessonStatus;
    }

    public String getResourceDownloadLink() {
        return resourceDownloadLink;
    }

    public void setResourceDownloadLink(String resourceDownloadLink) {
        this.resourceDownloadLink = resourceDownloadLink;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void addPageSize() {
        pageSize++;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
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

    public ArrayList<LessonSection> getSections() {
        return mSections;
    }

    public void setSections(ArrayList<LessonSection> sections) {
        mSections = sections;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    /**
     * Returns the share of resource entries with a non-null value as a truncated percentage: 3
     * filled out of 4 gives 75, and 2 out of 3 gives 66.666, which the cast cuts to 66. An empty
     * map gives 0f/0f, which is NaN, and the int cast turns NaN into 0.
     */
    public synchronized int getDownloadProgress() {
        {
            HashMap<String, String> resourcemap = getLessonResourceMap();
            Iterator iter = resourcemap.keySet().iterator();
            int i = 0;
            while (iter.hasNext()) {
                String s = (String) iter.next();
                String v = resourcemap.get(s);
                if (v != null) {
                    i++;
                }
            }

            return (int) ((float) i / (float) resourcemap.size() * 100);
        }
    }


    /**
     * Compares ids directly as ints, unlike Course.getLesson, which parses string ids. Returns the
     * first match, or null when nothing matches or sections are unset.
     */
    public LessonSection getSection(int id) {
        if (mSections != null) {
            for (LessonSection section : mSections) {
                if (section.getId() == id) {
                    return section;
                }
            }
        }
        return null;
    }

}
