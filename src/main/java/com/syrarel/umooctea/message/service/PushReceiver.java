/*
 * Turns each JPush custom-message broadcast into a stored system notification. The title and body
 * come from the intent extras, and the id, type and openUrl come from the extra JSON.
 * MessageManager then saves the notification with the time it was received.
 */
package com.syrarel.umooctea.message.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrarel.table.SysNotify;
import com.syrarel.umooctea.message.manager.MessageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import cn.jpush.android.api.JPushInterface;

/**
 * JPush 自定义消息：系统通知（通知、作业、考试）。标题、内容，附加字段 {"type", "id", "openUrl"}。
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // If the extra payload is not valid JSON, the catch below prints the stack trace and
            // no notification is stored; a missing "type" defaults to 1.
            JSONObject extra = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
            new MessageManager(context).addSysNotify(new SysNotify(intent.getStringExtra(JPushInterface.EXTRA_TITLE),
                    intent.getStringExtra(JPushInterface.EXTRA_MESSAGE), extra.optString("id"),
                    extra.optInt("type", 1), extra.optString("openUrl"), new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
