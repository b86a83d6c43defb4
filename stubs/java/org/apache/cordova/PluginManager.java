// Stand-in for Cordova's PluginManager: a tiny host mapping service names to plug-ins and running their calls.
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PluginManager implements CordovaInterface {
    private final HashMap<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private final Activity activity;
    private final WebView webView;

    public PluginManager(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void addService(String service, CordovaPlugin plugin) {
        plugin.initialize(this, webView);
        plugins.put(service, plugin);
    }

    /** Runs plugin.execute for a page call; the returned context holds (and sends) the result. */
    public CallbackContext exec(String service, String action, String jsonArgs, String callbackId) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        try {
            // An unknown service name makes this throw NullPointerException, whereas Cordova
            // answers the page with a CLASS_NOT_FOUND_EXCEPTION result.
            if (!plugins.get(service).execute(action, new JSONArray(jsonArgs), callbackContext)) {
                callbackContext.send(CallbackContext.INVALID_ACTION, "Invalid action");
            }
        } catch (JSONException e) {
            callbackContext.send(CallbackContext.JSON_EXCEPTION, "JSON error");
        }
        return callbackContext;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }
}
