/*
 * Shows a question to think about, a blue link below it and a hidden answer under that. The view
 * never toggles the answer itself: the link hands this view to the listener set by the page, which
 * can read isAnswerDisplayed and call setAnswerDisplay. setAnswerDisplay changes both the answer's
 * visibility and the link's label.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.syrarel.umooctea.model.view.LessonThinkTextItem;

/**
 * Type 2: a question to think about. Tapping "查看答案" hands this view to the answer listener,
 * which shows or hides the answer.
 */
public class CourseLearnPageThinkItemView extends CourseLearnPagePlainTextItemView {

    private HightlightTextView mAnswerButton;
    private HightlightTextView mAnswerTextView;
    /**
     * Optional; when it is null, taps on the link do nothing.
     */
    private OnClickListener mOnAnswerClickListener;

    public CourseLearnPageThinkItemView(Context context) {
        super(context);
    }

    public void setOnAnswerClickListener(OnClickListener listener) {
        mOnAnswerClickListener = listener;
    }

    @Override
    protected void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);
        LessonThinkTextItem item = (LessonThinkTextItem) getLessonSectionItem();
        mTextView = addTextView(item.getText());
        mAnswerButton = addTextView("查看答案");
        mAnswerButton.setTextColor(Color.BLUE);
        mAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAnswerClickListener != null) {
                    // The listener receives this item view, not the tapped link, so it can call
                    // isAnswerDisplayed and setAnswerDisplay on it.
                    mOnAnswerClickListener.onClick(CourseLearnPageThinkItemView.this);
                }
            }
        });
        mAnswerTextView = addTextView(item.getAnswer());
        // GONE keeps the answer out of the layout until setAnswerDisplay(true) is called.
        mAnswerTextView.setVisibility(View.GONE);
    }

    /**
     * Valid only after onSectionItemLayout has created mAnswerTextView; before that the field is
     * null.
     */
    public boolean isAnswerDisplayed() {
        return mAnswerTextView.getVisibility() == View.VISIBLE;
    }

    public void setAnswerDisplay(boolean display) {
        mAnswerTextView.setVisibility(display ? View.VISIBLE : View.GONE);
        mAnswerButton.setText(display ? "隐藏答案" : "查看答案");
    }
}
