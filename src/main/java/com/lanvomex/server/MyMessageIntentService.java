/*
 * Receives notifications from the push SDK and turns each one into an XGNotification stamped with
 * the current time. Message id, activity and action type are copied from the extras only when an
 * extras map is given. The notification is then saved through NotificationService, and a
 * package-scoped broadcast follows.
 */
package com.lanvomex.server;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.PushIntentService;
import com.lanvomex.datastore.NotificationService;
import com.lanvomex.datastore.XGNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Stores every delivered notification and tells an open NotificationActivity to reload.
 */
public class MyMessageIntentService extends PushIntentService {

	@Override
	protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
		XGNotification notification = new XGNotification();
		notification.setTitle(title);
		notification.setContent(summary);
		// Locale.US keeps the digits ASCII whatever the device language. For example, 2:05 pm
		// gives a time part of 14:05.
		notification.setUpdate_time(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
		if (extraMap != null) {
			notification.setMsg_id(extraMap.get("msg_id"));
			notification.setActivity(extraMap.get("activity"));
			notification.setNotificationActionType(extraMap.get("notificationActionType"));
		}
		NotificationService.getInstance(context).save(notification);
		// The save comes first, so a receiver that reloads at once already sees the new row.
		// setPackage keeps the broadcast inside this app.
		context.sendBroadcast(new Intent("NotificationActivity").setPackage(context.getPackageName()));
	}
}
