/*
 * Uploads a local file to cloud storage through the upload SDK and returns the stored key, or the
 * text error. upload2Qiniu first asks the backend for an upload token by POST, starts the SDK's
 * asynchronous put, then blocks on a CountDownLatch that the completion handler releases. The
 * result, latch and cancel flag are instance fields shared with those callbacks. For that reason
 * the method is synchronized and resets them at the start of each call.
 */
package com.syrarel.umooctea.util;

import android.annotation.SuppressLint;

import com.qiniu.android.http.Proxy;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.syrarel.umooctea.manager.ManagerFactory;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadUtil {

	public final static int CHATTYPE = 0;
	public final static int COURSERECORD = 1;
	public final static int HOMERECORD = 2;
	public final static int VOTE = 3;

	public static final String RECORDURL = "android/record/lei/";
	/**
	 * Maps the type constants to key prefixes; VOTE uses its own prefix without RECORDURL.
	 */
	public static HashMap<Integer, String> RecordTypeMap = new HashMap<Integer, String>();
	static {
		RecordTypeMap.put(CHATTYPE, RECORDURL + "chat");
		RecordTypeMap.put(COURSERECORD, RECORDURL + "course");
		RecordTypeMap.put(HOMERECORD, RECORDURL + "homework");
		RecordTypeMap.put(VOTE, "lei/vote/pic");
	}

	private final String getTokenUrl = "http://apps.courseware.example//token/getToken";
	private UploadManager uploadManager = null;

	CountDownLatch signal;
	private String result;
	private static final int TIMEOUT = 300;

	/**
	 * Read by the SDK's cancellation signal during an upload; setting it to true makes that signal
	 * report cancelled.
	 */
	public boolean cancel = false;

	public interface UploaderProgressInteger {
		void onUploading(String key, double per);
	}

	public UploadUtil() {
		// The SDK's HTTP client ignores the platform proxy (http.proxyHost/http.proxyPort): hand it on
		String proxy = System.getProperty("http.proxyHost");
		// When http.proxyPort is unset the port defaults to 80, and the proxy gets empty
		// credentials.
		uploadManager = proxy == null ? new UploadManager() : new UploadManager(new Configuration.Builder()
				.proxy(new Proxy(proxy, Integer.getInteger("http.proxyPort", 80), "", "")).build());
	}

	@SuppressLint("NewApi")
	public synchronized String upload2Qiniu(File file, int type,
			final UploaderProgressInteger callback) {
		this.cancel = false;
		this.result = "error";
		this.signal = new CountDownLatch(1);

		String fileName = file.getName();
		String oldName = file.getAbsolutePath();
		// File names with Chinese characters or spaces are replaced by a generated name
		if (StringUtil.containsChinese(fileName) || fileName.indexOf(" ") != -1) {
			// The suffix starts at the last '.', so the extension survives the rename; a name
			// without one gets none. The file is renamed back to oldName after the wait, or when
			// no token comes.
			String suffix = fileName.lastIndexOf(".") == -1 ? "" : fileName.substring(
					fileName.lastIndexOf("."), fileName.length());
			fileName = StringUtil.getFileName() + suffix;
			File newFile = new File(file.getParent() + "/" + fileName);
			file.renameTo(newFile);
			file = newFile;
		}

		String keyName = "" + ManagerFactory.managerFactory().accountManager()
				.getAccount().getUserID();
		// The key is prefix/userID/fileName: type COURSERECORD, user 42 and a.wav give
		// android/record/lei/course/42/a.wav.
		String keyStr = String.format("%s/%s/%s", RecordTypeMap.get(type),
				keyName, fileName);
		String postParam = "filename=" + keyStr;
		String token = URLConnectionUtil.doPost(getTokenUrl, postParam);

		// A null token or the reply -1 means no token, and the method returns error without
		// uploading.
		if (null != token && !token.equals("-1")) {
			LogUtil.err(file.getAbsolutePath());
			uploadManager.put(file, keyStr, token,
					new UpCompletionHandler() {

						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							if (info != null && info.statusCode == 200) {
								int index = key.lastIndexOf(".");

								// A key without a '.' has no extension to check.
								String fileType = index == -1 ? "" : key.substring(index);
								// A successful audio upload with another extension reports the key
								// with .mp3 in its place, so a.amr comes back as a.mp3 when
								// FileUtil.isAudioFile accepts .amr. replace swaps every
								// occurrence of that extension text in the key.
								if (FileUtil.isAudioFile(fileType)
										&& StringUtil.valid(fileType)
										&& !".mp3".equals(fileType)) {
									key = key.replace(fileType, ".mp3");
								}
								result = key;
							} else {
								result = "error";
							}
							// Releasing the latch lets the thread waiting in upload2Qiniu read
							// result.
							signal.countDown();
						}
					}, new UploadOptions(null, null, false,
							new UpProgressHandler() {
								@Override
								public void progress(String key, double percent) {
									if (callback != null) {
										callback.onUploading(key,
												percent);
									}
								}
							}, new UpCancellationSignal() {
								@Override
								public boolean isCancelled() {
									return UploadUtil.this.cancel;
								}
							}));

			try {
				// Waits at most 300 minutes. On timeout or interrupt, result keeps whatever the
				// handler set, or error if it never ran.
				signal.await(TIMEOUT, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The rename back runs whether or not the upload finished. When no rename was needed,
			// oldName is simply the file's own path.
			file.renameTo(new File(oldName));

			return result;
		} else {
			file.renameTo(new File(oldName));
			return "error";
		}

	}

	/**
	 * Returns true when more than TIMEOUT seconds have passed since gmtDate.
	 */
	private static boolean compareDate(Date gmtDate) {
		long current = Calendar.getInstance().getTime().getTime();
		long gmt = gmtDate.getTime();
		long exp = (current - gmt) / 1000;
		if (exp > TIMEOUT) {
			return true;
		}

		return false;
	}
}
