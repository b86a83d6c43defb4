/*
 * Shows a reading passage as one paragraph on a light grey background, with the page spacing as
 * padding above and below. It reuses the plain text base's addTextView but takes the text from the
 * reading item.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.syrarel.umooctea.model.view.LessonLEIReadingItem;
import com.syrarel.umooctea.util.StyleUtil;

/**
 * Type 23: a reading passage, drawn as a text block on a light grey panel.
 */
public class CourseLearnPageLEIReadingItemView extends CourseLearnPagePlainTextItemView {

    public CourseLearnPageLEIReadingItemView(Context context) {
        super(context);
    }

    @Override
    protected void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xfff2f2f2);
        mTextView = addTextView(((LessonLEIReadingItem) getLessonSectionItem()).getText());
        mTextView.setPadding(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
    }
}
