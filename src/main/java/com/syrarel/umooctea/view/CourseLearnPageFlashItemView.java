/*
 * Shows one fixed notice image, stretched to full width, in place of the lesson item's content. It
 * never reads the section item it is given.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.syrarel.umooctea.R;

public class CourseLearnPageFlashItemView extends CourseLearnPageItemView {

    public CourseLearnPageFlashItemView(Context context) {
        super(context);
    }

    @Override
    protected void onSectionItemLayout() {
        ImageView imageView = new ImageView(mContext);
        // LayoutParams here resolves to LinearLayout.LayoutParams, which is inherited through the
        // parent class, so it suits the addView below.
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        imageView.setScaleType(ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.flash_notice);
        addView(imageView);
    }
}
