package com.syrarel.umooctea.model.view;

/**
 * Plain text section with type code 16, unique among these item classes.
 */
public class LessonLEIPlainTextItem extends LessonSectionItem {

    private String mText;

    public LessonLEIPlainTextItem() {
        super(16);
    }


    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
