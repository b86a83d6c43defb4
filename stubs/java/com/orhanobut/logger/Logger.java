// Stand-in for com.orhanobut.logger.Logger: pretty-prints JSON to android.util.Log.
package com.orhanobut.logger;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Logger {
    private static final String TAG = "PRETTYLOGGER";

    /**
     * Null or empty input is logged here as an Invalid Json error, while the library logs a debug
     * line about empty content.
     */
    public static void json(String json) {
        try {
            String s = json.trim();
            Log.d(TAG, s.startsWith("[") ? new JSONArray(s).toString(2) : new JSONObject(s).toString(2));
        } catch (Exception e) {
            Log.e(TAG, "Invalid Json: " + json);
        }
    }
}
