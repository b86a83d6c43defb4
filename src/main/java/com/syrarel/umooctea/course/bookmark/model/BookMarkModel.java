/*
 * One row of the bookmark table, marking a single page by its course, lesson, section and page
 * ids, together with the time it was made and a sync flag.
 */
package com.syrarel.umooctea.course.bookmark.model;

import java.util.Date;

/**
 * A page bookmark (xUtils table). sync is 1 once the bookmark is on the server.
 */
public class BookMarkModel {

    /**
     * xUtils treats a field named id as the table's key, which delete uses to find the row.
     */
    private int id;
    /**
     * BookmarkDao.findOne matches on all four page ids together, and findByCourseId matches on
     * courseId alone.
     */
    private int courseId;
    private int lessonId;
    private int sectionId;
    private int pageId;
    private Date date;
    /**
     * Stays 0, the int default, until set.
     */
    private int sync;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public int getLessonId() {
        return lessonId;
    }

    public void setLessonId(int lessonId) {
        this.lessonId = lessonId;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }
}
