// Stand-in for the push cloud SDK: base service that receives delivered notifications.
package com.alibaba.sdk.android.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class PushIntentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Serializable s = intent.getSerializableExtra("extras");
            Map<String, String> extras = s instanceof Map ? (Map<String, String>) s : new HashMap<String, String>();
            onNotification(this, intent.getStringExtra("title"), intent.getStringExtra("summary"), extras);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);
}
