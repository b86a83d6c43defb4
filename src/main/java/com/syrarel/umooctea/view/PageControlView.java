/*
 * Draws a horizontal row of page dots in onDraw from state held by the setters. setTotalPage and
 * setCurrentPage redraw at once. Colours, spacing and the index lists take effect on the next
 * draw, which update() forces. Page indices are 0-based, and a page found in both lists takes the
 * finish colour.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of dots, one per page: finished pages in the finish colour, pages in progress in the
 * learning colour, others grey. The current page is drawn larger with a highlight ring.
 */
public class PageControlView extends View {

	private int mTotalPage;
	private int mCurrentPage;
	private int mFinishColor = Color.GREEN;
	private int mLearningColor = Color.YELLOW;
	private int mHighlightColor = Color.WHITE;
	/**
	 * Pixels between dots and at each end of the row.
	 */
	private int mSpacing = 10;
	/**
	 * The lists are kept by reference, so the caller's later changes appear after update().
	 */
	private List<Integer> mLearningIndexs = new ArrayList<Integer>();
	private List<Integer> mFinishIndexs = new ArrayList<Integer>();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageControlView(Context context) {
		super(context);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTotalPage(int totalPage) {
		mTotalPage = totalPage;
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
		invalidate();
	}

	public void setFinishColor(int color) {
		mFinishColor = color;
	}

	public void setLearningColor(int color) {
		mLearningColor = color;
	}

	public void setHighlightColor(int color) {
		mHighlightColor = color;
	}

	public void setSpacing(int spacing) {
		mSpacing = spacing;
	}

	public void setLearningIndexs(List<Integer> learningIndexs) {
		mLearningIndexs = learningIndexs;
	}

	public void setFinishIndexs(List<Integer> finishIndexs) {
		mFinishIndexs = finishIndexs;
	}

	public void update() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no pages nothing is drawn; this also keeps the radius division away from zero.
		if (mTotalPage <= 0) {
			return;
		}
		// The radius is the smaller of a quarter of the height and the width left after total+1
		// gaps, split over the dot diameters; for example, width 200, height 40, 5 pages and
		// spacing 10 give min(10, (200 - 60) / 10 = 14) = 10.
		float radius = Math.min(getHeight() / 4f, (getWidth() - mSpacing * (mTotalPage + 1)) / (mTotalPage * 2f));
		float step = radius * 2 + mSpacing;
		// This centres the row. With the same numbers the step is 30, the first centre is (200 -
		// 150 + 10) / 2 + 10 = 40, and the centres are 40, 70, 100, 130, 160.
		float x = (getWidth() - step * mTotalPage + mSpacing) / 2f + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mTotalPage; i++, x += step) {
			if (mFinishIndexs != null && mFinishIndexs.contains(i)) {
				mPaint.setColor(mFinishColor);
			} else if (mLearningIndexs != null && mLearningIndexs.contains(i)) {
				mPaint.setColor(mLearningColor);
			} else {
				mPaint.setColor(Color.GRAY);
			}
			// The current dot is drawn at 1.5 times the radius in its state colour, then a
			// highlight disc of 0.6 times the radius goes on top. If the current page is out of
			// range, no dot is enlarged.
			if (i == mCurrentPage) {
				canvas.drawCircle(x, y, radius * 1.5f, mPaint);
				mPaint.setColor(mHighlightColor);
				canvas.drawCircle(x, y, radius * 0.6f, mPaint);
			} else {
				canvas.drawCircle(x, y, radius, mPaint);
			}
		}
	}
}
