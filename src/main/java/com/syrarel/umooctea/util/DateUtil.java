package com.syrarel.umooctea.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** True when the date has passed; no date never expires. */
	public static boolean isExpire(Date date) {
		return date != null && date.before(new Date());
	}

	public static String toDateString(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}
}
