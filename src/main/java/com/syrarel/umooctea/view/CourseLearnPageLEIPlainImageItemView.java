/*
 * Shows one image across the page in a box whose height is 0.65 of its width, loading it through
 * the application's bitmap utility. A gesture detector on the image decides whether a touch
 * completes a single tap. Such an event goes to the selection callback and is consumed. Every
 * other event is handed to the listener stored by setOnTouchListener, which the image's handler
 * reads at touch time, so that listener may be set before or after layout.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.model.view.LessonLEIPlainImageItem;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StyleUtil;

/**
 * Type 24: an image across the page, like CourseLearnPageImageItemView. A tap selects it; other
 * touches go on to the page's touch listener.
 */
public class CourseLearnPageLEIPlainImageItemView extends CourseLearnPageItemView {

	public interface CourseLearnPageLEIPlainImageItemViewCallback {
		public void onCourseLearnPageImageSelected(CourseLearnPageLEIPlainImageItemView view);
	}

	private CourseLearnPageLEIPlainImageItemViewCallback mCallback;
	private OnTouchListener mOnTouchListener;

	public CourseLearnPageLEIPlainImageItemView(Context context) {
		super(context);
	}

	public void setCourseLearnPageLEIPlainImageItemViewCallback(CourseLearnPageLEIPlainImageItemViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);
		// The width is the screen width less two 10 dp margins, and the height is 65% of that
		// width. For example, if the margins come to 60 px on a 1080 px screen, the box is 1020 px
		// wide and (int) (1020 * 0.65) = 663 px tall.
		int width = MetrisUtil.screenWidthInPixels(mContext) - MetrisUtil.dip2Pixel(mContext, 10.0f) * 2;
		ImageView imageView = new ImageView(mContext);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, (int) (width * 0.65f));
		// The side margins come from the page style, not from the 10 dp used in the width
		// calculation above.
		param.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		imageView.setLayoutParams(param);
		LEIApplication.getBitmapUtils(R.drawable.study_noimg).display(imageView,
				((LessonLEIPlainImageItem) getLessonSectionItem()).getImage());
		addView(imageView);

		// Returning true from onSingleTapUp makes the detector report true for the up event of a
		// single tap. The default callbacks handle nothing else, so other events give false.
		final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A completed tap selects the image and stops here; any other event falls through
				// to the page's listener, if one is set.
				if (gestureDetector.onTouchEvent(event)) {
					if (mCallback != null) {
						mCallback.onCourseLearnPageImageSelected(CourseLearnPageLEIPlainImageItemView.this);
					}
					return true;
				}
				if (mOnTouchListener != null) {
					return mOnTouchListener.onTouch(v, event);
				}
				return false;
			}
		});
	}

	/**
	 * The listener is stored so the image's own handler can forward non-tap events to it. It is
	 * also registered on this view as usual.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mOnTouchListener = l;
		super.setOnTouchListener(l);
	}
}
