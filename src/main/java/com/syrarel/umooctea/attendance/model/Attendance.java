package com.syrarel.umooctea.attendance.model;

import java.io.Serializable;

/**
 * A roll call started for a class and not ended yet.
 */
public class Attendance implements Serializable {

	private int attendanceID;
	private int classID;
	private long startTime;

	public Attendance(int attendanceID, int classID, long startTime) {
		this.attendanceID = attendanceID;
		this.classID = classID;
		this.startTime = startTime;
	}

	public int getAttendanceID() {
		return attendanceID;
	}

	public int getClassID() {
		return classID;
	}

	public long getStartTime() {
		return startTime;
	}
}
