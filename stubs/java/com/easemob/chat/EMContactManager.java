// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.EMContactManager); the app has no contact events to deliver.
package com.easemob.chat;

public class EMContactManager {
    private static final EMContactManager instance = new EMContactManager();
    private EMContactListener contactListener;

    public static EMContactManager getInstance() {
        return instance;
    }

    public void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }
}
