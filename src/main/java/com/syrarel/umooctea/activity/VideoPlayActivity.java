/*
 * Plays the video at the path given in the intent, full-screen in landscape, with a control bar
 * shown by a tap, a seek bar and a remaining-time label, then returns how long it was watched and
 * where it stopped. onCreate reads the path and a resume position, and initView builds a
 * MediaPlayer that prepares asynchronously. onPrepared sizes the surface, seeks to the saved
 * position, and starts playback along with a one-second timer. Each timer tick counts a watched
 * second and posts to mVideoPlayerHandler, which refreshes the bar. onPause and screen-off stop or
 * pause playback, initView rebuilds or toggles the player through the play button, and onFinish
 * packs the result.
 */
package com.syrarel.umooctea.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.umooctea.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayActivity extends AppCompatActivity {

    /**
     * Intent extra holding the path passed to MediaPlayer.setDataSource; a caller may also pass an
     * int "position" extra in milliseconds to resume from.
     */
    public static final String VIDEO_FILE_PATH_KEY = "filePath";

    /**
     * Video length in seconds, set in onPrepared from the duration in milliseconds and returned as
     * the "totalTime" result extra.
     */
    private float mTotalTime; //总时间

    private String mVideoPath;

    /**
     * Milliseconds to seek to once prepared, or -1 for none; it is read from the intent, refreshed
     * by stopVideoPlaying, cleared after the seek or on completion, and returned as "position".
     */
    private int mVideoPlayerLastPosition; //播放位置

    private RelativeLayout mProgressLayout;

    private MediaPlayer mPlayer; // 媒体播放类

    // 播放时间
    private float mVideoPlayTime;

    private ImageView mLoadImageView; // 视频缓冲页面标志

    private SurfaceView mVideoSurfaceView; // 视频播放布局

    private SeekBar mCourseVideoControlProgressBar; // 视频播放进度

    private TextView mCourseVideoControlProgressTextView; // 视频播放剩余时间

    private ImageButton mCourseVideoControlButton; // 播放按钮

    /**
     * True between touch start and touch stop on the seek bar, so timer ticks do not move the
     * thumb the user is dragging.
     */
    private boolean mVideoPlayerSeeking; // 播放进度控制标志

    /**
     * Non-null only while counting; stopCountTime nulls it so startCountTime can schedule a fresh
     * timer, since a cancelled Timer cannot be reused.
     */
    private Timer mVideoPlayTimer;

    /**
     * Created with the player and set to null in stopVideoPlaying, so ticks that arrive after
     * release post nothing.
     */
    private Handler mVideoPlayerHandler; // 播放board

    private Handler mHideProgressHandler; // 播放控制board

    /**
     * Result code passed to setResult on both the back-key exit and the completion exit.
     */
    public static int VideoResult = 1;

    /**
     * Static, so it is shared by every instance of this activity; it is set while the screen is
     * off so that a player finishing preparation then does not start.
     */
    private static boolean mOnBackground = false;

    /**
     * Kept across player rebuilds, because setDisplay needs a live surface and the callback fires
     * only once per surface.
     */
    private boolean mSurfaceCreated; // 视频画面的surface已创建

    /**
     * Schedules a tick every 1000 ms, starting at once, on the Timer's background thread; calling
     * it while a timer already runs does nothing, so repeated starts do not double the count.
     */
    private void startCountTime() {
        if (mVideoPlayTimer == null) {
            mVideoPlayTimer = new Timer();
            mVideoPlayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Counts watched seconds only while the timer runs, so paused time, buffering
                    // and screen-off are left out; the message hands the UI update to the main
                    // thread.
                    mVideoPlayTime++;
                    // 计时
                    if (mVideoPlayerHandler != null) {
                        mVideoPlayerHandler.sendEmptyMessage(0);
                    }
                }
            }, 0, 1000);
        }
    }

    private void stopCountTime() {
        if (mVideoPlayTimer != null) {
            mVideoPlayTimer.cancel();
        }
        mVideoPlayTimer = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.videoplay);

        // Keep the screen on during playback, and don't let it dim
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set landscape orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // -1 means start from the beginning.
        mVideoPlayerLastPosition = getIntent().getIntExtra("position", -1);
        mVideoPath = getIntent().getStringExtra(VIDEO_FILE_PATH_KEY);
        mProgressLayout = (RelativeLayout) findViewById(R.id.course_learn_page_video_view_layout);
        mLoadImageView = (ImageView) findViewById(R.id.imageView1);
        AnimationDrawable animImage = (AnimationDrawable) mLoadImageView
                .getBackground();
        animImage.start();

        // 初始化进度条以及播放时间
        mCourseVideoControlProgressBar = (SeekBar) findViewById(R.id.course_learn_page_video_control_seekbar);
        mCourseVideoControlProgressTextView = (TextView) findViewById(R.id.course_learn_page_video_control_textview);
        mCourseVideoControlProgressBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { // 停止进度条的拖动方法
                        // A GONE loading image means onPrepared has run, so the player accepts
                        // seekTo; before that, or with no player, the drag is undone. The seek bar
                        // max is the duration, so progress is already in milliseconds.
                        if (mPlayer != null && mLoadImageView != null && mLoadImageView.getVisibility() == View.GONE) {
                            int progress = seekBar.getProgress();
                            mPlayer.seekTo(progress);
                            mVideoPlayerSeeking = false;
                            // Refreshes the bar and time label at once instead of waiting up to a
                            // second for the next tick.
                            if (!mVideoPlayerHandler.hasMessages(0)) {
                                mVideoPlayerHandler.sendEmptyMessage(0);
                            }
                        } else {
                            seekBar.setProgress(0);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { // 开始进度条的拖动方法
                        mVideoPlayerSeeking = true;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                    }
                });

        mVideoSurfaceView = (SurfaceView) findViewById(R.id.video_view);
        mCourseVideoControlButton = (ImageButton) findViewById(R.id.imageButton1);

        // Pending hide messages are not removed when the bar is shown again, so the earliest one
        // still queued hides it.
        mHideProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                mProgressLayout.setVisibility(View.INVISIBLE);
            }
        };

        // Must run after the view lookups above, because initView wires listeners onto the
        // surface, the button and the loading image.
        initView();

        //注册屏幕解锁，锁屏，唤醒的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mScreenReceiver, filter);
    }

    /**
     * Screen-off pauses the player rather than releasing it, so the play button resumes it through
     * initView's toggle branch.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {

        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mOnBackground = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mOnBackground = true;

                //停止视频
                stopCountTime();
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                mCourseVideoControlButton.setVisibility(View.VISIBLE);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mOnBackground = false;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mScreenReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;

        // Back sets the result before finish so the caller gets the watched time and position;
        // other keys keep the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            onFinish();
            result = false;
            this.finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * stopVideoPlaying runs first because it stores the current position before release; for
     * example, stopping 90 s in puts 90000 into the "position" extra.
     */
    private void onFinish() {
        stopVideoPlaying();
        Intent data = new Intent();
        data.putExtra("recordTime", mVideoPlayTime);
        data.putExtra("position", mVideoPlayerLastPosition);
        data.putExtra("totalTime", mTotalTime);
        this.setResult(VideoResult, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The player is released, not paused, so returning needs a tap on the now visible play
        // button, which rebuilds the player through initView and resumes at the saved position.
        stopCountTime();
        stopVideoPlaying();
    }

    /**
     * Does one of three things: with no player it builds and prepares one, with a player that is
     * not playing it starts it, and while playing it pauses it. The play button reaches all three.
     */
    private void initView() {
        // 如果player为空，则开始视频播放的准备
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 视频播放结束后
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Watched to the end: the result carries no resume position.
                    stopVideoPlaying();
                    // Must come after stopVideoPlaying, which would otherwise leave the end
                    // position in place.
                    mVideoPlayerLastPosition = -1;
                    onFinish();
                    VideoPlayActivity.this.finish();
                }
            });

            // 进度控制board
            mVideoPlayerHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // Skips the update while dragging or paused, and while the duration is not yet
                    // positive.
                    if (!mVideoPlayerSeeking && mPlayer != null
                            && mPlayer.isPlaying()) {
                        int position = mPlayer.getCurrentPosition();
                        int duration = mPlayer.getDuration();
                        if (duration > 0) {
                            mCourseVideoControlProgressBar.setProgress(position);
                            // Remaining time is truncated to whole seconds: a duration of 185000
                            // ms at position 60000 ms gives 125 s, so minute 2 and second 5, shown
                            // as "02:05".
                            int timeLeft = (duration - position) / 1000;
                            int minute = timeLeft / 60;
                            int second = timeLeft - minute * 60;
                            mCourseVideoControlProgressTextView
                                    .setText(String
                                            .format("%02d:%02d", minute, second));
                        }
                    }
                }
            };

            //初始化播放器
            mVideoSurfaceView.getHolder().addCallback(
                    new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            mSurfaceCreated = false;
                        }

                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            mSurfaceCreated = true;
                            // 播放器可能已在onPause中释放
                            if (mPlayer != null) {
                                mPlayer.setDisplay(mVideoSurfaceView.getHolder());
                            }
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format,
                                                   int width, int height) {
                        }
                    });
            // A player rebuilt after onPause finds the surface already created: no callback comes.
            if (mSurfaceCreated) {
                mPlayer.setDisplay(mVideoSurfaceView.getHolder());
            }

            // The first tap only reveals a hidden control bar; a tap while the bar is visible
            // toggles playback, together with the watched-time timer and the play button.
            mVideoSurfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mPlayer != null) {
                        if (mProgressLayout.getVisibility() == View.INVISIBLE) {
                            mProgressLayout.setVisibility(View.VISIBLE);
                            mHideProgressHandler.sendEmptyMessageDelayed(0, 5000); //播放控制栏5秒后消失
                        } else if (mPlayer.isPlaying()) {
                            stopCountTime();
                            mPlayer.pause();
                            mCourseVideoControlButton.setVisibility(View.VISIBLE);
                        } else {
                            startCountTime();
                            mPlayer.start();
                            mCourseVideoControlButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

            //播放按钮颜色
            mCourseVideoControlButton.setBackgroundColor(android.R.color.transparent);
            mCourseVideoControlButton.setVisibility(View.INVISIBLE);
            mCourseVideoControlButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Does the same toggle as a surface tap, and also rebuilds the player after
                    // onPause or stopVideoPlaying has released it.
                    initView();
                }
            });

            // Shown again while a rebuilt player prepares, so seeking waits for onPrepared.
            mLoadImageView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) mLoadImageView.getBackground()).start();
            try {
                // A failure here is only logged; the loading image stays shown and onPrepared
                // never runs, so seeking stays disabled.
                mPlayer.setDataSource(mVideoPath);
                // 缓冲
                mPlayer.prepareAsync();
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // When the activity is finishing or the screen is off, the player stays
                        // prepared but not started, and the loading image stays visible.
                        if (!isFinishing() && !mOnBackground) {
                            // 缓冲完成，关闭缓冲页面
                            AnimationDrawable animImage = (AnimationDrawable) mLoadImageView
                                    .getBackground();
                            animImage.stop();
                            mLoadImageView.setVisibility(View.GONE);

                            int width = mPlayer.getVideoWidth();
                            int height = mPlayer.getVideoHeight();

                            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                            int newWidth = screenWidth;
                            // Fills the screen width and keeps the aspect ratio: a 1280×720 video
                            // on a screen 1920 pixels wide gets a height of (720/1280)·1920 =
                            // 1080.
                            int newHeight = (int) (((float) height / (float) width) * screenWidth);

                            RelativeLayout.LayoutParams videoSufaceViewLayoutParam = (RelativeLayout.LayoutParams) mVideoSurfaceView
                                    .getLayoutParams();
                            videoSufaceViewLayoutParam.width = newWidth;
                            videoSufaceViewLayoutParam.height = newHeight;
                            mVideoSurfaceView
                                    .setLayoutParams(videoSufaceViewLayoutParam);

                            // The max is in milliseconds, so progress and seekTo use the same
                            // unit.
                            mCourseVideoControlProgressBar.setMax(mPlayer.getDuration());
                            if (mVideoPlayerLastPosition >= 0) {
                                mPlayer.seekTo(mVideoPlayerLastPosition);
                                // Cleared so that a later rebuild seeks only to a position that
                                // stopVideoPlaying saved afresh.
                                mVideoPlayerLastPosition = -1;
                            }

                            // Seconds as a float: 185000 ms gives 185.0.
                            mTotalTime = (float) mPlayer.getDuration() / 1000;
                            mVideoPlayerHandler.sendEmptyMessage(0);
                            startCountTime();
                            mPlayer.start();
                            mHideProgressHandler.sendEmptyMessageDelayed(0, 5000); //播放控制栏5秒后消失
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (!mPlayer.isPlaying()) {
            startCountTime();
            mPlayer.start();
            mCourseVideoControlButton.setVisibility(View.INVISIBLE);
        } else {
            stopCountTime();
            mPlayer.pause();
            mCourseVideoControlButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A second call finds mPlayer null and does nothing; the play button is shown so a tap can
     * rebuild the player.
     */
    private void stopVideoPlaying() {
        if (mPlayer != null) {
            stopCountTime();
            mVideoPlayerHandler = null;
            if (mPlayer != null) {
                // Saved before release so the next onPrepared can seek back to it and onFinish can
                // return it. An unprepared player (loading image shown) keeps the position it was
                // to seek to.
                if (mLoadImageView.getVisibility() == View.GONE) {
                    mVideoPlayerLastPosition = mPlayer.getCurrentPosition();
                }
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
            mCourseVideoControlButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only pauses; unlike initView's pause branch, it leaves the timer counting and the play
     * button hidden.
     */
    public void pauseVideo() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }
}
