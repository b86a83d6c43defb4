/*
 * Inflates the shared header layout into itself and keeps handles to the back area, the title and
 * the right button. The constructor installs a default back action that finishes the host Activity
 * when the context is one; setBackButtonListener replaces that action. setRightButton gives the
 * right button its image and listener and makes it visible, and startSyncAnimation spins or stops
 * that same button.
 */
package com.syrarel.umooctea.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;

/**
 * The title bar: a back button on the left (it finishes the screen unless given another
 * listener), a centred title and an optional right button.
 */
public class GenericHeaderView extends RelativeLayout {

	private View mBackLayout;
	private TextView mTitleTextView;
	private ImageButton mRightButton;

	public GenericHeaderView(Context context) {
		this(context, null);
	}

	public GenericHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot true places the layout's views inside this RelativeLayout, so the
		// findViewById lookups below search them.
		LayoutInflater.from(context).inflate(R.layout.generic_header_view, this, true);
		mBackLayout = findViewById(R.id.back_layout);
		mTitleTextView = (TextView) findViewById(R.id.header_title_textview);
		mRightButton = (ImageButton) findViewById(R.id.header_right_button);
		mBackLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// When the context is not an Activity instance, for example a ContextWrapper
				// around one, the default back tap does nothing.
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
	}

	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}

	public void setTitle(int resId) {
		mTitleTextView.setText(resId);
	}

	public void showBackButton() {
		mBackLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * This also makes the back area visible, and it replaces the default finish behaviour
	 * entirely.
	 */
	public void setBackButtonListener(OnClickListener listener) {
		mBackLayout.setVisibility(View.VISIBLE);
		mBackLayout.setOnClickListener(listener);
	}

	public void setRightButton(int resId, OnClickListener listener) {
		mRightButton.setImageResource(resId);
		mRightButton.setOnClickListener(listener);
		mRightButton.setVisibility(View.VISIBLE);
	}

	/** Spins the right button while a sync runs; false stops it. */
	public void startSyncAnimation(boolean start) {
		if (start) {
			// The pivot is 0.5 of the button's own width and height, so it turns about its centre.
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			// An infinite repeat with a linear interpolator gives a steady spin of one turn per
			// second until clearAnimation is called.
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());
			// Each start call begins a fresh animation on the button, replacing any that is
			// running.
			mRightButton.startAnimation(rotate);
		} else {
			mRightButton.clearAnimation();
		}
	}
}
