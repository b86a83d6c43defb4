// Stand-in for xUtils 2.x BitmapUtils: loads a local file or an http(s) URL into an ImageView off the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Nothing is cached in memory or on disk, unlike xUtils, so each display call decodes the file or
 * downloads the URL again, and bitmaps are decoded at full size rather than scaled down.
 */
public class BitmapUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /** The latest uri asked for each view, so a recycled list row keeps only its newest picture. */
    private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();
    private int loadingImage;
    private int failedImage;

    public BitmapUtils(Context context) {
    }

    public BitmapUtils configDefaultLoadingImage(int resId) {
        loadingImage = resId;
        return this;
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        failedImage = resId;
        return this;
    }

    public void display(final ImageView view, final String uri) {
        if (loadingImage != 0) view.setImageResource(loadingImage);
        synchronized (WANTED) {
            WANTED.put(view, uri);
        }
        POOL.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = load(uri);
                MAIN.post(new Runnable() {
                    public void run() {
                        synchronized (WANTED) {
                            if (WANTED.get(view) != uri) return;
                            WANTED.remove(view);
                        }
                        if (bitmap != null) view.setImageBitmap(bitmap);
                        else if (failedImage != 0) view.setImageResource(failedImage);
                    }
                });
            }
        });
    }

    private static Bitmap load(String uri) {
        try {
            if (!uri.startsWith("http://") && !uri.startsWith("https://")) return BitmapFactory.decodeFile(uri);
            InputStream in = new URL(uri).openConnection().getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
