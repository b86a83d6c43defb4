/*
 * Video content item holding a video string and a cover string; the constructor fixes its type to
 * the video constant, 8.
 */
package com.syrarel.umooctea.model.view;

public class LessonVideoItem extends LessonSectionItem {
    private String mVideo;
    private String mCover;

    public LessonVideoItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_VIDEO);
    }

    public String getVideo() {
        return mVideo;
    }

    public void setVideo(String mVideo) {
        this.mVideo = mVideo;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String mCover) {
        this.mCover = mCover;
    }

}
