// Stand-in for Cordova's CordovaInterface: what a plug-in may ask of its host activity.
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    Activity getActivity();

    ExecutorService getThreadPool();
}
