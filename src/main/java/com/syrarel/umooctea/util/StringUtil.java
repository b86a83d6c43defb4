package com.syrarel.umooctea.util;

import com.syrarel.umooctea.courseparse.StoreCourse;
import com.syrarel.umooctea.manager.ManagerFactory;

import java.util.UUID;

public class StringUtil {

	/** True for a non-null string that is not empty after trimming. */
	public static boolean valid(String str) {
		return str != null && str.trim().length() > 0;
	}

	/** Null-safe equals: two nulls are equal. */
	public static boolean eqStr(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean containsChinese(String str) {
		return str != null && str.matches(".*[\\u4e00-\\u9fa5].*");
	}

	/** A new unique file name without extension. */
	public static String getFileName() {
		return System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The titles of the courses with these ids that the user has, joined with "，"; unknown ids
	 * are left out.
	 */
	public static String getCourse(String[] courseIDs) {
		StringBuilder sb = new StringBuilder();
		for (String id : courseIDs) {
			StoreCourse course = ManagerFactory.managerFactory().courseManager().getStoreCourse(id.trim());
			if (course != null) {
				if (sb.length() > 0) {
					sb.append("，");
				}
				sb.append(course.getTitle());
			}
		}
		return sb.toString();
	}
}
