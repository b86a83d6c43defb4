/*
 * Lesson section item of the example text type that holds one text string, which stays null until
 * it is set.
 */
package com.syrarel.umooctea.model.view;

public class LessonExampleTextItem extends LessonSectionItem {
    private String mText;

    public LessonExampleTextItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT);
    }


    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
