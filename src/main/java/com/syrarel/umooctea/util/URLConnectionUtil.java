/*
 * Performs blocking HTTP form POSTs through HttpURLConnection and reads the whole response as
 * UTF-8 text.
 */
package com.syrarel.umooctea.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLConnectionUtil {

	/**
	 * Posts a form body ("a=1&b=2") and returns the response text, or null on any failure. Blocks,
	 * so it must run off the main thread.
	 */
	public static String doPost(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(params.getBytes("UTF-8"));
			os.close();
			// Any status other than 200, even another 2xx code, yields null, the same as a network
			// error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early return on a bad status and the exception
				// path.
				conn.disconnect();
			}
		}
	}

	public static String readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		is.close();
		// Decoding happens only after all bytes are collected, so a multi-byte character split
		// across two 4096-byte reads stays intact.
		return bos.toString("UTF-8");
	}
}
