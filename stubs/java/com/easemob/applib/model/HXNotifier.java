// Stand-in for the Easemob SDK 2.x demo applib HXNotifier: logs and keeps the last new message, no system notification.
package com.easemob.applib.model;

import android.util.Log;

import com.easemob.chat.EMMessage;

public class HXNotifier {
    private EMMessage lastMsg;

    public synchronized void onNewMsg(EMMessage message) {
        lastMsg = message;
        Log.d("HXNotifier", "new message from " + message.getFrom());
    }

    public synchronized EMMessage getLastMsg() {
        return lastMsg;
    }
}
