/*
 * Drives the permanent notification's start/stop button through its broadcast and checks what
 * follows. With trial time, the VPN start is delivered and the notification swaps its open button
 * for stop. Without trial time, SplashActivity is started instead. VpnRun sets the guest's time
 * and counts VPN starts.
 */
package com.talsafen.sfly.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.ui.MainActivity;
import com.talsafen.sfly.vpn.VpnRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermanentNotificationReceiverNewTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Stops the VPN after each test so a running VPN does not carry into the next one.
		VpnRun.stop();
	}

	/** The notification's start/stop button, as the status bar would show it. */
	private void tapOpenVpn() {
		app.sendBroadcast(new Intent("com.talsafen.sfly.goldenkey.notification").putExtra("NOTIFICATION_TYPE", 1));
		// Idling the main looper delivers the broadcast before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean shows(int buttonId) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The notification is looked up by the tag "PermanentNofition" with that tag's hashCode as
		// its id. Its content view is inflated so a button's visibility can be read. A missing
		// notification counts as not showing.
		Notification n = shadowOf(nm).getNotification("PermanentNofition", "PermanentNofition".hashCode());
		return n != null && n.contentView.apply(app, new FrameLayout(app)).findViewById(buttonId).getVisibility() == View.VISIBLE;
	}

	@Test
	public void startButtonStartsTheVpnAndThenOffersStop() throws Exception {
		// A non-zero trial time lets the tap start the VPN.
		VpnRun.guest(86400);
		tapOpenVpn();
		// deliver reports how many starts reached the VPN, here exactly one.
		assertEquals(1, VpnRun.deliver());
		// The notification is updated later, so the test waits until stop is shown and open is
		// hidden.
		assertTrue(TestServer.await(() -> shows(R.id.stop_vpn) && !shows(R.id.open_vpn)));
	}

	@Test
	public void guestWithoutTrialTimeIsSentToTheApp() throws Exception {
		VpnRun.guest(0);
		MainActivity.activityVisible = false; // no screen of the app in front (an earlier test's may be left)
		tapOpenVpn();
		// No start is delivered. Instead the next started activity must be SplashActivity.
		assertEquals(0, VpnRun.deliver());
		assertEquals("com.talsafen.sfly.ui.SplashActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
