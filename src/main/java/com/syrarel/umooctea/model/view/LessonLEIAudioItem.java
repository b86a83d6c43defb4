/*
 * Lesson section item of the LEI audio type that holds four strings: a direction, an audio
 * reference, a cover and a transcript. The constructor fixes the item type, and every field stays
 * null until its setter is called.
 */
package com.syrarel.umooctea.model.view;

public class LessonLEIAudioItem extends LessonSectionItem {

    private String mDirection;
    private String mAudio;
    private String mCover;
    private String mTranscript;

    public LessonLEIAudioItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_AUDIO);
    }


    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String direction) {
        mDirection = direction;
    }

    public String getAudio() {
        return mAudio;
    }

    public void setAudio(String audio) {
        mAudio = audio;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String cover) {
        mCover = cover;
    }

    public String getTranscript() {
        return mTranscript;
    }

    public void setTranscript(String transcript) {
        mTranscript = transcript;
    }
}
