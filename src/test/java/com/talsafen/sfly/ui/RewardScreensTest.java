/*
 * Drives the share-code referral and sign-in reward screens under Robolectric against TestServer's
 * Backend. setUp starts the server and clears any login. Each test then signs in through
 * VipScreensTest's login helper and opens activities with its open and next helpers. Server
 * replies arrive asynchronously, so each UI or Backend check that depends on one is polled through
 * TestServer.await and its result asserted. The referral test registers a phone with the host's
 * share code and expects the friends list to go from its empty view to one entry. The sign-in test
 * seeds earlier sign-in days and checks the calendar marks and the exchange.
 */
package com.talsafen.sfly.ui;

import static com.talsafen.sfly.ui.VipScreensTest.login;
import static com.talsafen.sfly.ui.VipScreensTest.next;
import static com.talsafen.sfly.ui.VipScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.TestServer;
import com.talsafen.sfly.callback.NoOpJsonListener;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.ui.viewsupport.datepicker.core.calendar.DecorManager;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardScreensTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// UserSession is a singleton, so its login state is reset here before each test logs in
		// its own account.
		UserSession.getInstance().clearLoginStatus();
	}

	@Test
	public void shareCodeAndReferredFriendsAreShown() throws Exception {
		login("host@example.com", 0);
		// No referral exists yet, so the list is expected to show its not_have_data view once
		// loaded.
		ShareIDListActivity empty = open(ShareIDListActivity.class, null);
		assertTrue(TestServer.await(() -> empty.findViewById(R.id.not_have_data).getVisibility() == View.VISIBLE));

		String code = Backend.account("host@example.com").shareCode;
		// A verify code is requested and awaited first because registPhone needs the code that
		// Backend issued for this number. Passing the host's share code is what should give the
		// host one referred friend.
		SflyApi.getVerifyCode("5550111", "+86", new NoOpJsonListener());
		assertTrue(TestServer.await(() -> Backend.lastVerifyCode("5550111") != null));
		new UserHandler().registPhone("5550111", "+86", Backend.lastVerifyCode("5550111"), "secret1", "uuid", code, null);
		assertTrue(TestServer.await(() -> Backend.account("5550111") != null));

		ShareIDActivity share = open(ShareIDActivity.class, null);
		TextView codeText = share.findViewById(R.id.share_id);
		assertTrue(TestServer.await(() -> code.equals(codeText.getText().toString())));
		assertEquals(share.getString(R.string.share_info, "3 days"), ((TextView) share.findViewById(R.id.share_time)).getText().toString());
		// Tapping the share row is expected to show share_toast and put text that contains the
		// code on the system clipboard.
		share.findViewById(R.id.share_lin).performClick();
		assertEquals(share.getString(R.string.share_toast), ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(code));

		share.findViewById(R.id.title_right_text).performClick();
		// next(share) takes the intent that the title button started, so the list opens with the
		// same extras as in the app.
		ShareIDListActivity list = open(ShareIDListActivity.class, next(share));
		assertEquals(1, AppPreferences.getInstance().getShareSize());
		RecyclerView friends = list.findViewById(R.id.recyclerView);
		assertTrue(TestServer.await(() -> friends.getChildCount() == 1));
		// The single row must be the friend who registered above.
		assertTrue(((TextView) friends.getChildAt(0).findViewById(R.id.share_info)).getText().toString().startsWith("A friend joined"));
		assertEquals(View.GONE, list.findViewById(R.id.not_have_data).getVisibility());
	}

	/**
	 * Builds the date key that DecorManager is queried with: year, month and day joined by dashes
	 * without zero padding, so month 3, day 9 ends in "-3-9", not "-03-09".
	 */
	static String day(int daysAgo) {
		LocalDate d = LocalDate.now().minusDays(daysAgo);
		return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
	}

	@Test
	public void signedDaysAreMarkedAndExchangedWithoutVipTime() throws Exception {
		login("daily@example.com", 0);
		// Adds the six epoch days from one to six days before today. The page is expected to
		// report 7 days, so today counts as well.
		for (int i = 1; i < 7; i++) Backend.account("daily@example.com").signDays.add(LocalDate.now().toEpochDay() - i);
		SignInRewardActivity page = open(SignInRewardActivity.class, null);
		TextView days = page.findViewById(R.id.txt_sign_date);
		assertTrue(TestServer.await(() -> days.getText().toString().equals("You have signed in for 7 days")));
		// Today and six days ago bound the marked range. Seven days ago lies just outside it and
		// must stay unmarked.
		assertTrue(DecorManager.getInstance().isDecorBG(day(0)) && DecorManager.getInstance().isDecorBG(day(6)));
		assertFalse(DecorManager.getInstance().isDecorBG(day(7)));
		View exchange = page.findViewById(R.id.btn_sign_trans);
		assertTrue(exchange.isEnabled());

		exchange.performClick();
		assertTrue(TestServer.await(() -> page.getString(R.string.sign_trans_success).equals(ShadowToast.getTextOfLatestToast())));
		// After a successful exchange the button is disabled, and the account's vipLife stays 0.
		assertFalse(exchange.isEnabled());
		assertEquals(0, Backend.account("daily@example.com").vipLife);

		// A fresh page reports 0 days with the button disabled, so the exchange used up the signed
		// days.
		SignInRewardActivity again = open(SignInRewardActivity.class, null);
		TextView none = again.findViewById(R.id.txt_sign_date);
		assertTrue(TestServer.await(() -> none.getText().toString().equals("You have signed in for 0 days")));
		assertFalse(again.findViewById(R.id.btn_sign_trans).isEnabled());
	}
}
