package com.syrarel.umooctea.entity;

import java.io.Serializable;

/**
 * One option of a question, at its position in the option list.
 */
public class QuestionItem implements Serializable {

    private String mItemText;
    private int mIndex;

    public QuestionItem(String itemText, int index) {
        mItemText = itemText;
        mIndex = index;
    }

    public String getItemText() {
        return mItemText;
    }

    public int getIndex() {
        return mIndex;
    }
}
