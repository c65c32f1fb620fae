/*
 * Starts each activity, service and receiver listed in the app's package info under Robolectric,
 * with the test server running and external storage mounted. Failures are collected rather than
 * stopping at the first one. Activities go through the full setup lifecycle. Services get onCreate
 * and one start command. Receivers get one bare intent for each action in their intent filters,
 * then the explicit intent. Every failure message goes into the assertion text, so one run reports
 * all broken entries together.
 */
package com.talsafen.sfly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.talsafen.sfly.data.bean.MyOrderBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Every activity, service and receiver the manifest declares starts without crashing. */
@RunWith(RobolectricTestRunner.class)
public class ManifestEntriesTest {

	@Test
	public void everyManifestEntryStarts() throws Exception {
		// TestServer.start writes the server URL into the default preferences, so it must run
		// before any entry is built.
		TestServer.start();
		// the phone has its storage mounted, as SplashActivity expects
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// The three GET_ flags ask the package manager to fill the activities, services and
		// receivers arrays that are read just below.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
		List<String> failed = new ArrayList<>();
		List<ComponentInfo> entries = new ArrayList<>();
		entries.addAll(Arrays.asList(info.activities));
		entries.addAll(Arrays.asList(info.services));
		entries.addAll(Arrays.asList(info.receivers));
		for (ComponentInfo entry : entries) {
			// Throwable is caught rather than just Exception, so errors such as linkage or
			// assertion errors inside an entry are recorded and the loop moves on.
			try {
				Class<?> cls = Class.forName(entry.name);
				Intent intent = new Intent(app, cls).putExtras(extrasFor(entry.name));
				// The entry's class decides how it is started. Activities are checked first, then
				// services. Anything else is treated as a receiver, because only these three
				// arrays were collected.
				if (Activity.class.isAssignableFrom(cls)) {
					// setup runs create, start, postCreate, resume and visible, so code in any of
					// those callbacks is exercised.
					Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
				} else if (Service.class.isAssignableFrom(cls)) {
					// startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, after
					// onCreate.
					Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
				} else {
					// The receiver is built through its no-argument constructor and called
					// directly on the test thread, without being registered.
					BroadcastReceiver receiver = (BroadcastReceiver) cls.newInstance();
					// Each action that the manifest's filters declare for this receiver is sent as
					// a bare intent with no extras. The explicit intent carrying the entry's
					// extras follows.
					for (IntentFilter filter : shadowOf(app.getPackageManager())
							.getIntentFiltersForReceiver(new ComponentName(app, entry.name))) {
						for (int i = 0; i < filter.countActions(); i++) {
							receiver.onReceive(app, new Intent(filter.getAction(i)));
						}
					}
					receiver.onReceive(app, intent);
				}
				// Main-looper work posted by this entry runs inside this try, so a failure there
				// is charged to this entry and not to the next one.
				TestServer.settle(50);
			} catch (Throwable e) {
				e.printStackTrace();
				failed.add(entry.name + ": " + e);
			}
		}
		// The message lists each failed entry on its own line, and the count of failures must be
		// zero.
		assertEquals(String.join("\n", failed), 0, failed.size());
	}

	/** The extras the real callers always pass, for entries whose code reads them without a check. */
	private static Bundle extrasFor(String name) {
		Bundle extras = new Bundle();
		// Entries are matched by class-name suffix, so the package does not matter. The road
		// screen gets the netroad_set_road string and the order details screen gets an empty
		// MyOrderBean. Every other entry gets an empty bundle.
		if (name.endsWith(".AppRoadSetActivity")) {
			extras.putString("key_app_road", RuntimeEnvironment.getApplication().getString(R.string.netroad_set_road));
		} else if (name.endsWith(".OrderDetailsActivity")) {
			extras.putSerializable("key_order_info", new MyOrderBean());
		}
		return extras;
	}
}
