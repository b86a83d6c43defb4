/*
 * Holds a system notice carried as a chat message: title, body, content id, numeric type, page to
 * open and time. It is either built with all six values or read back from an EMMessage whose
 * attributes carry them. After construction the fields are only read.
 */
package com.syrarel.table;

import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;

import java.util.Date;

/**
 * 系统通知（通知、作业、考试），以环信消息的形式保存
 */
public class SysNotify {
    private String title;
    private String content;
    private String contentID;
    private int type;
    private String openUrl;
    private Date notifyDate;

    /**
     * Private, so an empty notice is only made inside messageToNotify, which fills every field
     * before returning it.
     */
    private SysNotify() {
    }

    public SysNotify(String title, String content, String contentID, int type, String openUrl, Date notifyDate) {
        this.title = title;
        this.content = content;
        this.contentID = contentID;
        this.type = type;
        this.openUrl = openUrl;
        this.notifyDate = notifyDate;
    }

    /**
     * The attribute "id" fills contentID. The date is the message's own timestamp in ms, not a
     * sent attribute. An EaseMobException from any read leaves the method without returning a
     * notice.
     */
    public static SysNotify messageToNotify(EMMessage msg) throws EaseMobException {
        SysNotify notify = new SysNotify();
        notify.title = msg.getStringAttribute("title");
        notify.content = msg.getStringAttribute("content");
        notify.contentID = msg.getStringAttribute("id");
        notify.type = msg.getIntAttribute("type");
        notify.openUrl = msg.getStringAttribute("openUrl");
        notify.notifyDate = new Date(msg.getMsgTime());
        return notify;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getContentID() {
        return contentID;
    }

    public int getType() {
        return type;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public Date getNotifyDate() {
        return notifyDate;
    }
}
