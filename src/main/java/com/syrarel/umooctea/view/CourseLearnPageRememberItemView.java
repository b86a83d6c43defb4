/*
 * Builds a note box in a vertical layout: a bold fixed title over the item's text, both made by
 * the inherited addTextView, on a grey background, with padding that joins the two into one block.
 * The body text view, not the title, is stored in the inherited mTextView field.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import com.syrarel.umooctea.model.view.LessonRememberTextItem;
import com.syrarel.umooctea.util.StyleUtil;

/**
 * Type 5: a "记住" box, a bold title over the item's text, on grey like the example and
 * important boxes.
 */
public class CourseLearnPageRememberItemView extends CourseLearnPagePlainTextItemView {

    public CourseLearnPageRememberItemView(Context context) {
        super(context);
    }

    @Override
    protected void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xffe1e1e1);
        HightlightTextView titleTextView = addTextView("记住");
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        // The bottom padding is 0 so the title sits directly on the body text, whose own top
        // padding supplies the gap.
        titleTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), 0);
        // The cast requires the section item to be a LessonRememberTextItem; any other type throws
        // ClassCastException here.
        mTextView = addTextView(((LessonRememberTextItem) getLessonSectionItem()).getText());
        mTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
    }
}
