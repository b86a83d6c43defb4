/*
 * Lays out a 4:3 black frame holding the video's cover, cropped to fill, with a play mark centred
 * on top. The frame width comes from the screen width, not from the parent's measured size. No
 * click handling is set here.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.model.view.LessonVideoItem;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StyleUtil;

/**
 * Type 8: the video's cover with a play mark. A click on this view (listener set by the page)
 * plays the video full screen.
 */
public class CourseLearnPageVideoItemView extends CourseLearnPageItemView {

	public CourseLearnPageVideoItemView(Context context) {
		super(context);
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);
		LessonVideoItem item = (LessonVideoItem) getLessonSectionItem();
		// The width is the screen width less two 10dp margins converted to pixels; for example, if
		// 10dp converts to 30px, a 1080px screen gives 1020px.
		int width = MetrisUtil.screenWidthInPixels(mContext) - MetrisUtil.dip2Pixel(mContext, 10.0f) * 2;

		FrameLayout frame = new FrameLayout(mContext);
		// The height is three quarters of the width in integer arithmetic; a width of 1020 gives
		// 765.
		LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(width, width * 3 / 4);
		frameParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		frame.setLayoutParams(frameParam);
		// The black background shows wherever the cover is missing or not yet loaded.
		frame.setBackgroundColor(0xff000000);
		addView(frame);

		ImageView coverView = new ImageView(mContext);
		coverView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// With a null or empty cover URL nothing is loaded, and only the play mark shows on black.
		if (item.getCover() != null && item.getCover().length() > 0) {
			LEIApplication.getBitmapUtils(R.drawable.study_noimg).display(coverView, item.getCover());
		}
		frame.addView(coverView);

		// The play mark is added after the cover, so the FrameLayout draws it on top.
		ImageView playView = new ImageView(mContext);
		FrameLayout.LayoutParams playParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playParam.gravity = Gravity.CENTER;
		playView.setLayoutParams(playParam);
		playView.setImageResource(R.drawable.course_learn_video_play);
		frame.addView(playView);
	}
}
