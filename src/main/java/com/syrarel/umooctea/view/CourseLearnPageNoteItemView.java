/*
 * Builds a vertical panel on a light yellow background: a grey title, the note text, a hidden
 * EditText and a red delete link. Tapping the text calls startNoteEdit, which loads the item's
 * text into the EditText, swaps the two views and asks for the soft keyboard. stopNoteEdit swaps
 * them back and writes the edited text into the item and the text view. It then reports the note
 * as confirmed. The editing state is held only in the EditText's visibility. Delete only notifies
 * the callback; the view removes nothing itself.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.umooctea.model.view.LessonNoteTextItem;
import com.syrarel.umooctea.util.StyleUtil;

/**
 * Type 0: the user's note on this page. Shows the note text with a delete link; while editing an
 * EditText replaces the text. Stopping the edit writes the text into the note item and reports it
 * as confirmed.
 */
public class CourseLearnPageNoteItemView extends CourseLearnPageItemView {

    /**
     * Confirm is sent after the item already holds the new text; delete is sent on a tap on the
     * link without any change.
     */
    public interface CourseLearnPageNoteItemViewCallback {
        public void onCourseLearnPageNoteConfirmed(CourseLearnPageNoteItemView view);

        public void onCourseLearnPageNoteDelete(CourseLearnPageNoteItemView view);
    }

    private TextView mNoteTextView;
    private EditText mNoteEditText;
    private CourseLearnPageNoteItemViewCallback mCallback;

    public CourseLearnPageNoteItemView(Context context) {
        super(context);
    }

    public void setCourseLearnPageNoteItemViewCallback(CourseLearnPageNoteItemViewCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onSectionItemLayout() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0xfffff8dc);
        LessonNoteTextItem item = (LessonNoteTextItem) getLessonSectionItem();

        TextView titleTextView = new TextView(mContext);
        titleTextView.setText("笔记");
        titleTextView.setTextColor(Color.GRAY);
        addView(titleTextView, textParams());

        mNoteTextView = new TextView(mContext);
        mNoteTextView.setText(item.getText());
        mNoteTextView.setTextColor(StyleUtil.getLearnPageTextColor());
        mNoteTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        mNoteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNoteEdit();
            }
        });
        addView(mNoteTextView, textParams());

        // The EditText is empty and hidden here; startNoteEdit fills it each time editing starts.
        mNoteEditText = new EditText(mContext);
        mNoteEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        mNoteEditText.setVisibility(View.GONE);
        addView(mNoteEditText, textParams());

        TextView deleteTextView = new TextView(mContext);
        deleteTextView.setText("删除");
        deleteTextView.setTextColor(Color.RED);
        deleteTextView.setGravity(Gravity.RIGHT);
        deleteTextView.setPadding(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onCourseLearnPageNoteDelete(CourseLearnPageNoteItemView.this);
                }
            }
        });
        addView(deleteTextView, textParams());
    }

    /**
     * A new LayoutParams is made for each call, so each child gets its own instance with the page
     * margins on both sides.
     */
    private LinearLayout.LayoutParams textParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
        return params;
    }

    public void startNoteEdit() {
        // The text is reloaded from the item on each call, so calling this again while editing
        // drops any unsaved typing.
        mNoteEditText.setText(((LessonNoteTextItem) getLessonSectionItem()).getText());
        mNoteTextView.setVisibility(View.GONE);
        mNoteEditText.setVisibility(View.VISIBLE);
        // The EditText is focused first, since the soft keyboard is shown for the view that holds
        // focus.
        mNoteEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mNoteEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void stopNoteEdit() {
        // Does nothing when not editing, so an extra stop neither overwrites the item nor reports
        // a second confirm.
        if (!isNoteEditing()) {
            return;
        }
        // Any text, including an empty string, is stored as it is. The item is updated before the
        // callback runs, so the callback reads the new text.
        String text = mNoteEditText.getText().toString();
        ((LessonNoteTextItem) getLessonSectionItem()).setText(text);
        mNoteTextView.setText(text);
        mNoteEditText.setVisibility(View.GONE);
        mNoteTextView.setVisibility(View.VISIBLE);
        if (mCallback != null) {
            mCallback.onCourseLearnPageNoteConfirmed(this);
        }
    }

    /**
     * The visibility is the only record of the editing state: startNoteEdit sets it to VISIBLE and
     * stopNoteEdit sets it to GONE.
     */
    public boolean isNoteEditing() {
        return mNoteEditText.getVisibility() == View.VISIBLE;
    }
}
