/*
 * Lesson section item of the image type that holds one image string, which stays null until it is
 * set.
 */
package com.syrarel.umooctea.model.view;

public class LessonImageItem extends LessonSectionItem {

    private String mImage;

    public LessonImageItem() {
        super(LessonSectionItem.LESSON_SECTION_ITEM_TYPE_IMAGE);
    }


    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }
}
