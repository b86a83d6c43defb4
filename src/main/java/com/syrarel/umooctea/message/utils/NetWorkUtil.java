/*
 * Delegates to CommonUtils, so both network checks always give the same answer.
 */
package com.syrarel.umooctea.message.utils;

import android.content.Context;

public class NetWorkUtil {

	public static boolean isNetWorkConnected(Context context) {
		return CommonUtils.isNetWorkConnected(context);
	}
}
