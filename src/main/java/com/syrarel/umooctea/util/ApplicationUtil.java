/*
 * Gathers small helpers: reading a stream fully into bytes, measuring and checking free space,
 * fetching the app's package info, and building a page key string. The free-space methods all go
 * through getSpaceDirectory. That method returns a ".lei" folder on external storage, creating it
 * if needed, or null when storage is not mounted or the folder can't be made. On null,
 * getFreeSpace reports 0 and both checks report false. Toasts are shown as a side effect when
 * storage is missing or space is short.
 */
package com.syrarel.umooctea.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.syrarel.umooctea.LEIApplication;
import com.syrarel.umooctea.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 应用工具类
 */
public class ApplicationUtil {

	/**
	 * 将输入流转化为byte数组
	 * 
	 * @param is 输入流
	 * @return 字节数组，失败时为null
	 */
	public static byte[] getBytesFromInputStream(InputStream is) {
		byte[] bytes = null;
		// A null stream returns null, the same result as a read failure, so callers can't tell the
		// two apart.
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int c;
			// Reads one byte at a time until read returns -1 at end of stream. The input stream is
			// not closed here, so it stays with the caller.
			while ((c = is.read()) != -1) {
				bos.write(c);
			}
			bytes = bos.toByteArray();
			bos.close();
		} catch (Exception e) {
			// Any exception discards the partly read data and makes the method return null.
			bytes = null;
			e.printStackTrace();
		}

		return bytes;
	}
	
	/**
	 *获取剩余空间（MB）
	 */
	public static long getFreeSpace(Context context){
		long freesize = 0;
		String storeDirectory= getSpaceDirectory(context);
	    if(storeDirectory!=null){
		    StatFs statFs = new StatFs(storeDirectory);
	        long blockSize = statFs.getBlockSize();
	        long blocks = statFs.getAvailableBlocks();
	       
	        // Available bytes are converted to whole megabytes, truncating. For example, 1,000,000
	        // blocks of 4096 bytes give 4,096,000,000 / 1,048,576 = 3906 MB.
	        freesize = (blocks * blockSize)/(1024 *1024);
	    }
	    return freesize;
	}
	
	/**
	 * 检查内置存储空间是否大于传入参数
	 * @param paraSize 内置空间数
	 */
	public static boolean checkSpaceAvailability(Context context,int paraSize) {
		long freesize = 0;
		boolean isEnough = false;
		String storeDirectory= getSpaceDirectory(context);
	    if(storeDirectory!=null){
	    	StatFs statFs = new StatFs(storeDirectory);
	    
	        long blockSize = statFs.getBlockSize();
	        long blocks = statFs.getAvailableBlocks();
	       
	        freesize = (blocks * blockSize)/(1024 *1024);
	        // The comparison is strict, so free space exactly equal to paraSize counts as enough.
	        // When no directory is found, false is returned without this toast.
	        if(freesize<paraSize){
	        	Toast.makeText(context, R.string.my_store_course_internal_space_full, Toast.LENGTH_LONG).show();	
	        }else{
	        	isEnough= true;
	        }
	    }
		return isEnough;
	}
	/**
	 * 检查内置存储空间是否大于配置的最小值
	 */
	public static boolean checkSpaceAvailability(Context context) {
		long freesize = 0;
		boolean isEnough = false;
		String storeDirectory= getSpaceDirectory(context);
	    if(storeDirectory!=null){
	    	StatFs statFs = new StatFs(storeDirectory);
	    
	        long blockSize = statFs.getBlockSize();
	        long blocks = statFs.getAvailableBlocks();
	       
	        freesize = (blocks * blockSize)/(1024 *1024);
	        // The minimum is read from an integer resource in megabytes, so changing that resource
	        // changes the threshold for every caller of this overload.
	        int fullsize = context.getResources().getInteger(R.integer.my_store_course_internal_space_full);
	        if(freesize<fullsize){
	        	Toast.makeText(context, R.string.my_store_course_internal_space_full, Toast.LENGTH_LONG).show();	
	        }else{
	        	isEnough= true;
	        }
	    }
		return isEnough;
	}
	
	public static String getSpaceDirectory(Context context){
		boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
	    String storeDirectory= null;
		if(isSDPresent){
	    	storeDirectory= Environment.getExternalStorageDirectory().toString() + "/.lei";
			File downloadPath = new File(storeDirectory);
			if (!downloadPath.exists()) {
				// The mkdir call creates only the last folder level. If it fails, null is returned
				// exactly as when storage is absent.
				if(!downloadPath.mkdir()){	
					storeDirectory = null;
				}
            }
	    }else{
	    	Toast.makeText(context, "请检查SD卡是否插好！", Toast.LENGTH_LONG).show();
	    }
		return storeDirectory;
	}
	
	/**
	 * Uses the application singleton's package name with flags 0. It returns null only when the
	 * package manager reports the name as not found.
	 */
	public static PackageInfo getPackageInfo() {
		PackageManager pm = LEIApplication.getInstance().getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(LEIApplication.getInstance().getPackageName(), 0);
			return pi;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getPageErWeiMaKey(String courseID, String pageId){
		
		
		// For example, courseID "c1" and pageId "p2" give "courseID:c1;pageID:p2". Null arguments
		// are formatted as the text null.
		return String.format("courseID:%s;pageID:%s", courseID, pageId);
	}
}
