/*
 * Lesson section item of the important text type that holds one text string, which stays null
 * until it is set.
 */
package com.syrarel.umooctea.model.view;

public class LessonImportantTextItem extends LessonSectionItem {

    private String mText;

    public LessonImportantTextItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT);
    }


    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
