/*
 * Builds a video frame (a surface under a black cover with an optional cover image, a play icon
 * and a hidden full-screen button), a status line and a button row that is redrawn for each stage.
 * The dialogue runs as a chain. playLine(i) plays or records line i and stores a step in mNextStep
 * that frees the media and calls playLine(i + 1). That step is posted when the player completes,
 * when the line's duration runs out, or at once when the line has nothing to play. Past the last
 * line, the finish callback for the current stage is reported. releaseMedia is the one place where
 * the player, the recorder and the pending step are freed. stopVideoPlaying adds the fallback to
 * SELECTING.
 */
package com.syrarel.umooctea.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.model.view.LessonLEIRolePlayDialog;
import com.syrarel.umooctea.model.view.LessonLEIRolePlayItem;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.util.StyleUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Type 21: a role play. SELECTING shows the cover (tap plays the whole dialogue) and one button
 * per speaker. RECORDING runs the dialogue line by line: the other speakers' lines play as video,
 * the chosen speaker's lines are recorded for the line's duration (ms) while its help script is
 * shown. CHECKING offers to hear the result or try again. PLAYING replays the dialogue with the
 * user's recordings in place of the chosen speaker's lines.
 */
public class CourseLearnPageLEIRolePlayItemView extends CourseLearnPageLEIItemView {

	/**
	 * The stage values held in mStage; showStage and playLine branch on them.
	 */
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING = 0;
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING = 1;
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING = 2;
	public static final int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING = 3;

	public interface CourseLearnPageLEIRolePlayItemViewCallback {
		public void onCourseLearnPageLEIRolePlayItemViewTranscriptClicked(CourseLearnPageLEIRolePlayItemView view);

		public void onCourseLearnPageLEIRolePlayItemViewRoleClicked(CourseLearnPageLEIRolePlayItemView view, int role);

		public void onCourseLearnPageLEIRolePlayItemViewCheckVoiceClicked(CourseLearnPageLEIRolePlayItemView view);

		public void onCourseLearnPageLEIRolePlayItemViewCheckTryClicked(CourseLearnPageLEIRolePlayItemView view);

		public void onCourseLearnPageLEIRolePlayItemViewRecordingFinished(CourseLearnPageLEIRolePlayItemView view);

		public void onCourseLearnPageLEIRolePlayItemViewCheckingFinished(CourseLearnPageLEIRolePlayItemView view);

		public void onCourseLearnPageLEIRolePlayItemViewVideoStarted(CourseLearnPageLEIRolePlayItemView view);

		public void onCourseLearnPageLEIRolePlayItemViewVideoFinished(CourseLearnPageLEIRolePlayItemView view);

		public void onCourseLearnPageLEIRolePlayItemViewVideoRequested(CourseLearnPageLEIRolePlayItemView view, int pos);
	}

	private CourseLearnPageLEIRolePlayItemViewCallback mCallback;
	private int mStage = COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING;
	private SurfaceView mSurfaceView;
	private View mCoverLayout;
	private ImageButton mFullscreenButton;
	private TextView mStatusTextView;
	private LinearLayout mButtonLayout;
	/**
	 * Only one player exists at a time; each new one replaces the field, and onPrepared ignores
	 * players that are no longer current.
	 */
	private MediaPlayer mVideoPlayer;
	private MediaRecorder mRecorder;
	private Handler mHandler = new Handler();
	/**
	 * The step to run when the current media ends. releaseMedia removes it from the handler, so a
	 * stopped run cannot advance to the next line.
	 */
	private Runnable mNextStep;

	public CourseLearnPageLEIRolePlayItemView(Context context) {
		super(context);
	}

	public void setCourseLearnPageLEIRolePlayItemViewCallback(CourseLearnPageLEIRolePlayItemViewCallback callback) {
		mCallback = callback;
	}

