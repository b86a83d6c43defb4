package com.syrarel.umooctea.entity;

import com.syrarel.umooctea.model.view.LessonSectionItem;

/**
 * Flash section with type code 13; only a notice is shown for it.
 */
public class LessonFlashItem extends LessonSectionItem {

    private String mFlashUrl;

    public LessonFlashItem() {
        super(LESSON_SECTION_ITEM_TYPE_FLASH);
    }

    public void setFlashUrl(String flashUrl) {
        mFlashUrl = flashUrl;
    }
}
