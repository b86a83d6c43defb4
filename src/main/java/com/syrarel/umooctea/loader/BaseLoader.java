package com.syrarel.umooctea.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syrarel.umooctea.message.utils.CommonUtils;
import com.syrarel.umooctea.util.JNIUtil;
import com.syrarel.umooctea.util.URLConnectionUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the HTTP loaders. A request runs on its own thread; the subclass parses the body there
 * in handleResponse, then handleSucceed or handleFail runs on the main thread. A request that was
 * cancelled, or replaced by a newer one on the same loader, ends in handleCancel instead.
 */
public abstract class BaseLoader {

	public static final String SERVICE_HOST = JNIUtil.getServerHost();

	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	protected Context mContext;
	protected String mUrl;
	protected String mToken;
	protected int mRequestType;

	/** Bumped by every request and by cancel(); a response counts only while it is unchanged. */
	private volatile int mRequestSeq;

	public BaseLoader(Context context) {
		mContext = context;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public void executeGet() {
		execute(null);
	}

	/** Posts body: JSON when it starts with '{' or '[', otherwise a url-encoded form. */
	public void executePost(String body) {
		execute(body);
	}

	public void cancel() {
		mRequestSeq++;
	}

	private void execute(final String body) {
		final int seq = ++mRequestSeq;
		if (!CommonUtils.isNetWorkConnected(mContext)) {
			MAIN_HANDLER.post(new Runnable() {
				public void run() {
					handleFail();
				}
			});
			return;
		}
		final String url = mUrl;
		final String token = mToken;
		new Thread() {
			@Override
			public void run() {
				String response = request(url, token, body);
				final boolean succeed = seq == mRequestSeq && response != null && handleResponse(response);
				MAIN_HANDLER.post(new Runnable() {
					public void run() {
						if (seq != mRequestSeq) {
							handleCancel();
						} else if (succeed) {
							handleSucceed();
						} else {
							handleFail();
						}
					}
				});
			}
		}.start();
	}

	/** The response text, or null when the request fails or the server answers an error code. */
	private static String request(String url, String token, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (token != null) {
				conn.setRequestProperty("token", token);
			}
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				String trimmed = body.trim();
				conn.setRequestProperty("Content-Type", trimmed.startsWith("{") || trimmed.startsWith("[")
						? "application/json; charset=UTF-8"
						: "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			if (conn.getResponseCode() >= 400) {
				return null;
			}
			return URLConnectionUtil.readAll(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Parses the body off the main thread; true means the request succeeded. */
	public abstract boolean handleResponse(String response);

	public abstract void handleSucceed();

	public abstract void handleFail();

	public void handleCancel() {
	}

	public void handleDestroy() {
	}

	public void storeData() {
	}

	public void restoreData() {
	}
}
