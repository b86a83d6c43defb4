/*
 * Serializable practice sub-question with its id, text, score, explanation text, type code,
 * options and right answer. The code only stores these values; nothing here checks the type code
 * against the options or the answer.
 */
package com.syrarel.umooctea.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A practice sub-question as sent by the server. Type: 1 single, 2 multi, 3 fill, 4 judge,
 * 5 essay, 12 matching.
 */
public class Question implements Serializable {

    private int mQuestionID;
    private String mContent;
    /**
     * A plain int, so fractional scores can't be held.
     */
    private int mScore;
    private String mAnswerJiex;
    /**
     * Any int is accepted; nothing here limits it to the codes listed above.
     */
    private int mType;
    /**
     * Null until setItems is called; nothing here fills it for types that have no options.
     */
    private List<QuestionItem> mItems;
    /**
     * One string whatever the type, so the format of a multi-answer or matching answer is set by
     * the code that fills and reads it.
     */
    private String mRightAnswer;

    public int getQuestionID() {
        return mQuestionID;
    }

    public void setQuestionID(int questionID) {
        mQuestionID = questionID;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public int getScore() {
        return mScore;
    }

    public void setScore(int score) {
        mScore = score;
    }

    public String getAnswerJiex() {
        return mAnswerJiex;
    }

    public void setAnswerJiex(String answerJiex) {
        mAnswerJiex = answerJiex;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public List<QuestionItem> getItems() {
        return mItems;
    }

    public void setItems(List<QuestionItem> items) {
        mItems = items;
    }

    public String getRightAnswer() {
        return mRightAnswer;
    }

    public void setRightAnswer(String rightAnswer) {
        mRightAnswer = rightAnswer;
    }
}
