/*
 * Draws a grey full ring with an orange arc over it that sweeps clockwise from twelve o'clock.
 * Each setProgress call clamps the value to 0-100 and animates mShownProgress from 0 up to it over
 * 800 ms, redrawing on every frame; onDraw turns the current value into the arc's sweep.
 */
package com.syrarel.umooctea.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top up to a 0-100 progress, growing to it in an animation.
 */
public class AnimationProgressView extends View {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	private int mCircleColor = Color.rgb(230, 230, 230);
	private int mCircleProgressColor = Color.rgb(255, 136, 0);
	/**
	 * Progress currently drawn, between 0 and 100; starts at 0, so nothing but the grey ring shows
	 * until setProgress runs.
	 */
	private float mShownProgress;

	public AnimationProgressView(Context context) {
		this(context, null);
	}

	public AnimationProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setCircleProgressColor(int color) {
		mCircleProgressColor = color;
		invalidate();
	}

	public void setProgress(int progress) {
		// Every call restarts from 0, not from the value already shown.
		ValueAnimator animator = ValueAnimator.ofFloat(0, Math.max(0, Math.min(100, progress)));
		animator.setDuration(800);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mShownProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Stroke is a twelfth of the smaller side, and the oval is inset by it so the thick line
		// stays inside the view: a 120 by 120 view gives stroke 10 and an oval from 10 to 110.
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		mPaint.setStrokeWidth(stroke);
		mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		mPaint.setColor(mCircleColor);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		mPaint.setColor(mCircleProgressColor);
		// Angle -90 is the top because canvas angle 0 points right and angles grow clockwise; 3.6
		// degrees per percent, so 50 sweeps 180 degrees.
		canvas.drawArc(mOval, -90, mShownProgress * 3.6f, false, mPaint);
	}
}
