// Stand-in for Umeng analytics MobclickAgent: logs each event and error locally instead of sending it.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static final List<String> EVENTS = new ArrayList<String>();

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        record(eventId + " " + map);
    }

    public static void reportError(Context context, Throwable error) {
        record("error " + error);
    }

    /**
     * Umeng uses onResume and onPause to time sessions; here each only records a line naming the
     * context's class.
     */
    public static void onResume(Context context) {
        record("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("pause " + context.getClass().getSimpleName());
    }

    /** Everything logged so far, oldest first. */
    public static synchronized List<String> events() {
        return Collections.unmodifiableList(new ArrayList<String>(EVENTS));
    }

    private static synchronized void record(String line) {
        Log.i(TAG, line);
        EVENTS.add(line);
    }
}
