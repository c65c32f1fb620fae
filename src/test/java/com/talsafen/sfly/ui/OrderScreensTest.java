/*
 * Robolectric tests for buying VIP time: the goods list, the order screen, payment, the order list
 * and order details, all against a stub backend that TestServer serves and Backend records. Each
 * test starts logged out with the same stored user location; login, open and next come from
 * VipScreensTest. pay finishes the payment screen that the order screen started and hands its
 * result back, while goods and orderScreen let a test open the order screen with a chosen
 * GoodsBean. The assertions check both what the screens show and the orders and accounts Backend
 * holds afterwards.
 */
package com.talsafen.sfly.ui;

import static com.talsafen.sfly.ui.VipScreensTest.login;
import static com.talsafen.sfly.ui.VipScreensTest.next;
import static com.talsafen.sfly.ui.VipScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.data.bean.GoodsBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.stub.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

	@Before
	public void setUp() throws Exception {
		// The stub backend must be up before any screen sends a request.
		TestServer.start();
		UserSession.getInstance().clearLoginStatus();
		// Every test sees the same stored user location, so the order flow does not depend on what
		// an earlier test left behind.
		AppPreferences.getInstance().setUserLocation("NCN");
	}

	/** Runs the payment screen the order screen started and hands its result back, as the system would. */
	static Intent pay(Activity orderScreen) throws Exception {
		// Taking the intent removes it from the shadow's queue, so a later call finds the next
		// start.
		Intent started = shadowOf(orderScreen).getNextStartedActivityForResult().intent;
		// The payment screen's class comes from the intent's component; asSubclass throws
		// ClassCastException if it is not an Activity.
		Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		ShadowActivity payment = shadowOf(Robolectric.buildActivity(cls, started).setup().get());
		// Delivers whatever result the payment screen set during setup to the order screen, as the
		// system would.
		shadowOf(orderScreen).receiveResult(started, payment.getResultCode(), payment.getResultIntent());
		// The started intent is returned so callers can check its extras.
		return started;
	}

	static GoodsBean goods(String id, int alipayChannel) {
		GoodsBean g = new GoodsBean();
		g.id = id;
		g.goods = "7";
		g.color = "#F5A623";
		g.curAmount = "0.99";
		g.curCurrency = "$";
		// The tests use alipay_channel 1 for the direct Alipay case and 0 otherwise.
		g.alipay_channel = alipayChannel;
		return g;
	}

	static BuyVipCreateOrderActivity orderScreen(GoodsBean g) {
		// The goods go to the screen in the key_goods_info extra.
		return open(BuyVipCreateOrderActivity.class, new Intent().putExtra("key_goods_info", g));
	}

	@Test
	public void loggedInUserOrdersFromGoodsListAndFindsItUnpaidInMyOrders() throws Exception {
		login("buyer@example.com", 0);
		BuyVipActivity shop = open(BuyVipActivity.class, null);
		// Goods items are added to the layout only after the backend replies.
		assertTrue(TestServer.await(() -> ((android.view.ViewGroup) shop.findViewById(R.id.id_item_layout)).getChildCount() > 0));
		shop.findViewById(R.id.item_experience).performClick();
		BuyVipCreateOrderActivity order = open(BuyVipCreateOrderActivity.class, next(shop));
		assertEquals("3 days", ((TextView) order.findViewById(R.id.item_dates)).getText().toString());
		assertEquals("Pay 0.99", ((TextView) order.findViewById(R.id.btn_pay)).getText().toString());

		order.findViewById(R.id.btn_pay).performClick();
		// The order is created asynchronously; the payment screen starts only after that, hence
		// the wait.
		assertTrue(TestServer.await(() -> shadowOf(order).peekNextStartedActivityForResult() != null));
		pay(order);
		// After the payment result the order screen stays open with no toast, and the backend
		// holds one unpaid order with VIP time unchanged.
		assertFalse(order.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(1, Backend.orders().size());
		assertFalse(Backend.orders().get(0).paid);
		assertEquals("alipay", Backend.orders().get(0).channel);
		assertEquals(0, Backend.account("buyer@example.com").vipLife);

		MyOrderActivity myOrders = open(MyOrderActivity.class, null);
		ListView list = myOrders.findViewById(R.id.order_list);
		assertTrue(TestServer.await(() -> list.getAdapter().getCount() == 1));
		// The loading dialog is closed once the list has loaded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A null convertView makes the adapter build a fresh row to read.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("CNY6.00", ((TextView) row.findViewById(R.id.order_paid_money_textview)).getText().toString());

		list.performItemClick(row, 0, 0);
		OrderDetailsActivity details = open(OrderDetailsActivity.class, next(myOrders));
		assertEquals(Backend.orders().get(0).orderNo, ((TextView) details.findViewById(R.id.txt_orderId)).getText().toString());
		assertEquals("buyer@example.com", ((TextView) details.findViewById(R.id.txt_order_user)).getText().toString());
		// Pay again finishes the details screen and opens the order screen once more for the same
		// goods.
		details.findViewById(R.id.pay_again_tv).performClick();
		assertTrue(details.isFinishing());
		BuyVipCreateOrderActivity again = open(BuyVipCreateOrderActivity.class, next(details));
		assertEquals("3 days", ((TextView) again.findViewById(R.id.item_dates)).getText().toString());
		assertEquals("vip3", ((TextView) again.findViewById(R.id.txt_orderId)).getText().toString());
	}

	@Test
	public void directAlipayOrderShowsPaymentFailed() throws Exception {
		login("ali@example.com", 0);
		// Channel 1 takes the direct Alipay path, which ends in the failure toast, with the order
		// stored unpaid.
		BuyVipCreateOrderActivity order = orderScreen(goods("vip30", 1));
		order.findViewById(R.id.btn_pay).performClick();
		assertTrue(TestServer.await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(Backend.orders().get(0).paid);
		assertEquals("alipay", Backend.orders().get(0).pay);
	}

	@Test
	public void paypalOrderIsCancelledAndItsCheckAnswersUnpaid() throws Exception {
		login("pp@example.com", 0);
		BuyVipCreateOrderActivity order = orderScreen(goods("vip90", 0));
		((RadioGroup) order.findViewById(R.id.pay_radio_group)).check(R.id.radio_pay_paypal);
		order.findViewById(R.id.btn_pay).performClick();
		assertTrue(TestServer.await(() -> shadowOf(order).peekNextStartedActivityForResult() != null));
		Intent started = pay(order);
		assertNotNull(started.getSerializableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT));
		assertEquals("USD", Backend.orders().get(0).currency);

		// The check is called directly with a payment id and the order number; the backend answers
		// unpaid, and the screen shows that error and stays open.
		SflyApi.buyVipPaypalCheckResult("PAY-1", Backend.orders().get(0).orderNo);
		assertTrue(TestServer.await(() -> order.getString(R.string.api_err_unpaid).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(order.isFinishing());
		assertFalse(Backend.orders().get(0).paid);
		assertEquals(0, Backend.account("pp@example.com").vipLife);
	}

	@Test
	public void unknownGoodsGetsServerMessage() throws Exception {
		login("bad@example.com", 0);
		// The backend does not know vip999, answers with its goods error, and records no order.
		BuyVipCreateOrderActivity order = orderScreen(goods("vip999", 0));
		order.findViewById(R.id.btn_pay).performClick();
		assertTrue(TestServer.await(() -> order.getString(R.string.api_err_goods).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(Backend.orders().isEmpty());
	}

	@Test
	public void myOrdersShowsEmptyViewAndClosesDialogOnFailure() throws Exception {
		login("none@example.com", 0);
		MyOrderActivity myOrders = open(MyOrderActivity.class, null);
		ListView list = myOrders.findViewById(R.id.order_list);
		// The empty view is set once the backend returns no orders.
		assertTrue(TestServer.await(() -> list.getEmptyView() != null));
		assertEquals(View.VISIBLE, myOrders.findViewById(R.id.empty).getVisibility());

		// Changing the backend's token for the account makes the stored one stale, so the next
		// load fails with the token error and closes the dialog.
		Backend.account("none@example.com").token = "expired";
		MyOrderActivity failed = open(MyOrderActivity.class, null);
		assertTrue(TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(failed.getString(R.string.api_err_token), ShadowToast.getTextOfLatestToast());
	}
}
