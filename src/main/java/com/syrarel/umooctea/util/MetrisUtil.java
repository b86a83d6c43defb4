/*
 * Reads the display metrics of the context's resources for dp/pixel conversion, screen size and
 * status bar height.
 */
package com.syrarel.umooctea.util;

import android.content.Context;

public class MetrisUtil {

	public static int dip2Pixel(Context context, float dip) {
		// Adding 0.5 before truncation rounds positive values to the nearest pixel: 3dp at density
		// 1.5 gives 4.5 + 0.5, which is 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int pixel2Dip(Context context, float pixel) {
		return (int) (pixel / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int screenWidthInPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int screenHeightInPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int statusHeightInPixels(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform dimen is not found, and the height is then
		// reported as 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
