/*
 * Lesson section item of the LEI plain text type that holds one text string, which stays null
 * until it is set.
 */
package com.syrarel.umooctea.model.view;

public class LessonLEIPlainTextItem extends LessonSectionItem {

    private String mText;

    public LessonLEIPlainTextItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_TEXT);
    }


    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
