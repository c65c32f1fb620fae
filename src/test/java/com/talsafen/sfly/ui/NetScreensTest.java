/*
 * Robolectric tests for app blocking on the net-control screen and per-app routing on the routing
 * screens, checked against TunPacketHandler, ConfigManager and the stored settings. setUp installs
 * fake apps that request and hold INTERNET, waits for the application's background app list, and
 * binds LocalVpnService so the screens can reach a real service. The tests share singletons
 * (UserSession, RemoteVpnSettings, AppPreferences, VpnPreferences) and the static
 * NetControlActivity.selfRoadApps, so setUp and tearDown reset them and some tests restore what
 * they changed. The helpers portOf, tapItem and pickRoad stand in for a real app's open
 * connection, for user taps, and for the system returning activity results.
 */
package com.talsafen.sfly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.config.ConfigManager;
import com.talsafen.sfly.data.bean.AppRoadBean;
import com.talsafen.sfly.data.bean.SelfRoadAppBean;
import com.talsafen.sfly.data.config.DnsConfigParser;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.VpnPreferences;
import com.talsafen.sfly.vpn.LocalVpnService;
import com.talsafen.sfly.vpn.TunPacketHandler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** App blocking and per-app routing, from their screens to the answer the VPN service's classes give. */
@RunWith(RobolectricTestRunner.class)
public class NetScreensTest {

