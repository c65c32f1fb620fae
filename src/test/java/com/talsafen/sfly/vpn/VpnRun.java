package com.talsafen.sfly.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.data.bean.AppConfigBean;
import com.talsafen.sfly.dnsconfig.ConfigUpdater;
import com.talsafen.sfly.dnsconfig.ErrorInfo;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.widget.SpeedButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test helper for the VPN jobs: a guest device with trial time on the backend stand-in, the one
 * LocalVpnService the system would run, and the engine threads alive.
 */
public final class VpnRun {

	public static ServiceController<LocalVpnService> service;
	public static Backend.Device device;

	private VpnRun() {
	}

	/** Backend up; this device a guest with trialSeconds left, as the splash screen reads it. */
	public static void guest(long trialSeconds) throws Exception {
		TestServer.start();
		service = null;
		ShadowProcess.clearKilledProcesses();
		// The 3 s click throttle of an earlier test has passed.
		SpeedButton.canPowerVpn = true;
		device = new Backend.Device();
		device.uuid = UserHandler.getDeviceUuid();
		device.uuidLife = trialSeconds;
		Backend.devices().put(device.uuid, device);
		UserSession.getInstance().setUUIDLife(new UserHandler().getUnloginedUserInfo().uuidLife);
		// The DNS config the splash screen has the app download on a first start, after it stored
		// the location.
		RemoteVpnSettings.setSavedUserLocation("NCN");
		AppConfigBean config = new AppConfigBean();
		config.setUrl(Backend.baseUrl() + "/config/pdnsd.conf");
		config.setMd5(AppUtils.MD5(new String(Files.readAllBytes(Paths.get("stubs/backend-data/pdnsd.conf")))));
		config.setVersion(2);
		new ConfigUpdater(new ErrorInfo.UpConfigCallback<ErrorInfo>() {
			public void onSuccess() {
			}

			public void onFailure(ErrorInfo error) {
			}
		}).startDownLoadConfig(config);
		TestServer.await(() -> ConfigUpdater.checkConfig(RuntimeEnvironment.getApplication()));
	}

	/** Hands every service start the app made to the one LocalVpnService, as the system does. */
	public static int deliver() {
		int n = 0;
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(LocalVpnService.class, i).create();
			}
			service.withIntent(i).startCommand(0, ++n);
		}
		return n;
	}

	/** Ends what a test left running, as the service's own stop does, until the tunnel is closed. */
	public static void stop() throws InterruptedException {
		if (service != null) {
			service.get().onStopVpn();
			TestServer.await(() -> !AppUtils.isVpnRealConnected());
		}
	}

	public static int alive(Class<? extends Thread> kind) {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (kind.isInstance(t) && t.isAlive()) {
				n++;
			}
		}
		return n;
	}

	public static boolean killed() {
		return ShadowProcess.wasKilled(android.os.Process.myPid());
	}
}
