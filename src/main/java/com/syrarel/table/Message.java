/*
 * Maps one row of the local message table through the xUtils Table annotation. Callers can read
 * the message id, sender, type and content, and can change only the status.
 */
package com.syrarel.table;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 本地消息表
 */
@Table(name = "m_message_tab")
public class Message {
    private int id;
    private String msgID;
    private int receiverID;
    private int senderID;
    private int conversationID;
    private int scope;
    private int status;
    private int type;
    private String content;

    public String getMsgID() {
        return msgID;
    }

    public int getSenderID() {
        return senderID;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
