/*
 * Encodes and decodes text in the %XX / %uXXXX form of JavaScript escape(). escape sizes its
 * buffer for the worst case of six output characters per input char. unescape copies the text
 * between each '%' and the next, decoding the hex that follows.
 */
package com.syrarel.umooctea.util;

/**
 * JavaScript escape()/unescape(): ASCII letters, digits and @*_+-./ stay, others become %XX or %uXXXX.
 */
public class EscapeUtil {

	public static String escape(String src) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(src.length() * 6);
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c < 128 && (Character.isLetterOrDigit(c) || "@*_+-./".indexOf(c) >= 0)) {
				sb.append(c);
			} else if (c < 256) {
				// Chars from 128 to 255, and ASCII chars that are not kept, get two hex digits,
				// e.g. a space becomes %20. Anything above 255 gets %u and four digits, e.g.
				// %u4E2D.
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(String.format("%%u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	public static String unescape(String src) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(src.length());
		int i = 0;
		while (i < src.length()) {
			int pos = src.indexOf('%', i);
			if (pos < 0) {
				sb.append(src.substring(i));
				break;
			}
			sb.append(src, i, pos);
			// The %u form needs four characters after "%u", so index pos+5 must exist. Otherwise
			// two characters after '%' are tried, and a '%' with fewer than two following is
			// copied as it is.
			if (pos + 5 < src.length() && src.charAt(pos + 1) == 'u') {
				sb.append((char) Integer.parseInt(src.substring(pos + 2, pos + 6), 16));
				i = pos + 6;
			} else if (pos + 2 < src.length()) {
				sb.append((char) Integer.parseInt(src.substring(pos + 1, pos + 3), 16));
				i = pos + 3;
			} else {
				sb.append('%');
				i = pos + 1;
			}
		}
		return sb.toString();
	}
}
