// Stand-in for Cordova 3.x CordovaPlugin: base class of a native plug-in called from the page.
package org.apache.cordova;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;
    public WebView webView;

    public void initialize(CordovaInterface cordova, WebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * The app's plug-in ends each action it has handled here: the action counts as handled, and a
     * call it left without an answer gets a plain OK.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (callbackContext.getStatus() == 0) {
            callbackContext.send(CallbackContext.OK, null);
        }
        return true;
    }
}
