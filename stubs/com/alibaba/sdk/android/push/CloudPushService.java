// Stand-in for the push cloud SDK: device registration, account alias and (standing in for the
// push server) delivery of notifications to the registered PushIntentService.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CloudPushService {
    private static final String PREFS = "stub_cloud_push";
    private final Context context;
    private Class<? extends PushIntentService> serviceClass;
    private String soundPath;
    private String deviceId;
    private String account;

    public CloudPushService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences p = prefs();
        deviceId = p.getString("device_id", null);
        account = p.getString("account", null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setPushIntentService(Class<? extends PushIntentService> cls) {
        serviceClass = cls;
    }

    /**
     * The path is only stored here and never used, while the real SDK plays that file as the
     * notification sound.
     */
    public void setNotificationSoundFilePath(String path) {
        soundPath = path;
    }

    /**
     * The id is made locally and the callback runs at once on the calling thread, whereas the real
     * SDK registers with its server and answers later.
     */
    public synchronized void register(Context ctx, CommonCallback cb) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("device_id", deviceId).apply();
        }
        if (cb != null) cb.onSuccess(deviceId);
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }

    public synchronized void bindAccount(String account, CommonCallback cb) {
        if (account == null || account.isEmpty()) {
            if (cb != null) cb.onFailed("INVALID_ACCOUNT", "account is empty");
            return;
        }
        this.account = account;
        prefs().edit().putString("account", account).apply();
        if (cb != null) cb.onSuccess(account);
    }

    public synchronized void unbindAccount(CommonCallback cb) {
        account = null;
        prefs().edit().remove("account").apply();
        if (cb != null) cb.onSuccess("");
    }

    /** Push-server side of the stand-in: hands a notification to the registered service. */
    public void deliverNotification(String title, String summary, Map<String, String> extras) {
        if (serviceClass == null) return;
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("title", title);
        intent.putExtra("summary", summary);
        intent.putExtra("extras", extras == null ? new HashMap<String, String>() : new HashMap<String, String>(extras));
        context.startService(intent);
    }
}
