/*
 * Saves and reads boolean flags in one private preferences file. Whichever method runs first opens
 * that file with its own context and caches it in the static field, and both methods then share
 * it.
 */
package com.syrarel.umooctea.message.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static SharedPreferences sp;
    private static String CONFIG_NAME = "messagCconfig";

    public static void saveMsgRed(Context context, String key, boolean value) {
        if (sp == null) {
            sp = context.getSharedPreferences(CONFIG_NAME, context.MODE_PRIVATE);
        }
        // commit writes the change synchronously before returning, so a later getMsgRed call sees
        // the new value.
        sp.edit().putBoolean(key, value).commit();
    }

    public static boolean getMsgRed(Context context, String key, boolean defValue) {
        if (sp == null) {
            sp = context.getSharedPreferences(CONFIG_NAME, context.MODE_PRIVATE);
        }
        return sp.getBoolean(key, defValue);
    }
}
