/*
 * Handles the scheduled job broadcast and runs the upload on a new thread, so that onReceive,
 * which runs on the main thread, can return at once.
 */
package com.talsafen.sfly.analysys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsafen.sfly.utils.FileLogger;

/**
 * Starts an upload when a "com.talsafen.sfly.job.action" broadcast arrives with TYPE "1".
 */
public class JobAlarmReceiver extends BroadcastReceiver {
	public static String typeExtra = "TYPE";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null && "com.talsafen.sfly.job.action".equals(intent.getAction())) {
			FileLogger.logI("lupai AlarmReceiver:time:" + AnalysisUploader.currentTime());
			String type = intent.getStringExtra(typeExtra);
			FileLogger.logI("lupai AlarmReceiver:TYPE:" + type);
			if (type != null && type.equals("1")) {
				// Any exception thrown by the upload is caught inside the thread, so it does not
				// reach the thread's uncaught handler.
				Thread t = new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							AnalysisUploader.getInstance()
									.postToServer();
						} catch (Exception e) {
						}
					}
				};
				t.start();
				FileLogger.logD("jobalarm  tid = " + t.getId());
			}

		}
	}
}
