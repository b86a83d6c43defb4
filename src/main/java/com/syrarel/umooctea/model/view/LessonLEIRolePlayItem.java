/*
 * Lesson section item of the LEI role-play type that holds a video, a cover, lists of speaker
 * names, speaker images and LessonLEIRolePlayDialog entries, and two ints for widget state. The
 * three lists are set one by one, and nothing here checks that their lengths match. Each setter
 * keeps the list it is given.
 */
package com.syrarel.umooctea.model.view;

import java.util.ArrayList;

public class LessonLEIRolePlayItem extends LessonSectionItem {

    private String mVideo;
    private String mCover;
    private ArrayList<String> mSpeakerNames;
    private ArrayList<String> mSpeakerImages;
    private ArrayList<LessonLEIRolePlayDialog> mSpeakerDialogs;
    //控件的状态
    private int mSpeaker = -1;

    /**
     * Also widget state, but it starts at 0, the int default.
     */
    private int mSelection;

    public LessonLEIRolePlayItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY);
    }


    public String getVideo() {
        return mVideo;
    }

    public void setVideo(String video) {
        mVideo = video;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String cover) {
        mCover = cover;
    }

    public ArrayList<String> getSpeakerNames() {
        return mSpeakerNames;
    }

    public void setSpeakerNames(ArrayList<String> speakerNames) {
        mSpeakerNames = speakerNames;
    }

    public ArrayList<String> getSpeakerImages() {
        return mSpeakerImages;
    }

    public void setSpeakerImages(ArrayList<String> speakerImages) {
        mSpeakerImages = speakerImages;
    }

    public ArrayList<LessonLEIRolePlayDialog> getSpeakerDialogs() {
        return mSpeakerDialogs;
    }

    public void setSpeakerDialogs(ArrayList<LessonLEIRolePlayDialog> speakerDialogs) {
        mSpeakerDialogs = speakerDialogs;
    }

    public void setSpeaker(int speaker) {
        mSpeaker = speaker;
    }

    public int getSpeaker() {
        return mSpeaker;
    }

    public int getSelection() {
        return mSelection;
    }

    public void setSelection(int selection) {
        mSelection = selection;
    }
}
