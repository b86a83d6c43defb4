package com.syrarel.umooctea.attendance.util;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.attendance.model.Attendance;
import com.syrarel.umooctea.core.ACache;

/**
 * Keeps, per class, the roll call that was started and whose result has not been sent yet.
 */
public class AttendanceUtil {

	private static final String KEY_FORMAT = "attendance_notsend_%d";

	/** The open roll call of the class, or null. */
	public static Attendance getAttendanceNotsendBroadcast(int classID) {
		return (Attendance) ACache.get(LEIApplication.getInstance()).getAsObject(
				String.format(KEY_FORMAT, classID));
	}

	public static void saveAttendance(Attendance attendance) {
		ACache.get(LEIApplication.getInstance()).put(
				String.format(KEY_FORMAT, attendance.getClassID()), attendance);
	}

	public static void removeAttendance(int classID) {
		ACache.get(LEIApplication.getInstance()).remove(String.format(KEY_FORMAT, classID));
	}
}
