/*
 * Drives the region-choice screens, the ad-blocking screen and the two speed screens, and checks
 * what they show and what they start. setUp makes the shared UserSession a guest with no device
 * time and region "cn", and tearDown resets the device time and region. Started activities and
 * services are read from the application's Robolectric shadow. Dialogs come from ShadowDialog and
 * the region popup from the latest popup window. The speed tests take their figures from
 * TestServer, except the last, which points the server URL where this test starts nothing and
 * expects the screen to report the failure and close.
 */
package com.talsafen.sfly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.ServerApi;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Region choice, ad blocking and the speed screens. */
@RunWith(RobolectricTestRunner.class)
public class FeatureScreensTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a guest without device time (the session singleton outlives earlier tests)
		UserSession.getInstance().setToken("");
		UserSession.getInstance().setUUIDLife(0);
		UserSession.getInstance().setRegion("cn");
	}

	@After
	public void tearDown() {
		UserSession.getInstance().setUUIDLife(0);
		UserSession.getInstance().setRegion("cn");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call yields the next started
	 * screen, or null when none is left.
	 */
	private String startedActivity() {
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void firstRunRegionIsConfirmedThenStored() {
		// confirming without a pick goes on with the stored region
		SelectRegionActivity a = Robolectric.buildActivity(SelectRegionActivity.class).setup().get();
		// The stored region "cn" is shown as the China label before anything is picked.
		assertEquals(app.getString(R.string.china_region), text(a, R.id.my_region));
		a.findViewById(R.id.sure).performClick();
		assertEquals(MainActivity.class.getName(), startedActivity());
		assertTrue(a.isFinishing());

		a = Robolectric.buildActivity(SelectRegionActivity.class).setup().get();
		a.findViewById(R.id.select_region).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.select_me).performClick();
		assertEquals(app.getString(R.string.me_region), text(a, R.id.my_region));
		// Picking in the popup changes only the label; the session still holds "cn" until the
		// choice is confirmed in the dialog.
		assertEquals("cn", UserSession.getInstance().getRegion());
		a.findViewById(R.id.sure).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.me_region), ((TextView) dialog.findViewById(R.id.dialog_commons_1)).getText().toString());
		// Confirming in the dialog is what stores "middle-east" and opens the main screen.
		dialog.findViewById(R.id.goVip).performClick();
		assertEquals("middle-east", UserSession.getInstance().getRegion());
		assertEquals(MainActivity.class.getName(), startedActivity());
		assertTrue(a.isFinishing());
		// the VPN is told the region when it starts
		assertEquals("middle-east", LocalVpnService.sendVpnStartIntent(app).getStringExtra("key_local_region"));
	}

	@Test
	public void menuRegionListMarksAndChangesTheRegion() {
		UserSession.getInstance().setRegion("middle-east");
		SelectRegionMainActivity a = Robolectric.buildActivity(SelectRegionMainActivity.class).setup().get();
		// In each region row, child 1 is the mark. Only the row of the current region, here
		// middle-east, has it visible.
		assertEquals(View.VISIBLE, ((LinearLayout) a.findViewById(R.id.select_me)).getChildAt(1).getVisibility());
		assertFalse(((LinearLayout) a.findViewById(R.id.select_other)).getChildAt(1).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.select_other).performClick();
		assertEquals("other", UserSession.getInstance().getRegion());
		assertTrue(a.isFinishing());
	}

	@Test
	public void adBlockingScansAppsAndIsSwitchedOnAndOff() throws Exception {
		NetScreensTest.install(app, "com.youku.phone", "Youku");
		NetScreensTest.install(app, "com.example.notes", "Notes");
		RemoteVpnSettings.setAdOpen(false);
		AdBlockActivity a = Robolectric.buildActivity(AdBlockActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.gv_ad_block);
		assertTrue(TestServer.await(() -> grid.getAdapter() != null));
		// Two packages are installed but the grid holds one item, the Youku package.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("com.youku.phone", ((PackageInfo) grid.getAdapter().getItem(0)).packageName);
		assertEquals(app.getString(R.string.suggest_open_ad_block), text(a, R.id.tv_ad_block));

		// a guest without device time is asked to log in
		a.findViewById(R.id.adblock_bg_adblock_normal).performClick();
		// With device time 0, the click only shows a dialog: ad blocking stays off and no service
		// is started.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(RemoteVpnSettings.isAdOpen());
		assertNull(shadowOf(app).getNextStartedService());

		// With 3600 seconds of device time, the same click switches ad blocking on, changes the
		// label and sends VPN_START with key_is_open_ad set to true.
		UserSession.getInstance().setUUIDLife(3600);
		a.findViewById(R.id.adblock_bg_adblock_normal).performClick();
		assertTrue(RemoteVpnSettings.isAdOpen());
		assertEquals(app.getString(R.string.ad_blocking_video), text(a, R.id.tv_ad_block));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("VPN_START", start.getAction());
		assertTrue(start.getBooleanExtra("key_is_open_ad", false));

		a.findViewById(R.id.ll_ad_block).performClick();
		assertFalse(RemoteVpnSettings.isAdOpen());
		// The default passed is true, so a missing extra would fail here; only an explicit false
		// passes.
		assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("key_is_open_ad", true));
	}

	@Test
	public void speedChartShowsTheServerFigures() throws Exception {
		TestServer.start();
		ActivityController<BarActivity> screen = Robolectric.buildActivity(BarActivity.class).setup();
		BarActivity a = screen.get();
		// The figures arrive from the server after setup, so the text is polled for until it reads
		// 320%.
		assertTrue(TestServer.await(() -> text(a, R.id.tv_aft_vip_proporty).equals("320%")));
		assertEquals("150%", text(a, R.id.tv_aft_org_proporty));
		assertEquals("375k/s", text(a, R.id.tv_aft_org_speed));
		assertEquals("150k/s", text(a, R.id.tv_pre_speed));
		assertEquals("630k/s", text(a, R.id.tv_aft_vip_speed));

		// left and come back to: the figures are fetched again
		screen.pause().stop();
		((TextView) a.findViewById(R.id.tv_aft_vip_proporty)).setText("");
		screen.restart().resume();
		assertTrue(TestServer.await(() -> text(a, R.id.tv_aft_vip_proporty).equals("320%")));
	}

	@Test
	public void speedAnimationShowsGainsThenCloses() throws Exception {
		TestServer.start();
		NetScreensTest.install(app, "com.youku.phone", "Youku");
		NetScreensTest.install(app, "com.qiyi.video", "iQIYI");
		ActivityController<SpeedBtnAnimationActivity> screen = Robolectric.buildActivity(SpeedBtnAnimationActivity.class).setup();
		SpeedBtnAnimationActivity a = screen.get();
		// The loading dialog is dismissed once the figures have arrived, so its closing marks the
		// point where the texts below are set.
		assertTrue(TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(app.getString(R.string.speed_up) + "320%", text(a, R.id.ad_block_vip_speed2));
		assertEquals("371%", text(a, R.id.iv_anim_right4));
		assertEquals("420%", text(a, R.id.iv_anim_right9));
		assertEquals(app.getString(R.string.just_for) + "2" + app.getString(R.string.just_for_ad_block), text(a, R.id.ad_block_vip_speed));
		// the window has its focus back once the loading dialog is gone: the animation plays to the end
		screen.windowFocusChanged(true);
		// Advancing the main looper 60 seconds of virtual time runs every delayed animation step,
		// after which the screen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(a.isFinishing());
	}

	@Test
	public void speedAnimationWithoutServerSaysSoAndCloses() throws Exception {
		// Nothing from this test listens at this URL, so the figure request fails and the screen
		// is expected to show fail_connect_net and finish.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ServerApi.KEY_SERVER_URL, "http://127.0.0.1:9").commit();
		SpeedBtnAnimationActivity a = Robolectric.buildActivity(SpeedBtnAnimationActivity.class).setup().get();
		assertTrue(TestServer.await(a::isFinishing));
		assertEquals(app.getString(R.string.fail_connect_net), ShadowToast.getTextOfLatestToast());
	}
}
