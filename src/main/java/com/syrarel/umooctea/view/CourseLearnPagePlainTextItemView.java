package com.syrarel.umooctea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.syrarel.umooctea.model.view.LessonLEIPlainTextItem;
import com.syrarel.umooctea.util.StyleUtil;

/**
 * Draws the item's text as a plain paragraph. Also the base of the LEI plain text and think
 * views, which carry the same text item.
 */
public class CourseLearnPagePlainTextItemView extends CourseLearnPageItemView {

    protected HightlightTextView mTextView;

    public CourseLearnPagePlainTextItemView(Context context) {
        super(context);
    }

    public CourseLearnPagePlainTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);
        mTextView = addTextView(((LessonLEIPlainTextItem) getLessonSectionItem()).getText());
    }

    /**
     * Adds one paragraph in the learn-page text style and returns it.
     */
    protected HightlightTextView addTextView(CharSequence text) {
        HightlightTextView textTextView = new HightlightTextView(mContext);
        textTextView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
        textTextView.setText(text);
        textTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        textTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        textTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LinearLayout.LayoutParams textTextViewLayoutParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        textTextViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
        textTextView.setLayoutParams(textTextViewLayoutParam);
        // A tapped word goes to the page, which shows it if it is a glossary term.
        textTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
            @Override
            public void onGlossaryHighlighted(HightlightTextView view, String word) {
                if (mCourseLearnPageItemViewCallback != null) {
                    mCourseLearnPageItemViewCallback.onClickGlossary(CourseLearnPagePlainTextItemView.this, word);
                }
            }
        });
        addView(textTextView);
        return textTextView;
    }
}
