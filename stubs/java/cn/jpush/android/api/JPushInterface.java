// Stand-in for the JPush push SDK (legacy API): keeps the alias and tags in process; no push server.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
    private static String alias;
    private static Set<String> tags;

    /** Stores the alias and tags and reports success (code 0) on the main thread. */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        // As in the SDK, null leaves the stored value as it was.
        if (alias != null) JPushInterface.alias = alias;
        if (tags != null) JPushInterface.tags = tags;
        Log.i("JPush", "alias " + alias + ", tags " + tags);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }

    /** This stand-in never shows a notification, so there is nothing to clear. */
    public static void clearAllNotifications(Context context) {
    }

    public static String getAlias() {
        return alias;
    }

    public static Set<String> getTags() {
        return tags;
    }
}
