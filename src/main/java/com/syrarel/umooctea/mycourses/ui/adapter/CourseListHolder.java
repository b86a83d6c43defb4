/*
 * Shows one row of the my-courses list: a course's title, cover and learning figures, plus a
 * control area that switches between a download button, a downloading animation, an update overlay
 * or nothing, depending on the course status. setStoreCourse binds the course and picks the
 * visible state. setLearnProgress fills in the figures and must follow it, because it reads the
 * course's page size. A button click passes through startDownload's network checks to
 * performPackageDownload, which pools a PackageManager with this row as its callback. The callback
 * methods then re-bind the row or restore its buttons.
 */
package com.syrarel.umooctea.mycourses.ui.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;
import com.syrarel.umooctea.activity.BaseActivity;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.manager.PackageManager;
import com.syrarel.umooctea.manager.PackageManagerPool;
import com.syrarel.umooctea.mycourses.ui.activity.MyCoursesActivity;
import com.syrarel.umooctea.record.model.LearnProgress;
import com.syrarel.umooctea.util.ApplicationUtil;
import com.syrarel.umooctea.util.TimeUtil;
import com.syrarel.umooctea.util.ViewUtil;
import com.syrarel.umooctea.view.ViewFactory;

public class CourseListHolder extends RelativeLayout implements View.OnClickListener,
		PackageManager.PackageManagerCallback {

	private Context mContext;
	private LinearLayout mDownloadingLayout;
	private LinearLayout mDownloadingUpateLayout;
	private LinearLayout mUpdateLayout;
	private GifView mGifView;
	private GifView mGifView4Update;
	private TextView mLearnProgressTextView;

	private Button mUpdateButton;
	private Button mDownloadButton;
	private TextView mStudyTime;
	private TextView mScore;
	private ImageView mCourseCover;
	private TextView mCourseTitle;
	/**
	 * Set once the download GIF has been loaded; nothing here clears it, so each holder loads that
	 * GIF at most once (mGifView4UpdateRunning does the same for the update GIF).
	 */
	private boolean mGifViewRuinning;
	private boolean mGifView4UpdateRunning;

	private RelativeLayout mCourseDownloadLayout;
	/**
	 * Update overlay; the callbacks check its visibility to tell an update download from a first
	 * download.
	 */
	private RelativeLayout mUpdateBackgroundLayouut;

	private StoreCourse mStoreCourse;
	private LearnProgress mLearnProgress;
	/**
	 * Kept so onPackageRequestFinish can re-bind the same course at the same position;
	 * mLearnProgress is stored for the same reason.
	 */
	private int mPosition;

	public CourseListHolder(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	private void initView() {
		ViewUtil.inflate(mContext, this, R.layout.course_list_item_layout);
		mDownloadingLayout = (LinearLayout) findViewById(R.id.downloading_layout);
		mGifView = (GifView) findViewById(R.id.course_download_gif);

		mUpdateButton = (Button) findViewById(R.id.course_update_button);
		mGifView4Update = (GifView) findViewById(R.id.course_download_gif_update);

		mUpdateBackgroundLayouut = (RelativeLayout) findViewById(R.id.update_background_layout);
		mDownloadingUpateLayout = (LinearLayout) findViewById(R.id.downloading_layout_update);
		mUpdateLayout = (LinearLayout) findViewById(R.id.update_layout);

		mCourseTitle = (TextView) findViewById(R.id.course_title_textview);
		mLearnProgressTextView = (TextView) findViewById(R.id.progress_textview);
		mStudyTime = (TextView) findViewById(R.id.studytime_textview);
		mScore = (TextView) findViewById(R.id.score_textview);
		mCourseDownloadLayout = (RelativeLayout) findViewById(R.id.course_download_layout);
		mDownloadButton = (Button) findViewById(R.id.course_download_button);
		mCourseCover = (ImageView) findViewById(R.id.course_cover_imageview);

		mUpdateButton.setOnClickListener(this);
		mDownloadButton.setOnClickListener(this);
		// Tapping the row itself opens the course only when it is ready for learning; the context
		// must be a MyCoursesActivity for this cast.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((mStoreCourse != null)
						&& (mStoreCourse.getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_LEARN)) {
					((MyCoursesActivity) mContext).courseClick(mStoreCourse);
				}
			}
		});

	}

	protected void setStoreCourse(StoreCourse storeCourese, int position) {
		// A recycled row stops hearing the download of the course it showed.
		PackageManager oldManager = mStoreCourse == null ? null : ManagerFactory.managerFactory()
				.packageManagerPool().getPackageManager(mStoreCourse.getId());
		// The callback is cleared only if it still points at this row, so another row now showing
		// that course keeps its registration.
		if (oldManager != null && oldManager.getPackageManagerCallback() == this) {
			oldManager.setPackageManagerCallback(null);
		}
		mStoreCourse = storeCourese;
		mPosition = position;

		mCourseTitle.setText(storeCourese.getTitle());
		LEIApplication.getBitmapUtils().display(mCourseCover,
				mStoreCourse.getCover());
		// Both indicator groups are reset first, because the row may be recycled: mode 2 shows the
		// download button and mode 3 hides the update overlay.
		this.downloadUpdate(2);
		this.downloadStateForUpdate(3);

		int downloadStatus = mStoreCourse.getStatus();

		// Ready to learn shows no download controls; update hides them and shows the overlay with
		// its update button.
		if (downloadStatus == StoreCourse.COURSE_STATUS_READY_FOR_LEARN) {
			this.downloadUpdate(3);
		} else if (downloadStatus == StoreCourse.COURSE_STATUS_UPDATE) {
			this.downloadUpdate(3);
			this.downloadStateForUpdate(1);
		} else {
			// Every remaining status shows the download area, and a locked course gets a disabled
			// button.
			mCourseDownloadLayout.setVisibility(View.VISIBLE);
			if (downloadStatus == StoreCourse.COURSE_STATUS_LOCKING) {
				mDownloadButton.setEnabled(false);
			} else if (downloadStatus == StoreCourse.COURSE_STATUS_READY_FOR_DOWNLOAD) {
				mDownloadButton.setEnabled(true);
				this.downloadUpdate(2);
			} else if (downloadStatus == StoreCourse.COURSE_STATUS_DOWNLOADING) {
				PackageManagerPool packageManagerPool = ManagerFactory
						.managerFactory().packageManagerPool();
				// Without a pooled manager, a downloading course stays in mode 2 and a click
				// starts a fresh download; with one, the row shows the animation and takes over
				// the progress callbacks.
				if (packageManagerPool.hasPackageManager(mStoreCourse.getId())) {
					this.downloadUpdate(1);
					PackageManager packageManager = packageManagerPool
							.getPackageManager(mStoreCourse.getId());
					packageManager.setPackageManagerCallback(this);
				}
			}
		}

	}

	/**
	 * Reads the WiFi setting flag, which defaults to true. If there is no connectivity service or
	 * no connected active network, only a toast appears. A connected WiFi network clears the flag,
	 * so the download starts at once. If the flag is still set and the application's check does
	 * not report WiFi, a dialog asks first: its positive button downloads and its negative button
	 * only dismisses.
	 */
	private void startDownload() {
		SharedPreferences preferences = mContext.getSharedPreferences(
				"BankAppSharedPreference", Context.MODE_PRIVATE);
		boolean settingWifi = preferences.getBoolean(
				"BankAppSharedPreferenceKeySettingWifi", true);
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo activeInfo = cm.getActiveNetworkInfo();
			if ((activeInfo != null) && activeInfo.isConnectedOrConnecting()) {
				if (settingWifi) {
					NetworkInfo wifiInfo = cm
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if ((wifiInfo != null)
							&& wifiInfo.isConnectedOrConnecting()) {
						settingWifi = false;
					}
				}

				// Ask for confirmation before downloading over a non-WiFi connection
				if (settingWifi
						&& LEIApplication.getInstance().checkNetworkInfo() != ConnectivityManager.TYPE_WIFI) {
					AlertDialog.Builder builder = ViewFactory
							.createDialogBuilder(
									mContext,
									AlertDialog.THEME_HOLO_LIGHT,
									"",
									getResources()
											.getString(
													R.string.package_download_none_wifi_confirm),
									-1);
					builder.setPositiveButton("下载",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									performPackageDownload();
								}
							});

					builder.setNegativeButton("先不下载",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					performPackageDownload();
				}
			} else {
				Toast.makeText(mContext,
						R.string.package_download_none_network_message,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext,
					R.string.package_download_none_network_message,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Nothing happens if the space check fails. The pool limits simultaneous downloads: with 2
	 * managers a new download is allowed, with 3 a toast refuses it. The row switches to the
	 * downloading look first. A manager is created and pooled only when none exists for this
	 * course id, so a repeated click starts no second request.
	 */
	private void performPackageDownload() {
		if (ApplicationUtil.checkSpaceAvailability(mContext)) {
			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			if ((packageManagerPool.getPackageManagers() == null || packageManagerPool
					.getPackageManagers().size() < 3)) {
				if (mStoreCourse.getStatus() == StoreCourse.COURSE_STATUS_READY_FOR_DOWNLOAD) {
					// A first download uses mode 1; any other status is treated as an update and
					// shows the overlay's animation.
					this.downloadUpdate(1);
				} else {
					this.downloadStateForUpdate(2);
				}
				if (!packageManagerPool.hasPackageManager(mStoreCourse.getId())) {
					// Start download package
					PackageManager packageManager = new PackageManager(mContext);
					packageManager.requestPackage(mStoreCourse, this);
					packageManagerPool.addPackageManager(packageManager);
				}
			} else {
				Toast.makeText(mContext, "最多支持三个资源同时下载！", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onPackageRequestFinish() {
		// Re-runs setStoreCourse on the same course so the row follows whatever status the course
		// has now, then re-applies the stored progress.
		this.setStoreCourse(mStoreCourse, mPosition);
		this.setLearnProgress(mLearnProgress);
		if (mUpdateBackgroundLayouut.getVisibility() == View.VISIBLE) {
			this.downloadStateForUpdate(3);
		} else {
			this.downloadUpdate(3);
		}

	}

	@Override
	public void onPackageRequestProcess(int percentage) {
		// The percentage is not displayed; each call only keeps the animation for the right kind
		// of download visible while the course is still downloading.
		if (mStoreCourse.getStatus() == StoreCourse.COURSE_STATUS_DOWNLOADING) {
			if (mUpdateBackgroundLayouut.getVisibility() == View.VISIBLE) {
				this.downloadStateForUpdate(2);
			} else {
				this.downloadUpdate(1);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onPackageRequestFail(String errorMessage) {

		String message = errorMessage;
		// Codes "1" and "2" become fixed messages; any other text, including null, is shown
		// unchanged, and the context must be a BaseActivity.
		if (errorMessage != null) {
			if (errorMessage.equals("1")) {
				message = "下载失败，请重试！";
			} else if (errorMessage.equals("2")) {
				message = "课件有问题，请联系我们！";
			}
		}
		((BaseActivity) mContext).showMsg(message, Toast.LENGTH_LONG);
		// The row returns to the update button or the download button so the user can retry.
		if (mUpdateBackgroundLayouut.getVisibility() == View.VISIBLE) {
			this.downloadStateForUpdate(1);
		} else {
			this.downloadUpdate(2);
		}
	}

	public void setLearnProgress(LearnProgress progress) {
		mLearnProgress = progress;
		// A null progress, or a page size of 0 or less, shows the zero defaults; otherwise
		// progress is computed against the page count and printed as, for example, 45 → "45%".
		if (mLearnProgress != null && mStoreCourse.getPageSize() > 0) {
			mLearnProgress.calc(mStoreCourse.getPageSize());
			mLearnProgressTextView.setText(String.format("%d%%",
					mLearnProgress.getProgress()));
			mStudyTime.setText(TimeUtil.secondToString(progress.getStudyTime()));
			mScore.setText(mLearnProgress.getScore() + "分");
		} else {
			mLearnProgressTextView.setText("0%");
			mStudyTime.setText("00:00:00");
			mScore.setText("0分");
		}

	}

	/**
	 * Mode 1 shows the downloading animation and hides the download button area, mode 2 shows the
	 * button area, mode 3 hides both; any other value changes nothing.
	 */
	private void downloadUpdate(int mode) {
		switch (mode) {
		case 1:
			mDownloadingLayout.setVisibility(View.VISIBLE);
			mCourseDownloadLayout.setVisibility(View.GONE);
			if (!mGifViewRuinning) {
				mGifView.setGifImage(R.drawable.update_course);
			}
			mGifViewRuinning = true;
			break;
		case 2:
			mDownloadingLayout.setVisibility(View.GONE);
			mCourseDownloadLayout.setVisibility(View.VISIBLE);
			break;
		case 3:
			mDownloadingLayout.setVisibility(View.GONE);
			mCourseDownloadLayout.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * Mode 1 shows the update overlay with its button, mode 2 shows it with the downloading
	 * animation instead, mode 3 hides the whole overlay.
	 */
	private void downloadStateForUpdate(int mode) {
		switch (mode) {
		case 1:
			mUpdateBackgroundLayouut.setVisibility(View.VISIBLE);
			mDownloadingUpateLayout.setVisibility(View.GONE);
			mUpdateLayout.setVisibility(View.VISIBLE);
			break;
		case 2:
			mUpdateBackgroundLayouut.setVisibility(View.VISIBLE);
			mDownloadingUpateLayout.setVisibility(View.VISIBLE);
			mUpdateLayout.setVisibility(View.GONE);
			if (!mGifView4UpdateRunning) {
				mGifView4Update.setGifImage(R.drawable.update_course);
			}
			mGifView4UpdateRunning = true;
			break;
		case 3:
			mUpdateBackgroundLayouut.setVisibility(View.GONE);

			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Shared by the download and update buttons: a click is ignored while this course already
		// has a manager in the pool.
		if (mStoreCourse.getStatus() == StoreCourse.COURSE_STATUS_DOWNLOADING) {
			PackageManagerPool packageManagerPool = ManagerFactory
					.managerFactory().packageManagerPool();
			if (!packageManagerPool.hasPackageManager(mStoreCourse.getId())) {
				this.startDownload();
			}
		} else {
			this.startDownload();
		}

	}
}
