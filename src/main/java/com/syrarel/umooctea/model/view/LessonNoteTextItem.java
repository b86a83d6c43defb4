/*
 * Lesson section item of the note text type that holds one text string.
 */
package com.syrarel.umooctea.model.view;

public class LessonNoteTextItem extends LessonSectionItem {

    private String mText;

    public LessonNoteTextItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_NOTE_TEXT);
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * A text that was never set, or set to null, comes back as an empty string, so callers do not
     * get null.
     */
    public String getText() {
        if (mText == null)
            return "";
        return mText;
    }
}
