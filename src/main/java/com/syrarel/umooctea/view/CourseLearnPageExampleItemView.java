/*
 * Builds one "example" block of a lesson page: it sets a grey background, then adds an example
 * banner image and, below it, the item's text, both with the learn-page side margins. Every
 * colour, size and spacing except the background comes from StyleUtil.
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
import com.syrarel.umooctea.model.view.LessonExampleTextItem;
import com.syrarel.umooctea.util.StyleUtil;

@SuppressLint("NewApi")
public class CourseLearnPageExampleItemView extends CourseLearnPageItemView {

    public CourseLearnPageExampleItemView(Context context) {
        super(context);
    }

    public CourseLearnPageExampleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);
        // The item must be a LessonExampleTextItem, or this cast throws while the view is being
        // laid out.
        LessonExampleTextItem textItem = (LessonExampleTextItem) getLessonSectionItem();

        setBackgroundColor(0xffe1e1e1);

        ImageView titleImageView = new ImageView(mContext);
        // With FIT_XY the banner fills its full margin-limited width and its height follows
        // WRAP_CONTENT, so the image can be distorted.
        titleImageView.setScaleType(ScaleType.FIT_XY);
        titleImageView.setImageResource(R.drawable.course_learn_example);
        LinearLayout.LayoutParams titleImageViewlayoutParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        
        titleImageViewlayoutParam.gravity = Gravity.TOP;
        titleImageViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
        titleImageView.setLayoutParams(titleImageViewlayoutParam);
        addView(titleImageView);

        HightlightTextView textTextView = new HightlightTextView(mContext);
        // The line spacing is a fixed extra added to each line, with the multiplier left at 1.0.
        textTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
        textTextView.setText(textItem.getText());
        textTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        textTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        // The text is vertically centred and left-aligned within its own bounds. Because the
        // height is WRAP_CONTENT, the vertical centring only shows if the view is taller than its
        // text.
        textTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LinearLayout.LayoutParams textTextViewLayoutParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        textTextViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
        textTextView.setLayoutParams(textTextViewLayoutParam);
        // The same spacing value is used for padding on all four sides, which keeps the text off
        // the edges of its view.
        textTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing());
        addView(textTextView);
    }
}
