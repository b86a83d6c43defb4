/*
 * Static helpers for screens: a network check, showing and hiding the soft keyboard, tinting the
 * status bar, and thin pass-throughs to DialogUtil and MetrisUtil.
 */
package com.syrarel.umooctea.message.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.syrarel.umooctea.util.DialogUtil;
import com.syrarel.umooctea.util.MetrisUtil;

public class CommonUtils {

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null ConnectivityManager and no active network both count as disconnected, so the
		// method returns false rather than throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showSoftKeyboard(View view) {
		// Focus comes first because the input method opens for the focused view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// With no focused view there is no window token to hide from, so the call does nothing.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** Colours the status bar (API 21+). */
	public static void notificationBarView(Activity activity, int colorRes) {
		// setStatusBarColor exists only from API 21, so older devices keep their default bar
		// colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
		}
	}

	/** Shows a dialog with the given layout. */
	public static Dialog getDialog(Activity activity, int layout) {
		return DialogUtil.getDialog(activity, layout);
	}

	public static int dip2px(Context context, float dip) {
		return MetrisUtil.dip2Pixel(context, dip);
	}
}
