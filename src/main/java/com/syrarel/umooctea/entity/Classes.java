/*
 * Serializable record of one class as the server sends it. Some fields have only a getter (id,
 * student count, group id, apply count, life), two have only a setter, and the rest have both.
 */
package com.syrarel.umooctea.entity;

import java.io.Serializable;

/**
 * A class as the server's class list gives it (parsed by Gson, so field names are the JSON keys).
 */
public class Classes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a getter: the id comes from parsing, and screens build request paths from it, such as
	 * "/class/students?classID=" in ShakeGroupActivity.
	 */
	private int classID;
	private String classname;
	private String code;
	private int students;
	private String groupID;
	private int applycount;
	private int life;
	private long createDate;
	private String coursesID;
	private String year;
	/**
	 * joinClassApproval is text while exitClassApproval is an int; each field's type has to match
	 * the type of the JSON value for Gson to fill it.
	 */
	private String joinClassApproval;
	private int exitClassApproval;
	/**
	 * Only setters exist for this field and the next, so nothing in this class reads them.
	 */
	private String zzhxl;
	private String inzht;
	/**
	 * Kept as text rather than a boolean, like rePractice below.
	 */
	private String showAnswer;
	private String rePractice;

	public int getClassID() {
		return classID;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getStudents() {
		return students;
	}

	public String getGroupID() {
		return groupID;
	}

	public int getApplycount() {
		return applycount;
	}

	public int getLife() {
		return life;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public String getCoursesID() {
		return coursesID;
	}

	public void setCoursesID(String coursesID) {
		this.coursesID = coursesID;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getJoinClassApproval() {
		return joinClassApproval;
	}

	public void setJoinClassApproval(String joinClassApproval) {
		this.joinClassApproval = joinClassApproval;
	}

	public int getExitClassApproval() {
		return exitClassApproval;
	}

	public void setExitClassApproval(int exitClassApproval) {
		this.exitClassApproval = exitClassApproval;
	}

	public void setZzhxl(String zzhxl) {
		this.zzhxl = zzhxl;
	}

	public void setInzht(String inzht) {
		this.inzht = inzht;
	}

	public String getShowAnswer() {
		return showAnswer;
	}

	public void setShowAnswer(String showAnswer) {
		this.showAnswer = showAnswer;
	}

	public String getRePractice() {
		return rePractice;
	}

	public void setRePractice(String rePractice) {
		this.rePractice = rePractice;
	}
}
