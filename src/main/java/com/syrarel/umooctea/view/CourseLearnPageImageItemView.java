/*
 * Shows a lesson item's image in a box sized from the screen width. The image is loaded through
 * the app's bitmap helper with a placeholder drawable, and taps are reported to a registered
 * callback. Touches on the image pass through a GestureDetector: a single tap fires the callback
 * and is consumed, and every other event goes to whatever listener was set on this view through
 * setOnTouchListener.
 */
package com.syrarel.umooctea.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.model.view.LessonImageItem;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StyleUtil;

@SuppressLint("ClickableViewAccessibility")
public class CourseLearnPageImageItemView extends CourseLearnPageItemView {

	/**
	 * The host implements this interface to react when the image is tapped or clicked, and it
	 * receives this view.
	 */
	public interface CourseLearnPageImageItemViewCallback {
		public void onCourseLearnPageImageSelected(CourseLearnPageImageItemView courseLearnPageImageItemView);
	}
	
	private ImageView mIconImageView;
	private CourseLearnPageImageItemViewCallback mCourseLearnPageImageItemViewCallback;
	private int mIconImageViewItemWidth;
	private int mIconImageViewItemHeight;
	private int mIconImageViewItemOutlineWidth;

	private GestureDetector mGestureDetector;
	
	private OnTouchListener mGestureListener;
	
	public void setCourseLearnPageImageItemViewCallback(CourseLearnPageImageItemViewCallback callback) {
		mCourseLearnPageImageItemViewCallback = callback;
	}

	public CourseLearnPageImageItemView(Context context) {
		super(context);
	}

	public CourseLearnPageImageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {

		int screenWidth = MetrisUtil.screenWidthInPixels(mContext);
		
		// Worked example: on a 1060 px screen where 10 dip converts to 30 px, the width is 1060 −
		// 60 = 1000 px, and the height below is (int)(1000 × 0.65) = 650 px.
		mIconImageViewItemWidth = screenWidth  - MetrisUtil.dip2Pixel(mContext, 10.0f) * 2 ;
		
		mIconImageViewItemHeight = (int) (mIconImageViewItemWidth * 0.65f);
		mIconImageViewItemOutlineWidth = 1;

		setOrientation(LinearLayout.VERTICAL);

		LessonImageItem imageItem = (LessonImageItem) getLessonSectionItem();

		mIconImageView = new ImageView(mContext);

		LinearLayout.LayoutParams iconImageViewlayoutParam =
			new LinearLayout.LayoutParams(mIconImageViewItemWidth, mIconImageViewItemHeight);
		iconImageViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		mIconImageView.setLayoutParams(iconImageViewlayoutParam);

		//加载课程图片
		LEIApplication.getBitmapUtils(R.drawable.study_noimg).display(mIconImageView, imageItem.getImage());

		addView(mIconImageView);
		
		// The detector is created per layout and is used only by the touch listener below.
		mGestureDetector = new GestureDetector(new TapGestureDetector());

		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Because onSingleTapUp returns true, the detector reports the up event of a
				// single tap as handled. onDown keeps its default of false, so down and move
				// events return false here and fall through to the forwarding below.
				if (mGestureDetector.onTouchEvent(event)) {
					if (mCourseLearnPageImageItemViewCallback != null) {
						mCourseLearnPageImageItemViewCallback.onCourseLearnPageImageSelected(CourseLearnPageImageItemView.this);
					}
					// Consuming the tap here keeps the image view's own touch handling from seeing
					// that up event.
					return true;
				}
				
				// This field is read when each event arrives, so a listener set on this view after
				// layout still receives the image's non-tap events.
				if (mOnTouchListener != null) {
					return mOnTouchListener.onTouch(v, event);
				}
				
				return false;
			}
		};

		mIconImageView.setOnTouchListener(mGestureListener);
		// The click listener covers clicks that arrive without a detected touch tap, such as a
		// performClick call, and fires the same callback.
		mIconImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCourseLearnPageImageItemViewCallback != null) {
					mCourseLearnPageImageItemViewCallback.onCourseLearnPageImageSelected(CourseLearnPageImageItemView.this);
				}
			}
		});
	}
	
	private OnTouchListener mOnTouchListener;
	
	/**
	 * 重写父类的setOnTouchListener方法
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// The listener is kept so that the image's touch handler can forward non-tap events to it,
		// and it is still installed on this container as usual.
		mOnTouchListener = l;
		
		super.setOnTouchListener(l);
	}

	class TapGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Any single tap counts. There is no check on position, and the only timing rules are
			// those GestureDetector applies.
			return true;
		}
	}
}
