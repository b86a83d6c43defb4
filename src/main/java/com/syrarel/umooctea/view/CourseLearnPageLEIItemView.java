package com.syrarel.umooctea.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrarel.umooctea.R;
import com.syrarel.umooctea.message.utils.NetWorkUtil;
import com.syrarel.umooctea.util.ImageUtil;
import com.syrarel.umooctea.util.MetrisUtil;

import java.io.FileInputStream;

/**
 * Base of the LEI media items: the size of the video frame, the cover bitmap scaled to it, and a
 * player opened on a media string the way the LEI audio item does (an "http://" URL uses its
 * downloaded copy from the lesson resource map when there is one, anything else is a file path).
 */
public abstract class CourseLearnPageLEIItemView extends CourseLearnPageItemView {

	public CourseLearnPageLEIItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The frame spans the screen less a 20dp margin on each side.
	 */
	public int getVideoImageViewParamsWidth() {
		return MetrisUtil.screenWidthInPixels(mContext) - MetrisUtil.dip2Pixel(mContext, 20.0f) * 2;
	}

	/**
	 * 3:4 of the frame width.
	 */
	public int getVideoImageViewParamsHeight() {
		return getVideoImageViewParamsWidth() * 3 / 4;
	}

	/**
	 * Decodes the cover at a power-of-two sample size that still covers the frame height, with a
	 * thin grey outline. Returns null when the file cannot be decoded.
	 */
	public Bitmap processVideoImage(String coverPath) {
		BitmapFactory.Options preOption = new BitmapFactory.Options();
		preOption.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(coverPath, preOption);
		if (preOption.outHeight <= 0) {
			return null;
		}
		int heightActual = preOption.outHeight;
		int scale = 1;
		while (heightActual / 2 >= getVideoImageViewParamsHeight()) {
			heightActual /= 2;
			scale *= 2;
		}
		BitmapFactory.Options postOption = new BitmapFactory.Options();
		postOption.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(coverPath, postOption);
		Bitmap coverBitmap = ImageUtil.getOutlineBitmap(bitmap.getWidth(), bitmap.getHeight(), 1, 0xffcecece, bitmap);
		bitmap.recycle();
		return coverBitmap;
	}

	/**
	 * A new player with its data source set, or null (with a toast) when the media cannot be
	 * opened. The caller prepares and releases it.
	 */
	protected MediaPlayer createMediaPlayer(String media) {
		if (media == null || media.length() == 0) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.no_resource_remind), Toast.LENGTH_LONG).show();
			return null;
		}
		String path = media;
		if (media.startsWith("http://")) {
			if (mLesson != null && mLesson.getLessonResourceMap().get(media) != null) {
				path = mLesson.getLessonResourceMap().get(media);
			} else if (!NetWorkUtil.isNetWorkConnected(mContext)) {
				Toast.makeText(mContext, "网络异常,请检查网络!", Toast.LENGTH_SHORT).show();
				return null;
			}
		}
		MediaPlayer player = new MediaPlayer();
		FileInputStream fis = null;
		try {
			if (path.startsWith("http://")) {
				player.setDataSource(path);
			} else {
				fis = new FileInputStream(path);
				player.setDataSource(fis.getFD());
				fis.close();
			}
			return player;
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, mContext.getResources().getString(R.string.no_resource_remind), Toast.LENGTH_LONG).show();
			player.release();
			return null;
		}
	}

	private MediaPlayer mAudioPlayer;
	private ImageView mPlayingView;
	private int mIdleIcon;

	/**
	 * Plays the audio; the view, when given, shows playingIcon until the audio ends or is stopped,
	 * then idleIcon.
	 */
	protected void startAudioPlaying(ImageView view, String audio, final int playingIcon, int idleIcon) {
		mAudioPlayer = createMediaPlayer(audio);
		if (mAudioPlayer == null) {
			return;
		}
		mPlayingView = view;
		mIdleIcon = idleIcon;
		mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mAudioPlayer != mp || ((Activity) mContext).isFinishing()) {
					return;
				}
				mp.start();
				if (mPlayingView != null) {
					mPlayingView.setImageResource(playingIcon);
				}
				onAudioPlayStarted();
			}
		});
		mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopAudioPlaying();
			}
		});
		mAudioPlayer.prepareAsync();
	}

	/**
	 * Releases the player and reports the end of playback when one existed.
	 */
	public void stopAudioPlaying() {
		if (mPlayingView != null) {
			mPlayingView.setImageResource(mIdleIcon);
			mPlayingView = null;
		}
		if (mAudioPlayer != null) {
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
			onAudioPlayFinished();
		}
	}

	/** The view playing audio, or null. */
	protected ImageView getPlayingView() {
		return mPlayingView;
	}

	protected void onAudioPlayStarted() {
	}

	protected void onAudioPlayFinished() {
	}
}
