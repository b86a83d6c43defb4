/*
 * A started service that forwards one analytics event per start. An intent with action
 * "ACTION_MobclickAgent" passes its "action" string and its serialized "map" extra to
 * MobclickAgent.onEvent, and any other intent is ignored. Each start ends with stopSelf(startId),
 * and START_NOT_STICKY keeps a killed service from being restarted.
 */
package com.syrarel.umooctea.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Reports the Umeng events that UmengRecordUtil sends as "ACTION_MobclickAgent" intents.
 */
public class AppService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("ACTION_MobclickAgent".equals(intent.getAction())) {
			HashMap<String, String> map = (HashMap<String, String>) intent
					.getSerializableExtra("map");
			MobclickAgent.onEvent(this, intent.getStringExtra("action"), map);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
