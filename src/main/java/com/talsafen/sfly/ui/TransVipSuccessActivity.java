/*
 * Shows a static screen, titled from the string resource vip_buy_trans_success, after a VIP
 * transfer succeeds; it takes no arguments and registers no broadcast receiver.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.os.Bundle;

import com.talsafen.sfly.R;

public class TransVipSuccessActivity extends BaseActivity {
	
	@Override
	protected void loadArguments(Bundle arguments) {

	}

	@Override
	protected int getLayoutId() { // Set content view
		return R.layout.activity_trans_vip_success;
	}

	@Override
	protected void initViews() {

	}

	@Override
	public String showTitleName() {
		// The title comes from resources, so it follows the device language.
		return getResources().getString(R.string.vip_buy_trans_success);
	}

	@Override
	protected boolean needsReceiver() {
		return false;
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter) {

	}
}
