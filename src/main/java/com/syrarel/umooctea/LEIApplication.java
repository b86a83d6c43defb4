package com.syrarel.umooctea;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.BitmapUtils;
import com.syrarel.umooctea.entity.Classes;
import com.syrarel.umooctea.manager.ManagerFactory;
import com.syrarel.umooctea.util.ApplicationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LEIApplication extends Application {

	/** Version of the local databases; SplashActivity runs the upgrade when it grows. */
	public static final int DBVERSION = 1;

	/** The open activities, oldest first (BaseActivity adds and removes itself). */
	public static ArrayList<Activity> ctxs = new ArrayList<Activity>();

	private static LEIApplication mInstance;
	private static BitmapUtils mBitmapUtils;

	private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClassesMap;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		ManagerFactory.checkManagerFactory(this);
	}

	public static LEIApplication getInstance() {
		return mInstance;
	}

	public static LEIApplication getApplication() {
		return mInstance;
	}

	public static BitmapUtils getBitmapUtils() {
		if (mBitmapUtils == null) {
			mBitmapUtils = new BitmapUtils(mInstance);
		}
		return mBitmapUtils;
	}

	/** A loader that shows defaultImage while loading and when loading fails. */
	public static BitmapUtils getBitmapUtils(int defaultImage) {
		BitmapUtils bitmapUtils = new BitmapUtils(mInstance);
		bitmapUtils.configDefaultLoadingImage(defaultImage);
		bitmapUtils.configDefaultLoadFailedImage(defaultImage);
		return bitmapUtils;
	}

	/** Finishes every open activity, which ends the app. */
	public static void exitApp() {
		mInstance.finishProgram();
	}

	/** Finishes every activity opened so far; one started just before stays. */
	public void finishProgram() {
		for (Activity activity : new ArrayList<Activity>(ctxs)) {
			activity.finish();
		}
	}

	public Activity getLastActivity() {
		return ctxs.isEmpty() ? null : ctxs.get(ctxs.size() - 1);
	}

	public SharedPreferences getSharePref(String name) {
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public PackageInfo getPackInfo() {
		return ApplicationUtil.getPackageInfo();
	}

	/** The active network's ConnectivityManager.TYPE_*, or -1 when offline. */
	public int checkNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	/** Root of the app's own files; the per-user databases live in its ".dbs" folder. */
	public String getBaseDir() {
		return getFilesDir().getAbsolutePath();
	}

	public void makeTskBaseDir() {
		new File(getBaseDir() + "/.dbs").mkdirs();
	}

	public void setYearClassesMap(ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClassesMap) {
		mYearClassesMap = yearClassesMap;
	}

	/** Signs out of the chat service. */
	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout(callback);
	}
}
