package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView whose words can be tapped once a callback is set: the tapped word is marked with the
 * underline colour and handed to the callback, which looks it up in the course glossary. Without
 * a callback it behaves as a plain TextView.
 */
public class HightlightTextView extends TextView {

    public interface HightlightTextViewCallback {
        public void onGlossaryHighlighted(HightlightTextView hightlightTextView, String string);
    }

    private int mUnderlineColor = Color.rgb(243, 223, 153);
    private HightlightTextViewCallback mCallback;

    public HightlightTextView(Context context) {
        super(context);
    }

    public HightlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnderlineColor(int color) {
        mUnderlineColor = color;
    }

    public void setHightlightTextViewCallback(HightlightTextViewCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCallback == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            CharSequence text = getText();
            int offset = getOffsetForPosition(event.getX(), event.getY());
            int start = offset;
            int end = offset;
            while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
                start--;
            }
            while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
                end++;
            }
            if (start < end) {
                Spannable spannable = new SpannableString(text.toString());
                spannable.setSpan(new BackgroundColorSpan(mUnderlineColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setText(spannable);
                mCallback.onGlossaryHighlighted(this, text.subSequence(start, end).toString());
            }
        }
        return true;
    }
}
