/*
 * Exercises work that runs without a screen. Records saved through AnalyticsManager are read back
 * from AnalysisStore and uploaded when the app's scheduled alarm fires. BootService and
 * MainActivity each report activity at most once a day, tracked by day stamps in AppPreferences.
 * BootService shows or hides its permanent notification according to the notification setting.
 * Each test starts the test server first, so uploads and reports reach Backend, whose recorded
 * reports and statistics the assertions read.
 */
package com.talsafen.sfly.analysys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;

import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server is started before each test so every upload or report has a place to go.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void recordsSurviveTheStoreAndTheJobAlarmUploadsThem() throws Exception {
		Map<String, String> seg = Collections.singletonMap("screen", "main");
		// Two records under the same key, one with segmentation and one with null, are kept by the
		// store in save order.
		AnalyticsManager.newInstance().saveRecord("open", seg);
		AnalyticsManager.newInstance().saveRecord("open", null);
		// a record after exit goes to a new recorder
		AnalyticsManager.newInstance().exit();
		// This record, saved after exit, must still be stored, bringing the total to three: two
		// under "open" and one under "speed".
		AnalyticsManager.newInstance().saveRecord("speed", seg);
		// a record needs a key and filled segmentation (one test only: the singleton keeps the first app's context)
		assertThrows(IllegalArgumentException.class, () -> AnalyticsManager.newInstance().saveRecord("", null));
		// Neither rejected call adds a record, which the counts below confirm: still two under
		// "open" and one under "speed".
		assertThrows(IllegalArgumentException.class,
				() -> AnalyticsManager.newInstance().saveRecord("open", Collections.singletonMap("screen", "")));
		AnalysisStore store = new AnalysisStore(app);
		List<Record> open = store.recordsList("open");
		// Index 0 is the record saved with the map and index 1 the one saved with null, matching
		// save order.
		assertEquals(2, open.size());
		assertEquals(seg, open.get(0).segmentation);
		assertNull(open.get(1).segmentation);
		assertEquals("speed", store.recordsList("speed").get(0).key);

		// the upload alarm the app set for its random push time goes off
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The next alarm's trigger time must equal the time SFlyApplication chose, which shows
		// this is the upload alarm.
		assertEquals(SFlyApplication.getSendAnalysisTime().getTime(), alarm.getTriggerAtMs());
		// Sending the PendingIntent fires the alarm's target directly. The await below lets the
		// upload run.
		alarm.operation.send();
		// Both keys are empty only once the upload has taken the records out of the store.
		assertTrue(TestServer.await(() -> store.recordsList("open").isEmpty() && store.recordsList("speed").isEmpty()));
		JSONObject upload = new JSONObject(Backend.reports().get(0));
		// One upload carries all three events, so records from before and after exit go out
		// together.
		assertEquals(3, upload.getJSONArray("events").length());
	}

	@Test
	public void activityIsReportedOnceADay() throws Exception {
		// Today is read as an int in yyyyMMdd form, the form the day stamps hold once a report has
		// been made.
		int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		AppPreferences prefs = AppPreferences.getInstance();
		// Zeroing both stamps makes today's first report due for the UI and for the service.
		prefs.setUIopen(0);
		prefs.setServiceOpen(0);
		// the background service starts: its broadcast has the receiver report the service
		Robolectric.buildService(BootService.class).create();
		assertTrue(TestServer.await(() -> prefs.getServiceOpen() == today));
		// A second service start on the same day must not report again, as the count below shows.
		Robolectric.buildService(BootService.class).create();
		// the main screen opens, twice on the same day
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestServer.await(() -> prefs.getUIopen() == today));
		Robolectric.buildActivity(MainActivity.class).setup();
		TestServer.settle(300);
		// Each of the two report types was sent exactly once, even though each was triggered
		// twice.
		assertEquals(Integer.valueOf(1), Backend.statistics().get("2"));
		assertEquals(Integer.valueOf(1), Backend.statistics().get("1"));

		// a UI report today also stands for the service report
		prefs.setServiceOpen(0);
		// The service stamp is cleared but the UI stamp still holds today, so this start sends
		// nothing new and the count under "2" stays at 1.
		Robolectric.buildService(BootService.class).create();
		// settle is used rather than await because the expected outcome is that nothing changes.
		// 300 ms gives any report time to arrive.
		TestServer.settle(300);
		assertEquals(Integer.valueOf(1), Backend.statistics().get("2"));
	}

	@Test
	public void bootServiceKeepsThePermanentNotificationAsTheSettingSays() throws Exception {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		AppPreferences.getInstance().setNotification(false);
		// get returns the created service, so onStartCommand can be called on it directly with a
		// null intent and chosen start ids.
		Service boot = Robolectric.buildService(BootService.class).create().get();
		boot.onStartCommand(null, 0, 1);
		TestServer.settle(200);
		// With the setting off, no notification is posted.
		assertEquals(0, shadowOf(notifications).size());

		AppPreferences.getInstance().setNotification(true);
		// The second start must return START_STICKY. The notification can appear later, so its
		// count is awaited rather than checked at once.
		assertEquals(Service.START_STICKY, boot.onStartCommand(null, 0, 2));
		assertTrue(TestServer.await(() -> shadowOf(notifications).size() == 1));
	}
}
