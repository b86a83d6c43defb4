/*
 * Abstract base for the content items inside a lesson section, each tagged with an integer type
 * from the constants below. A subclass fixes its type by passing a constant to the constructor,
 * and there is no setter, so the type cannot change afterwards; index and id can be set freely.
 */
package com.syrarel.umooctea.model.view;

import java.io.Serializable;

public abstract class LessonSectionItem implements Serializable {
    /**
     * Values run from 0 to 13 and then from 16 to 24; 14 and 15 have no constant here.
     */
    public static final int LESSON_SECTION_ITEM_TYPE_NOTE_TEXT = 0;
    public static final int LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT = 1;
    public static final int LESSON_SECTION_ITEM_TYPE_THINK_TEXT = 2;
    public static final int LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT = 3;
    public static final int LESSON_SECTION_ITEM_TYPE_DIDYOUKNOW_TEXT = 4;
    public static final int LESSON_SECTION_ITEM_TYPE_REMEMBER_TEXT = 5;
    public static final int LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT = 6;
    public static final int LESSON_SECTION_ITEM_TYPE_IMAGE = 7;
    public static final int LESSON_SECTION_ITEM_TYPE_VIDEO = 8;
    public static final int LESSON_SECTION_ITEM_TYPE_PPT = 9;
    public static final int LESSON_SECTION_ITEM_TYPE_TEST_OPTION = 10;
    public static final int LESSON_SECTION_ITEM_TYPE_TEST_STATEMENT = 11;
    public static final int LESSON_SECTION_ITEM_TYPE_HTML = 12;
    public static final int LESSON_SECTION_ITEM_TYPE_FLASH = 13;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_TEXT = 16;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE = 17;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_AUDIO = 18;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_VIDEO = 19;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE = 20;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY = 21;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT = 22;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_READING = 23;
    public static final int LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_IMAGE = 24;

    /**
     * Protected, so subclasses can read it directly; within this class it is assigned only in the
     * constructor.
     */
    protected int mType;
    protected int mIndex;
    protected int id;

    public int getType() {
        return mType;
    }

    /**
     * Subclasses call this with their own constant; for example, the video item passes 8.
     */
    public LessonSectionItem(int type) {
        this.mType = type;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
