// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.EMChatManager): an in-process chat service
// keeping every user's conversations in memory. receive(..) and disconnect(..) let a test play the server.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private static final EMChatManager instance = new EMChatManager();
    private final Map<String, Hashtable<String, EMConversation>> stores = new HashMap<String, Hashtable<String, EMConversation>>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private final Map<EMEventListener, List<EMNotifierEvent.Event>> eventListeners = new LinkedHashMap<EMEventListener, List<EMNotifierEvent.Event>>();
    private volatile String currentUser;

    public static EMChatManager getInstance() {
        return instance;
    }

    /**
     * Unlike the Easemob SDK, which checks the password with the server and can call onError, this
     * stub ignores the password and always succeeds.
     */
    public void login(final String userName, String password, final EMCallBack callback) {
        new Thread() {
            @Override
            public void run() {
                currentUser = userName;
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
                callback.onSuccess();
            }
        }.start();
    }

    public void logout(final EMCallBack callback) {
        currentUser = null;
        if (callback != null) {
            new Thread() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            }.start();
        }
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        eventListeners.put(listener, Arrays.asList(events));
    }

    private synchronized Hashtable<String, EMConversation> store(String user) {
        Hashtable<String, EMConversation> store = stores.get(user);
        if (store == null) {
            store = new Hashtable<String, EMConversation>();
            stores.put(user, store);
        }
        return store;
    }

    private synchronized void addToConversation(String user, EMMessage msg) {
        String id = msg.conversationId();
        Hashtable<String, EMConversation> store = store(user);
        EMConversation conversation = store.get(id);
        if (conversation == null) {
            conversation = new EMConversation(id, msg.chatType != EMMessage.ChatType.Chat);
            store.put(id, conversation);
        }
        conversation.addMessage(msg, msg.received);
    }

    /** Hands a received message to a user; CMD messages are not kept, as in the SDK. */
    private void deliver(String user, EMMessage msg) {
        if (msg.type != EMMessage.Type.CMD) {
            addToConversation(user, msg);
        }
        if (user != null && user.equals(currentUser)) {
            EMNotifierEvent.Event event = msg.type == EMMessage.Type.CMD
                    ? EMNotifierEvent.Event.EventNewCMDMessage : EMNotifierEvent.Event.EventNewMessage;
            Map<EMEventListener, List<EMNotifierEvent.Event>> listeners;
            synchronized (this) {
                listeners = new LinkedHashMap<EMEventListener, List<EMNotifierEvent.Event>>(eventListeners);
            }
            for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> entry : listeners.entrySet()) {
                if (entry.getValue().contains(event)) {
                    entry.getKey().onEvent(new EMNotifierEvent(event, msg));
                }
            }
        }
    }

    public void sendMessage(final EMMessage msg, final EMCallBack callback) {
        new Thread() {
            @Override
            public void run() {
                String from = currentUser;
                if (from == null) {
                    callback.onError(-1001, "not logged in");
                    return;
                }
                msg.from = from;
                if (msg.body instanceof FileMessageBody) {
                    FileMessageBody body = (FileMessageBody) msg.body;
                    // The SDK uploads a file body and sets remoteUrl to the server's address. This
                    // stub uploads nothing and points remoteUrl at the local file.
                    body.remoteUrl = new File(body.localUrl).toURI().toString();
                }
                if (msg.type != EMMessage.Type.CMD) {
                    addToConversation(from, msg);
                }
                List<String> receivers = msg.chatType == EMMessage.ChatType.Chat
                        ? Arrays.asList(msg.to) : EMGroupManager.getInstance().serverMembers(msg.to);
                for (String receiver : receivers) {
                    if (!from.equals(receiver)) {
                        deliver(receiver, msg.copyReceived());
                    }
                }
                callback.onSuccess();
            }
        }.start();
    }

    /** Stand-in server side: a message arriving for the current user. */
    public void receive(EMMessage msg) {
        deliver(currentUser, msg);
    }

    /** Stand-in server side: the connection drops with an SDK error code (e.g. -1014, logged in elsewhere). */
    public void disconnect(int code) {
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(code);
        }
    }

    /**
     * The flag is ignored here, so the message always joins the conversation in memory. In the
     * SDK, false leaves it out.
     */
    public void importMessage(EMMessage msg, boolean addToConversation) {
        addToConversation(currentUser, msg);
    }

    public Hashtable<String, EMConversation> getAllConversations() {
        return store(currentUser);
    }

    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = store(currentUser).get(username);
        return conversation != null ? conversation
                : new EMConversation(username, EMGroupManager.getInstance().getGroup(username) != null);
    }
}
