package com.syrarel.umooctea.myclass;

import java.io.Serializable;

/**
 * One class and how many join or leave applications wait in it.
 */
public class AllApplyBean implements Serializable {

	private int classID;
	private String className;
	private int applyCount;

	public AllApplyBean(int classID, String className, int applyCount) {
		this.classID = classID;
		this.className = className;
		this.applyCount = applyCount;
	}

	public int getClassID() {
		return classID;
	}

	public String getClassName() {
		return className;
	}

	public int getApplyCount() {
		return applyCount;
	}
}
