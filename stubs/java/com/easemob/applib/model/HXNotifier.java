// Stand-in for the Easemob SDK 2.x demo applib HXNotifier: logs each new message, no system notification.
package com.easemob.applib.model;

import android.util.Log;

import com.easemob.chat.EMMessage;

public class HXNotifier {

    public void onNewMsg(EMMessage message) {
        Log.d("HXNotifier", "new message from " + message.getFrom());
    }
}
