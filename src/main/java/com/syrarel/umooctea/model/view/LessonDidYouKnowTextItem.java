/*
 * Lesson section item of the did-you-know text type that holds one text string, which stays null
 * until it is set.
 */
package com.syrarel.umooctea.model.view;

public class LessonDidYouKnowTextItem extends LessonSectionItem {
    private String mText;

    public LessonDidYouKnowTextItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_DIDYOUKNOW_TEXT);
    }


    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
