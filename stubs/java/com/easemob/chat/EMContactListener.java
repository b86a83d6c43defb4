// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.EMContactListener).
package com.easemob.chat;

import java.util.List;

public interface EMContactListener {
    void onContactAdded(List<String> usernames);

    void onContactDeleted(List<String> usernames);

    void onContactInvited(String username, String reason);

    void onContactAgreed(String username);

    void onContactRefused(String username);
}
