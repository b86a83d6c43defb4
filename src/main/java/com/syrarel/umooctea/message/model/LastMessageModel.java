/*
 * Holds the text, type code, sender name and sender role of a class's last message; it has setters
 * only, and no getters.
 */
package com.syrarel.umooctea.message.model;

/**
 * 班级最后一条消息
 */
public class LastMessageModel {
    private String message;
    private int msgType;
    private String sendUserName;
    private int userRole;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setSendUserName(String sendUserName) {
        this.sendUserName = sendUserName;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }
}
