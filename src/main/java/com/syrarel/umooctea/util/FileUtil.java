package com.syrarel.umooctea.util;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtil {

	private static final String[] AUDIO_EXTS = {".mp3", ".amr", ".wav", ".aac", ".m4a", ".ogg", ".3gp"};

	/** ext is an extension with its dot, e.g. ".amr". */
	public static boolean isAudioFile(String ext) {
		if (ext == null) {
			return false;
		}
		for (String audio : AUDIO_EXTS) {
			if (audio.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The path a MediaPlayer can open: a URL as it is, a local file's path when it exists, else "".
	 */
	public static String getRemoteFilePath(String file) {
		if (file == null) {
			return "";
		}
		if (file.startsWith("http://") || file.startsWith("https://")) {
			return file;
		}
		String path = file.startsWith("file://") ? file.substring(7) : file;
		return new File(path).exists() ? path : "";
	}

	/** True when the extracted lesson folder exists and holds files. */
	public static boolean validLessonResourse(String dir) {
		String[] files = new File(dir).list();
		return files != null && files.length > 0;
	}

	public static String getFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.0");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024f) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024f * 1024f)) + "MB";
		}
		return df.format(size / (1024f * 1024f * 1024f)) + "GB";
	}
}