	/**
	 * Loopback socket pair opened by portOf; tearDown closes both, but only when portOf ran and
	 * set client.
	 */
	private Application app;
	private ServerSocket server;
	private Socket client;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// selfRoadApps is static, so it keeps entries from earlier tests; clearing it keeps counts
		// such as the 20 and 21 in the VIP-limit test exact.
		NetControlActivity.selfRoadApps.clear();
		// a guest without device time (the session singleton outlives earlier tests)
		UserSession.getInstance().setToken("");
		UserSession.getInstance().setUUIDLife(0);
		install(app, "com.example.chat", "Chat");
		install(app, "com.example.maps", "Maps");
		install(app, "com.example.news", "News");
		// com.example.app0 to app19 give the VIP-limit test exactly twenty installed packages it
		// can save as blocked.
		for (int i = 0; i < 20; i++) {
			install(app, "com.example.app" + i, "App " + i);
		}
		// the application lists the apps that may use the network on a thread of its own
		TestServer.await(() -> SFlyApplication.getInstance().getNetControlAppList() != null);
		TestServer.settle(300);
		// Both lists go through getAppInfo after the installs above, so screens opened later read
		// lists built with these packages.
		AppUtils.getAppInfo(0, SFlyApplication.getInstance().getRoadAppList());
		AppUtils.getAppInfo(0, SFlyApplication.getInstance().getNetControlAppList());
		// the VPN service the screens bind to
		LocalVpnService service = Robolectric.buildService(LocalVpnService.class).create().get();
		// Robolectric hands this binder to any bindService call for LocalVpnService, so screens
		// that bind get the service created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVpnService.class), service.onBind(new Intent()));
	}

	@After
	public void tearDown() throws Exception {
		UserSession.getInstance().setUUIDLife(0);
		// Stored routing and the chosen country are cleared so the next test does not inherit
		// them.
		AppPreferences.getInstance().setRoadSet("");
		AppPreferences.getInstance().setSelectedLineCountry("");
		// client is set only by portOf, which opens server first, so a non-null client means both
		// sockets are open.
		if (client != null) {
			client.close();
			server.close();
		}
	}

	/** Installs an app that may use the network. */
	static void install(Application app, String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// The two arrays pair by index: the INTERNET permission at index 0 gets the granted flag
		// at index 0.
		info.requestedPermissions = new String[] {"android.permission.INTERNET"};
		info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** A local TCP port of this process, which the phone says belongs to pkg (/proc/net/tcp* lists it under our uid). */
	private int portOf(String pkg) throws Exception {
		// Port 0 lets the OS choose a free port, and the backlog of 1 is enough for the single
		// client below.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Connecting makes an established connection, so the client's local port appears in the
		// kernel's TCP tables under this process's uid.
		client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		// The unix attribute view gives this JVM's uid on Linux.
		int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
		// Mapping that uid to pkg makes a lookup by uid answer pkg, so the connection looks as if
		// pkg owns it.
		shadowOf(app.getPackageManager()).setNameForUid(uid, pkg);
		// The client side's port is the one the packet handler is asked about.
		return client.getLocalPort();
	}

	/**
	 * Linear scan that returns -1 when pkg is absent; it casts every item, so the adapter must
	 * hold SelfRoadAppBean items.
	 */
	private static int positionOf(Adapter adapter, String pkg) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (pkg.equals(((SelfRoadAppBean) adapter.getItem(i)).packageName)) {
				return i;
			}
		}
		return -1;
	}

	private static void tapItem(AdapterView<?> grid, String pkg) {
		// A missing package gives -1, which is passed to the click unchanged.
		int position = positionOf(grid.getAdapter(), pkg);
		grid.performItemClick(null, position, position);
		// Running the main looper's queued work makes adapter changes posted by the click visible
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void blockedAppIsRefusedByTheServiceUntilUnblocked() throws Exception {
		// The first constructor argument is null here; the test only asks the handler for
		// decisions by port.
		TunPacketHandler tun = new TunPacketHandler(null, app);
		int port = portOf("com.example.chat");
		// Before any block, the port of the chat app is allowed.
		assertTrue(tun.isAllowToVisitNetByPort(port));

		ActivityController<NetControlActivity> screen = Robolectric.buildActivity(NetControlActivity.class).setup();
		NetControlActivity activity = screen.get();
		// nothing blocked yet: the edit button only says so
		activity.findViewById(R.id.block_apps_btn).performClick();
		assertEquals(app.getString(R.string.no_control_apps_tips), ShadowToast.getTextOfLatestToast());

		AdapterView<?> all = activity.findViewById(R.id.all_apps_gridview);
		// The grid's adapter is set only once the app list has loaded, hence the wait.
		assertTrue(TestServer.await(() -> all.getAdapter() != null));
		tapItem(all, "com.example.chat");
		AdapterView<?> blocked = activity.findViewById(R.id.control_gridview);
		// The newly blocked app appears first in the control grid.
		assertEquals(0, positionOf(blocked.getAdapter(), "com.example.chat"));
		assertTrue(RemoteVpnSettings.getNetControlApps().contains("com.example.chat"));
		// The stored set and the packet handler both change, while ConfigManager.isNetControlApp
		// still reports false for the blocked package.
		assertFalse(ConfigManager.getInstance().isNetControlApp("com.example.chat"));
		assertFalse(tun.isAllowToVisitNetByPort(port));

		// in edit mode a tap on the blocked app gives it back its network
		activity.findViewById(R.id.block_apps_btn).performClick();
		// The tap falls in edit mode, opened by the click above, and it removes the app from the
		// blocked grid.
		tapItem(blocked, "com.example.chat");
		assertEquals(0, positionOf(all.getAdapter(), "com.example.chat"));
		assertTrue(tun.isAllowToVisitNetByPort(port));
		// The stored set is checked only after pause, and the test expects it to be empty then.
		screen.pause();
		assertEquals("", RemoteVpnSettings.getNetControlApps());
	}

	@Test
	public void nonVipMayBlockTwentyAppsThenIsOfferedVip() throws Exception {
		// Builds a key_control_apps array of twenty objects; for example i = 0 appends
		// {"key_pkg_name":"com.example.app0"}, and every later entry gets a leading comma.
		StringBuilder saved = new StringBuilder("{\"key_control_apps\":[");
		for (int i = 0; i < 20; i++) {
			saved.append(i > 0 ? "," : "").append("{\"key_pkg_name\":\"com.example.app").append(i).append("\"}");
		}
		RemoteVpnSettings.setNetControlApps(saved.append("]}").toString());
		NetControlActivity activity = Robolectric.buildActivity(NetControlActivity.class).setup().get();
		AdapterView<?> all = activity.findViewById(R.id.all_apps_gridview);
		assertTrue(TestServer.await(() -> all.getAdapter() != null));
		// All twenty saved packages are installed, so each shows in the control grid.
		assertEquals(20, ((AdapterView<?>) activity.findViewById(R.id.control_gridview)).getAdapter().getCount());

		// A twenty-first block for a user without VIP time leaves the count at 20 and shows the
		// VIP offer dialog.
		tapItem(all, "com.example.news");
		assertEquals(20, NetControlActivity.selfRoadApps.size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dialog_commons_4), ((TextView) dialog.findViewById(R.id.dialog_commons_1)).getText().toString());
		dialog.findViewById(R.id.goVip).performClick();
		assertEquals(BuyVipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With 3600 of VIP time the same tap is accepted and the count reaches 21.
		UserSession.getInstance().setUUIDLife(3600);
		tapItem(all, "com.example.news");
		assertEquals(21, NetControlActivity.selfRoadApps.size());
		assertFalse(ConfigManager.getInstance().isNetControlApp("com.example.news"));
	}

	@Test
	public void screensLeftOrConfirmedBeforeTheirAppListLoads() throws Exception {
		// a blocked app is saved; the full list is still being read while the user leaves and comes back
		RemoteVpnSettings.setNetControlApps("{\"key_control_apps\":[{\"key_pkg_name\":\"com.example.news\"}]}");
		// A synchronizedList uses itself as its lock, so holding that lock below stalls any other
		// thread calling its methods while the screen goes through its lifecycle.
		List<SelfRoadAppBean> apps = Collections.synchronizedList(new ArrayList<>(SFlyApplication.getInstance().getNetControlAppList()));
		SFlyApplication.getInstance().setNetControlAppList(apps);
		ActivityController<NetControlActivity> screen;
		synchronized (apps) {
			// setup, pause, stop, restart and resume all run while the list is locked, which is
			// the user leaving and returning before loading finishes.
			screen = Robolectric.buildActivity(NetControlActivity.class).setup().pause().stop().restart().resume();
		}
		AdapterView<?> all = screen.get().findViewById(R.id.all_apps_gridview);
		assertTrue(TestServer.await(() -> all.getAdapter() != null));
		// Once loaded, the saved blocked app is absent from the all-apps grid.
		assertEquals(-1, positionOf(all.getAdapter(), "com.example.news"));

		// routing confirmed before the application has its app list
		SFlyApplication.getInstance().setRoadAppList(null);
		NetRoadSetActivity road = Robolectric.buildActivity(NetRoadSetActivity.class).setup().get();
		road.findViewById(R.id.title_right_text).performClick();
		assertTrue(road.isFinishing());
		assertTrue(RemoteVpnSettings.isAutoRoute());
	}

	/**
	 * Same scan as positionOf, matching AppRoadBean.roadName and returning -1 when no row matches.
	 */
	private static int rowOf(AdapterView<?> roads, String road) {
		for (int i = 0; i < roads.getAdapter().getCount(); i++) {
			if (road.equals(((AppRoadBean) roads.getAdapter().getItem(i)).roadName)) {
				return i;
			}
		}
		return -1;
	}

	/** From the routing screen, picks a line for pkg (null: the automatic line) in the line picker and comes back. */
	private static void pickRoad(ActivityController<NetRoadSetActivity> screen, String pkg, String road) {
		NetRoadSetActivity activity = screen.get();
		tapItem(activity.findViewById(R.id.self_road_list), pkg);
		// Taking the intent removes it from the shadow's queue, so each pickRoad call sees only
		// its own start.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Pausing and stopping the routing screen mirrors the picker covering it.
		screen.pause().stop();
		// The picker is built from the started intent so it receives the extras the routing screen
		// put there.
		AppRoadSetActivity roads = Robolectric.buildActivity(AppRoadSetActivity.class, pick).setup().get();
		if (road == null) {
			roads.findViewById(R.id.app_auto_road_layout).performClick();
		} else {
			AdapterView<?> list = roads.findViewById(R.id.app_road_list);
			// The row index is used as the position; the id passed is 0.
			list.performItemClick(null, rowOf(list, road), 0);
		}
		// Choosing a line finishes the picker, after which its result code and intent are ready.
		assertTrue(roads.isFinishing());
		// Delivers the picker's result to the routing screen as the system would.
		shadowOf(activity).receiveResult(pick, shadowOf(roads).getResultCode(), shadowOf(roads).getResultIntent());
		screen.restart().resume();
	}

	@Test
	public void perAppRouteReachesThePacketHandler() throws Exception {
		ActivityController<NetRoadSetActivity> screen = Robolectric.buildActivity(NetRoadSetActivity.class).setup();
		NetRoadSetActivity activity = screen.get();
		// per-app routing is for VIP users
		activity.findViewById(R.id.self_road_layout).performClick();
		// Without VIP time the tap shows the VIP dialog and leaves the per-app list disabled.
		assertEquals(app.getString(R.string.dialog_commons_3),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_commons_1)).getText().toString());
		assertFalse(activity.findViewById(R.id.self_road_list).isEnabled());

		UserSession.getInstance().setUUIDLife(3600);
		activity.findViewById(R.id.self_road_layout).performClick();
		pickRoad(screen, "com.example.maps", "United States");
		// the route is pushed once the screen is bound to the service again
		assertTrue(TestServer.await(() -> Integer.valueOf(3).equals(ConfigManager.getInstance().getAppRouteMap().get("com.example.maps"))));
		TunPacketHandler tun = new TunPacketHandler(null, app);
		int port = portOf("com.example.maps");
		assertEquals(3, tun.getPacketRegionIndex(port));

		// automatic routing for all apps
		activity.findViewById(R.id.auto_road_layout).performClick();
		activity.findViewById(R.id.title_right_text).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(RemoteVpnSettings.isAutoRoute());
		assertEquals(0, tun.getPacketRegionIndex(port));

		// per-app routing again, with this app back on the automatic line
		screen = Robolectric.buildActivity(NetRoadSetActivity.class).setup();
		screen.get().findViewById(R.id.self_road_layout).performClick();
		pickRoad(screen, "com.example.maps", null);
		// Picking the automatic line removes the app's entry from the route map and leaves per-app
		// mode on.
		assertTrue(TestServer.await(() -> !ConfigManager.getInstance().getAppRouteMap().containsKey("com.example.maps")));
		assertFalse(RemoteVpnSettings.isAutoRoute());
		assertEquals(0, tun.getPacketRegionIndex(port));
		// Automatic routing is restored so later tests do not start in per-app mode.
		RemoteVpnSettings.setAutoRoute(true);
	}

	/** Many apps on mixed lines: the routing screen sorts them by line, the automatic line last. */
	@Test
	public void routingScreenSortsManyAppsByTheirLines() throws Exception {
		// The third entry is the localized name of the automatic line.
		String[] lines = {"United States", "Japan", app.getString(R.string.netroad_set_road)};
		for (int i = 0; i < 40; i++) {
			install(app, "com.example.app" + i, "App " + i);
			// i % 3 spreads the apps over the lines, for example app0 to United States, app1 to
			// Japan and app2 to the automatic line.
			AppPreferences.getInstance().setAppRoadName("com.example.app" + i, lines[i % 3]);
		}
		List<SelfRoadAppBean> apps = SFlyApplication.getInstance().getRoadAppList();
		// The list is rebuilt from scratch so each bean carries the road just stored.
		apps.clear();
		AppUtils.getAppInfo(0, apps);
		// The checks below read the same list after setup, so they expect the screen to sort it in
		// place.
		Robolectric.buildActivity(NetRoadSetActivity.class).setup();
		for (int i = 1; i < apps.size(); i++) {
			String a = apps.get(i - 1).road, b = apps.get(i).road;
			// Each neighbouring pair must be either anything followed by the automatic line, or
			// two named lines in Chinese collation order; once the automatic line appears, every
			// later entry must be it too.
			assertTrue(b.equals(lines[2]) || !a.equals(lines[2]) && Collator.getInstance(Locale.CHINA).compare(a, b) <= 0);
		}
		// Every app is put back on the automatic line for later tests.
		for (int i = 0; i < 40; i++) {
			AppPreferences.getInstance().setAppRoadName("com.example.app" + i, lines[2]);
		}
	}

	/** A stored DNS config whose entry for Japan lacks its sections: the line picker lists the others, and Japan gets no static records. */
	@Test
	public void dnsConfigEntryWithoutItsSectionsIsLeftOut() throws Exception {
		// JP has only its id, while US has dns, domains, dns_cn and dns_ncn.
		VpnPreferences.getInstance().setDnsConfig("{\"domains\":[{\"id\":\"JP\"},{\"id\":\"US\",\"dns\":{},\"domains\":[],"
				+ "\"dns_cn\":{\"ip\":[\"192.0.2.1\"],\"port\":\"6371\"},\"dns_ncn\":{\"ip\":[\"192.0.2.1\"],\"port\":\"6371\"}}]}");
		// The picker is told the current line is the automatic one.
		Intent pick = new Intent().putExtra("key_app_road", app.getString(R.string.netroad_set_road));
		AdapterView<?> list = Robolectric.buildActivity(AppRoadSetActivity.class, pick).setup().get().findViewById(R.id.app_road_list);
		// Only US is listed; the JP entry is dropped.
		assertEquals(1, list.getAdapter().getCount());
		VpnPreferences.getInstance().setSelectedLineCountry("JP");
		// The country is set in both the preferences and the service's static field before parsing
		// JP.
		LocalVpnService.mSelectedCountry = "JP";
		DnsConfigParser parser = new DnsConfigParser(null);
		parser.parse();
		assertEquals("", parser.getStaticDomainConf());
		// The DNS config and both country settings are cleared for later tests.
		VpnPreferences.getInstance().setSelectedLineCountry("");
		LocalVpnService.mSelectedCountry = "";
		VpnPreferences.getInstance().setDnsConfig("");
	}

	@Test
	public void homeLinePickerShowsTheChosenLine() throws Exception {
		// The home screen talks to the stub backend, so it is started first.
		TestServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.up_line).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		AppRoadSetActivity roads = Robolectric.buildActivity(AppRoadSetActivity.class, started.intent).setup().get();
		AdapterView<?> roadList = roads.findViewById(R.id.app_road_list);
		roadList.performItemClick(null, rowOf(roadList, "Japan"), 0);
		// Hands the picker's result back to the home screen, which then shows the line and stores
		// JP as the chosen country.
		shadowOf(main).receiveResult(started.intent, shadowOf(roads).getResultCode(), shadowOf(roads).getResultIntent());
		assertEquals("Japan", ((TextView) main.findViewById(R.id.line_name)).getText().toString());
		assertEquals("JP", AppPreferences.getInstance().getSelectedLineCountry());
	}
}
