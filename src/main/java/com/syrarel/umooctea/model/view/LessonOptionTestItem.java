package com.syrarel.umooctea.model.view;

import java.util.ArrayList;

/**
 * Lesson section item of the option test type that holds the question, its options, answers and
 * selections as Integer lists, feedback, and submitted and passed flags. The two flags start false
 * and change only through their setters. The lists and strings stay null until they are set, and
 * the list setters store the caller's lists without copying them.
 */
public class LessonOptionTestItem extends LessonSectionItem {

    private String mQuestion;
    private ArrayList<String> mOptions;
    private ArrayList<Integer> mAnswers;
    private boolean mSubmited;
    private boolean mPassed;
    /**
     * This field has package access, unlike the private fields around it, so other classes in this
     * package can read or write it without the accessors.
     */
    String mFeedback;
    private ArrayList<Integer> mSelections;

    public LessonOptionTestItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_TEST_OPTION);

    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public ArrayList<String> getOptions() {
        return mOptions;
    }

    public void setOptions(ArrayList<String> options) {
        mOptions = options;
    }

    public ArrayList<Integer> getAnswers() {
        return mAnswers;
    }

    public void setAnswers(ArrayList<Integer> answers) {
        mAnswers = answers;
    }

    public String getFeedback() {
        return mFeedback;
    }

    public void setFeedback(String feedback) {
        mFeedback = feedback;
    }

    public ArrayList<Integer> getSelections() {
        return mSelections;
    }

    public void setSelections(ArrayList<Integer> selections) {
        mSelections = selections;
    }

    public boolean isSubmited() {
        return mSubmited;
    }

    public void setSubmited(boolean submited) {
        mSubmited = submited;
    }

    public boolean isPassed() {
        return mPassed;
    }

    public void setPassed(boolean passed) {
        mPassed = passed;
    }
}
