package com.syrarel.umooctea.model.view;

/**
 * Section item with type code 5, unique among these item classes.
 */
public class LessonRememberTextItem extends LessonSectionItem {
    private String mText;

    public LessonRememberTextItem() {
        super(5);
    }


    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
