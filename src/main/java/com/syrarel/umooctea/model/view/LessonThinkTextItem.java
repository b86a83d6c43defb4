package com.syrarel.umooctea.model.view;

/**
 * Think section with type code 2: a question text and an answer shown on demand.
 */
public class LessonThinkTextItem extends LessonLEIPlainTextItem {

    private String mAnswer;

    public LessonThinkTextItem() {
        mType = LESSON_SECTION_ITEM_TYPE_THINK_TEXT;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }
}
