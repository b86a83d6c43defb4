/*
 * Downloads a lesson archive over HTTP on its own thread, resuming into an existing partial file
 * when the server allows it, then extracts the zip into a target directory and deletes the
 * archive. Progress and state reach the UI through the Handler as message codes: 4 is the total
 * length, 2 is progress, 5 is extracting, 1 is done and 0 is failed. Calling setRun(false) from
 * another thread disconnects the connection and makes the read loop close the file and return
 * without sending a final message. getFileSize is a separate static helper that reads a remote
 * content length on the calling thread.
 */
package com.syrarel.umooctea.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import com.syrarel.umooctea.courseparse.StoreCourse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DownloadUtil extends Thread{
	
	private String destPath;
	private String filePath;
	private String extractPath;
	private Handler handler;
	private StoreCourse storeCourse;
	private int lessonIndex;
	private HttpURLConnection connection;
	/**
	 * Cleared by setRun and checked after each buffer is written, so a stop takes effect at the
	 * next read.
	 */
	private boolean run = true;
	
	public DownloadUtil(int index, StoreCourse storecourse, String destpath, String filepath, String extractpath, Handler handler){
		lessonIndex = index;
		storeCourse = storecourse;
		destPath = destpath;
		filePath = filepath;
		extractPath = extractpath;
		this.handler = handler;
	}
	
	public boolean isRun() {
		return run;
	}

	@Override
	public void run() {
		InputStream input = null;
		RandomAccessFile output = null;
		try{
			// lessonIndex is one-based; the stored lesson length is the expected total size, and
			// zero or less means the size is unknown.
			long length = storeCourse.getCourse().getLessons().get(lessonIndex - 1).getLength();

			URL url = new URL(filePath);
			connection = (HttpURLConnection) url.openConnection();
			output = new RandomAccessFile(destPath, "rw");
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5000);
			connection.setRequestProperty(
					"User-Agent",
					" Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
			connection.setRequestProperty("Accept-Encoding", "identity");
			
			File destFile = new File(destPath);
			long offset = 0;
			
			try{
				offset = destFile.length();
			}catch(Exception e){
			}
			// resume a partial download from where the local file ends
			if(offset > 0 && length > offset){
				// For example, a 3000-byte local file and a 10000-byte lesson send
				// bytes=3000-10000.
				connection.addRequestProperty("Range", "bytes=" + offset + "-" + length);
			}else{
				// An empty file, or one already at least as long as the expected size, is
				// downloaded again from the start.
				offset = 0;
			}
			// A server that ignores the Range answers with the whole file instead of 206, which
			// is then written from byte 0.
			if(offset > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL){
				offset = 0;
			}
			output.seek(offset);
			if(length <= 0){
				// No Range is sent when the stored length is unknown, so Content-Length here is
				// the full size, or -1 if the server gives none.
				length = connection.getContentLength();
				Message msg = Message.obtain();
				// total length
				msg.what = 4;
				msg.obj = length;
				handler.sendMessage(msg);
			}
			byte[] buffer = new byte[1024];
			int downloadSize = 0;
			input = connection.getInputStream();
			while ((downloadSize = input.read(buffer)) != -1) {
				offset += downloadSize;
				output.write(buffer, 0, downloadSize);
				if(run){
					Message msg = Message.obtain();
					// progress
					msg.what = 2;
					// For example, 5120 bytes written of 10240 gives arg1 = 50.
					msg.arg1 = (int)(((float)offset / length) * 100);
					msg.arg2 = (int)offset;
					handler.sendMessage(msg);
				}
				else{
					// Stopping leaves the partial file on disk, so a later run can resume from its
					// length.
					output.close();
					return;
				}
				
			}
			Message msg = Message.obtain();
			// extracting
			msg.what = 5;
			handler.sendMessage(msg);
			ZipFile zipFile = new ZipFile(destPath);
			if (zipFile.isEncrypted())
				zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
			@SuppressWarnings("unchecked")
			List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
			for (int i = 0; i < fileHeaderList.size(); i++) {
				FileHeader fileHeader = fileHeaderList.get(i);
				// Each entry is checked before extraction; the first that resolves outside
				// extractPath throws, and the outer catch reports failure with code 0.
				if (!isWithinDirectory(extractPath, fileHeader.getFileName())) {
					throw new IOException("Zip entry outside extract directory: " + fileHeader.getFileName());
				}
				zipFile.extractFile(fileHeader, extractPath);
			}
			if(destFile.exists()){
				try{
					destFile.delete();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			msg = Message.obtain();
			// done
			msg.what = 1;
			handler.sendMessage(msg);
		}catch(Exception e){
			e.printStackTrace();
			Message msg = Message.obtain();
			// failed
			msg.what = 0;
			handler.sendMessage(msg);
		} finally {
			try {
				connection.disconnect();
				output.close();
				input.close();
				handler = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getFileSize(String filePath) {
		HttpURLConnection connection = null;
		try {
			// allow the network call on the calling thread
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			URL url = new URL(filePath);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5000);
			connection.setRequestProperty(
					"User-Agent",
					" Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)");
			connection.setRequestProperty("Accept-Encoding", "identity");
			return connection.getContentLength();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(connection != null){
				connection.disconnect();
			}
		}
		return 0;
	}
	
	/**
	 * Both paths are made canonical, so ".." segments are resolved, and the target must equal the
	 * base or start with base plus a separator; the separator stops a sibling such as /data/out2
	 * from matching /data/out.
	 */
	private static boolean isWithinDirectory(String baseDir, String entryName) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		String basePath = base.getPath();
		String targetPath = new File(base, entryName).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * Disconnecting lets a read blocked in the loop end, so the loop either sees run false after
	 * its next buffer or ends with an exception.
	 */
	public void setRun(boolean run) {
		if(connection != null){
			connection.disconnect();
		}
		this.run = run;
	}
}
