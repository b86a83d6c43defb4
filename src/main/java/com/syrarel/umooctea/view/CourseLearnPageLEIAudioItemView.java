/*
 * Builds and drives one lesson item that plays an audio clip, with an optional heading, a cover
 * image, a transcript button, a play/pause icon, a progress bar and a remaining-time label.
 * onSectionItemLayout builds the widget tree and keeps the icon, bar and label in fields, so it
 * must run before startAudioPlaying or stopAudioPlaying touch them. startAudioPlaying creates a
 * MediaPlayer from a cached file, a local path or an http URL. It prepares the player
 * asynchronously, starts a one-second Timer and refreshes the bar and label through a Handler.
 * stopAudioPlaying tears all of that down and saves the position, and a later start resumes from
 * it.
 */
package com.syrarel.umooctea.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.message.utils.NetWorkUtil;
import com.syrarel.umooctea.model.view.LessonLEIAudioItem;
import com.syrarel.umooctea.util.ImageUtil;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StyleUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The play icon toggles between startAudioPlaying and stopAudioPlaying, and the callback reports
 * play start, play finish and transcript clicks to the owner.
 */
public class CourseLearnPageLEIAudioItemView extends CourseLearnPageItemView {
	private ImageView mAudioPlayControlView;
	private ProgressBar mAudioPlayControlBar;
	private TextView mAudioPlayControlTextView;

	/**
	 * Non-null from startAudioPlaying until stopAudioPlaying releases it; isAudioPlaying treats
	 * null as not playing.
	 */
	private MediaPlayer mAudioPlayer;

	private Timer mAudioPlayerTimer;
	/**
	 * Created on the thread that calls startAudioPlaying and bound to its looper, which is why the
	 * UI updates happen in it rather than in the timer thread.
	 */
	private Handler mAudioPlayerHandler;
	/**
	 * Milliseconds to seek to on the next prepare; -1 means start from the beginning.
	 */
	private int mAudioPlayerPosition;

