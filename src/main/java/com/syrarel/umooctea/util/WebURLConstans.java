/*
 * Collects service and help page addresses as constants. BASEURL and LEI_HOST come from JNIUtil
 * when the class is first loaded, so FORGETPWD depends on that call.
 */
package com.syrarel.umooctea.util;

public class WebURLConstans {

	protected static final String BASEURL = JNIUtil.getWebHost();

	public static final String BACKEND_SERVICE_HOST = "http://apps.courseware.example/";
	public static final String LEI_HOST = JNIUtil.getHost();

	/**
	 * The %s is filled through String.format before use.
	 */
	public static final String REFRESH_COURSE = BACKEND_SERVICE_HOST
			+ "/course/mycourses/resetcourse/%s";// 更新课程状态信息
	public static final String FORGETPWD = LEI_HOST + "mobile/forgotpassword.html";

	public static final String HTML_FAQ = "http://help.courseware.example/?p=2569"; // 常见问题
	public static final String HTML_FUNCTION = "http://help.courseware.example/?p=2573 "; // 功能介绍
	public static final String HTML_VERSION_FUNCTION = "http://help.courseware.example/?p=2591";// 版本功能

}
