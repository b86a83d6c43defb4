package com.syrarel.umooctea.record.model;

/**
 * Summed study values of a course, lesson, section or page. calc turns the sums into a
 * percentage of completed pages and a mean score per page.
 */
public class LearnProgress {

    private int completePageSize;
    private int score;
    private int studyTime;
    private int progress;
    private int pageCount;

    public void calc(int total) {
        pageCount = total;
        progress = total > 0 ? Math.min(100, completePageSize * 100 / total) : 0;
    }

    public int getProgress() {
        return progress;
    }

    public int getCompletePageSize() {
        return completePageSize;
    }

    public void setCompletePageSize(int completePageSize) {
        this.completePageSize = completePageSize;
    }

    public int getScore() {
        return pageCount > 0 ? score / pageCount : score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(int studyTime) {
        this.studyTime = studyTime;
    }
}
