/*
 * Lesson section item of the remember text type that holds one text string, which stays null until
 * it is set.
 */
package com.syrarel.umooctea.model.view;

public class LessonRememberTextItem extends LessonSectionItem {
    private String mText;

    public LessonRememberTextItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_REMEMBER_TEXT);
    }


    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
