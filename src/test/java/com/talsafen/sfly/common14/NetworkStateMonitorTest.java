/*
 * Checks that NetworkStateMonitor turns system connectivity and tethering broadcasts into
 * NetworkStateListener callbacks. It also checks that connectivity changes are passed on over the
 * app's own broadcast as ACTION_NETWORK_CHANGED. The listener records each callback as a word, so
 * the whole sequence of events can be compared in one assertion.
 */
package com.talsafen.sfly.common14;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.talsafen.sfly.SFlyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateMonitorTest {

	/**
	 * Appends one word per callback in call order, so both the order and any duplicate calls show
	 * up in the list.
	 */
	static class Heard implements NetworkStateListener {
		final List<String> events = new ArrayList<>();
		public void onConnectedToMobile() { events.add("mobile"); }
		public void onConnectedToWifi() { events.add("wifi"); }
		public void onConnectedToTetheringOrHotspot() { events.add("tethering"); }
		public void onNotConnectedToMobile() { events.add("no mobile"); }
		public void onNotConnectedToWifi() { events.add("no wifi"); }
		public void onNotConnectedToTetheringOrHotspot() { events.add("no tethering"); }
	}

	/**
	 * Sets the network that ConnectivityManager reports as active. The expected mobile and wifi
	 * events follow this value, since the intents carry no network type.
	 */
	private static void activeNetwork(Application app, int type) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void connectivityAndTetheringBroadcastsReachTheListeners() {
		Application app = RuntimeEnvironment.getApplication();
		// This is set before register because the first expected event, "mobile", comes from
		// registration itself before any broadcast is sent.
		activeNetwork(app, ConnectivityManager.TYPE_MOBILE);
		Heard heard = new Heard();
		NetworkStateMonitor.register(app, heard);
		List<Integer> changes = new ArrayList<>();
		// A second receiver on the app's own broadcast collects the result value of each
		// ACTION_NETWORK_CHANGED.
		SFlyApplication.getInstance().getBroadcast().registerReceiver(
				SFlyApplication.getInstance().getBroadcast().getReceiver((action, result, bundle) -> changes.add(result)),
				new IntentFilter("ACTION_NETWORK_CHANGED"));

		activeNetwork(app, ConnectivityManager.TYPE_WIFI);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// With EXTRA_NO_CONNECTIVITY set, the same active wifi network yields "no wifi".
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// A non-empty activeArray is heard as tethering on. The next broadcast, without the extra,
		// is heard as tethering off.
		app.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
				.putStringArrayListExtra("activeArray", new ArrayList<>(Arrays.asList("wlan0"))));
		app.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
		// The broadcasts are delivered on the main looper, so nothing is heard until it idles.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("mobile", "wifi", "no wifi", "tethering", "no tethering"), heard.events);
		// Only the two connectivity broadcasts reach the app broadcast, each with the result
		// 1048576. The tethering broadcasts add nothing there.
		assertEquals(Arrays.asList(1048576, 1048576), changes);
	}
}
