/*
 * Statement-test content item holding a note, a list of statement texts, and integer lists for the
 * expected answers and the selections made. The constructor fixes its type to 11, the
 * statement-test constant.
 */
package com.syrarel.umooctea.model.view;

import java.util.ArrayList;

public class LessonStatementTestItem extends LessonSectionItem {
    private String mNote;
    private ArrayList<String> mStatements;
    /**
     * Answers and selections are separate lists; nothing here keeps their sizes in step with the
     * statements, and each one stays null until it is set.
     */
    private ArrayList<Integer> mAnswers;
    private ArrayList<Integer> mSelections;

    public LessonStatementTestItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_TEST_STATEMENT);
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    public ArrayList<String> getStatements() {
        return mStatements;
    }

    public void setStatements(ArrayList<String> mStatements) {
        this.mStatements = mStatements;
    }

    public ArrayList<Integer> getAnswers() {
        return mAnswers;
    }

    public void setAnswers(ArrayList<Integer> mAnswers) {
        this.mAnswers = mAnswers;
    }

    public ArrayList<Integer> getSelections() {
        return mSelections;
    }

    public void setSelections(ArrayList<Integer> mSelections) {
        this.mSelections = mSelections;
    }

}
