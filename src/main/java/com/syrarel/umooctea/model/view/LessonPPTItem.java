/*
 * Lesson section item of the PPT type that holds a video string, an image string and a next flag.
 * The strings stay null until they are set. The flag starts false and changes only through
 * setNext.
 */
package com.syrarel.umooctea.model.view;

public class LessonPPTItem extends LessonSectionItem {

    private String mVideo;
    private String mImage;
    private boolean mNext;


    public LessonPPTItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_PPT);
    }


    public String getVideo() {
        return mVideo;
    }

    public void setVideo(String video) {
        mVideo = video;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public boolean isNext() {
        return mNext;
    }

    public void setNext(boolean next) {
        mNext = next;
    }


}
