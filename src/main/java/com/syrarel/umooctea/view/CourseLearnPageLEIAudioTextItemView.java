/*
 * Lays out the audio-text item as one row per entry, each holding a 40dp play icon and a text that
 * fills the rest of the row. Taps go through the base player's startAudioPlaying/stopAudioPlaying,
 * which keep one player and one playing view. Starting one row therefore stops another, and
 * tapping the playing row stops it. The start and end of playback are passed to the optional
 * callback.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.model.view.LessonLEIAudioText;
import com.syrarel.umooctea.model.view.LessonLEIAudioTextItem;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StyleUtil;

import java.util.ArrayList;

/**
 * Type 22: rows of a play button and a text; the button plays that row's audio. One row plays at
 * a time.
 */
public class CourseLearnPageLEIAudioTextItemView extends CourseLearnPageLEIItemView {

	public interface CourseLearnPageLEIAudioTextItemViewCallback {
		public void onCourseLearnPageLEIAudioTextItemViewPlayStarted(CourseLearnPageLEIAudioTextItemView view);

		public void onCourseLearnPageLEIAudioTextItemViewPlayFinished(CourseLearnPageLEIAudioTextItemView view);
	}

	private CourseLearnPageLEIAudioTextItemViewCallback mCallback;

	public CourseLearnPageLEIAudioTextItemView(Context context) {
		super(context);
	}

	public void setCourseLearnPageLEIAudioTextItemViewCallback(CourseLearnPageLEIAudioTextItemViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);
		// The cast requires a LessonLEIAudioTextItem. A null list leaves the item empty.
		ArrayList<LessonLEIAudioText> audioTexts = ((LessonLEIAudioTextItem) getLessonSectionItem()).getAudioTexts();
		if (audioTexts == null) {
			return;
		}
		for (final LessonLEIAudioText audioText : audioTexts) {
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
			row.setLayoutParams(rowParam);
			addView(row);

			final ImageView playView = new ImageView(mContext);
			playView.setLayoutParams(new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 40.0f), MetrisUtil.dip2Pixel(mContext, 40.0f)));
			playView.setImageResource(R.drawable.course_learn_lei_audio_control_play);
			playView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Read before stopAudioPlaying clears the playing view. A tap on the playing
					// row only stops it, while a tap on another row stops that row and starts this
					// one.
					boolean same = getPlayingView() == playView;
					stopAudioPlaying();
					if (!same) {
						// The pause icon shows while the audio plays, and the base class puts the
						// play icon back on stop or completion.
						startAudioPlaying(playView, audioText.getAudio(), R.drawable.course_learn_lei_audio_control_pause,
								R.drawable.course_learn_lei_audio_control_play);
					}
				}
			});
			row.addView(playView);

			TextView textView = new TextView(mContext);
			// Width 0 with weight 1 gives the text all the space right of the icon and lets it
			// wrap.
			LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
			textParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, 0, 0);
			textView.setLayoutParams(textParam);
			textView.setLineSpacing(StyleUtil.getLearnPageLineSpacing(), 1.0f);
			textView.setText(audioText.getText());
			textView.setTextColor(StyleUtil.getLearnPageTextColor());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			row.addView(textView);
		}
	}

	/**
	 * Forwarded from the base player once preparation finishes and playback starts.
	 */
	@Override
	protected void onAudioPlayStarted() {
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIAudioTextItemViewPlayStarted(this);
		}
	}

	/**
	 * Sent whether the audio completed or was stopped by a tap, but only when a player existed.
	 */
	@Override
	protected void onAudioPlayFinished() {
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIAudioTextItemViewPlayFinished(this);
		}
	}
}
