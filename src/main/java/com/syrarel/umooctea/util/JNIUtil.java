/*
 * Loads the jniutil native library on first use and returns host strings from it, plus a fixed
 * media base URL.
 */
package com.syrarel.umooctea.util;

public class JNIUtil {
	
	static {
		System.loadLibrary("jniutil");
	}
	
	public static native String getWebHost();
	public static native String getServerHost();
	public static native String getHost();
	public static native String getAliHost();
	public static String getQiNiuDomain(){
		return "http://media-cloud.example/";
	}
}
