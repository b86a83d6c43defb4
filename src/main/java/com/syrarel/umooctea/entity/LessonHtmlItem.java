package com.syrarel.umooctea.entity;

import com.syrarel.umooctea.model.view.LessonSectionItem;

/**
 * HTML section with type code 12; the "url" holds the HTML markup itself.
 */
public class LessonHtmlItem extends LessonSectionItem {

    private String mHtmlUrl;

    public LessonHtmlItem() {
        super(LESSON_SECTION_ITEM_TYPE_HTML);
    }

    public String getHtmlUrl() {
        return mHtmlUrl;
    }

    public void setHtmlUrl(String htmlUrl) {
        mHtmlUrl = htmlUrl;
    }
}
