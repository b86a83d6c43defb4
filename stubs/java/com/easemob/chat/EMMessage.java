// Stand-in for the Easemob Android SDK 2.x (com.easemob.chat.EMMessage).
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;

public class EMMessage implements Parcelable {
    public enum Type {
        TXT, IMAGE, VOICE, CMD
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    final Type type;
    final boolean received;
    ChatType chatType = ChatType.Chat;
    String from;
    String to;
    long msgTime = System.currentTimeMillis();
    MessageBody body;
    HashMap<String, Object> attributes = new HashMap<String, Object>();

    EMMessage(Type type, boolean received) {
        this.type = type;
        this.received = received;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage msg = new EMMessage(type, false);
        msg.from = EMChatManager.getInstance().getCurrentUser();
        return msg;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage msg = new EMMessage(type, true);
        msg.to = EMChatManager.getInstance().getCurrentUser();
        return msg;
    }

    /** The copy a receiver gets. */
    EMMessage copyReceived() {
        EMMessage msg = new EMMessage(type, true);
        msg.chatType = chatType;
        msg.from = from;
        msg.to = to;
        msg.msgTime = msgTime;
        msg.body = body;
        msg.attributes.putAll(attributes);
        return msg;
    }

    /** Conversation key: the group for group messages, else the other party. */
    String conversationId() {
        return chatType != ChatType.Chat || !received ? to : from;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public MessageBody getBody() {
        return body;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, int value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name) throws EaseMobException {
        Object value = attributes.get(name);
        if (!(value instanceof String)) {
            throw new EaseMobException("attribute " + name + " not found");
        }
        return (String) value;
    }

    public int getIntAttribute(String name) throws EaseMobException {
        Object value = attributes.get(name);
        if (!(value instanceof Integer)) {
            throw new EaseMobException("attribute " + name + " not found");
        }
        return (Integer) value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(type);
        out.writeInt(received ? 1 : 0);
        out.writeSerializable(chatType);
        out.writeString(from);
        out.writeString(to);
        out.writeLong(msgTime);
        out.writeSerializable(body);
        out.writeSerializable(attributes);
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @SuppressWarnings("unchecked")
        @Override
        public EMMessage createFromParcel(Parcel in) {
            EMMessage msg = new EMMessage((Type) in.readSerializable(), in.readInt() == 1);
            msg.chatType = (ChatType) in.readSerializable();
            msg.from = in.readString();
            msg.to = in.readString();
            msg.msgTime = in.readLong();
            msg.body = (MessageBody) in.readSerializable();
            msg.attributes = (HashMap<String, Object>) in.readSerializable();
            return msg;
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
