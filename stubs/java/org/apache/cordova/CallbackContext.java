// Stand-in for Cordova's CallbackContext: keeps the first result of one page call and hands it to the page.
package org.apache.cordova;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    /** Cordova's PluginResult status codes used here; 0 means no result yet. */
    public static final int OK = 1;
    public static final int INVALID_ACTION = 7;
    public static final int JSON_EXCEPTION = 8;
    public static final int ERROR = 9;

    private final String callbackId;
    private final WebView webView;
    private int status;
    private Object message;

    public CallbackContext(String callbackId, WebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success(JSONObject message) {
        send(OK, message);
    }

    public void success(JSONArray message) {
        send(OK, message);
    }

    public void success(int message) {
        send(OK, message);
    }

    public void error(String message) {
        send(ERROR, message);
    }

    /**
     * Only the first result counts, as in Cordova; it goes to the page through
     * cordova.callbackFromNative(id, isSuccess, status, [message], keepCallback).
     */
    public synchronized void send(int status, Object message) {
        if (this.status != 0) {
            Log.w("CallbackContext", "second result for " + callbackId + " dropped: " + message);
            return;
        }
        this.status = status;
        this.message = message;
        if (webView == null) return;
        String payload = message instanceof String ? JSONObject.quote((String) message) : String.valueOf(message);
        final String js = "javascript:cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + (status == OK) + "," + status + ",[" + payload + "],false)";
        webView.post(new Runnable() {
            public void run() {
                webView.loadUrl(js);
            }
        });
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized Object getMessage() {
        return message;
    }
}
