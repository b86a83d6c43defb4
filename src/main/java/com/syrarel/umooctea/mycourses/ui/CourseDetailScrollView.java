/*
 * A ScrollView that passes each new vertical scroll offset to one callback registered through
 * Scroll. Scroll must be called before the view first scrolls, because onScrollChanged calls the
 * callback without checking for null.
 */
package com.syrarel.umooctea.mycourses.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CourseDetailScrollView extends ScrollView{
	private ScrollChangedCallBack scrollChangedCallBack;

	public void Scroll(ScrollChangedCallBack s) {
		scrollChangedCallBack=s;
	}

	public CourseDetailScrollView(Context context) {
		super(context);
	}

	public CourseDetailScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CourseDetailScrollView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Only the new top offset t is passed on; the horizontal and old offsets are dropped.
		scrollChangedCallBack.getScrollY(t);
	}
	public interface ScrollChangedCallBack {
        public void getScrollY(int y);
	}
}
