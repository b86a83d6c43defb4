/*
 * An xUtils table row holding one page's study state, located by course, lesson, section and page
 * ids. The page's own score, completion and study time sit beside section-level counterparts on
 * the same row. Three JSON strings carry per-item detail, and they are stored as opaque text.
 * Every field is a plain get/set with no checks, so keeping the section values and the JSON
 * consistent is up to the code that writes them.
 */
package com.syrarel.umooctea.record.table;

import com.lidroid.xutils.db.annotation.Table;

/**
 * One page's study record (xUtils table). Column names equal the field names, which the DAOs use
 * in their queries. record: JSON of audio-response recordings, answerRecord: JSON of practice
 * answers, videoRecord: JSON of watched videos.
 */
@Table(name = "s_studyrecord_tab")
public class StudyRecord {

    private int id;
    /**
     * These four ids locate the row. Because column names follow field names, renaming any field
     * also renames its column and breaks the queries that use it.
     */
    private int courseID;
    private int lessonID;
    private int sectionID;
    private int pageID;
    /**
     * Page-level values. sectionScore, sectionComplete and sectionStudyTime below hold the
     * section's counterparts on the same row.
     */
    private int studyTime;
    private int score;
    private int complete;
    private int sectionScore;
    private int sectionComplete;
    private int sectionStudyTime;
    /**
     * Written by the audio-response view as a JSON array of {"index","recordedCount","score"}
     * entries, one per response. Null or empty means nothing has been recorded yet.
     */
    private String record;
    private String answerRecord;
    private String videoRecord;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCourseID() {
        return courseID;
    }

    public void setCourseID(int courseID) {
        this.courseID = courseID;
    }

    public int getLessonID() {
        return lessonID;
    }

    public void setLessonID(int lessonID) {
        this.lessonID = lessonID;
    }

    public int getSectionID() {
        return sectionID;
    }

    public void setSectionID(int sectionID) {
        this.sectionID = sectionID;
    }

    public int getPageID() {
        return pageID;
    }

    public void setPageID(int pageID) {
        this.pageID = pageID;
    }

    public int getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(int studyTime) {
        this.studyTime = studyTime;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public int getSectionScore() {
        return sectionScore;
    }

    public void setSectionScore(int sectionScore) {
        this.sectionScore = sectionScore;
    }

    public int getSectionComplete() {
        return sectionComplete;
    }

    public void setSectionComplete(int sectionComplete) {
        this.sectionComplete = sectionComplete;
    }

    public int getSectionStudyTime() {
        return sectionStudyTime;
    }

    public void setSectionStudyTime(int sectionStudyTime) {
        this.sectionStudyTime = sectionStudyTime;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public String getAnswerRecord() {
        return answerRecord;
    }

    public void setAnswerRecord(String answerRecord) {
        this.answerRecord = answerRecord;
    }

    public String getVideoRecord() {
        return videoRecord;
    }

    public void setVideoRecord(String videoRecord) {
        this.videoRecord = videoRecord;
    }
}
