/*
 * Robolectric tests for the remaining screens: the guide, settings, about with its update check,
 * feedback, the web page and the settings page named MiUI, plus the extras of the VPN start
 * intent. Each test starts the stub backend and logs out; Backend records the feedback the screens
 * send, and stopping it makes requests fail. text reads a TextView's text, and feedback fills the
 * two feedback fields and submits them. login, open and next come from VipScreensTest.
 */
package com.talsafen.sfly.ui;

import static com.talsafen.sfly.ui.VipScreensTest.login;
import static com.talsafen.sfly.ui.VipScreensTest.next;
import static com.talsafen.sfly.ui.VipScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.analysys.BootService;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		UserSession.getInstance().clearLoginStatus();
	}

	/**
	 * The view must be a TextView, or the cast throws ClassCastException.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void guideLastPageLeadsToLoginOrMain() {
		GuideActivity guide = open(GuideActivity.class, null);
		((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(5);
		assertEquals(guide.getString(R.string.guide_viewPager_6), text(guide, R.id.tv_guide_1));
		assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_btn_login).getVisibility());
		guide.findViewById(R.id.guide_btn_login).performClick();
		Intent login = next(guide);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen is started with a guide flag set to true, and the guide finishes.
		assertTrue(login.getBooleanExtra("guide", false));
		assertTrue(guide.isFinishing());

		// A fresh guide is opened because the first one finished.
		guide = open(GuideActivity.class, null);
		((ViewPager) guide.findViewById(R.id.guide_viewpager)).setCurrentItem(5);
		guide.findViewById(R.id.guide_btn).performClick();
		assertEquals(MainActivity.class.getName(), next(guide).getComponent().getClassName());
	}

	@Test
	public void settingsStoreTheSwitchesAndNotificationType() {
		AppPreferences prefs = AppPreferences.getInstance();
		// The switches are preset before the screen opens so each click below turns one off.
		prefs.setHighSpeedDownload(true);
		prefs.setNotification(true);
		prefs.setNotificationType(3);
		SettingsActivity settings = open(SettingsActivity.class, null);
		assertEquals("1.0", text(settings, R.id.version_name));
		assertEquals(String.valueOf(RemoteVpnSettings.getDNSConfigVersion()), text(settings, R.id.config_id));
		// Opening settings starts BootService.
		assertEquals(BootService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		settings.findViewById(R.id.check_vpn_type2).performClick();
		assertEquals(2, prefs.getNotificationType());
		settings.findViewById(R.id.select_download).performClick();
		assertFalse(prefs.isHighSpeedDownload());
		// Turning notifications off also disables the first notification type option.
		settings.findViewById(R.id.is_open_notification).performClick();
		assertFalse(prefs.isNotification());
		assertFalse(settings.findViewById(R.id.check_vpn_type1).isEnabled());

		settings.findViewById(R.id.go_to_google).performClick();
		assertEquals("market://details?id=com.goldenkey.netfly", next(settings).getDataString());
	}

	@Test
	public void aboutShowsVersionIntroAndAnUpdateFromTheServer() throws Exception {
		// an earlier visit to the screen, closed since
		Robolectric.buildActivity(AboutActivity.class).setup().pause().stop().destroy();
		AboutActivity about = open(AboutActivity.class, null);
		assertTrue(text(about, R.id.sfly_desc).startsWith("SFly 1.0"));
		about.findViewById(R.id.about_product_indroduce_layout).performClick();
		Intent intro = next(about);
		assertEquals(WebLoadActivity.class.getName(), intro.getComponent().getClassName());
		assertEquals(about.getString(R.string.product_indroduce), intro.getStringExtra("key_web_load_title"));
		about.findViewById(R.id.about_product_praise_layout).performClick();
		assertEquals(about.getString(R.string.gradetomarket), ShadowToast.getTextOfLatestToast());

		// the backend's update reply names version code 2 (this build is 1)
		about.findViewById(R.id.about_update_check_layout).performClick();
		assertTrue(TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// getBaseContext unwraps the dialog's context, which must be the open about screen, not
		// the destroyed one.
		assertSame(about, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("1.1"));

		// "Update" downloads the package into the shared Download folder and hands it to the installer
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestServer.await(() -> shadowOf(about).peekNextStartedActivity() != null));
		Intent install = next(about);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points to a file that is not empty.
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	static FeedbackActivity feedback(String info, String contact) {
		FeedbackActivity page = open(FeedbackActivity.class, null);
		((EditText) page.findViewById(R.id.user_feedback_info)).setText(info);
		((EditText) page.findViewById(R.id.user_feedback_contact)).setText(contact);
		// The title's right-hand text is the submit button.
		page.findViewById(R.id.title_right_text).performClick();
		return page;
	}

	@Test
	public void feedbackChecksItsFieldsAndSendsDeviceFeedback() throws Exception {
		// Empty info gives one toast and empty contact gives another; in both cases Backend
		// receives nothing.
		FeedbackActivity page = feedback("", "me@example.com");
		assertEquals(page.getString(R.string.InputAdvice), ShadowToast.getTextOfLatestToast());
		feedback("too slow", "");
		assertEquals(page.getString(R.string.inputContact), ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.feedback().isEmpty());

		page = feedback("too slow", "me@example.com");
		FeedbackActivity sent = page;
		assertTrue(TestServer.await(sent::isFinishing));
		assertEquals(page.getString(R.string.FeedbackSuccess), ShadowToast.getTextOfLatestToast());
		Map<String, String> item = Backend.feedback().get(0);
		// The stored info keeps the typed text in brackets after a prefix that carries version
		// 1.0.
		assertEquals("版本号：1.0[too slow]", item.get("info"));
		assertEquals(UserSession.getInstance().getUUID(), item.get("uuid"));
		// A guest's feedback carries the UUID and no token.
		assertNull(item.get("token"));
	}

	@Test
	public void loggedInFeedbackCarriesTheToken() throws Exception {
		login("fb@example.com", 0);
		FeedbackActivity page = feedback("hello", "fb@example.com");
		assertTrue(TestServer.await(page::isFinishing));
		// A logged-in user's feedback carries the account's token.
		assertEquals(Backend.account("fb@example.com").token, Backend.feedback().get(0).get("token"));
	}

	@Test
	public void feedbackFailureClosesTheLoadingDialogAndSaysSo() throws Exception {
		// With the backend stopped, the request fails; the loading dialog closes, the page stays
		// open and the network error toast shows.
		Backend.stop();
		FeedbackActivity page = feedback("hello", "me@example.com");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertTrue(TestServer.await(() -> !loading.isShowing()));
		assertFalse(page.isFinishing());
		assertEquals(page.getString(R.string.api_err_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPageLoadsTheGivenUrlAndHandsOtherLinksOn() {
		Intent intent = new Intent().putExtra("key_web_load_title", "Intro").putExtra("key_web_load_url", "http://web.example/a.html");
		WebLoadActivity page = open(WebLoadActivity.class, intent);
		WebView web = page.findViewById(R.id.webView);
		assertEquals("http://web.example/a.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("Intro", text(page, R.id.activity_title_text));

		// A link on the same host returns false and is loaded without its fragment.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://web.example/b.html#comment-3"));
		assertEquals("http://web.example/b.html", shadowOf(web).getLastLoadedUrl());
		// A link to another host returns true and is handed to an ACTION_VIEW intent.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/"));
		Intent out = next(page);
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://other.example/", out.getDataString());
	}

	@Test
	public void miuiSettingsShowsItsPage() {
		MiUISettingActivity page = open(MiUISettingActivity.class, null);
		assertEquals(page.getString(R.string.miui_settigns), text(page, R.id.activity_title_text));
	}

	@Test
	public void adFlagAndVipIpListKeepTheirOwnKeys() {
		AppPreferences.getInstance().setVipClientIpList("10.8.0.0/16");
		AppPreferences.getInstance().setKeyForAD(false);
		Intent start = LocalVpnService.sendVpnStartIntent(RuntimeEnvironment.getApplication());
		// The start intent carries the VIP IP list under its own key, and setting it leaves the AD
		// flag false.
		assertEquals("10.8.0.0/16", start.getStringExtra("key_vip_client_ip_list"));
		assertFalse(AppPreferences.getInstance().getKeyForAD());
	}
}
