/*
 * A plain holder for one practice question's id, the answer given and the score it earned, read
 * and written through paired getters and setters that do no checks.
 */
package com.syrarel.umooctea.record.model;

/**
 * The answer given to one practice question and the score it earned.
 */
public class Question {

    private int mQuestionID;
    private String mAnswer;
    private int mQuestioniScore;

    public int getQuestionID() {
        return mQuestionID;
    }

    public void setQuestionID(int questionID) {
        mQuestionID = questionID;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }

    public int getQuestioniScore() {
        return mQuestioniScore;
    }

    public void setQuestioniScore(int questioniScore) {
        mQuestioniScore = questioniScore;
    }
}
