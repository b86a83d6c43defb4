/*
 * Serializable account record. Only password and token can be set after parsing, and the nested
 * Org exposes just the organisation name.
 */
package com.syrarel.umooctea.entity;

import java.io.Serializable;

/**
 * The logged-in account. Field names are the server's JSON keys; password and token are kept by
 * AccountManager.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * userID is a String here, while ContactUser keeps the id as an int.
	 */
	private String userID;
	/**
	 * BookmarkDao compares users by this value and names its database file after it.
	 */
	private String loginName;
	private String name;
	private String email;
	private int sex;
	private String telephone;
	private int role;
	private String studentID;
	private Org org;
	/**
	 * Password and token are the only fields with setters.
	 */
	private String password;
	private String token;

	/**
	 * Only orgName can be read; orgID is filled by parsing but has no getter.
	 */
	public static class Org implements Serializable {
		private static final long serialVersionUID = 1L;
		private int orgID;
		private String orgName;

		public String getOrgName() {
			return orgName;
		}
	}

	public String getUserID() {
		return userID;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public int getSex() {
		return sex;
	}

	/**
	 * The getter is spelled getTelphone, while the field, and so the JSON key, is telephone.
	 */
	public String getTelphone() {
		return telephone;
	}

	public int getRole() {
		return role;
	}

	public String getStudentID() {
		return studentID;
	}

	public Org getOrg() {
		return org;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
