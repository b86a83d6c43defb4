// Stand-in for the Easemob SDK 2.x demo applib HXSDKHelper (only the notifier accessor).
package com.easemob.applib.controller;

import com.easemob.applib.model.HXNotifier;

public class HXSDKHelper {
    private static final HXSDKHelper instance = new HXSDKHelper();
    private final HXNotifier notifier = new HXNotifier();

    public static HXSDKHelper getInstance() {
        return instance;
    }

    public HXNotifier getNotifier() {
        return notifier;
    }
}
