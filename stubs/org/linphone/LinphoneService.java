// Stand-in for the SIP phone SDK: the phone service, reachable once created.
package org.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Publishes itself as the static instance between onCreate and onDestroy, so isReady follows its
 * lifetime.
 */
public class LinphoneService extends Service {
    private static volatile LinphoneService instance;
    private Class<? extends Activity> incomingActivity;

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService instance() {
        return instance;
    }

    public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
        incomingActivity = activity;
    }

    public Class<? extends Activity> getActivityToLaunchOnIncomingReceived() {
        return incomingActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
