/*
 * Downloads a course's zip package and unpacks it on a background thread, and sends three small
 * GET requests (download count, notes, bookmarks) through the base loader. The download goes
 * through xUtils HttpUtils, while the GETs go through BaseLoader's thread and sequence check. The
 * StoreCourse given to setStoreCourse is shared state: requestPackage writes its download and
 * extract paths and its size, and unpack reads them back. setStoreCourse and setUserId must be
 * called before any request, since every URL and path is built from them.
 */
package com.syrarel.umooctea.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.util.ApplicationUtil;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Fetches a zip course: the package at the course link is downloaded to
 * <space>/course_download_<userId>_<courseId>.zip and unpacked into
 * <space>/course_extract_<userId>_<courseId> (the course's download and extract paths). Also
 * tells the server about the download. Callbacks run on the main thread.
 */
public class PackageLoader extends BaseLoader {

	/**
	 * Each request kind reports through its own Finish/Fail pair; every call made by this class
	 * runs on the main thread.
	 */
	public interface PackageLoaderCallback {
		void onPackageDownloadRequestFinish();

		void onPackageDownloadRequestProcess(long length);

		/** message "1": the download failed, "2": the package is broken. */
		void onPackageDownloadRequestFail(String message);

		void onPackageLearningRecordsRequestFinish();

		void onPackageLearningRecordsRequestFail(String message);

		void onPackageLearningNotesRequestFinish();

		void onPackageLearningNotesRequestFail(String message);

		void onPackageLearningBookmarksRequestFinish();

		void onPackageLearningBookmarksRequestFail(String message);

		void onPackageDownloadCountRequestFinish();

		void onPackageDownloadCountRequestFail(String message);
	}

	/**
	 * Codes stored in mRequestType by the request methods and read back by handleSucceed and
	 * handleFail to choose the callback.
	 */
	private static final int REQUEST_DOWNLOAD_COUNT = 1;
	private static final int REQUEST_NOTES = 2;
	private static final int REQUEST_BOOKMARKS = 3;

	private PackageLoaderCallback mCallback;
	private StoreCourse mStoreCourse;
	private String mUserId;
	/**
	 * A newer request overwrites this value. BaseLoader's sequence check sends the older request
	 * to handleCancel, which is empty here, so this value always names the request whose result is
	 * reported.
	 */
	private int mRequestType;
	/**
	 * Kept only so that cancel() can stop a running download.
	 */
	private HttpHandler<File> mDownloadHandler;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	public PackageLoader(Context context) {
		super(context);
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setPackageLoaderCallback(PackageLoaderCallback callback) {
		mCallback = callback;
	}

	public void setStoreCourse(StoreCourse storeCourse) {
		mStoreCourse = storeCourse;
	}

	/**
	 * Example: space "/s", user "7", course "12" gives "/s/course_download_7_12.zip" and
	 * "/s/course_extract_7_12". The paths are written into the course before the download so that
	 * unpack can read them.
	 */
	public void requestPackage() {
		final StoreCourse course = mStoreCourse;
		String space = ApplicationUtil.getSpaceDirectory(mContext);
		course.setDownload(String.format("%s/course_download_%s_%s.zip", space, mUserId, course.getId()));
		course.setExtract(String.format("%s/course_extract_%s_%s", space, mUserId, course.getId()));
		mDownloadHandler = new HttpUtils().download(course.getLink(), course.getDownload(), true,
				false, new RequestCallBack<File>() {
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						// The total is stored on every progress tick, so the course size holds the
						// value from the latest tick.
						course.setSize(total);
						if (mCallback != null) {
							mCallback.onPackageDownloadRequestProcess(current);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// Unzipping is kept off the main thread. The result is posted back, and
						// mCallback is checked there because it may have been cleared in the
						// meantime.
						new Thread() {
							@Override
							public void run() {
								final boolean unpacked = unpack(course);
								mMainHandler.post(new Runnable() {
									@Override
									public void run() {
										if (mCallback == null) {
											return;
										}
										if (unpacked) {
											mCallback.onPackageDownloadRequestFinish();
										} else {
											mCallback.onPackageDownloadRequestFail("2");
										}
									}
								});
							}
						}.start();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mCallback != null) {
							// "1" is the download failure; an unpack failure reports "2" instead.
							mCallback.onPackageDownloadRequestFail("1");
						}
					}
				});
	}

	/** Unpacks the zip (password "syrarel" if encrypted) and deletes it; no entry may leave the extract folder. */
	private boolean unpack(StoreCourse course) {
		try {
			ZipFile zipFile = new ZipFile(course.getDownload());
			if (zipFile.isEncrypted()) {
				zipFile.setPassword("syrarel");
			}
			// Each entry is resolved against the canonical extract root. Example: entry "../a.txt"
			// under "/s/course_extract_7_12" resolves to "/s/a.txt", which lacks the
			// root-plus-separator prefix, so it throws and unpack returns false.
			String root = new File(course.getExtract()).getCanonicalPath();
			for (Object header : zipFile.getFileHeaders()) {
				String name = ((FileHeader) header).getFileName();
				if (!new File(root, name).getCanonicalPath().startsWith(root + File.separator)) {
					throw new IOException("Zip entry outside extract directory: " + name);
				}
				zipFile.extractFile((FileHeader) header, root);
			}
			// The zip is deleted on both outcomes, so a failed package has to be downloaded again.
			new File(course.getDownload()).delete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			new File(course.getDownload()).delete();
			return false;
		}
	}

	public void requestDownloadCount() {
		mRequestType = REQUEST_DOWNLOAD_COUNT;
		// Example: user "7" and course "12" give SERVICE_HOST +
		// "/courses/downloadCount?userID=7&courseID=12".
		setUrl(String.format("%s/courses/downloadCount?userID=%s&courseID=%s", SERVICE_HOST,
				mUserId, mStoreCourse.getId()));
		executeGet();
	}

	public void requestLearningNotes() {
		mRequestType = REQUEST_NOTES;
		setUrl(String.format("%s/study/notes?userID=%s&courseID=%s", SERVICE_HOST, mUserId,
				mStoreCourse.getId()));
		executeGet();
	}

	public void requestLearningBookmarks() {
		mRequestType = REQUEST_BOOKMARKS;
		setUrl(String.format("%s/study/bookmarks?userID=%s&courseID=%s", SERVICE_HOST, mUserId,
				mStoreCourse.getId()));
		executeGet();
	}

	@Override
	public void cancel() {
		// Bumping the base sequence makes a pending GET end in handleCancel. The download handler
		// is stopped separately because it does not go through BaseLoader.
		super.cancel();
		if (mDownloadHandler != null) {
			mDownloadHandler.cancel();
		}
	}

	/** A request succeeds when the server answers result "success". */
	@Override
	public boolean handleResponse(String response) {
		try {
			// A body that is not a JSON object throws and counts as failure, as does any "result"
			// other than "success".
			return "success".equals(new JSONObject(response).optString("result"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void handleSucceed() {
		if (mCallback == null) {
			return;
		}
		if (mRequestType == REQUEST_DOWNLOAD_COUNT) {
			mCallback.onPackageDownloadCountRequestFinish();
		} else if (mRequestType == REQUEST_NOTES) {
			mCallback.onPackageLearningNotesRequestFinish();
		} else {
			mCallback.onPackageLearningBookmarksRequestFinish();
		}
	}

	@Override
	public void handleFail() {
		if (mCallback == null) {
			return;
		}
		if (mRequestType == REQUEST_DOWNLOAD_COUNT) {
			// All three failures pass a null message, whether the cause was the network, an HTTP
			// error or a non-success result.
			mCallback.onPackageDownloadCountRequestFail(null);
		} else if (mRequestType == REQUEST_NOTES) {
			mCallback.onPackageLearningNotesRequestFail(null);
		} else {
			mCallback.onPackageLearningBookmarksRequestFail(null);
		}
	}

}
