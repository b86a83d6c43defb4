/*
 * Stores serializable objects and PNG bitmaps as files, one file per key, inside a named folder
 * under the app's cache directory. Instances are shared per folder path through a synchronized
 * map. Each read, write and delete on an instance is synchronized, so calls on the same folder do
 * not interleave. getCache and getImageCache use two different folders, so an object and a bitmap
 * stored under the same key do not overwrite each other.
 */
package com.syrarel.umooctea.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrarel.umooctea.LEIApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A small disk cache: one file per key under the app's cache directory.
 */
public class ACache {

	/**
	 * Keyed by the folder's absolute path, so asking for the same name twice returns the same
	 * instance and therefore the same lock.
	 */
	private static final HashMap<String, ACache> mInstances = new HashMap<String, ACache>();

	private final File mDir;

	private ACache(File dir) {
		mDir = dir;
		// The result of mkdirs is ignored; if the folder can't be made, later writes fail and are
		// only printed.
		mDir.mkdirs();
	}

	private static synchronized ACache get(Context context, String name) {
		File dir = new File(context.getCacheDir(), name);
		ACache cache = mInstances.get(dir.getAbsolutePath());
		if (cache == null) {
			cache = new ACache(dir);
			mInstances.put(dir.getAbsolutePath(), cache);
		}
		return cache;
	}

	public static ACache get(Context context) {
		return get(context, "ACache");
	}

	/** The object cache of the application context. */
	public static ACache getCache() {
		return get(LEIApplication.getInstance());
	}

	/** A separate cache for bitmaps (video thumbnails). */
	public static ACache getImageCache() {
		return get(LEIApplication.getInstance(), "ACacheImage");
	}

	private File file(String key) {
		// The file name is the key's hashCode, so two keys with equal hashes share one file and
		// overwrite each other; a negative hash gives a name such as "-123".
		return new File(mDir, key.hashCode() + "");
	}

	public synchronized void put(String key, Serializable value) {
		try {
			// Errors are only printed, so the caller gets no sign that the write failed.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file(key)));
			oos.writeObject(value);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null both when the key was never stored and when reading fails, for example when a
	 * bitmap file is read as an object.
	 */
	public synchronized Object getAsObject(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
			Object value = ois.readObject();
			ois.close();
			return value;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized void put(String key, Bitmap bitmap) {
		try {
			FileOutputStream fos = new FileOutputStream(file(key));
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized Bitmap getAsBitmap(String key) {
		File f = file(key);
		// decodeFile itself returns null when the file can't be decoded.
		return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	public synchronized boolean remove(String key) {
		return file(key).delete();
	}
}
