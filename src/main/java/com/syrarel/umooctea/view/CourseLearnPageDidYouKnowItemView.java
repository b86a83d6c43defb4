/*
 * Builds one "did you know" block of a lesson page: when the base class hands it a section item,
 * it sets a grey background, stacks a full-width banner image above the item's text, and gives
 * both the same side margins. All text styling comes from StyleUtil, so this block matches the
 * other text blocks on the page.
 */
package com.syrarel.umooctea.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.model.view.LessonDidYouKnowTextItem;
import com.syrarel.umooctea.util.StyleUtil;

@SuppressLint({ "NewApi", "InflateParams", "ClickableViewAccessibility" })
public class CourseLearnPageDidYouKnowItemView extends CourseLearnPageItemView {

    public CourseLearnPageDidYouKnowItemView(Context context) {
        super(context);
    }

    public CourseLearnPageDidYouKnowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);

        // The cast assumes that the item passed to setLessonSectionItem is a
        // LessonDidYouKnowTextItem; any other type throws ClassCastException here, during layout.
        LessonDidYouKnowTextItem textItem = (LessonDidYouKnowTextItem) getLessonSectionItem();

        // This is an ARGB value with full alpha, so the block fully covers whatever lies behind
        // it.
        setBackgroundColor(0xffe1e1e1);

        ImageView titleImageView = new ImageView(mContext);
        titleImageView.setImageResource(R.drawable.course_learn_didyouknow);
        // FIT_XY stretches the banner to the width it gets from MATCH_PARENT minus the side
        // margins, and it does not keep the image's aspect ratio.
        titleImageView.setScaleType(ScaleType.FIT_XY);
        
        LinearLayout.LayoutParams titleImageViewlayoutParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        titleImageViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
        titleImageView.setLayoutParams(titleImageViewlayoutParam);
        addView(titleImageView);

        HightlightTextView textTextView = new HightlightTextView(mContext);
        // The line-spacing call adds a fixed extra amount between lines and keeps the multiplier
        // at 1.0, so each line is the font's own height plus that amount.
        textTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
        textTextView.setText(textItem.getText());
        textTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        textTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        textTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LinearLayout.LayoutParams textTextViewLayoutParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        textTextViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
        textTextView.setLayoutParams(textTextViewLayoutParam);
        // The padding insets the text from the edges of its own view on all four sides, inside the
        // side margins set above.
        textTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
        addView(textTextView);
    }
}