	@Override
	protected void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);
		LessonLEIRolePlayItem item = (LessonLEIRolePlayItem) getLessonSectionItem();

		FrameLayout frame = new FrameLayout(mContext);
		LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(getVideoImageViewParamsWidth(), getVideoImageViewParamsHeight());
		frameParam.gravity = Gravity.CENTER_HORIZONTAL;
		frame.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
		addView(frame, frameParam);

		mSurfaceView = new SurfaceView(mContext);
		frame.addView(mSurfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		FrameLayout coverLayout = new FrameLayout(mContext);
		coverLayout.setBackgroundColor(Color.BLACK);
		frame.addView(coverLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mCoverLayout = coverLayout;
		// A cover image is added only when the cover string is valid and processVideoImage returns
		// a bitmap; otherwise the cover is plain black with the play icon.
		if (StringUtil.valid(item.getCover())) {
			Bitmap cover = processVideoImage(item.getCover());
			if (cover != null) {
				ImageView coverView = new ImageView(mContext);
				coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				coverView.setImageBitmap(cover);
				coverLayout.addView(coverView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		}
		ImageView playView = new ImageView(mContext);
		playView.setImageResource(R.drawable.course_learn_video_play);
		coverLayout.addView(playView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		coverLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cover starts the whole video only in SELECTING; in the other stages a tap on
				// it does nothing.
				if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING) {
					playVideo(((LessonLEIRolePlayItem) getLessonSectionItem()).getVideo(), 0);
				}
			}
		});

		mFullscreenButton = new ImageButton(mContext);
		mFullscreenButton.setBackgroundColor(Color.TRANSPARENT);
		mFullscreenButton.setImageResource(R.drawable.course_learn_video_fullscreen);
		mFullscreenButton.setVisibility(View.GONE);
		frame.addView(mFullscreenButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.BOTTOM));
		mFullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read before stopVideoPlaying releases the player; it is 0 when
				// no player exists.
				int position = mVideoPlayer != null ? mVideoPlayer.getCurrentPosition() : 0;
				stopVideoPlaying();
				if (mCallback != null) {
					mCallback.onCourseLearnPageLEIRolePlayItemViewVideoRequested(CourseLearnPageLEIRolePlayItemView.this, position);
				}
			}
		});

		mStatusTextView = new TextView(mContext);
		mStatusTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		mStatusTextView.setGravity(Gravity.CENTER);
		addView(mStatusTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mButtonLayout = new LinearLayout(mContext);
		mButtonLayout.setGravity(Gravity.CENTER);
		addView(mButtonLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		showStage();
	}

	private void addButton(String text, View.OnClickListener listener) {
		Button button = new Button(mContext);
		button.setText(text);
		button.setOnClickListener(listener);
		mButtonLayout.addView(button);
	}

	private void showStage() {
		// Buttons and status are cleared on every call. RECORDING and PLAYING therefore show no
		// buttons, only the transcripts that playLine writes.
		mButtonLayout.removeAllViews();
		mStatusTextView.setText("");
		final LessonLEIRolePlayItem item = (LessonLEIRolePlayItem) getLessonSectionItem();
		if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING) {
			ArrayList<String> speakerNames = item.getSpeakerNames();
			// A null list of speaker names gives no buttons. The role passed to the callback is
			// the name's position in the list.
			for (int i = 0; speakerNames != null && i < speakerNames.size(); i++) {
				final int role = i;
				addButton("扮演" + speakerNames.get(i), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIRolePlayItemViewRoleClicked(CourseLearnPageLEIRolePlayItemView.this, role);
						}
					}
				});
			}
		} else if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING) {
			mStatusTextView.setText("录音完成");
			addButton("听录音", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCallback != null) {
						mCallback.onCourseLearnPageLEIRolePlayItemViewCheckVoiceClicked(CourseLearnPageLEIRolePlayItemView.this);
					}
				}
			});
			addButton("重新录音", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCallback != null) {
						mCallback.onCourseLearnPageLEIRolePlayItemViewCheckTryClicked(CourseLearnPageLEIRolePlayItemView.this);
					}
				}
			});
		}
	}

	/**
	 * Stops whatever runs, then shows the stage; RECORDING and PLAYING start the dialogue from its
	 * first line.
	 */
	public void setStage(int stage) {
		// Whatever was running is stopped first. This may reset mStage to SELECTING and report the
		// video finished before the new stage is set.
		stopVideoPlaying();
		if (stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING || stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING) {
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIRolePlayItemViewVideoStarted(this);
			}
		}
		mStage = stage;
		showStage();
		if (stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING || stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING) {
			playLine(0);
		}
	}

	private void playLine(final int index) {
		final LessonLEIRolePlayItem item = (LessonLEIRolePlayItem) getLessonSectionItem();
		ArrayList<LessonLEIRolePlayDialog> dialogs = item.getSpeakerDialogs();
		// Also reached at once when the item has no dialogue lines. mStage is not changed here;
		// only the callback that matches the stage is reported, and other stages report nothing.
		if (dialogs == null || index >= dialogs.size()) {
			int stage = mStage;
			releaseMedia();
			if (mCallback != null) {
				if (stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING) {
					mCallback.onCourseLearnPageLEIRolePlayItemViewRecordingFinished(this);
				} else if (stage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING) {
					mCallback.onCourseLearnPageLEIRolePlayItemViewCheckingFinished(this);
				}
			}
			return;
		}
		LessonLEIRolePlayDialog dialog = dialogs.get(index);
		// Each line replaces mNextStep. Because the step frees media before recursing, lines run
		// strictly one after another.
		mNextStep = new Runnable() {
			@Override
			public void run() {
				releaseMedia();
				playLine(index + 1);
			}
		};
		mStatusTextView.setText(dialog.getTranscript());
		// There are three cases. Another speaker's line plays its video. The chosen speaker's line
		// is recorded while RECORDING. Outside RECORDING, the chosen speaker's saved recording
		// plays if its file exists, and the line is skipped otherwise.
		if (dialog.getSpeaker() != item.getSpeaker()) {
			startPlayer(dialog.getVideo(), 0);
		} else if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING) {
			ArrayList<String> helpscripts = dialog.getHelpscripts();
			// The item's selection indexes the help scripts only when it is within range;
			// otherwise the prompt is shown with no script.
			if (helpscripts != null && item.getSelection() >= 0 && item.getSelection() < helpscripts.size()) {
				mStatusTextView.setText("请说：" + helpscripts.get(item.getSelection()));
			} else {
				mStatusTextView.setText("请说");
			}
			File file = new File(mContext.getFilesDir(), "roleplay_" + mStoreCourse.getId() + "_" + item.getId() + "_" + index + ".3gp");
			// The path is stored before recording starts. PLAYING later checks whether the file
			// exists before using it.
			dialog.setRecord(file.getAbsolutePath());
			mRecorder = new MediaRecorder();
			try {
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(file.getAbsolutePath());
				mRecorder.prepare();
				mRecorder.start();
			} catch (Exception e) {
				e.printStackTrace();
				// The failed recorder is released and cleared here, so releaseMedia does not try
				// to stop it again. The timer below still advances the line.
				mRecorder.release();
				mRecorder = null;
			}
			// The line's duration is in milliseconds, and recording lasts that long whatever the
			// user says.
			mHandler.postDelayed(mNextStep, dialog.getDuration());
		} else if (dialog.getRecord() != null && new File(dialog.getRecord()).exists()) {
			startPlayer(dialog.getRecord(), 0);
		} else {
			// Posting instead of calling playLine directly lets this call return first, so a run
			// of skipped lines does not nest calls.
			mHandler.post(mNextStep);
		}
	}

	/**
	 * Plays the whole role-play video in the frame, from pos ms, with the full-screen button.
	 */
	private void playVideo(String video, int pos) {
		if (mCallback != null) {
			mCallback.onCourseLearnPageLEIRolePlayItemViewVideoStarted(this);
		}
		// For the whole video, the step only stops. On completion, stopVideoPlaying restores the
		// cover and reports the video finished.
		mNextStep = new Runnable() {
			@Override
			public void run() {
				stopVideoPlaying();
			}
		};
		startPlayer(video, pos);
		// The full-screen button appears only when a player could be created.
		if (mVideoPlayer != null) {
			mFullscreenButton.setVisibility(View.VISIBLE);
		}
	}

	private void startPlayer(String media, final int pos) {
		mVideoPlayer = createMediaPlayer(media);
		// With no player, the step is posted anyway, so the chain skips this line, or a
		// whole-video play simply stops.
		if (mVideoPlayer == null) {
			mHandler.post(mNextStep);
			return;
		}
		// The cover is hidden so the surface underneath shows the video.
		mCoverLayout.setVisibility(View.INVISIBLE);
		mVideoPlayer.setDisplay(mSurfaceView.getHolder());
		mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Guards against a player that was released and replaced before it finished
				// preparing.
				if (mp != mVideoPlayer) {
					return;
				}
				if (pos > 0) {
					mp.seekTo(pos);
				}
				mp.start();
			}
		});
		mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.post(mNextStep);
			}
		});
		mVideoPlayer.prepareAsync();
	}

	/**
	 * Frees player, recorder and pending steps; reports true when something was running.
	 */
	private boolean releaseMedia() {
		// Computed before anything is freed, so the caller knows whether there was something to
		// stop.
		boolean running = mVideoPlayer != null || mRecorder != null || mNextStep != null;
		if (mNextStep != null) {
			mHandler.removeCallbacks(mNextStep);
			mNextStep = null;
		}
		if (mVideoPlayer != null) {
			mVideoPlayer.release();
			mVideoPlayer = null;
		}
		if (mRecorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded;
				// the recorder is released regardless.
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
		mCoverLayout.setVisibility(View.VISIBLE);
		mFullscreenButton.setVisibility(View.GONE);
		return running;
	}

	/**
	 * Stops playing or recording and goes back to choosing a role.
	 */
	public void stopVideoPlaying() {
		boolean running = releaseMedia();
		// RECORDING and PLAYING fall back to SELECTING. CHECKING is kept, so its buttons survive a
		// stop.
		if (mStage != COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING && mStage != COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING) {
			mStage = COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING;
			showStage();
		}
		// Reported only when something ran, so repeated stops send the finished event only once.
		if (running && mCallback != null) {
			mCallback.onCourseLearnPageLEIRolePlayItemViewVideoFinished(this);
		}
	}

	/**
	 * Back from full screen: plays the role-play video on from position ms, or shows the cover
	 * for -1.
	 */
	public void resumeVideoPlaying(int position) {
		// Whatever runs is stopped first; a negative position stops nothing more and leaves the
		// cover showing.
		stopVideoPlaying();
		if (position >= 0) {
			playVideo(((LessonLEIRolePlayItem) getLessonSectionItem()).getVideo(), position);
		}
	}
}
