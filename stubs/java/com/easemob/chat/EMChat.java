// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.EMChat).
package com.easemob.chat;

public class EMChat {
    private static final EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    public void setAppInited() {
        // In-process service: events are delivered at once, nothing is held back until this call.
    }
}
