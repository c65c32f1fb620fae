/*
 * Runs the local VPN service under Robolectric against TestServer's Backend and checks the engine
 * threads it starts and stops. VpnRun.guest prepares a guest device with trial seconds and the DNS
 * config. VpnRun.deliver hands the queued service starts to one LocalVpnService controller, and
 * tearDown ends what is left through VpnRun.stop. Engine state is read from live threads:
 * engines(n) needs exactly n each of DnsProxy, SocksClient and TunPacketHandler. VpnRun.killed
 * reports whether the process was killed. The tests drive the speed button, PC sharing, DNS
 * restarts, the watchdog and the periodic status check.
 */
package com.talsafen.sfly.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.dnsconfig.ConfigUpdater;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.proxy.DnsProxy;
import com.talsafen.sfly.proxy.SS5Proxy;
import com.talsafen.sfly.proxy.SocksClient;
import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.ui.MainActivity;
import com.talsafen.sfly.ui.PCSpeedActivity;
import com.talsafen.sfly.utils.VpnPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Threads are counted across the whole JVM. Without this stop, engines left by one test
		// would break the exact counts in the next.
		VpnRun.stop();
	}

	/**
	 * True only when the view is visible and its text equals the given string resource.
	 */
	private static boolean shows(Activity a, int id, int textId) {
		TextView v = (TextView) a.findViewById(id);
		return v.getVisibility() == View.VISIBLE && v.getText().toString().equals(a.getString(textId));
	}

	private boolean engines(int n) {
		// Counts must match exactly, so a leftover second DnsProxy makes engines(1) false.
		return VpnRun.alive(DnsProxy.class) == n && VpnRun.alive(SocksClient.class) == n && VpnRun.alive(TunPacketHandler.class) == n;
	}

	/** Starts the VPN as every start button does once its checks pass. */
	private void startVpn() throws Exception {
		// The config that guest downloaded must be in place, as the start buttons require.
		assertTrue(ConfigUpdater.checkConfig(app));
		LocalVpnService.sendVpnStartIntent(app);
		VpnRun.deliver();
		// Started means one of each engine, the starting flag cleared and the watchdog reporting
		// up.
		assertTrue(TestServer.await(() -> engines(1) && !RemoteVpnSettings.isStartingVpn()
				&& LocalVpnService.watchdogThread != null && LocalVpnService.watchdogThread.isUP()));
	}

	@Test
	public void speedButtonTurnsTheVpnOnAndOff() throws Exception {
		VpnRun.guest(86400);
		RemoteVpnSettings.setAdOpen(false); // the ad-block switch turned off
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.start_speed_btn).performClick();
		// One tap queues exactly one service start.
		assertEquals(1, VpnRun.deliver());
		// user check passed -> DNS proxy, SOCKS client, tun handler and watchdog up -> "on" shown
		assertTrue(TestServer.await(() -> shows(main, R.id.stop_speed_btn, R.string.stop_accelerate) && engines(1)));
		assertTrue(LocalVpnService.watchdogThread.isUP());
		// Starting writes the pdnsd and redsocks configs into the app's files directory.
		assertTrue(new File(app.getFilesDir(), "pdnsd.conf").exists());
		assertTrue(new File(app.getFilesDir(), "redsocks.conf").exists());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.start_speed_btn).getVisibility());
		// The ad-block switch turned off above is carried into VpnPreferences.
		assertFalse(VpnPreferences.getInstance().getKeyForAD());

		// The host's tun interface scan never sees the device stand-in's pipe, so the stop goes
		// out as the speed button's off branch sends it. A stop delivered over 3 s late is ignored.
		LocalVpnService.sendVpnStopIntent(app);
		// getNextStartedService removes the stop intent just sent, so it is backdated 5 s and
		// delivered directly with startId 9 instead of through deliver.
		Intent stale = shadowOf(app).getNextStartedService().putExtra("key_send_time", System.currentTimeMillis() - 5000);
		VpnRun.service.withIntent(stale).startCommand(0, 9);
		assertTrue(engines(1));
		// A fresh stop, delivered at once, brings all engines down and kills the process.
		LocalVpnService.sendVpnStopIntent(main);
		VpnRun.deliver();
		assertTrue(TestServer.await(() -> engines(0) && VpnRun.killed()));
		assertTrue(TestServer.await(() -> main.findViewById(R.id.start_speed_btn).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, main.findViewById(R.id.stop_speed_btn).getVisibility());
	}

	@Test
	public void guestWithoutTrialTimeStopsAtTheTrialCheck() throws Exception {
		VpnRun.guest(0);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.start_speed_btn).performClick();
		// With zero trial seconds the button starts no service and shows TrialTimeRunOut instead.
		assertNull(shadowOf(app).getNextStartedService());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.TrialTimeRunOut),
				((TextView) dialog.findViewById(R.id.dialog_commons_1)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.start_speed_btn).getVisibility());
	}

	@Test
	public void pcSharingRunsTheSocksServerUntilItsStopButton() throws Exception {
		VpnRun.guest(86400);
		// The faked Wi-Fi address is what the socket label shows, together with port 1400.
		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(info);
		Activity pc = Robolectric.buildActivity(PCSpeedActivity.class).setup().get();
		pc.findViewById(R.id.start_pc_accelerate_btn).performClick();
		// One tap on the PC button queues two service starts.
		assertEquals(2, VpnRun.deliver());
		assertTrue(TestServer.await(() -> VpnRun.alive(SS5Proxy.class) == 1 && engines(1)));
		assertTrue(LocalVpnService.isSS5Running && RemoteVpnSettings.isPcSpeed());
		assertTrue(new File(app.getFilesDir(), "ss5.conf").exists());
		assertEquals(pc.getString(R.string.sockets5_ip, "192.168.1.23", "1400"),
				((TextView) pc.findViewById(R.id.pc_accelerate_socket_ip)).getText().toString());
		assertEquals(View.VISIBLE, pc.findViewById(R.id.stop_pc_accelerate_btn).getVisibility());

		pc.findViewById(R.id.stop_pc_accelerate_btn).performClick();
		// The stop button queues one start that ends only the SS5 thread and its flags. The VPN
		// engines stay at one each.
		assertEquals(1, VpnRun.deliver());
		assertTrue(TestServer.await(() -> VpnRun.alive(SS5Proxy.class) == 0));
		assertFalse(LocalVpnService.isSS5Running || RemoteVpnSettings.isPcSpeed());
		assertEquals(View.VISIBLE, pc.findViewById(R.id.start_pc_accelerate_btn).getVisibility());
		assertTrue(engines(1));
	}

	@Test
	public void dnsRestartRunsANewDnsProxy() throws Exception {
		VpnRun.guest(86400);
		startVpn();
		// A DNS restart must end the old proxy thread and run a different one.
		Thread before = dnsProxy();
		LocalVpnService.sendRestartDNSIntent(app);
		VpnRun.deliver();
		assertTrue(TestServer.await(() -> !before.isAlive() && dnsProxy() != null));
		assertNotSame(before, dnsProxy());
	}

	/**
	 * Returns one live DnsProxy thread from the JVM-wide list, or null when none runs.
	 */
	private static Thread dnsProxy() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof DnsProxy && t.isAlive()) {
				return t;
			}
		}
		return null;
	}

	/** The DNS proxy once it runs the engine, where a stop reaches it. */
	private static Thread servingDns() throws InterruptedException {
		// The await result is not asserted, so this returns whatever live proxy is found once the
		// wait ends.
		TestServer.await(() -> dnsProxy() != null && Arrays.toString(dnsProxy().getStackTrace()).contains("pdnsdMain"));
		return dnsProxy();
	}

	@Test
	public void dnsServiceStartedAgainRunsOneDnsProxy() throws Exception {
		VpnRun.guest(86400);
		// DnsService is driven directly here, not through LocalVpnService. The second startCommand
		// must end the first proxy and leave exactly one running.
		ServiceController<DnsService> dns = Robolectric.buildService(DnsService.class).create().startCommand(0, 1);
		Thread first = servingDns();
		dns.startCommand(0, 2);
		assertTrue(TestServer.await(() -> !first.isAlive()));
		Thread second = servingDns();
		assertEquals(1, VpnRun.alive(DnsProxy.class));
		// Terminate ends the running proxy so the test leaves no DNS thread behind.
		DnsProxy.Terminate();
		assertTrue(TestServer.await(() -> !second.isAlive()));
	}

	@Test
	public void watchdogRestartsADeadTunHandlerOnTheSameTunnel() throws Exception {
		VpnRun.guest(86400);
		startVpn();
		// Once the tun handler is killed, the watchdog must bring the engine count back to one of
		// each.
		LocalVpnService.watchdogThread.testKillTun();
		assertTrue(TestServer.await(() -> engines(1)));
		// The extra wait checks that a later watchdog round adds no second handler.
		TestServer.settle(1500); // another watchdog round
		assertTrue(engines(1) && LocalVpnService.watchdogThread.isUP());
	}

	@Test
	public void statusCheckStopsTheVpnWhenTheTrialRunsOut() throws Exception {
		VpnRun.guest(86400);
		startVpn();
		// With the trial set to zero on Backend, idling the main looper for 60 s lets the periodic
		// status check run. It stops the engines and kills the process.
		VpnRun.device.uuidLife = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(TestServer.await(() -> engines(0) && VpnRun.killed()));
		assertFalse(RemoteVpnSettings.isStartingVpn());
	}

	@Test
	public void statusCheckReportsADeadLoginToken() throws Exception {
		VpnRun.guest(0);
		// The account is put into Backend directly and logged in synchronously, so the session
		// holds a valid token.
		Backend.Account account = new Backend.Account();
		account.id = "20001";
		account.email = "vpn@example.com";
		account.password = "secret1";
		account.vipLife = 86400;
		Backend.accounts().put(account.id, account);
		UserSession.getInstance().setToken(new UserHandler().loginByEmail(account.email, account.password).token);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The service is only created, without a start command, so the status check runs with no
		// engines.
		VpnRun.service = Robolectric.buildService(LocalVpnService.class).create();
		// Clearing the token on Backend makes the next status check find the login dead. The
		// expected result is a LoginFirst toast and a logout, without killing the process.
		account.token = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(TestServer.await(() -> main.getString(R.string.LoginFirst).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(UserSession.getInstance().isLoginStatus());
		assertFalse(VpnRun.killed());
	}
}
