// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.EMConversation), held in memory.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final String userName;
    private final boolean group;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unreadMsgCount;

    EMConversation(String userName, boolean group) {
        this.userName = userName;
        this.group = group;
    }

    synchronized void addMessage(EMMessage msg, boolean unread) {
        messages.add(msg);
        if (unread) {
            unreadMsgCount++;
        }
    }

    public boolean isGroup() {
        return group;
    }

    public String getUserName() {
        return userName;
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public synchronized void resetUnreadMsgCount() {
        unreadMsgCount = 0;
    }
}
