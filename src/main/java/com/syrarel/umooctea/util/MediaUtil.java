/*
 * Reads media metadata with Android framework classes: audio duration from a local file or a
 * remote URL, and a thumbnail bitmap from a video URL. Durations are formatted as two-digit
 * minutes, a colon, two-digit seconds and a double quote. Each method creates its own MediaPlayer
 * or MediaMetadataRetriever and releases it in finally. Any error gives "00:00" or a null bitmap
 * instead of an exception.
 */
package com.syrarel.umooctea.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class MediaUtil {

	/**
	 * Closes the given stream in every case, so the caller must not use it afterwards.
	 */
	public static String getAudioDuration(FileInputStream fis){
		String result = "";
		MediaPlayer media = new MediaPlayer();
		try {
			media.setDataSource(fis.getFD());
			media.prepare();
			int totalTime = media.getDuration();
			// Worked example: 125400 ms gives s = 125, min = 2, sec = 5 and the text 02:05".
			// Minutes above 99 print every digit, as in 100:00".
			int s = totalTime / 1000;
			int sec = s % 60;
			int min = s / 60;
			result += min > 0 ? (min > 9 ? "" + min : "0" + min) : "00";
			result += ":";
			result += sec > 9 ? "" + sec : "0" + sec;
			result += "\"";
		} catch (IllegalArgumentException e) {
			LogUtil.err(e.getMessage());
			result = "00:00";
		} catch (IllegalStateException e) {
			LogUtil.err(e.getMessage());
			result = "00:00";
		} catch (IOException e) {
			LogUtil.err(e.getMessage());
			result = "00:00";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LogUtil.err(e.getMessage());
				}
			}
			// reset, unlike stop, is allowed before a successful prepare
			media.reset();
			media.release();
		}
		return result;
	}
	
	public static String getRemoteAudioDuration(String remoteURL){
		String result = "";
		MediaPlayer media = new MediaPlayer();
		try {
			media.setDataSource(remoteURL);
			// prepare is synchronous and fetches from the network, so the calling thread blocks
			// until the duration is known or an error occurs.
			media.prepare();
			int totalTime = media.getDuration();
			int s = totalTime / 1000;
			int sec = s % 60;
			int min = s / 60;
			result += min > 0 ? (min > 9 ? "" + min : "0" + min) : "00";
			result += ":";
			result += sec > 9 ? "" + sec : "0" + sec;
			result += "\"";
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			result = "00:00";
		} catch (IllegalStateException e) {
			e.printStackTrace();
			result = "00:00";
		} catch (IOException e) {
			e.printStackTrace();
			result = "00:00";
		} finally {
			// reset, unlike stop, is allowed before a successful prepare
			media.reset();
			media.release();
		}
		return result;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static synchronized Bitmap createVideoThumbnail(String url, int width, int height) {  
        Bitmap bitmap = null;  
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();  
        LogUtil.err(url + "");
        int kind = MediaStore.Video.Thumbnails.MINI_KIND;  
        try {  
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {  
                retriever.setDataSource(url, new HashMap<String, String>());  
            } else {  
                retriever.setDataSource(url);  
            }  
            bitmap = retriever.getFrameAtTime();  
        }   
        catch(IllegalArgumentException ex) {  
            // Assume this is a corrupt video file  
            ex.printStackTrace();
        }   
        catch (RuntimeException ex) {  
            // Assume this is a corrupt video file.  
            ex.printStackTrace();
        }  
        finally {  
            try {  
                retriever.release();  
            }   
            catch (Exception ex) {  
                // Ignore failures while cleaning up.  
                ex.printStackTrace();  
            }
        }
        if (kind == Images.Thumbnails.MICRO_KIND && bitmap != null) {  
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);  
        }  
        return bitmap;  
    }  
}
