/*
 * Wraps one LocalBroadcastManager. Senders pack an action, an int result and an optional Bundle
 * into an Intent, and getReceiver unpacks the same two extras for a ReceiverCallback. A receiver
 * hears nothing until it is registered with an IntentFilter for the action, and it should be
 * unregistered through the same helper.
 */
package com.talsafen.sfly.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-app broadcasts by action name, each carrying a result code and an optional Bundle. They go
 * through LocalBroadcastManager, so they stay inside the app and arrive on the main thread.
 */
public class BroadcastHelper {
	/**
	 * Extra names shared by sendBroadcast and getReceiver; changing only one side stops the result
	 * or the bundle from arriving.
	 */
	private static final String EXTRA_RESULT = "result";
	private static final String EXTRA_BUNDLE = "bundle";

	private LocalBroadcastManager manager;

	public interface ReceiverCallback {
		void onReceive(String action, int result, Bundle bundle);
	}

	public BroadcastHelper(Context context) {
		manager = LocalBroadcastManager.getInstance(context);
	}

	public BroadcastReceiver getReceiver(final ReceiverCallback callback) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without a result extra reads as 0, and one sent without a bundle
				// gives the callback a null Bundle.
				callback.onReceive(intent.getAction(), intent.getIntExtra(EXTRA_RESULT, 0),
						intent.getBundleExtra(EXTRA_BUNDLE));
			}
		};
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		manager.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		manager.unregisterReceiver(receiver);
	}

	public void sendBroadcast(String action, int result) {
		sendBroadcast(action, result, null);
	}

	public void sendBroadcast(String action, int result, Bundle bundle) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_RESULT, result);
		if (bundle != null) {
			intent.putExtra(EXTRA_BUNDLE, bundle);
		}
		manager.sendBroadcast(intent);
	}
}
