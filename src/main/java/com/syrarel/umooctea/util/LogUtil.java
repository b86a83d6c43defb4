/*
 * Logs under one tag, with null messages written as "null", and adds the current user's numeric ID
 * to a map the caller passes in.
 */
package com.syrarel.umooctea.util;

import android.util.Log;

import com.syrarel.umooctea.manager.AccountManager;
import com.syrarel.umooctea.manager.ManagerFactory;

import java.util.Map;

public class LogUtil {
	
	public static void err(String err) {
		
		err = err == null ? "null" : err; 
		Log.e("leiApp", err);
	}
	
	public static void debug(String err) {
		err = err == null ? "null" : err; 
		Log.d("leiApp", err);
	}
	
	public static void writeLog(Map<String, Object> map) {
		AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
		String userID = accountManager.getUser().getUserID();
		if (StringUtil.valid(userID)) {
			// Integer.valueOf throws NumberFormatException if a valid ID isn't numeric.
			map.put("userID", Integer.valueOf(userID));
		}
		
	}
}
