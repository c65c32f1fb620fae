/*
 * Walks through the account screens against the Backend test server: phone and email registration,
 * login, password reset and change, profile editing, avatar capture and upload, logout, and the
 * splash screen's status fetch. Each test types into views, taps buttons, then waits with
 * TestServer.await until a toast, a finishing screen or a Backend field shows the result. The
 * static helpers register and log in accounts so a test starts from a known session.
 * Backend.lastVerifyCode supplies the code the server generated, and appending "9" always makes it
 * wrong.
 */
package com.talsafen.sfly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.callback.JsonDebugListener;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.callback.UserRegisterListener;
import com.talsafen.sfly.data.bean.UserRegisterToCBean;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.utils.ServerApi;

import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestServer.start();
		// UserSession is shared through getInstance, so clearing its login status keeps one test's
		// session out of the next.
		UserSession.getInstance().clearLoginStatus();
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void type(Object screen, int id, String text) {
		// Dialogs hold their own EditTexts, so both activities and dialogs are accepted. Any other
		// object fails the cast to Dialog.
		View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
		((EditText) v).setText(text);
	}

	static void tap(Activity screen, int id) { screen.findViewById(id).performClick(); }

	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The known string is the receiver of equals, so a missing toast reads as false instead of
	 * throwing.
	 */
	static boolean toastIs(String s) { return s.equals(toast()); }

	/** Registers by email through SflyApi, as RegistEmailActivity does. */
	static void registerEmail(String email, String pwd) throws Exception {
		// A one-element array lets the callback set a flag that the await lambda reads, since
		// captured locals must be effectively final.
		final boolean[] done = new boolean[1];
		SflyApi.registEmail(email, pwd, "uuid", new JsonResultListener(new ResultCallback<JSONObject>() {
			public void onSuccess(JSONObject json, int id) { done[0] = true; }
			public void onFail(VolleyError error, String msg, int id) { }
		}));
		// onFail does nothing, so a failed registration shows up only as await giving up after 10
		// s and the assertion failing.
		assertTrue(TestServer.await(() -> done[0]));
	}

	/** Registers by email, then logs in through the login screen. */
	static void logIn(String email, String pwd) throws Exception {
		registerEmail(email, pwd);
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.login_user_name, email);
		type(login, R.id.login_user_pwd, pwd);
		tap(login, R.id.login_btn_login_activity);
		// Waiting for the login screen to finish is how the helper knows the login went through.
		assertTrue(TestServer.await(login::isFinishing));
	}

	/** Registers a phone account through the verify code and UserHandler.registPhone. */
	static void registerPhone(String phone, String pwd) throws Exception {
		// done[0] marks the code as sent and done[1] marks the registration as done.
		final boolean[] done = new boolean[2];
		SflyApi.getVerifyCode(phone, "+86", new JsonDebugListener(new ResultCallback<JSONObject>() {
			public void onSuccess(JSONObject json, int id) { done[0] = true; }
			public void onFail(VolleyError error, String msg, int id) { }
		}));
		assertTrue(TestServer.await(() -> done[0]));
		// The code is read from Backend only after done[0] is set, once the server has generated
		// it.
		new UserHandler().registPhone(phone, "+86", Backend.lastVerifyCode(phone), pwd, "uuid", "", new UserRegisterListener(
				new ResultCallback<UserRegisterToCBean>() {
					public void onSuccess(UserRegisterToCBean bean, int id) { done[1] = true; }
					public void onFail(VolleyError error, String msg, int id) { }
				}));
		assertTrue(TestServer.await(() -> done[1]));
	}

	@Test
	public void phoneRegisterSendsCodeCountsDownAndRegistersWithTheRegionCode() throws Exception {
		RegistActivity reg = open(RegistActivity.class, null);
		Spinner region = reg.findViewById(R.id.user_region_spiner);
		// China is the first region in the spinner and so the one selected by default.
		assertEquals(reg.getString(R.string.country_code_china), region.getItemAtPosition(0));
		Button code = reg.findViewById(R.id.get_verify_num);
		// With no phone number typed, the code button only shows a toast.
		code.performClick();
		assertEquals(reg.getString(R.string.notNullPhoneNumber), toast());

		String italy = reg.getString(R.string.country_code_Italy);
		for (int i = 0; i < region.getCount(); i++) {
			// Italy is found by its text, so the test does not depend on the spinner's order.
			if (italy.equals(region.getItemAtPosition(i))) region.setSelection(i);
		}
		type(reg, R.id.user_register_phone, "3123456789");
		code.performClick();
		// The button goes disabled once the code request succeeds and the countdown starts.
		assertTrue(TestServer.await(() -> !code.isEnabled()));
		assertEquals(reg.getString(R.string.VerificationCodeSentToPhone), toast());
		// Right after sending, the label reads "(59)" followed by the time_seconds text.
		assertEquals("(59)" + reg.getString(R.string.time_seconds), code.getText().toString());
		// Advancing the main looper clock by 60 s runs the whole countdown, which re-enables the
		// button with its original label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(code.isEnabled());
		assertEquals(reg.getString(R.string.GetVerificationCode), code.getText().toString());

		type(reg, R.id.register_verify_code, Backend.lastVerifyCode("3123456789"));
		type(reg, R.id.register_input_pwd, "pw1234");
		tap(reg, R.id.register_btn_phone);
		assertTrue(TestServer.await(() -> reg.isFinishing() && "3123456789".equals(UserSession.getInstance().getUserName())));
		assertEquals(reg.getString(R.string.registerSuccess), toast());
		Backend.Account account = Backend.account("3123456789");
		// The Italy region reaches Backend as "+39", and the token in the session must be the one
		// the account holds.
		assertEquals("+39", account.country);
		assertEquals(account.token, UserSession.getInstance().getToken());
	}

	@Test
	public void passwordResetByPhoneRefusesAWrongCodeThenPhoneLoginTakesTheNewPassword() throws Exception {
		registerPhone("13800000001", "old123");
		// The key_find_password_by_phone extra turns the register screen into the reset screen:
		// the title and button text change and share_code is hidden.
		RegistActivity reset = open(RegistActivity.class, new Intent(app, RegistActivity.class).putExtra("key_find_password_by_phone", true));
		assertEquals(reset.getString(R.string.find_password_by_phone), text(reset, R.id.activity_title_text));
		assertEquals(reset.getString(R.string.confirm), text(reset, R.id.register_btn_phone));
		assertEquals(View.GONE, reset.findViewById(R.id.share_code).getVisibility());

		type(reset, R.id.user_register_phone, "13800000001");
		tap(reset, R.id.get_verify_num);
		assertTrue(TestServer.await(() -> toastIs(reset.getString(R.string.VerificationCodeSentToPhone))));
		// The wrong code is refused by the server with the api_err_verify_code toast. The screen
		// stays open, so the right code can be retried on the same screen.
		type(reset, R.id.register_verify_code, Backend.lastVerifyCode("13800000001") + "9");
		type(reset, R.id.register_input_pwd, "new123");
		tap(reset, R.id.register_btn_phone);
		assertTrue(TestServer.await(() -> toastIs(reset.getString(R.string.api_err_verify_code))));
		type(reset, R.id.register_verify_code, Backend.lastVerifyCode("13800000001"));
		tap(reset, R.id.register_btn_phone);
		assertTrue(TestServer.await(reset::isFinishing));
		assertEquals(reset.getString(R.string.callBackPasswordSuccess), toast());
		assertEquals("new123", Backend.account("13800000001").password);

		LoginActivity login = open(LoginActivity.class, null);
		// A number with the +86 prefix is refused at once with a toast, without waiting for the
		// server.
		type(login, R.id.login_user_name, "+8613800000001");
		type(login, R.id.login_user_pwd, "new123");
		tap(login, R.id.login_btn_login_activity);
		assertEquals(login.getString(R.string.should_not_input_country_code), toast());
		type(login, R.id.login_user_name, "13800000001");
		tap(login, R.id.login_btn_login_activity);
		assertTrue(TestServer.await(login::isFinishing));
		assertEquals(login.getString(R.string.login_ok), toast());
		assertEquals(Backend.account("13800000001").token, UserSession.getInstance().getToken());
	}

	@Test
	public void emailRegisterChecksTheAddressThenShowsTheSuccessScreen() throws Exception {
		RegistEmailActivity reg = open(RegistEmailActivity.class, null);
		View clear = reg.findViewById(R.id.register_email_delete);
		// The clear button shows while the field has text and hides again when it is empty.
		type(reg, R.id.user_register_email, "bob");
		assertEquals(View.VISIBLE, clear.getVisibility());
		type(reg, R.id.user_register_email, "");
		assertEquals(View.GONE, clear.getVisibility());
		type(reg, R.id.user_register_email, "bob");
		type(reg, R.id.user_register_email_pwd, "pw1");
		// "bob" is refused as an email at once, so the toast is there without waiting.
		tap(reg, R.id.register_btn_email);
		assertEquals(reg.getString(R.string.notCorrectEmail), toast());

		type(reg, R.id.user_register_email, "bob@example.com");
		tap(reg, R.id.register_btn_email);
		assertTrue(TestServer.await(reg::isFinishing));
		assertEquals(reg.getString(R.string.registerSuccess), toast());
		assertEquals("pw1", Backend.account("bob@example.com").password);
		// After success the screen starts RegistSuccessActivity. Its intent is reopened below, so
		// the address it carries can be checked on that screen.
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(RegistSuccessActivity.class.getName(), next.getComponent().getClassName());

		RegistSuccessActivity success = open(RegistSuccessActivity.class, next);
		assertEquals(success.getString(R.string.register_success_email, "bob@example.com"), text(success, R.id.register_success_email_tv));
		// The title's right text opens the login screen and finishes the success screen.
		tap(success, R.id.title_right_text);
		assertEquals(LoginActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
		assertTrue(success.isFinishing());
	}

	@Test
	public void emailLoginShowsTheWrongPasswordErrorThenLogsIn() throws Exception {
		registerEmail("amy@example.com", "pw1");
		LoginActivity login = open(LoginActivity.class, null);
		Button button = login.findViewById(R.id.login_btn_login_activity);
		// An empty form is refused with the EnterUsername toast, with no wait.
		button.performClick();
		assertEquals(login.getString(R.string.EnterUsername), toast());

		type(login, R.id.login_user_name, "amy@example.com");
		type(login, R.id.login_user_pwd, "wrong");
		button.performClick();
		// The button is disabled while the request runs and enabled again once the failure toast
		// appears.
		assertFalse(button.isEnabled());
		// The failure toast is the login_fail text followed directly by the api_err_password text,
		// with nothing between them.
		assertTrue(TestServer.await(() -> toastIs(login.getString(R.string.login_fail) + login.getString(R.string.api_err_password))));
		assertTrue(button.isEnabled());
		assertFalse(UserSession.getInstance().isLoginStatus());

		type(login, R.id.login_user_pwd, "pw1");
		button.performClick();
		assertTrue(TestServer.await(login::isFinishing));
		assertEquals(login.getString(R.string.login_ok), toast());
		// A successful login answers RESULT_OK to whoever started the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(Backend.account("amy@example.com").token, UserSession.getInstance().getToken());
	}

	@Test
	public void guideLoginGoesToMainAndFindPasswordDialogOpensEitherWay() throws Exception {
		registerEmail("gail@example.com", "pw1");
		// With the guide extra set, a successful login starts MainActivity, as checked at the end.
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("guide", true));
		tap(login, R.id.title_right_text);
		// Registration opens on top without finishing the login screen.
		assertEquals(RegistActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(login.isFinishing());

		tap(login, R.id.txt_find_pwd);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Choosing the email reset starts FindPasswdEmailActivity and closes the dialog, while the
		// login screen stays open.
		dialog.findViewById(R.id.find_pwd_email).performClick();
		assertEquals(FindPasswdEmailActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(dialog.isShowing());
		tap(login, R.id.txt_find_pwd);
		// Choosing the phone reset sends the key_find_password_by_phone extra and, unlike the
		// email choice, finishes the login screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.find_pwd_phone).performClick();
		Intent byPhone = shadowOf(login).getNextStartedActivity();
		assertTrue(byPhone.getBooleanExtra("key_find_password_by_phone", false));
		assertTrue(login.isFinishing());

		// A fresh guided screen is opened because the first one is already finishing.
		LoginActivity guided = open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("guide", true));
		type(guided, R.id.login_user_name, "gail@example.com");
		type(guided, R.id.login_user_pwd, "pw1");
		tap(guided, R.id.login_btn_login_activity);
		assertTrue(TestServer.await(guided::isFinishing));
		assertEquals(MainActivity.class.getName(), shadowOf(guided).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void findPasswordByEmailShowsTheFailureDialogThenSendsTheMail() throws Exception {
		registerEmail("lost@example.com", "pw1");
		FindPasswdEmailActivity find = open(FindPasswdEmailActivity.class, null);
		Button confirm = find.findViewById(R.id.find_passwd_confirm_btn);
		confirm.performClick();
		assertEquals(find.getString(R.string.notEmptyEmail), toast());

		type(find, R.id.find_passwd_email, "nobody@example.com");
		confirm.performClick();
		// The button is disabled while the request is pending. Its coming back enabled marks the
		// server's answer, which is what the await waits for.
		assertFalse(confirm.isEnabled());
		assertTrue(TestServer.await(confirm::isEnabled));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(failed.isShowing());
		assertEquals(find.getString(R.string.login_find_pwd_faild), shadowOf(failed).getMessage().toString());
		// The negative button closes the failure dialog before the retry with a known address.
		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		type(find, R.id.find_passwd_email, "lost@example.com");
		confirm.performClick();
		assertTrue(TestServer.await(find::isFinishing));
		assertEquals(find.getString(R.string.login_send_pwd_by_email), toast());
		// Backend holds a code for the address once the reset mail has been requested.
		assertNotNull(Backend.lastVerifyCode("lost@example.com"));
	}

	@Test
	public void modifyPasswordChecksTheInputAndTheOldPassword() throws Exception {
		logIn("mod@example.com", "old1");
		ModifyPwdActivity modify = open(ModifyPwdActivity.class, null);
		type(modify, R.id.user_cur_pwd, "old1");
		type(modify, R.id.user_new_pwd, "new1");
		type(modify, R.id.user_comfirm_pwd, "new2");
		tap(modify, R.id.btn_save);
		// A new password that does not match its confirmation is refused first, before the old
		// password is checked.
		assertEquals(modify.getString(R.string.TwoPasswordInput), toast());
		type(modify, R.id.user_comfirm_pwd, "old1");
		// Setting both new and confirm to the current password trips the same-as-old check.
		type(modify, R.id.user_new_pwd, "old1");
		tap(modify, R.id.btn_save);
		assertEquals(modify.getString(R.string.newPasswordIsTheOld), toast());

		type(modify, R.id.user_new_pwd, "new1");
		type(modify, R.id.user_comfirm_pwd, "new1");
		// A wrong current password passes the local checks and fails on the server. Save is
		// enabled again afterwards for another try.
		type(modify, R.id.user_cur_pwd, "bad");
		tap(modify, R.id.btn_save);
		assertTrue(TestServer.await(() -> toastIs(modify.getString(R.string.failModify))));
		assertTrue(modify.findViewById(R.id.btn_save).isEnabled());
		type(modify, R.id.user_cur_pwd, "old1");
		tap(modify, R.id.btn_save);
		assertTrue(TestServer.await(modify::isFinishing));
		assertEquals(modify.getString(R.string.successModify), toast());
		assertEquals("new1", Backend.account("mod@example.com").password);
	}

	@Test
	public void profileShowsTheServerFieldsAndChangesNicknameAndGender() throws Exception {
		logIn("me@example.com", "pw1");
		Backend.Account account = Backend.account("me@example.com");
		// Fields set on the Backend account before the screen opens are what the profile loads
		// from the server.
		account.nickname = "Me";
		// sex "1" shows as sex_man with radio_nan checked, and choosing radio_nv later stores "2".
		account.sex = "1";
		PersonInfoActivity profile = open(PersonInfoActivity.class, null);
		// The user id arriving shows the profile request has come back, so the other fields are
		// filled by then.
		assertTrue(TestServer.await(() -> account.id.equals(text(profile, R.id.txt_user_id))));
		assertEquals("Me", text(profile, R.id.txt_nick_name));
		assertEquals(profile.getString(R.string.sex_man), text(profile, R.id.txt_user_sex));
		assertEquals("", text(profile, R.id.txt_user_email));

		tap(profile, R.id.layout_nick_name);
		Dialog nick = ShadowDialog.getLatestDialog();
		// A name of only a space counts as empty and is refused with a toast.
		type(nick, R.id.nike_name, " ");
		nick.findViewById(R.id.confirm).performClick();
		assertEquals(profile.getString(R.string.change_username_hint_not_empty), toast());
		type(nick, R.id.nike_name, "Neo");
		nick.findViewById(R.id.confirm).performClick();
		assertTrue(TestServer.await(() -> "Neo".equals(text(profile, R.id.txt_nick_name))));
		assertEquals("Neo", account.nickname);

		tap(profile, R.id.layout_user_sex);
		Dialog sex = ShadowDialog.getLatestDialog();
		assertTrue(((RadioButton) sex.findViewById(R.id.radio_nan)).isChecked());
		sex.findViewById(R.id.radio_nv).performClick();
		// Picking an option closes the dialog at once, before the server answers.
		assertFalse(sex.isShowing());
		assertTrue(TestServer.await(() -> profile.getString(R.string.sex_woman).equals(text(profile, R.id.txt_user_sex))));
		assertEquals("2", account.sex);
		tap(profile, R.id.layout_user_sex);
		// Reopening the dialog must check the option now stored.
		assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio_nv)).isChecked());
	}

	@Test
	public void avatarNeedsTheStoragePermissionThenFromTheCameraGoesToTheCrop() throws Exception {
		logIn("snap@example.com", "pw1");
		PersonInfoActivity profile = open(PersonInfoActivity.class, null);
		tap(profile, R.id.layout_user_icon);
		String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
		// Answering the permission request as denied leaves no picker dialog showing.
		profile.onRequestPermissionsResult(10001, storage, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Once the permission is granted, the same tap opens the picker.
		shadowOf(app).grantPermissions(storage);
		tap(profile, R.id.layout_user_icon);
		ShadowDialog.getLatestDialog().findViewById(R.id.crop_form_camera).performClick();
		Intent camera = shadowOf(profile).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data, so the crop request must take its input from the
		// camera's EXTRA_OUTPUT URI.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(profile).getNextStartedActivity();
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
	}

	@Test
	public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
		logIn("face@example.com", "pw1");
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		PersonInfoActivity profile = open(PersonInfoActivity.class, null);
		tap(profile, R.id.layout_user_icon);
		ShadowDialog.getLatestDialog().findViewById(R.id.crop_form_photo).performClick();
		Intent gallery = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A gallery pick returns its image URI as the result's data.
		shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/me.jpg")));
		Intent crop = shadowOf(profile).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The test writes the bytes a crop would produce into the crop's output file. These are
		// what the upload sends, checked below as account.avatar.
		try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write("jpeg-bytes".getBytes());
		}
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);

		Backend.Account account = Backend.account("face@example.com");
		// The isEmpty check stops an unset URL from matching an unset icon.
		assertTrue(TestServer.await(() -> account.headimgurl.equals(UserSession.getInstance().getUserIcon()) && !account.headimgurl.isEmpty()));
		assertEquals("jpeg-bytes", new String(account.avatar));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_USER_HEAD_CHANGED".equals(i.getAction())));
	}

	@Test
	public void logoutClearsTheSessionAndTheServerToken() throws Exception {
		logIn("out@example.com", "pw1");
		PersonInfoActivity profile = open(PersonInfoActivity.class, null);
		tap(profile, R.id.btn_logout);
		// Logout finishes the screen at once with RESULT_OK and clears the local session. The
		// server token is cleared later, so only that part is awaited.
		assertTrue(profile.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		assertFalse(UserSession.getInstance().isLoginStatus());
		assertTrue(TestServer.await(() -> Backend.account("out@example.com").token == null));
	}

	@Test
	public void splashStoresTheStatusOfTheUserOrTheDevice() throws Exception {
		// Mounted storage and the three permissions are set up before the splash screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A Backend device is keyed by this phone's UUID with uuidLife 300. For a logged-out user,
		// the splash stores that life in the session.
		Backend.Device device = new Backend.Device();
		device.uuid = UserSession.getInstance().getUUID();
		device.uuidLife = 300;
		Backend.devices().put(device.uuid, device);
		open(SplashActivity.class, null);
		assertTrue(TestServer.await(() -> UserSession.getInstance().getUUIDLife() == 300));

		logIn("splash@example.com", "pw1");
		// Once a user is logged in, the splash stores the account's vipLife instead, and the user
		// counts as VIP.
		Backend.account("splash@example.com").vipLife = 7200;
		open(SplashActivity.class, null);
		assertTrue(TestServer.await(() -> UserSession.getInstance().getVipLife() == 7200));
		assertTrue(UserSession.getInstance().isVip());
		// registerReceiver with a null receiver returns the current sticky intent for the action,
		// so a non-null result means the splash sent a sticky GET_STATUS_SUCCESE_ACTION.
		assertNotNull(app.registerReceiver(null, new IntentFilter("com.talsafen.sfly.GET_STATUS_SUCCESE_ACTION")));
	}

	@Test
	public void anExpiredTokenClearsTheLoginInSplashAndInTheJsonListener() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		logIn("old@example.com", "pw1");
		// Replacing the server's token leaves the session's token stale, and the splash's status
		// request then clears the login.
		Backend.account("old@example.com").token = "expired";
		open(SplashActivity.class, null);
		assertTrue(TestServer.await(() -> !UserSession.getInstance().isLoginStatus()));

		logIn("old2@example.com", "pw1");
		Backend.account("old2@example.com").token = "expired";
		// The profile's own request clears a stale login the same way and leaves the nickname
		// blank.
		PersonInfoActivity profile = open(PersonInfoActivity.class, null);
		assertTrue(TestServer.await(() -> !UserSession.getInstance().isLoginStatus()));
		assertEquals("", text(profile, R.id.txt_nick_name));
	}

	@Test
	public void simplePhoneRegisterScreenRegistersWithTheSmsCode() throws Exception {
		RegistPhoneActivity reg = open(RegistPhoneActivity.class, null);
		type(reg, R.id.username_edit_regist_phone_activity, "13900000002");
		type(reg, R.id.password_edit_regist_phone_activity, "pw1");
		tap(reg, R.id.getcode_btn_regist_phone_activity);
		assertTrue(TestServer.await(() -> Backend.lastVerifyCode("13900000002") != null));
		// The wrong code is tried first and refused with the api_err_verify_code toast. The right
		// code is then accepted on the same screen.
		type(reg, R.id.code_edit_regist_phone_activity, Backend.lastVerifyCode("13900000002") + "9");
		tap(reg, R.id.regist_btn_regist_phone_activity);
		assertTrue(TestServer.await(() -> toastIs(reg.getString(R.string.api_err_verify_code))));
		type(reg, R.id.code_edit_regist_phone_activity, Backend.lastVerifyCode("13900000002"));
		tap(reg, R.id.regist_btn_regist_phone_activity);
		assertTrue(TestServer.await(reg::isFinishing));
		// This screen's token is compared through ServerApi.token rather than UserSession.
		assertEquals(Backend.account("13900000002").token, ServerApi.token);

		VerifyPhoneNumberActivity verify = open(VerifyPhoneNumberActivity.class, null);
		// Opened with no extras, the verify screen shows the register_verify_phone_num title.
		assertEquals(verify.getString(R.string.register_verify_phone_num), text(verify, R.id.activity_title_text));
	}
}
