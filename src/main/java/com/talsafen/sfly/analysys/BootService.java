package com.talsafen.sfly.analysys;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.notification.PermanentNotificationManager;

/**
 * Started by the splash and settings screens: puts the permanent notification up when the
 * notification setting is on, and is restarted by the system to keep it there. On start it has
 * UserActivityStatistics report the service's daily activity.
 */
public class BootService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		sendBroadcast(new Intent(this, UserActivityStatistics.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (AppPreferences.getInstance().isNotification()) {
			PermanentNotificationManager.getInstance().show();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
