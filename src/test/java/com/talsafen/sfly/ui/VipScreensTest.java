/*
 * Covers the VIP shop, VIP-code transfer, the VIP priority page and the unlock flow under
 * Robolectric with TestServer. It also provides the static login, open and next helpers that
 * RewardScreensTest imports. setUp starts the server, clears the login and sets the location to
 * "NCN". One test later switches the location to "CN" to get the other price set. login registers
 * through SflyApi, writes vipLife straight onto the Backend account and logs in through
 * UserHandler, waiting after each asynchronous step. open runs an activity through Robolectric's
 * full setup, and next reads what an activity started.
 */
package com.talsafen.sfly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.callback.NoOpJsonListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.callback.UserLoginListener;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.widget.MoreFuncPopup;

import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipScreensTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		UserSession.getInstance().clearLoginStatus();
		// Under "NCN" the shop is expected to show dollar prices.
		AppPreferences.getInstance().setUserLocation("NCN");
	}

	/** Registers an account by email, optionally makes it paid (test code only), and logs it in through the app's login path. */
	static void login(String email, long vipLife) throws Exception {
		// Backend.account returns null until the registration is handled, so the helper waits for
		// it before writing vipLife on it.
		SflyApi.registEmail(email, "secret1", "uuid", new NoOpJsonListener());
		assertTrue(TestServer.await(() -> Backend.account(email) != null));
		// The tests pass 0 for a free account and a positive value, 86400, for a paid one.
		Backend.account(email).vipLife = vipLife;
		AppPreferences.getInstance().setUserName(email);
		// Both callbacks are empty. Success is detected by polling UserSession's login status
		// instead.
		new UserHandler().loginEmail(email, "secret1", null, new UserLoginListener(new ResultCallback<LoginBean>() {
			public void onSuccess(LoginBean bean, int id) { }
			public void onFail(VolleyError error, String msg, int id) { }
		}));
		assertTrue(TestServer.await(() -> UserSession.getInstance().isLoginStatus()));
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible. A null
		// intent lets Robolectric build a default one for the class.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static Intent next(Activity from) {
		// Robolectric removes the intent it returns, so a second call gives the next started
		// activity, or null when none is left.
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void goodsListShowsPricesInUserCurrencyAndNeedsLoginToOrder() throws Exception {
		BuyVipActivity shop = open(BuyVipActivity.class, null);
		ViewGroup rows = shop.findViewById(R.id.id_item_layout);
		// The goods list is filled after the server answers, so the test waits for both rows.
		assertTrue(TestServer.await(() -> rows.getChildCount() == 2));
		// The price view found on the activity itself starts with "$0.99". The first row's own
		// price view reads "3.99".
		assertTrue(((TextView) shop.findViewById(R.id.price)).getText().toString().startsWith("$0.99"));
		TextView firstPrice = rows.getChildAt(0).findViewById(R.id.price);
		assertEquals("3.99", firstPrice.getText().toString());
		// getLatestDialog is expected to return the loading dialog, now closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		rows.getChildAt(0).findViewById(R.id.item_layout).performClick();
		// When no one is logged in, choosing a goods row leads to LoginActivity instead of an
		// order.
		assertEquals(LoginActivity.class.getName(), next(shop).getComponent().getClassName());

		// The location is changed before login and before the shop is reopened, so the new list is
		// loaded for "CN".
		AppPreferences.getInstance().setUserLocation("CN");
		login("buyer@example.com", 0);
		shop = open(BuyVipActivity.class, null);
		ViewGroup cnRows = shop.findViewById(R.id.id_item_layout);
		assertTrue(TestServer.await(() -> cnRows.getChildCount() == 2));
		View tile = cnRows.getChildAt(0);
		assertEquals("¥", ((TextView) tile.findViewById(R.id.currency)).getText().toString());
		assertEquals("20.00", ((TextView) tile.findViewById(R.id.price)).getText().toString());
		assertEquals(View.VISIBLE, tile.findViewById(R.id.price_delete).getVisibility());
		tile.findViewById(R.id.item_layout).performClick();
		Intent order = next(shop);
		assertEquals(BuyVipCreateOrderActivity.class.getName(), order.getComponent().getClassName());
		// The order screen receives the chosen GoodsBean as a serializable extra under
		// key_goods_info.
		assertEquals("vip30", ((com.talsafen.sfly.data.bean.GoodsBean) order.getSerializableExtra("key_goods_info")).id);
	}

	@Test
	public void vipCodeTransferIsRefusedAndGrantsNoVip() throws Exception {
		login("trans@example.com", 0);
		BuyVipActivity shop = open(BuyVipActivity.class, null);
		shop.findViewById(R.id.trans_vip).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An empty code is refused locally with not_empty_conversion_code, before any server call.
		dialog.findViewById(R.id.trans_vip).performClick();
		assertEquals(shop.getString(R.string.not_empty_conversion_code), ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.etTransCode)).setText("GIFT-123");
		dialog.findViewById(R.id.trans_vip).performClick();
		// A filled-in code is refused by the server with api_err_trans_code. The dialog stays
		// open, nothing is started and vipLife is unchanged.
		assertTrue(TestServer.await(() -> shop.getString(R.string.api_err_trans_code).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(dialog.isShowing());
		assertNull(next(shop));
		assertEquals(0, Backend.account("trans@example.com").vipLife);
	}

	@Test
	public void vipPriorityShowsStatusAndOpensItsScreens() throws Exception {
		VipPriorityActivity page = open(VipPriorityActivity.class, null);
		page.findViewById(R.id.vip_priority_user_layout).performClick();
		// When logged out, the user row starts login for a result. That intent is read with
		// getNextStartedActivityForResult rather than next.
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
		page.findViewById(R.id.vip_priority_fun_03_detail).performClick();
		assertEquals(BarActivity.class.getName(), next(page).getComponent().getClassName());
		page.findViewById(R.id.vip_priority_buyvip_btn).performClick();
		assertEquals(BuyVipActivity.class.getName(), next(page).getComponent().getClassName());
		// The buy button starts BuyVipActivity and finishes the priority page.
		assertTrue(page.isFinishing());

		// With a positive vipLife the page shows VIPOpened, and the button offers to continue
		// buying.
		login("vip@example.com", 86400);
		page = open(VipPriorityActivity.class, null);
		assertEquals(page.getString(R.string.VIPOpened), ((TextView) page.findViewById(R.id.vip_priority_user_desc)).getText().toString());
		assertEquals(page.getString(R.string.vip_priority_buy_continue), ((TextView) page.findViewById(R.id.vip_priority_buyvip_btn)).getText().toString());
	}

	/**
	 * Shows the more-functions popup anchored to the decor view, then clicks its unlock row. The
	 * row is found in the latest PopupWindow that Robolectric tracked.
	 */
	static void tapUnlockEntry(Activity activity) {
		new MoreFuncPopup(activity, activity.getWindow().getDecorView()).showDialog();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.more_func_dialog_unlock_layout).performClick();
	}

	@Test
	public void unlockEntryNeedsLoginAndVip() throws Exception {
		Activity home = open(VipPriorityActivity.class, null);
		tapUnlockEntry(home);
		// When logged out, the unlock entry only toasts LoginFirst.
		assertEquals(home.getString(R.string.LoginFirst), ShadowToast.getTextOfLatestToast());

		login("free@example.com", 0);
		tapUnlockEntry(home);
		// A logged-in free account gets a dialog with diy_road_desc_5, and no activity is started.
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_commons_1);
		assertEquals(home.getString(R.string.diy_road_desc_5), text.getText().toString());
		assertNull(next(home));
	}

	@Test
	public void vipUnlocksWithVerifyCode() throws Exception {
		login("paid@example.com", 86400);
		Activity home = open(VipPriorityActivity.class, null);
		tapUnlockEntry(home);
		// UserSession reports every user unlocked, so the entry says so; the screen is opened directly.
		assertEquals(home.getString(R.string.you_are_unlocked), ShadowToast.getTextOfLatestToast());
		UnlockInternationlActivity unlock = open(UnlockInternationlActivity.class, null);
		unlock.findViewById(R.id.unlock_get_verify_num).performClick();
		// Asking for a code with an empty phone field toasts notNullPhoneNumber.
		assertEquals(unlock.getString(R.string.notNullPhoneNumber), ShadowToast.getTextOfLatestToast());

		((EditText) unlock.findViewById(R.id.unlock_input_phone_num)).setText("5550100");
		unlock.findViewById(R.id.unlock_get_verify_num).performClick();
		// Waits until Backend has issued the code and the progress dialog has closed. The screen
		// must still be open for the code to be entered.
		assertTrue(TestServer.await(() -> Backend.lastVerifyCode("5550100") != null && !ShadowDialog.getLatestDialog().isShowing()));
		assertFalse(unlock.isFinishing());
		((EditText) unlock.findViewById(R.id.unlock_verify_code)).setText(Backend.lastVerifyCode("5550100"));
		unlock.findViewById(R.id.unlock_confirm_btn).performClick();
		// Confirming with the code that Backend issued finishes the screen and marks the account
		// unlocked.
		assertTrue(TestServer.await(unlock::isFinishing));
		assertEquals(unlock.getString(R.string.your_unlocked), ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.account("paid@example.com").unlocked);
	}
}
