package com.syrarel.umooctea.view;

import android.content.Context;

/**
 * Type 16: the LEI plain text, drawn like the plain text item.
 */
public class CourseLearnPageLEIPlainTextItemView extends CourseLearnPagePlainTextItemView {

    public CourseLearnPageLEIPlainTextItemView(Context context) {
        super(context);
    }
}
