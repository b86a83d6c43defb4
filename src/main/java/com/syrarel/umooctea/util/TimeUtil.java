/*
 * Formats durations as zero-padded clock strings and converts between dates and strings with
 * SimpleDateFormat in the default locale and time zone. The duration formatters differ only in
 * input unit and in whether hours are split out.
 */
package com.syrarel.umooctea.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * Takes milliseconds and yields HH:MM:SS: 3725000 ms is 3725 s, giving 01:02:05. Hours are not
	 * wrapped, so 100 hours prints as 100:00:00.
	 */
	public static String longTimeToString(long mss) {
		String minutes = "";
		long totalSeconds = mss / 1000;

		int seconds = (int) (totalSeconds % 60);
		int minute = (int) (totalSeconds / 60 % 60);
		int hours = (int) (totalSeconds / 60 / 60);
		if (hours > 9) {

			minutes += hours + ":";
		} else {
			minutes += "0" + hours + ":";
		}
		if (minute > 9) {

			minutes += minute + ":";
		} else {
			minutes += "0" + minute + ":";
		}
		if (seconds > 9) {

			minutes += seconds;
		} else {
			minutes += "0" + seconds;
		}
		return minutes;
	}

	/**
	 * Takes milliseconds but has no hours field, so minutes keep counting past 59: 3725000 ms
	 * gives 62:05.
	 */
	public static String lToS(long duration) {
		String minutes = "";
		long totalSeconds = duration / 1000;

		int seconds = (int) (totalSeconds % 60);
		int minute = (int) (totalSeconds / 60);
		if (minute > 9) {

			minutes += minute + ":";
		} else {
			minutes += "0" + minute + ":";
		}
		if (seconds > 9) {
			minutes += seconds;
		} else {
			minutes += "0" + seconds;
		}
		return minutes;

	}

	/**
	 * Same HH:MM:SS layout as longTimeToString, but the input is already in seconds: 3725 gives
	 * 01:02:05.
	 */
	public static String secondToString(long totalSeconds) {
		String minutes = "";

		int seconds = (int) (totalSeconds % 60);
		int minute = (int) (totalSeconds / 60 % 60);
		int hours = (int) (totalSeconds / 60 / 60);
		if (hours > 9) {

			minutes += hours + ":";
		} else {
			minutes += "0" + hours + ":";
		}
		if (minute > 9) {

			minutes += minute + ":";
		} else {
			minutes += "0" + minute + ":";
		}
		if (seconds > 9) {

			minutes += seconds;
		} else {
			minutes += "0" + seconds;
		}
		return minutes;

	}

	public static String loadTime(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(date);
		return dateString;
	}

	/**
	 * Parses strTime with the pattern in dateZoon and returns epoch milliseconds. Any failure,
	 * including a bad pattern, returns the current time instead, so the result alone does not show
	 * whether parsing worked.
	 */
	public static long strToDate(String dateZoon, String strTime) {
		long date = 0;
		SimpleDateFormat formatter = new SimpleDateFormat(dateZoon);
		Date dateTime;
		try {
			dateTime = formatter.parse(strTime);
			date = dateTime.getTime();

		} catch (Exception e) {
			e.printStackTrace();
			date = new Date().getTime();
		}

		return date;

	}

	/**
	 * Same as secondToString: seconds in, HH:MM:SS out.
	 */
	public static String timeToString(long totalSeconds) {
		String minutes = "";

		int seconds = (int) (totalSeconds % 60);
		int minute = (int) (totalSeconds / 60 % 60);
		int hours = (int) (totalSeconds / 60 / 60);
		if (hours > 9) {

			minutes += hours + ":";
		} else {
			minutes += "0" + hours + ":";
		}
		if (minute > 9) {

			minutes += minute + ":";
		} else {
			minutes += "0" + minute + ":";
		}
		if (seconds > 9) {

			minutes += seconds;
		} else {
			minutes += "0" + seconds;
		}
		return minutes;
	}
}
