/*
 * Fetches image bytes over a plain URL connection on a new thread per cache miss and keeps them in
 * an LRU cache bounded by total bytes. A hit returns the bytes at once. A miss returns null and
 * later delivers the bytes to the callback on the main thread. onDestroy empties the cache.
 */
package com.syrarel.umooctea.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads images as bytes and keeps the recent ones in memory.
 */
public class ImageManager extends BaseManager
{
    public interface IImageLoadCallback
    {
        void imageBytesLoaded(String url, byte[] bytes);
    }

    /**
     * sizeOf counts bytes, so the cache holds at most 4 MiB of image data in total.
     */
    private final LruCache<String, byte[]> mImageCache = new LruCache<String, byte[]>(4 * 1024 * 1024)
    {
        @Override
        protected int sizeOf(String key, byte[] value)
        {
            return value.length;
        }
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageManager(Context context)
    {
        super(context);
    }

    /**
     * Returns the cached bytes, or null and loads them in the background; the callback then runs
     * on the main thread with the downloaded bytes.
     */
    public byte[] loadImageData(final String url, final IImageLoadCallback callback)
    {
        // On a hit the callback is not called; the caller must use the returned bytes.
        byte[] bytes = mImageCache.get(url);
        if (bytes != null)
            return bytes;
        // Each miss starts its own download, so two calls for the same URL before it is cached
        // download it twice.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    InputStream in = new URL(url).openConnection().getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                    in.close();
                    final byte[] data = out.toByteArray();
                    // LruCache methods are synchronized, so the background put is safe alongside
                    // main-thread gets.
                    mImageCache.put(url, data);
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.imageBytesLoaded(url, data);
                        }
                    });
                }
                catch (Exception e)
                {
                    // A failed download is only logged, and the callback never runs for that call.
                    e.printStackTrace();
                }
            }
        }.start();
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Empties the cache, so later calls download again.
        mImageCache.evictAll();
    }
}
