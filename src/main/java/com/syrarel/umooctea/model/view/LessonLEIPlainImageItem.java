/*
 * Lesson section item of the LEI plain image type that holds one image string, which stays null
 * until it is set.
 */
package com.syrarel.umooctea.model.view;

public class LessonLEIPlainImageItem extends LessonSectionItem {

    private String mImage;

    public LessonLEIPlainImageItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_IMAGE);
    }


    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }
}
