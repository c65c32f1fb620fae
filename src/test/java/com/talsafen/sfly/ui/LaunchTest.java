/*
 * Launches the app from the launcher activity named in the manifest and checks which screen the
 * splash opens next. setUp starts TestServer, marks external storage as mounted and grants the
 * phone-state and storage permissions before any screen is built. launch resolves the launcher
 * class by reflection, waits for a started activity, checks that the splash is finishing, and
 * returns that intent. Without the isFirstUse flag set to false, including with storage unmounted,
 * the next screen is region selection; with it, the next screen is the main screen. One test
 * checks that later events at the splash start nothing further.
 */
package com.talsafen.sfly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Launches the manifest's launcher activity and answers the screen it opens next. */
	private Intent launch() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher is known only as a class name from the launch intent, hence the unchecked
		// cast to an Activity class.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		// peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
		// after the finishing check still returns it.
		assertTrue(TestServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void launcherReachesTheMainScreenWithTheHomeFragment() throws Exception {
		// Setting isFirstUse to false in these preferences makes the splash go to MainActivity
		// instead of region selection.
		app.getSharedPreferences("JaneDoe", 0).edit().putBoolean("isFirstUse", false).commit();
		Intent next = launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Lets pending work on the new main screen run before the fragment and views are
		// inspected.
		TestServer.settle(300);
		assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof MainFragment);
		assertTrue(main.findViewById(R.id.speed_btn).isShown());
		// automatic routing, the default, shows the smart route as on
		assertEquals(main.getString(R.string.mOpen),
				((TextView) main.findViewById(R.id.net_road_set).findViewById(R.id.status_tv)).getText().toString());
	}

	@Test
	public void splashOpensOneScreenWhateverComesAfter() throws Exception {
		app.getSharedPreferences("JaneDoe", 0).edit().putBoolean("isFirstUse", false).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(TestServer.await(splash::isFinishing));
		// This call removes the MainActivity intent, so the assertNull below sees only screens
		// started after it.
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// a region answer coming in late, then a cancelled permission request (empty arrays)
		splash.handler.sendEmptyMessage(4);
		splash.onRequestPermissionsResult(10001, new String[0], new int[0]);
		TestServer.settle(300);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void firstUseAsksForTheRegion() throws Exception {
		assertEquals(SelectRegionActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void launchesWithoutSharedStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With no first-use flag written, the launch still reaches region selection when shared
		// storage is unmounted.
		assertEquals(SelectRegionActivity.class.getName(), launch().getComponent().getClassName());
	}
}
