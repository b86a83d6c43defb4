/*
 * Shows one lesson video inside a course page and tracks how much of it the learner has watched.
 * onSectionItemLayout builds the views, resolves the video source, loads a thumbnail and restores
 * the saved position from the activity's study record. Tapping the play overlay runs
 * startVideoPlaying, which prepares a MediaPlayer asynchronously and then starts it or seeks to
 * the saved position. stopVideoPlaying and the completion listener write watch time and progress
 * back through StudyRecordUtil and refresh the status row. A fullscreen handoff goes through the
 * callback interface, with mVideoPlayerSwitching and mVideoPlayerPosition carrying the state
 * across the switch.
 */
package com.syrarel.umooctea.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.table.UserInfo;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.CourseLearnActivity;
import com.syrarel.umooctea.core.ACache;
import com.syrarel.umooctea.courseparse.Lesson;
import com.syrarel.umooctea.message.utils.NetWorkUtil;
import com.syrarel.umooctea.model.view.LessonLEIVideoItem;
import com.syrarel.umooctea.record.table.StudyRecord;
import com.syrarel.umooctea.util.MediaUtil;
import com.syrarel.umooctea.util.MetrisUtil;
import com.syrarel.umooctea.util.StringUtil;
import com.syrarel.umooctea.util.StudyRecordUtil;
import com.syrarel.umooctea.util.StyleUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseLearnPageLEIVideoItemView extends CourseLearnPageLEIItemView {

	/**
	 * Null while no video is loaded; a new player is built on each fresh start and released on
	 * stop, but a player that reached the end is kept so it can be restarted.
	 */
	private MediaPlayer mVideoPlayer;
	private ImageView mLoadImageView;
	private ImageButton mVideoImageButton;
	/**
	 * Playback position in milliseconds, used as the seek target when the next player is prepared;
	 * -1 means start from the beginning.
	 */
	public int mVideoPlayerPosition;
	private SurfaceView mVideoSurfaceView;
	private ImageButton mFullscreenPlayButton;
	/**
	 * True while playback is being handed to or from the fullscreen player; it suppresses the fade
	 * animations and the fullscreen button, and is cleared once the handoff finishes.
	 */
	private boolean mVideoPlayerSwitching;
	private CourseLearnPageLEIVideoItemViewCallback mCallback;

	// 统计相关数据
	private JSONObject mVideoRecord;
	/**
	 * Seconds counted by mVideoPlayTimer on its own thread since the last save; updateVideoRecord
	 * writes it out and resets it to 0.
	 */
	public float mVideoPlayTime;
	private Timer mVideoPlayTimer;
	private int duration;
	private String mFilePath;
	private UserInfo mUser;
	private StudyRecord record;
	private ImageView stateImg;
	private TextView stateTextView;
	private TextView stateHintTextView;
	/**
	 * Total video length in seconds, taken from the study record or from the player's duration;
	 * updateView needs it above 0 to show progress.
	 */
	private float videoTotal;
	private SharedPreferences videoremind;

	/**
	 * Bound to the looper of the thread that constructs the view, so the thumbnail thread can hand
	 * it a bitmap and the button background is set on that thread.
	 */
	private Handler mHandler = new Handler() {

		// Every message is treated as a bitmap for the play button's background; only thumbnails
		// are ever sent to this handler.
		@Override
		public void dispatchMessage(Message msg) {
			// 处理消息
			Bitmap b = (Bitmap) msg.obj;
			mVideoImageButton.setBackgroundDrawable(new BitmapDrawable(b));
		}
	};

	/**
	 * The null check keeps a second timer from starting while one runs. The task first fires with
	 * no delay, so a session stopped after 2.5 s counts ticks at 0, 1 and 2, giving 3.0 seconds.
	 */
	private void startCountTime() {
		if (mVideoPlayTimer == null) {
			mVideoPlayTimer = new java.util.Timer();
			mVideoPlayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mVideoPlayTime += 1.0f;
				}
			}, 0, 1000);
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so the field is cleared to let the next
	 * startCountTime create a fresh one.
	 */
	private void stopCountTime() {
		if (mVideoPlayTimer != null) {
			mVideoPlayTimer.cancel();
		}
		mVideoPlayTimer = null;
	}

	public CourseLearnPageLEIVideoItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIVideoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the item top to bottom: optional direction text, then a row centring the video frame
	 * between two weight-1 spacers, an optional transcript button and a watch-status row. It then
	 * resolves the video source, starts thumbnail loading and restores the saved position.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onSectionItemLayout() {
		setOrientation(LinearLayout.VERTICAL);

		LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem) getLessonSectionItem();

		// 显示题目文字
		if (lessonLEIVideoItem.getDirection() != null && lessonLEIVideoItem.getDirection().length() > 0) {
			TextView headTextView = new TextView(mContext);
			LinearLayout.LayoutParams headTextViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			headTextViewParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(),
					StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
			headTextView.setLayoutParams(headTextViewParam);
			headTextView.setText(lessonLEIVideoItem.getDirection());
			headTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			headTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			headTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			addView(headTextView);
		}

		LinearLayout lessonLEIVideoViewLayout = new LinearLayout(mContext);
		lessonLEIVideoViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lessonLEIVideoViewLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lessonLEIVideoViewLayoutParam.setMargins(0, 0, 0, 0);
		lessonLEIVideoViewLayout.setLayoutParams(lessonLEIVideoViewLayoutParam);
		addView(lessonLEIVideoViewLayout);

		LinearLayout videoViewLayout = new LinearLayout(mContext);
		videoViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams videoViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		videoViewLayout.setLayoutParams(videoViewLayoutParam);
		// Zip courses get a coloured band behind the video and a framed background image; other
		// courses size the frame from the screen width.
		if (mStoreCourse.isZipCourse()) {
			videoViewLayout.setBackgroundResource(R.color.secondary);
		}
		lessonLEIVideoViewLayout.addView(videoViewLayout);

		TextView spacingLeftView = new TextView(mContext);
		LinearLayout.LayoutParams spacingLeftViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		spacingLeftViewLayoutParam.weight = 1;
		spacingLeftView.setLayoutParams(spacingLeftViewLayoutParam);
		videoViewLayout.addView(spacingLeftView);

		LinearLayout middleVideoViewLayout = new LinearLayout(mContext);
		middleVideoViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams middleVideoViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		middleVideoViewLayoutParam.setMargins(0, 0, 0, 0);
		middleVideoViewLayout.setLayoutParams(middleVideoViewLayoutParam);
		videoViewLayout.addView(middleVideoViewLayout);

		// The right spacer also holds the fullscreen button, pinned to its bottom, so the button
		// sits beside the video frame.
		RelativeLayout spacingRightView = new RelativeLayout(mContext);
		LinearLayout.LayoutParams spacingRightViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		spacingRightViewLayoutParam.weight = 1;
		spacingRightView.setLayoutParams(spacingRightViewLayoutParam);
		videoViewLayout.addView(spacingRightView);

		mFullscreenPlayButton = new ImageButton(mContext);
		RelativeLayout.LayoutParams fullscreenButtonParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		fullscreenButtonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		mFullscreenPlayButton.setLayoutParams(fullscreenButtonParam);
		mFullscreenPlayButton.setBackgroundColor(Color.TRANSPARENT);
		mFullscreenPlayButton.setImageResource(R.drawable.course_learn_video_fullscreen);
		mFullscreenPlayButton.setVisibility(View.GONE);
		spacingRightView.addView(mFullscreenPlayButton);

		// The position is read before stopping because stopVideoPlaying releases the player.
		// Setting the switching flag first makes the stop skip its fade animations, hide the
		// surface and clear the flag again; the callback then gets the position in milliseconds.
		mFullscreenPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int position = 0;
				if (mVideoPlayer != null) {
					position = mVideoPlayer.getCurrentPosition();
				}
				mVideoPlayerSwitching = true;
				stopVideoPlaying();
				mVideoPlayer = null;
				mFullscreenPlayButton.setVisibility(View.GONE);
				if (mCallback != null) {
					mCallback.onCourseLearnPageLEIVideoItemViewPlayRequested(CourseLearnPageLEIVideoItemView.this, position);
				}
			}
		});

		// A cover image from the item takes priority; without one, a frame is taken from the video
		// further down.
		Bitmap videoThumbnail = null;
		if (StringUtil.valid(lessonLEIVideoItem.getCover())) {
			videoThumbnail = processVideoImage(lessonLEIVideoItem.getCover());
		}

		FrameLayout topVideoViewLayout = new FrameLayout(mContext);

		if (!mStoreCourse.isZipCourse()) {
			// Non-zip courses use the display width less 80 pixels and a fixed height of 200 dp.
			int widthPixels = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth() - 40 * 2;
			LinearLayout.LayoutParams topVideoViewLayoutParam = new LinearLayout.LayoutParams(widthPixels,
					MetrisUtil.dip2Pixel(mContext, 200));
			topVideoViewLayoutParam.setMargins(0, MetrisUtil.pixel2Dip(mContext, 8), 0, MetrisUtil.pixel2Dip(mContext, 3));
			topVideoViewLayout.setLayoutParams(topVideoViewLayoutParam);
		} else {
			LinearLayout.LayoutParams topVideoViewLayoutParam = new LinearLayout.LayoutParams(getVideoImageViewParamsWidth(),
					getVideoImageViewParamsHeight());
			topVideoViewLayoutParam.setMargins(0, MetrisUtil.pixel2Dip(mContext, 8), 0, MetrisUtil.pixel2Dip(mContext, 3));
			topVideoViewLayout.setLayoutParams(topVideoViewLayoutParam);
		}

		middleVideoViewLayout.addView(topVideoViewLayout);

		if (mStoreCourse.isZipCourse()) {
			ImageView topVideoBackgroundImageView = new ImageView(mContext);
			FrameLayout.LayoutParams topVideoBackgroundImageViewParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			topVideoBackgroundImageView.setLayoutParams(topVideoBackgroundImageViewParam);
			topVideoBackgroundImageView.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
			topVideoViewLayout.addView(topVideoBackgroundImageView);
		}

		// The frame stacks its children in order: the optional background, the video surface, the
		// play button overlay with the thumbnail, and the loading spinner on top.
		mVideoSurfaceView = new SurfaceView(mContext);
		FrameLayout.LayoutParams topVideoSurfaceViewParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		topVideoSurfaceViewParam.setMargins(5, 8, 5, 14);
		topVideoSurfaceViewParam.gravity = Gravity.CENTER;
		mVideoSurfaceView.setLayoutParams(topVideoSurfaceViewParam);
		mVideoSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mVideoSurfaceView.setBackgroundColor(Color.TRANSPARENT);
		mVideoSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder) {
			}

			public void surfaceCreated(SurfaceHolder holder) {
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
		});

		// Tapping the running video stops and releases the player. updateVideoRecord has stored
		// the current position by then, so the next tap on the play button prepares a new player
		// that seeks back to it.
		mVideoSurfaceView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isVideoPlaying()) {
					if (mVideoPlayer != null) {
						// 记录播放时长
						stopCountTime();
						stopVideoPlaying();

						mVideoImageButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		topVideoViewLayout.addView(mVideoSurfaceView);

		// The play overlay covers the surface with the same margins; it is hidden while the video
		// plays and shown again whenever playback stops.
		mVideoImageButton = new ImageButton(mContext);
		FrameLayout.LayoutParams videoImageButtonLayoutParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		videoImageButtonLayoutParam.setMargins(5, 8, 5, 14);
		videoImageButtonLayoutParam.gravity = Gravity.CENTER;
		mVideoImageButton.setLayoutParams(videoImageButtonLayoutParam);
		mVideoImageButton.setImageResource(R.drawable.course_learn_video_play);
		if (videoThumbnail != null) {
			mVideoImageButton.setBackgroundDrawable(new BitmapDrawable(videoThumbnail));
		} else {
			mVideoImageButton.setBackgroundColor(Color.TRANSPARENT);
		}
		topVideoViewLayout.addView(mVideoImageButton);

		mVideoImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isVideoPlaying()) {
					startVideoPlaying();
				}
			}
		});

		mLoadImageView = new ImageView(mContext);
		FrameLayout.LayoutParams loadImageViewLayoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		loadImageViewLayoutParam.gravity = Gravity.CENTER;
		mLoadImageView.setLayoutParams(loadImageViewLayoutParam);
		mLoadImageView.setScaleType(ImageView.ScaleType.CENTER);
		mLoadImageView.setBackgroundResource(R.anim.progress_rotate);
		mLoadImageView.setVisibility(View.GONE);
		topVideoViewLayout.addView(mLoadImageView);

		// The transcript button is added only when the item has transcript text, and it only
		// notifies the callback.
		if (lessonLEIVideoItem.getTranscript() != null && lessonLEIVideoItem.getTranscript().length() > 0) {
			Button topVideoTranscriptButton = new Button(mContext);
			LinearLayout.LayoutParams topVideoTranscriptButtonParam = new LinearLayout.LayoutParams(
					MetrisUtil.dip2Pixel(mContext, 200), MetrisUtil.dip2Pixel(mContext, 35));
			topVideoTranscriptButtonParam.gravity = Gravity.CENTER;
			topVideoTranscriptButtonParam.setMargins(0, 0, 0, MetrisUtil.dip2Pixel(mContext, 10));
			topVideoTranscriptButton.setLayoutParams(topVideoTranscriptButtonParam);
			topVideoTranscriptButton.setPadding(0, 0, 0, 0);
			topVideoTranscriptButton.setBackgroundResource(R.drawable.generic_transcript_button_background);
			topVideoTranscriptButton.setText(R.string.course_learn_page_pronunciation_video_transcript);
			topVideoTranscriptButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
			topVideoTranscriptButton.setTextColor(Color.GRAY);
			middleVideoViewLayout.addView(topVideoTranscriptButton);

			topVideoTranscriptButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (mCallback != null) {
						mCallback.onCourseLearnPageLEIVideoItemViewTranscriptClicked(CourseLearnPageLEIVideoItemView.this);
					}
				}
			});
		}

		// Reset here so a view that is laid out again starts with no saved position and no handoff
		// pending; the study record may overwrite the position below.
		mVideoPlayerPosition = -1;
		mVideoPlayerSwitching = false;

		if (StringUtil.valid(lessonLEIVideoItem.getVideo())) {

			// 判断是从本地还是从网络获取文件路径
			if (lessonLEIVideoItem.getVideo().startsWith("http://")) {
				// An http video plays from its downloaded file when the lesson's resource map
				// holds a non-null path for that URL; otherwise the URL itself is used. Any other
				// value is taken as a local file path.
				if (mLesson.getLessonResourceMap().containsKey(lessonLEIVideoItem.getVideo())
						&& mLesson.getLessonResourceMap().get(lessonLEIVideoItem.getVideo()) != null) {
					mFilePath = mLesson.getLessonResourceMap().get(lessonLEIVideoItem.getVideo());
				} else {
					mFilePath = lessonLEIVideoItem.getVideo();
				}
			} else {
				mFilePath = lessonLEIVideoItem.getVideo();
			}
			// With no cover, a frame is pulled on a background thread: the image cache is checked
			// first, then a 50 by 50 thumbnail is made on API 14 and above and cached under the
			// same path. Any failure is reported to analytics and the overlay stays transparent.
			if (videoThumbnail == null && !mStoreCourse.isZipCourse()) {
				new Thread() {
					@Override
					public void run() {
						try {
							Bitmap b = null;
							if (mFilePath != null && !mStoreCourse.isZipCourse()) {
								b = ACache.getImageCache().getAsBitmap(mFilePath);
							}
							if (b == null) {
								if (mFilePath != null) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										b = MediaUtil.createVideoThumbnail(mFilePath, 50, 50);
									}
									if (b != null) {
										ACache.getImageCache().put(mFilePath, b);
									}
								}
							}
							if (b != null) {
								Message msg = Message.obtain();
								msg.obj = b;
								mHandler.sendMessage(msg);
							}
						} catch (Exception e) {
							MobclickAgent.reportError(mContext, e);
						}
					}
				}.start();
			} else {
				// The cover bitmap is also posted through the handler, which sets it again as the
				// overlay background.
				if (!mStoreCourse.isZipCourse()) {
					Message msg = Message.obtain();
					msg.obj = videoThumbnail;
					mHandler.sendMessage(msg);
				}
			}
		}

		// The saved position is in milliseconds and the recorded total in seconds, hence the
		// division. A position of 125000 against a total of 120 gives 125 >= 120, so playback
		// restarts from 0, while 119999 gives 119 and is kept.
		if (mContext instanceof CourseLearnActivity) {
			record = ((CourseLearnActivity) mContext).studyRecord();
			mVideoPlayerPosition = StudyRecordUtil.getStudyVideoRecordPositionForVideoId(record, lessonLEIVideoItem.getId());
			videoTotal = StudyRecordUtil.getStudyTotalTime(record, lessonLEIVideoItem.getId());
			if (mVideoPlayerPosition / 1000 >= videoTotal) {
				mVideoPlayerPosition = -1;
			}
		}
		// 增加是否看完标识
		LinearLayout watchTimeLin = new LinearLayout(mContext);
		watchTimeLin.setOrientation(LinearLayout.HORIZONTAL);
		watchTimeLin.setPadding(45, 5, 5, 0);
		stateImg = new ImageView(mContext);
		LinearLayout.LayoutParams stateImgLayP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		stateImgLayP.gravity = Gravity.CENTER_VERTICAL;
		stateImg.setLayoutParams(stateImgLayP);
		stateTextView = new TextView(mContext);
		LinearLayout.LayoutParams textLayP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textLayP.setMargins(10, 0, 0, 0);
		stateTextView.setGravity(Gravity.CENTER_VERTICAL);
		stateTextView.setLayoutParams(textLayP);
		stateTextView.setTextSize(14);
		stateHintTextView = new TextView(mContext);
		stateHintTextView.setGravity(Gravity.CENTER_VERTICAL);
		stateHintTextView.setTextColor(getResources().getColor(R.color.text_main));
		stateHintTextView.setText("(视频观看时长≥视频时长才算完成)");
		stateHintTextView.setTextSize(14);
		stateHintTextView.setLayoutParams(textLayP);
		watchTimeLin.addView(stateImg);
		watchTimeLin.addView(stateTextView);
		watchTimeLin.addView(stateHintTextView);
		lessonLEIVideoViewLayout.addView(watchTimeLin);
		// Fills the status row once with the recorded progress before any playback.
		updateView();

	}

	// isFull为true时仅解除视频显示，否则记录播放位置并停止播放
	public void playAudio(boolean isFull) {
		// With isFull the player keeps running without a surface. Otherwise
		// onResumeStopVideoPlaying stops it, and after its fade it starts again through
		// startVideoPlaying, seeking to the position saved here.
		if (isFull) {
			if (mVideoPlayer != null) {
				mVideoPlayer.setDisplay(null);
			}
		} else {
			if (mVideoPlayer != null) {
				mVideoPlayerPosition = mVideoPlayer.getCurrentPosition();
			}
			onResumeStopVideoPlaying();
		}
	}

	boolean isFileVideo = true;

	/**
	 * Either creates and prepares a new player or restarts an existing one that is not playing.
	 * The actual start happens later in onPrepared or onSeekComplete, and only from there does the
	 * watch-time timer run.
	 */
	private void startVideoPlaying() {
		LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem) getLessonSectionItem();

		// 判断点读里的视频是http还是file类型，为http的时候判断当前视频有没有下载到file中
		if (lessonLEIVideoItem.getVideo().startsWith("http://")) {
			// An http video counts as a remote stream when the resource map has no local path for
			// it.
			if (!mLesson.getLessonResourceMap().containsKey(lessonLEIVideoItem.getVideo())
					|| mLesson.getLessonResourceMap().get(lessonLEIVideoItem.getVideo()) == null) {
				isFileVideo = false;
			}
		}

		// Remote streams need a network, so with no connection only a toast is shown and no player
		// is created.
		if (!isFileVideo && !NetWorkUtil.isNetWorkConnected(mContext)) {
			Toast.makeText(mContext, "网络异常,请检查网络!", Toast.LENGTH_SHORT).show();
		} else {
			// A non-null player here is one kept after completion or still paused, so it is
			// restarted without preparing again.
			if (mVideoPlayer == null) {
				if (mCallback != null) {
					mCallback.onCourseLearnPageLEIVideoItemViewPlayStarted(CourseLearnPageLEIVideoItemView.this);
				}

				mVideoPlayer = new MediaPlayer();
				mVideoSurfaceView.setVisibility(View.VISIBLE);
				mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						// The record is updated inside stopVideoPlaying before the position is
						// reset to -1. This order lets updateVideoRecord still read the final
						// position from the player. The play button comes back, and a tap on it
						// starts the kept player again from the beginning.
						stopVideoPlaying(1);
						mVideoPlayerPosition = -1;
						mVideoImageButton.setVisibility(View.VISIBLE);
					}
				});
				// The surface is attached before preparing so the first decoded frame has
				// somewhere to draw.
				mVideoPlayer.setDisplay(mVideoSurfaceView.getHolder());
				FileInputStream fis = null;

				try {
					// 如果视频文件已存储在本地，根据路径获取视频文件
					if (lessonLEIVideoItem.getVideo().startsWith("http://")) {
						// Local files are opened through a FileInputStream and passed by
						// descriptor; only a remote URL is given to the player as a string.
						if (mLesson.getLessonResourceMap().containsKey(lessonLEIVideoItem.getVideo())
								&& mLesson.getLessonResourceMap().get(lessonLEIVideoItem.getVideo()) != null) {
							fis = new FileInputStream(mLesson.getLessonResourceMap().get(lessonLEIVideoItem.getVideo()));
							mVideoPlayer.setDataSource(fis.getFD());
						} else {
							mVideoPlayer.setDataSource(lessonLEIVideoItem.getVideo());
						}
					} else {
						fis = new FileInputStream(lessonLEIVideoItem.getVideo());
						mVideoPlayer.setDataSource(fis.getFD());
					}

					// The prepared and seek listeners are registered right after prepareAsync; the
					// player delivers those events through its event handler later, not inside
					// this call.
					mVideoPlayer.prepareAsync();
					// Runs only after the seek to a saved position, so playback, the timer and the
					// status row start once the frame is in place.
					mVideoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						public void onSeekComplete(MediaPlayer mp) {
							if (((Activity) mContext).isFinishing() || mVideoPlayer == null) {
								return;
							}
							mp.start();
							startCountTime();
							// Integer division truncates, so a duration of 125400 ms gives 125
							// seconds.
							videoTotal = mp.getDuration() / 1000;
							updateView();
						}
					});
					// Ignores the event when the activity is finishing or the player has since
					// been released.
					mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							if (((Activity) mContext).isFinishing() || mVideoPlayer == null) {
								return;
							}
							// After a return from fullscreen the fullscreen button stays hidden
							// and the handoff flag is cleared here.
							if (!mVideoPlayerSwitching) {
								Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
								fadeInAnimation.setDuration(300);
								mFullscreenPlayButton.setVisibility(View.VISIBLE);
								mFullscreenPlayButton.startAnimation(fadeInAnimation);
							} else {
								mVideoPlayerSwitching = false;
							}
							AnimationDrawable anim = (AnimationDrawable) mLoadImageView.getBackground();
							anim.stop();
							mLoadImageView.setVisibility(View.GONE);
							// A saved position at or past the end would start at the very end, so
							// it is dropped and the video plays from 0.
							if (mVideoPlayerPosition >= mVideoPlayer.getDuration()) {
								mVideoPlayerPosition = -1;
							}

							if (mVideoPlayerPosition >= 0) {
								mVideoPlayer.seekTo(mVideoPlayerPosition);
							} else {
								mVideoPlayer.start();
								startCountTime();
								videoTotal = mp.getDuration() / 1000;
								updateView();
							}
						}
					});
					// The overlay is hidden and the spinner started at once, before preparation
					// ends; onPrepared stops the spinner.
					mVideoImageButton.setVisibility(View.GONE);

					Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
					fadeOutAnimation.setDuration(300);
					fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
						}
					});
					mVideoImageButton.startAnimation(fadeOutAnimation);

					mLoadImageView.setVisibility(View.VISIBLE);
					AnimationDrawable anim = (AnimationDrawable) mLoadImageView.getBackground();
					anim.start();
				} catch (IllegalArgumentException e) {
					// Bad arguments or a wrong player state reset the view and are reported, with
					// no message to the user.
					stopVideoPlaying();
					MobclickAgent.reportError(mContext, e);
				} catch (IllegalStateException e) {
					stopVideoPlaying();
					MobclickAgent.reportError(mContext, e);
				} catch (FileNotFoundException e) {
					// FileNotFoundException must be caught before IOException because it is a
					// subclass. For a downloaded copy the broken file is deleted, its map entry
					// set to null and the lesson marked for redownload, so the next attempt
					// streams the URL or the user downloads again.
					stopVideoPlaying();
					MobclickAgent.reportError(mContext, e);
					String errorMsg = "";
					if (lessonLEIVideoItem.getVideo().startsWith("http://")) {
						if (mLesson.getLessonResourceMap().containsKey(lessonLEIVideoItem.getVideo())
								&& mLesson.getLessonResourceMap().get(lessonLEIVideoItem.getVideo()) != null) {
							String filePath = mLesson.getLessonResourceMap().get(lessonLEIVideoItem.getVideo());
							if (StringUtil.valid(filePath)) {
								File file = new File(filePath);
								if (file.exists()) {
									file.delete();
								}
								errorMsg = "文件损坏，请回到课程目录页面重新下载本章资源！";
							} else {
								errorMsg = "文件未找到，请回到课程目录页面重新下载本章资源！";
							}
							mLesson.getLessonResourceMap().put(lessonLEIVideoItem.getVideo(), null);
							mLesson.setStatus(Lesson.STATUS_REDOWNLOAD);
						} else {
							errorMsg = "没找到要播放的视频文件！";
						}
					} else {
						// A plain local path has no map entry to clear, so only the lesson status
						// changes.
						errorMsg = "文件损坏，请回到课程目录页面重新下载本章资源！";
						mLesson.setStatus(Lesson.STATUS_REDOWNLOAD);
					}
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					stopVideoPlaying();
					MobclickAgent.reportError(mContext, e);
					String errorMsg = "";
					if (lessonLEIVideoItem.getVideo().startsWith("http://")) {
						if (mLesson.getLessonResourceMap().containsKey(lessonLEIVideoItem.getVideo())
								&& mLesson.getLessonResourceMap().get(lessonLEIVideoItem.getVideo()) != null) {
							String filePath = mLesson.getLessonResourceMap().get(lessonLEIVideoItem.getVideo());
							if (StringUtil.valid(filePath)) {
								File file = new File(filePath);
								if (file.exists()) {
									file.delete();
								}
								errorMsg = "文件损坏，请回到课程目录页面重新下载本章资源！";
							} else {
								errorMsg = "文件未找到，请回到课程目录页面重新下载本章资源！";
							}
							mLesson.getLessonResourceMap().put(lessonLEIVideoItem.getVideo(), null);
							mLesson.setStatus(Lesson.STATUS_REDOWNLOAD);
						} else {
							errorMsg = "没找到要播放的视频文件！";
						}
					} else {
						errorMsg = "文件损坏，请回到课程目录页面重新下载本章资源！";
						mLesson.setStatus(Lesson.STATUS_REDOWNLOAD);
					}
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
				}
				// The stream is closed on every path, success or failure, after setDataSource has
				// taken its descriptor.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Restarting a kept player resumes the timer but leaves the status row and the
				// fullscreen button untouched.
				if (!mVideoPlayer.isPlaying()) {
					startCountTime();
					mVideoImageButton.setVisibility(View.GONE);
					mVideoPlayer.start();
				}
			}
		}
	}

	/**
	 * False when no player exists, so callers need no null check.
	 */
	public boolean isVideoPlaying() {
		return (mVideoPlayer != null) ? mVideoPlayer.isPlaying() : false;
	}

	// 关闭视频播放
	private void onResumeStopVideoPlaying() {
		// When not switching, the player is released only when the overlay's 500 ms fade ends; the
		// surface is then hidden, the finish callback fires and startVideoPlaying builds a new
		// player. With the flag set the player is only stopped.
		if (mVideoPlayer != null) {
			if (mVideoPlayer.isPlaying()) {
				mVideoPlayer.stop();
			}
			if (!mVideoPlayerSwitching) {
				mVideoImageButton.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
				fadeInAnimation.setDuration(500);
				fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						mVideoPlayer.release();
						mVideoPlayer = null;
						mVideoSurfaceView.setVisibility(View.INVISIBLE);
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView.this);
						}
						startVideoPlaying();
					}
				});
				mVideoImageButton.startAnimation(fadeInAnimation);
				mFullscreenPlayButton.setVisibility(View.GONE);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
				fadeOutAnimation.setDuration(500);
				mFullscreenPlayButton.startAnimation(fadeOutAnimation);
			}
		}
	}

	/**
	 * Chooses one of four states from the recorded watch time. With no known total the item shows
	 * as unwatched, a playing player shows as watching, and otherwise the percentage decides
	 * between completed and partly watched.
	 */
	private void updateView() {
		int vid = getLessonSectionItem().getId();
		float time = StudyRecordUtil.getStudyRecordTime(record, vid);
		// Once the player has supplied a total it is kept; the record is only a fallback.
		videoTotal = videoTotal > 0 ? videoTotal : StudyRecordUtil.getStudyTotalTime(record, vid);
		if (videoTotal > 0) {
			// Truncated toward zero: 90 of 120 seconds gives 75, shown as watched 75%, and only
			// 100 or more counts as completed.
			int percent = (int) ((time / videoTotal) * 100);
			if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
				stateTextView.setTextColor(getResources().getColor(R.color.pressed_red_color));
				stateTextView.setText("观看中");
				stateImg.setImageResource(R.drawable.watching2);
				stateHintTextView.setVisibility(View.VISIBLE);
			} else {
				if (percent >= 100) {
					stateTextView.setTextColor(getResources().getColor(R.color.green));
					stateTextView.setText("已完成");
					stateImg.setImageResource(R.drawable.watching3);
					stateHintTextView.setVisibility(View.GONE);
				} else {
					stateTextView.setTextColor(getResources().getColor(R.color.pressed_red_color));
					stateTextView.setText(String.format("已观看%d%%", percent));
					stateImg.setImageResource(R.drawable.watching2);
					stateHintTextView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// This branch sets only the icon and text; colour and hint visibility keep their
			// earlier values.
			stateImg.setImageResource(R.drawable.watching1);
			stateTextView.setText("未观看");
		}

	}

	// 未传入completeFlag时恢复播放按钮并释放播放器；传入时（播放完成）只记录进度
	public void stopVideoPlaying(int... completeFlag) {
		// The spinner and player are stopped before the record is saved, and the save happens
		// before any release because updateVideoRecord reads duration and position from the
		// player.
		if (mLoadImageView != null) {
			AnimationDrawable anim = (AnimationDrawable) mLoadImageView.getBackground();
			if (anim.isRunning()) {
				anim.stop();
			}
			mLoadImageView.setVisibility(View.GONE);
		}
		if (mVideoPlayer != null) {
			if (mVideoPlayer.isPlaying()) {
				mVideoPlayer.stop();
			}
		}
		updateVideoRecord(-1);
		updateView();

		// Called with no arguments the varargs array is empty, not null; passing any value, as the
		// completion listener does with 1, skips the release so the player stays for a restart.
		if (completeFlag == null || completeFlag.length == 0) {
			mVideoImageButton.setVisibility(View.VISIBLE);
			// Normal stop: the overlay fades back in, the fullscreen button fades out, and the
			// finish callback fires when the fade ends.
			if (!mVideoPlayerSwitching) {
				Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
				fadeInAnimation.setDuration(500);
				fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						if (mVideoPlayer != null) {
							mVideoPlayer.release();
						}
						mVideoPlayer = null;
						if (mVideoSurfaceView != null) {
							mVideoSurfaceView.setVisibility(View.VISIBLE);
						}
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView.this);
						}
					}
				});
				mVideoImageButton.startAnimation(fadeInAnimation);
				mFullscreenPlayButton.setVisibility(View.GONE);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
				fadeOutAnimation.setDuration(500);
				mFullscreenPlayButton.startAnimation(fadeOutAnimation);
			} else {
				// During a fullscreen handoff there is no animation; the surface is hidden and the
				// flag cleared straight away.
				mVideoSurfaceView.setVisibility(View.INVISIBLE);
				mVideoPlayerSwitching = false;
			}
			// The player is released here without waiting for the animation, so the listener above
			// finds it already null.
			if (mVideoPlayer != null) {
				mVideoPlayer.release();
				mVideoPlayer = null;
			}
		}
	}

	/**
	 * Called when fullscreen playback ends. A position of 0 or more sets the handoff flag and
	 * prepares a new player that seeks there; a negative one just restores the play overlay.
	 */
	public void resumeVideoPlaying(int position) {
		mVideoPlayerPosition = position;	
		if (mVideoPlayerPosition >= 0) {
			mVideoPlayerSwitching = true;
			startVideoPlaying();
		} else {
			mVideoImageButton.setVisibility(View.VISIBLE);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
			fadeInAnimation.setDuration(300);
			mVideoImageButton.startAnimation(fadeInAnimation);
			mFullscreenPlayButton.setVisibility(View.GONE);
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
			fadeOutAnimation.setDuration(500);
			mFullscreenPlayButton.startAnimation(fadeOutAnimation);
		}
	}

	/**
	 * The callback may stay null; every call site checks before notifying.
	 */
	public void setCourseLearnPageLEIVideoItemViewCallback(CourseLearnPageLEIVideoItemViewCallback callback) {
		mCallback = callback;
	}

	/**
	 * Saves total length, watched seconds and current position, all in seconds, for this item. The
	 * timer stops first so the counted seconds are final.
	 */
	private void updateVideoRecord(int completionType) {
		stopCountTime();

		// With no player or a zero duration nothing is saved and mVideoPlayTime is not reset, so
		// those seconds carry into the next save.
		if (mVideoPlayer == null || mVideoPlayer.getDuration() == 0) {
			return;
		}

		// A duration of 200000 ms and a position of 45500 ms give a total of 200.0 and a progress
		// of 45.5 seconds.
		float videoTotalTime = this.mVideoPlayer.getDuration() / 1000.0f;
		mVideoPlayerPosition = this.mVideoPlayer.getCurrentPosition();
		float videoProgress = mVideoPlayerPosition / 1000.0f;

		try {
			if (mContext instanceof CourseLearnActivity) {
				StudyRecordUtil.updateVideoRecord(((CourseLearnActivity) mContext).studyRecord(),
						getLessonSectionItem().getId(), videoTotalTime, mVideoPlayTime, videoProgress);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reset only after a save attempt, so watch time is not counted twice.
		mVideoPlayTime = 0;
	}

	/**
	 * Sets the seek target that the next onPrepared uses; a running player is not moved.
	 */
	public void setVideoPlayerPosition(int videoPlayerPosition) {
		mVideoPlayerPosition = videoPlayerPosition;
		if (mVideoPlayer != null && videoPlayerPosition > 0) {
		}
	}

	private void updateVideoTime() {
		stopCountTime();

		float videoTotalTime = this.mVideoPlayer.getDuration() / 1000.0f;
		float videoProgress = videoTotalTime;

		try {
			StudyRecordUtil.updateVideoRecord(((CourseLearnActivity) mContext).studyRecord(),
					getLessonSectionItem().getId(), videoTotalTime, mVideoPlayTime, videoProgress);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mVideoPlayTime = 0;
	}

	/**
	 * Lets the hosting page coordinate this item with fullscreen playback and the transcript.
	 */
	public interface CourseLearnPageLEIVideoItemViewCallback {
		/**
		 * Sent from the fullscreen button after the inline player is released, with the position
		 * in milliseconds at which to continue.
		 */
		void onCourseLearnPageLEIVideoItemViewPlayRequested(CourseLearnPageLEIVideoItemView courseLearnPageLEIVideoItemView,
				int position);

		/**
		 * Sent each time a new player is created, before preparation starts.
		 */
		void onCourseLearnPageLEIVideoItemViewPlayStarted(CourseLearnPageLEIVideoItemView videoView);

		/**
		 * Sent after the inline player is released at the end of a stop's fade animation.
		 */
		void onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView videoView);

		/**
		 * Sent from the transcript button, which exists only when the item has transcript text.
		 */
		void onCourseLearnPageLEIVideoItemViewTranscriptClicked(CourseLearnPageLEIVideoItemView videoView);
	}
}
