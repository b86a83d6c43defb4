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

    /** As in Cordova, the base handles no action: the host answers the page with INVALID_ACTION. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
