/*
 * Converts dp to pixels by delegating to MetrisUtil.dip2Pixel, which rounds to the nearest pixel.
 */
package com.syrarel.umooctea.util;

import android.content.Context;

public class DipPxUtils {

	public static int dip2px(Context context, float dip) {
		return MetrisUtil.dip2Pixel(context, dip);
	}
}
