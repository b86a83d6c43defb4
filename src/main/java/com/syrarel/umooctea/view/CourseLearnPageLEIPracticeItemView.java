/*
 * Places a practice content view in the item and relays that view's events. Submit clicks and
 * submitted answers go to the item's callback. Taps on option audio icons toggle playback, using
 * the play and stop helpers this view inherits. The answered-question record is read from the
 * callback once, during layout, before the practice item is handed to the content view. The
 * inherited start and finish hooks pass playback state back to the same callback.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.model.view.LessonLEIPracticeItem;
import com.syrarel.umooctea.record.model.Question;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Type 20: holds a CourseLearnPageLEIPracticeItemContentView, which draws and grades the
 * questions, and plays the option audios the content view reports.
 */
public class CourseLearnPageLEIPracticeItemView extends CourseLearnPageLEIItemView {

	/**
	 * getAnsweredQuestionRecord is consulted only in onSectionItemLayout, so a record that changes
	 * later is not seen by an already laid-out item.
	 */
	public interface CourseLearnPageLEIPracticeItemViewCallback {
		public void onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView view);

		public void onSubmit(ArrayList<Question> recordQuestions);

		public HashMap<Integer, Question> getAnsweredQuestionRecord();

		public void onCourseLearnPageLEIPracticeItemViewPlayStarted(CourseLearnPageLEIPracticeItemView view);

		public void onCourseLearnPageLEIPracticeItemViewPlayFinished(CourseLearnPageLEIPracticeItemView view);
	}

	private CourseLearnPageLEIPracticeItemViewCallback mCallback;

	public CourseLearnPageLEIPracticeItemView(Context context) {
		super(context);
	}

	public void setCourseLearnPageLEIPracticeItemViewCallback(CourseLearnPageLEIPracticeItemViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);
		CourseLearnPageLEIPracticeItemContentView contentView = new CourseLearnPageLEIPracticeItemContentView(mContext);
		contentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(contentView);
		// The callback is attached before the practice item is given to the content view, so that
		// events arising while the item is set up already have a receiver.
		contentView.setCourseLearnPageLEIPracticeItemContentViewCallback(
				new CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback() {

					@Override
					public void onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView view, View audioView) {
						// Acts as a toggle, comparing the icon stored on the tapped view with the
						// icon now playing. Tapping the playing icon again only stops it; tapping
						// another icon stops the current audio and then starts the new one.
						ImageView imageView = (ImageView) audioView.getTag(R.id.lei_practice_audio_tag_imageview);
						boolean same = getPlayingView() == imageView;
						stopAudioPlaying();
						if (!same) {
							startAudioPlaying(audioView);
						}
					}

					@Override
					public void onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView view) {
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView.this);
						}
					}

					@Override
					public void onSubmit(ArrayList<Question> recordQuestions) {
						if (mCallback != null) {
							mCallback.onSubmit(recordQuestions);
						}
					}
				});
		// The record is only passed on when the callback was set before layout; otherwise the
		// content view gets none.
		if (mCallback != null) {
			contentView.setAnsweredQuestionRecord(mCallback.getAnsweredQuestionRecord());
		}
		contentView.setLessonLEIPracticeItem((LessonLEIPracticeItem) getLessonSectionItem(), false, mStoreCourse);
	}

	/**
	 * The audio view carries the question index, the option index and the icon to switch, as
	 * tags; the option index picks the question's audio.
	 */
	private void startAudioPlaying(View audioView) {
		// Both index tags must be stored as Integer; a missing tag fails the unboxing.
		int questionIndex = (Integer) audioView.getTag(R.id.lei_practice_audio_tag_question);
		int optionIndex = (Integer) audioView.getTag(R.id.lei_practice_audio_tag_option);
		// The option index selects from the question's audio list. For example, question 2 with
		// option 1 plays the second audio of the third question.
		String audio = ((LessonLEIPracticeItem) getLessonSectionItem()).getQuestions().get(questionIndex).getAudios().get(optionIndex);
		startAudioPlaying((ImageView) audioView.getTag(R.id.lei_practice_audio_tag_imageview), audio,
				R.drawable.course_lei_practice_audio_stop, R.drawable.course_lei_practice_audio_play);
	}

	/**
	 * The inherited playback hooks are forwarded to the callback, so the host learns when option
	 * audio starts and stops.
	 */
	@Override
	protected void onAudioPlayStarted() {
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIPracticeItemViewPlayStarted(this);
		}
	}

	@Override
	protected void onAudioPlayFinished() {
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIPracticeItemViewPlayFinished(this);
		}
	}
}