	private CourseLearnPageLEIAudioItemViewCallback mCallback;
     /**
      * Starts true and is cleared in startAudioPlaying when an http audio has no local copy in the
      * lesson's resource map; when false, playback needs a network connection.
      */
     boolean isFileAudio=true;
	public CourseLearnPageLEIAudioItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIAudioItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);

		LessonLEIAudioItem lessonLEIAudioItem = (LessonLEIAudioItem) getLessonSectionItem();
		if (lessonLEIAudioItem.getDirection() != null && lessonLEIAudioItem.getDirection().length() > 0) {
			TextView headTextView = new TextView(mContext);
			headTextView.setText(lessonLEIAudioItem.getDirection());
			// The two gravity constants use separate bits, so adding them gives the same value as
			// OR-ing them.
			headTextView.setGravity(Gravity.LEFT+Gravity.CENTER_VERTICAL);
			headTextView.setPadding(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing() * 2);
			headTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			headTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			LayoutParams headTextViewParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			headTextViewParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
			headTextView.setLayoutParams(headTextViewParam);
			addView(headTextView);
		}

		LinearLayout lessonLEIAudioViewLayout = new LinearLayout(mContext);
		lessonLEIAudioViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lessonLEIAudioViewLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lessonLEIAudioViewLayoutParam.setMargins(0, 0, 0, 0);
		lessonLEIAudioViewLayout.setBackgroundResource(R.color.secondary);
		lessonLEIAudioViewLayout.setLayoutParams(lessonLEIAudioViewLayoutParam);
		addView(lessonLEIAudioViewLayout);

		// Stays null when the item has no cover or its size can't be read; later layout steps
		// check it to decide whether to show the cover frame and how much top margin the controls
		// get.
		Bitmap coverBitmap = null;
		if (lessonLEIAudioItem.getCover() != null && lessonLEIAudioItem.getCover().length() > 0) {
			BitmapFactory.Options preOption = new BitmapFactory.Options();
			// The first decode reads only the image size, so the full bitmap is not loaded before
			// the sample size is known.
			preOption.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(lessonLEIAudioItem.getCover(), preOption);
			if (preOption.outHeight > 0) {
				int heightExpected = MetrisUtil.dip2Pixel(mContext, 180.0f);
				int heightActual = preOption.outHeight;
				int scale = 1;
				// Halves the height while the result stays at or above 180dp, doubling the sample
				// size each time; e.g. with 180dp as 360px and a 1000px image, 1000 becomes 500
				// with scale 2, then 250 is below 360, so inSampleSize is 2.
				while (heightActual / 2 >= heightExpected) {
					heightActual /= 2;
					scale *= 2;
				}
				BitmapFactory.Options postOption = new BitmapFactory.Options();
				postOption.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeFile(lessonLEIAudioItem.getCover(), postOption);
				// Draws a one-pixel outline around the decoded image into a new bitmap, after
				// which the decoded source is no longer needed and is recycled.
				coverBitmap = ImageUtil.getOutlineBitmap(bitmap.getWidth(), bitmap.getHeight(), 1, 0xffcecece, bitmap);
				bitmap.recycle();
			}
		}

		LinearLayout audioRowLayout = new LinearLayout(mContext);
		audioRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams audioRowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		audioRowLayout.setLayoutParams(audioRowLayoutParam);
		lessonLEIAudioViewLayout.addView(audioRowLayout);

		TextView spacingLeftView = new TextView(mContext);
		LinearLayout.LayoutParams spacingLeftViewLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
		spacingLeftViewLayoutParam.weight = 1.0f;
		spacingLeftView.setLayoutParams(spacingLeftViewLayoutParam);
		// Equal weight on the spacers at both sides centers the middle column, which sizes itself
		// to its content.
		audioRowLayout.addView(spacingLeftView);

		LinearLayout middleAudioViewLayout = new LinearLayout(mContext);
		middleAudioViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams middleAudioViewLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		middleAudioViewLayout.setLayoutParams(middleAudioViewLayoutParam);
		audioRowLayout.addView(middleAudioViewLayout);

		TextView spacingRightView = new TextView(mContext);
		LinearLayout.LayoutParams spacingRightViewLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
		spacingRightViewLayoutParam.weight = 1.0f;
		spacingRightView.setLayoutParams(spacingRightViewLayoutParam);
		audioRowLayout.addView(spacingRightView);

		/**
		 * Set Audio Top Image Layout
		 */
		if (coverBitmap != null) {
			FrameLayout topAudioViewLayout = new FrameLayout(mContext);
			LinearLayout.LayoutParams topAudioViewLayoutParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 200.0f),
					MetrisUtil.dip2Pixel(mContext, 160.0f));
			topAudioViewLayout.setLayoutParams(topAudioViewLayoutParam);
			topAudioViewLayout.setPadding(0, MetrisUtil.dip2Pixel(mContext, 10.0f), 0, MetrisUtil.dip2Pixel(mContext, 5.0f));
			middleAudioViewLayout.addView(topAudioViewLayout);

			ImageView topAudioBackgroundImageView = new ImageView(mContext);
			FrameLayout.LayoutParams topAudioBackgroundImageViewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			topAudioBackgroundImageView.setLayoutParams(topAudioBackgroundImageViewParam);
			topAudioBackgroundImageView
					.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
			topAudioViewLayout.addView(topAudioBackgroundImageView);

			ImageView topAudioImageView = new ImageView(mContext);
			FrameLayout.LayoutParams topAudioImageViewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			// The bottom margin adds the frame's 5dp bottom padding plus five pixels, so the cover
			// sits inside the background drawable's frame.
			topAudioImageViewParam.setMargins(3, 6, 3, MetrisUtil.dip2Pixel(mContext, 5.0f) + 5);
			topAudioImageViewParam.gravity = Gravity.CENTER;
			topAudioImageView.setLayoutParams(topAudioImageViewParam);
			topAudioImageView.setBackgroundDrawable(new BitmapDrawable(coverBitmap));
			topAudioViewLayout.addView(topAudioImageView);
		}

		/**
		 * Setting Top Audio Transcript Button
		 */
		if (lessonLEIAudioItem.getTranscript() != null && lessonLEIAudioItem.getTranscript().length() > 0) {
			Button topAudioTranscriptButton = new Button(mContext);
			LinearLayout.LayoutParams topAudioTranscriptButtonParam = new LinearLayout.LayoutParams(
					MetrisUtil.dip2Pixel(mContext, 200.0f), MetrisUtil.dip2Pixel(mContext, 35.0f));
			topAudioTranscriptButtonParam.gravity = Gravity.CENTER;
			topAudioTranscriptButtonParam.setMargins(0, 30, 0, MetrisUtil.dip2Pixel(mContext, 10.0f));
			topAudioTranscriptButton.setLayoutParams(topAudioTranscriptButtonParam);
			topAudioTranscriptButton.setPadding(0, 0, 0, 0);
			topAudioTranscriptButton.setBackgroundResource(R.drawable.generic_transcript_button_background);
			topAudioTranscriptButton.setText(R.string.course_learn_page_pronunciation_video_transcript);
			topAudioTranscriptButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			topAudioTranscriptButton.setTextColor(Color.GRAY);
			middleAudioViewLayout.addView(topAudioTranscriptButton);

			topAudioTranscriptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The view does not show the transcript itself; it only tells the owner, and a
					// click without a callback does nothing.
					if (mCallback != null) {
						mCallback.onCourseLearnPageLEIAudioItemViewTranscriptClicked(CourseLearnPageLEIAudioItemView.this);
					}
				}
			});
		}

		RelativeLayout lessonLEIAudioControlContainer = new RelativeLayout(mContext);
		LinearLayout.LayoutParams lessonLEIAudioControlContainerParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// With a cover shown, the controls sit directly under it; without one, they get the page
		// margin on top as well.
		lessonLEIAudioControlContainerParam.setMargins(StyleUtil.getLearnPageMargin(),
				coverBitmap != null ? 0 : StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin(),
				StyleUtil.getLearnPageSpacing());
		lessonLEIAudioControlContainer.setLayoutParams(lessonLEIAudioControlContainerParam);
		lessonLEIAudioViewLayout.addView(lessonLEIAudioControlContainer);

		ImageView lessonLEIAudioPlayControlView = new ImageView(mContext);
		RelativeLayout.LayoutParams lessonLEIAudioPlayControlViewParam = new RelativeLayout.LayoutParams(
				MetrisUtil.dip2Pixel(mContext, 40.0f), MetrisUtil.dip2Pixel(mContext, 40.0f));
		lessonLEIAudioPlayControlView.setLayoutParams(lessonLEIAudioPlayControlViewParam);
		lessonLEIAudioPlayControlViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
		lessonLEIAudioPlayControlView.setImageResource(R.drawable.course_learn_lei_audio_control_play);
		lessonLEIAudioControlContainer.addView(lessonLEIAudioPlayControlView);

		lessonLEIAudioPlayControlView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second press while playing stops and releases the player, saving the position,
				// so the icon works as play and pause.
				if (!isAudioPlaying()) {
					startAudioPlaying();
				} else {
					stopAudioPlaying();
				}
			}
		});
		mAudioPlayControlView = lessonLEIAudioPlayControlView;

		LinearLayout lessonLEIAudioControlLayout = new LinearLayout(mContext);
		lessonLEIAudioControlLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lessonLEIAudioControlLayoutParam = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, MetrisUtil.dip2Pixel(mContext, 30.0f));
		lessonLEIAudioControlLayoutParam.setMargins(0, 0, 0, 0);
		lessonLEIAudioControlLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		lessonLEIAudioControlLayout.setLayoutParams(lessonLEIAudioControlLayoutParam);
		lessonLEIAudioControlLayout.setBackgroundResource(R.drawable.course_learn_lei_audio_control_background);
		// The 40dp left padding equals the play icon's width, so the bar and label start to the
		// right of the icon that overlaps this strip.
		lessonLEIAudioControlLayout.setPadding(MetrisUtil.dip2Pixel(mContext, 40.0f), 0, 0, 0);
		lessonLEIAudioControlContainer.addView(lessonLEIAudioControlLayout);

		ProgressBar lessonLEIAudioPlayControlBar = (ProgressBar) View.inflate(mContext, R.layout.course_learn_lei_audio_control_bar,
				null);
		LinearLayout.LayoutParams lessonLEIAudioPlayControlBarParam = new LinearLayout.LayoutParams(0,
				MetrisUtil.dip2Pixel(mContext, 10.0f));
		lessonLEIAudioPlayControlBarParam.gravity = Gravity.CENTER_VERTICAL;
		lessonLEIAudioPlayControlBarParam.weight = 1.0f;
		lessonLEIAudioPlayControlBarParam.setMargins(StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing(), 0);
		lessonLEIAudioPlayControlBar.setLayoutParams(lessonLEIAudioPlayControlBarParam);
		lessonLEIAudioControlLayout.addView(lessonLEIAudioPlayControlBar);
		mAudioPlayControlBar = lessonLEIAudioPlayControlBar;

		TextView lessonLEIAudioPlayControlTextView = new TextView(mContext);
		LinearLayout.LayoutParams lessonLEIAudioPlayControlTextViewParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lessonLEIAudioPlayControlTextViewParam.gravity = Gravity.CENTER;
		lessonLEIAudioPlayControlTextViewParam.setMargins(0, 0, StyleUtil.getLearnPageMargin(), 0);
		lessonLEIAudioPlayControlTextView.setLayoutParams(lessonLEIAudioPlayControlTextViewParam);
		lessonLEIAudioPlayControlTextView.setTextAppearance(mContext, R.style.GenericTinyDarkGrayTextView);
		lessonLEIAudioPlayControlTextView.setText("00:00");
		lessonLEIAudioControlLayout.addView(lessonLEIAudioPlayControlTextView);
		mAudioPlayControlTextView = lessonLEIAudioPlayControlTextView;

		// The icon was added before the control strip and would otherwise be drawn under it.
		lessonLEIAudioControlContainer.bringChildToFront(lessonLEIAudioPlayControlView);

		// No saved position yet, so the first play starts at zero.
		mAudioPlayerPosition = -1;
	}

	public void setCourseLearnPageLEIAudioItemViewCallback(CourseLearnPageLEIAudioItemViewCallback callback) {
		mCallback = callback;
	}

	/**
	 * Implemented by the owner of the item; each method receives the item view that fired it.
	 */
	public interface CourseLearnPageLEIAudioItemViewCallback {
		public void onCourseLearnPageLEIAudioItemViewPlayStarted(CourseLearnPageLEIAudioItemView itemView);

		public void onCourseLearnPageLEIAudioItemViewPlayFinished(CourseLearnPageLEIAudioItemView itemView);

		public void onCourseLearnPageLEIAudioItemViewTranscriptClicked(CourseLearnPageLEIAudioItemView itemView);
	}

	/**
	 * Does nothing when a player already exists, so repeated calls while preparing or playing
	 * create no second player.
	 */
	public void startAudioPlaying() {
		if (mAudioPlayer == null) {
			mAudioPlayer = new MediaPlayer();
			FileInputStream fis = null;
			LessonLEIAudioItem lessonLEIAudioItem = (LessonLEIAudioItem) getLessonSectionItem();
			
			if(lessonLEIAudioItem.getAudio().startsWith("http://")){
				if(!mLesson.getLessonResourceMap().containsKey(lessonLEIAudioItem.getAudio())
						||mLesson.getLessonResourceMap().get(lessonLEIAudioItem.getAudio())==null){
					isFileAudio=false;
				}
			}
			// Only a remote clip without a cached copy needs the network; with no connection a
			// toast is shown and no data source is set.
			if(!isFileAudio&&!NetWorkUtil.isNetWorkConnected(mContext)){
				Toast.makeText(mContext, "网络异常,请检查网络!", Toast.LENGTH_SHORT).show();
				// Nothing plays, so a later press starts over.
				mAudioPlayer.release();
				mAudioPlayer = null;
			}else{
			try {
				// A cached copy in the lesson's resource map is preferred over streaming, and it
				// is read through a file descriptor.
				if (lessonLEIAudioItem.getAudio().startsWith("http://")) {
					if (mLesson.getLessonResourceMap().containsKey(lessonLEIAudioItem.getAudio())
							&& mLesson.getLessonResourceMap().get(lessonLEIAudioItem.getAudio()) != null) {
						fis = new FileInputStream(mLesson.getLessonResourceMap().get(lessonLEIAudioItem.getAudio()));
						mAudioPlayer.setDataSource(fis.getFD());
					} else {
						mAudioPlayer.setDataSource(lessonLEIAudioItem.getAudio());
					}
				} else {
					fis = new FileInputStream(lessonLEIAudioItem.getAudio());
					mAudioPlayer.setDataSource(fis.getFD());
				}
				// The player holds its own copy of the descriptor, so the stream is closed.
				if (fis != null) {
					fis.close();
				}
			} catch (FileNotFoundException e) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.no_resource_remind), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				mAudioPlayer = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				mAudioPlayer = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				mAudioPlayer = null;
			} catch (IOException e) {
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}

			if (mAudioPlayer != null) {
				// Preparation runs in the background; playback starts only in the prepared
				// listener.
				mAudioPlayer.prepareAsync();
				mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// The cast requires this view's context to be an Activity; when it is
						// finishing, the prepared clip is not started.
						if (!((Activity) mContext).isFinishing()) {
							// Resumes where stopAudioPlaying left off, then clears the saved value
							// so a later fresh start begins at zero.
							if (mAudioPlayerPosition >= 0) {
								mAudioPlayer.seekTo(mAudioPlayerPosition);
								mAudioPlayerPosition = -1;
							}
							mAudioPlayer.start();
							mAudioPlayControlView.setImageResource(R.drawable.course_learn_lei_audio_control_pause);

							if (mCallback != null) {
								mCallback.onCourseLearnPageLEIAudioItemViewPlayStarted(CourseLearnPageLEIAudioItemView.this);
							}
						}
					}
				});
				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// At the end of the clip the player is not playing, so stopAudioPlaying
						// saves no position; the reset below also returns the bar and label to
						// their start.
						stopAudioPlaying();
						mAudioPlayerPosition = -1;
						mAudioPlayControlTextView.setText("00:00");
						mAudioPlayControlBar.setProgress(0);
					}
				});

				mAudioPlayerTimer = new Timer();
				// The timer thread only posts a message, and the player is read and the UI changed
				// in the handler, on the main thread, where stopAudioPlaying releases the player.
				// A tick before the handler below is assigned, or after a stop cleared it, posts
				// nothing.
				mAudioPlayerTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Handler handler = mAudioPlayerHandler;
						if (handler != null) {
							handler.sendEmptyMessage(0);
						}
					}
				}, 0, 1000);
				mAudioPlayerHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// Ticks while the clip is still preparing or already stopped leave the bar
						// and label unchanged.
						if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
							int currentPosition = mAudioPlayer.getCurrentPosition();
							int duration = mAudioPlayer.getDuration();
							// Guards the division below against a zero or negative duration.
							if (duration > 0) {
								// Scales the position to the bar's range; e.g. with max 100,
								// position 30000ms and duration 120000ms, progress is 25.
								long pos = mAudioPlayControlBar.getMax() * currentPosition / duration;
								mAudioPlayControlBar.setProgress((int) pos);

								// remaining time in seconds
								duration = (duration - currentPosition) / 1000;
								int minute = duration / 60;
								int second = duration - minute * 60;
								mAudioPlayControlTextView.setText(String.format("%02d:%02d", minute, second));
							}
						}
					}
				};
			}
			}
		}
	}

	/**
	 * Cancels the timer before clearing the handler and removing its queued ticks, so no tick is
	 * run against a released player.
	 */
	public void stopAudioPlaying() {
		if (mAudioPlayerTimer != null) {
			mAudioPlayerTimer.cancel();
			mAudioPlayerTimer.purge();
			mAudioPlayerTimer = null;
		}
		if (mAudioPlayerHandler != null) {
			mAudioPlayerHandler.removeMessages(0);
			mAudioPlayerHandler = null;
		}

		if (mAudioPlayer != null) {
			// The position is kept only while the clip is playing, so stopping during preparation
			// or after completion keeps the earlier saved value.
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayerPosition = mAudioPlayer.getCurrentPosition();
				mAudioPlayer.stop();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;

			// The finished callback fires only when a player existed, so calling stop with nothing
			// started does not report a finish.
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioItemViewPlayFinished(this);
			}
		}

		// Always runs, so the icon shows play even when no player existed; it requires
		// onSectionItemLayout to have set the icon field.
		mAudioPlayControlView.setImageResource(R.drawable.course_learn_lei_audio_control_play);
	}

	/**
	 * A player that is still preparing counts as not playing, so a press during preparation calls
	 * startAudioPlaying, which then returns without a change.
	 */
	public boolean isAudioPlaying() {
		return (mAudioPlayer != null ? mAudioPlayer.isPlaying() : false);
	}
}
