// Stand-in for xUtils 2.x HttpHandler: one file download on its own thread; callbacks go to the main thread.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> implements Runnable {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String url;
    private final File target;
    private final boolean autoResume;
    private final RequestCallBack<T> callback;
    private volatile boolean cancelled;

    public HttpHandler(String url, String target, boolean autoResume, RequestCallBack<T> callback) {
        this.url = url;
        this.target = new File(target);
        this.autoResume = autoResume;
        this.callback = callback;
    }

    /**
     * Cancelling stops the copy loop at its next read and drops every callback that has not yet
     * run, onFailure included, and leaves the partial file, unlike xUtils, which calls the
     * callback's onCancelled.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        post(new Runnable() {
            public void run() {
                callback.onStart();
            }
        });
        try {
            target.getAbsoluteFile().getParentFile().mkdirs();
            long have = autoResume && target.exists() ? target.length() : 0;
            // Plain openConnection() so the JVM proxy settings apply.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
            int code = conn.getResponseCode();
            if (code == 416 && have > 0) { // nothing left to fetch: the file is complete
                succeed();
                return;
            }
            if (code >= 300) throw new HttpException(code, conn.getResponseMessage());
            if (code != 206) have = 0;
            long total = have + conn.getContentLength();
            long current = have;
            long shown = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target, have > 0);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (cancelled) return;
                    out.write(buf, 0, n);
                    current += n;
                    if (System.currentTimeMillis() - shown >= 1000) {
                        shown = System.currentTimeMillis();
                        loading(total, current);
                    }
                }
            } finally {
                out.close();
                in.close();
                conn.disconnect();
            }
            loading(total, current);
            succeed();
        } catch (final HttpException e) {
            fail(e);
        } catch (IOException e) {
            fail(new HttpException(e));
        }
    }

    private void loading(final long total, final long current) {
        post(new Runnable() {
            public void run() {
                callback.onLoading(total, current, false);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void succeed() {
        post(new Runnable() {
            public void run() {
                callback.onSuccess(new ResponseInfo<T>((T) target));
            }
        });
    }

    private void fail(final HttpException e) {
        post(new Runnable() {
            public void run() {
                callback.onFailure(e, e.getMessage());
            }
        });
    }

    private void post(final Runnable r) {
        MAIN.post(new Runnable() {
            public void run() {
                if (!cancelled) r.run();
            }
        });
    }
}
