package com.syrarel.umooctea.message.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores boolean flags in the "messagCconfig" preferences file. The instance is cached statically
 * on first use, so later calls only use their context if sp is still null.
 */
public class SharedPreferencesUtils {
    private static SharedPreferences sp;
    private static String WHCONFIG = "messagCconfig";

    public static void saveMsgRed(Context context, String key, boolean test) {
        if (sp == null) {
            sp = context.getSharedPreferences(WHCONFIG, context.MODE_PRIVATE);
        }
        // commit() writes synchronously, so the flag is stored when this returns.
        sp.edit().putBoolean(key, test).commit();
    }

    public static boolean getMsgRed(Context context, String key, boolean defValue) {
        if (sp == null) {
            sp = context.getSharedPreferences(WHCONFIG, context.MODE_PRIVATE);
        }
        return sp.getBoolean(key, defValue);
    }
}
