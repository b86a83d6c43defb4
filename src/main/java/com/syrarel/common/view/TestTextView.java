package com.syrarel.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that remembers the resource id of its last background, so callers can tell its
 * state from it.
 */
public class TestTextView extends TextView {

    private int mBackgroundID;

    public TestTextView(Context context) {
        super(context);
    }

    public TestTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundResource(int resid) {
        mBackgroundID = resid;
        super.setBackgroundResource(resid);
    }

    public int getBackgroundID() {
        return mBackgroundID;
    }
}
