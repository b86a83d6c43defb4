package com.syrarel.umooctea.model.view;

/**
 * Plain text section with type code 1; same text holder as the LEI plain text item.
 */
public class LessonPlainTextItem extends LessonLEIPlainTextItem {

    public LessonPlainTextItem() {
        mType = LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT;
    }
}
