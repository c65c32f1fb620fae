/*
 * Shows the phone-verification layout under its title. No views are wired, no receiver is
 * registered, and neither the HTTP callback nor the click handler acts on anything.
 */
package com.talsafen.sfly.ui;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.talsafen.sfly.R;
import com.talsafen.sfly.utils.HttpRequestTask;

public class VerifyPhoneNumberActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Ignores every request code and response it receives.
	 */
	private HttpRequestTask.HttpCallback callbackListener = new HttpRequestTask.HttpCallback() {

		@Override
		public void callBack(int requestCode, String response) {
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_verify_phone_number;
	}

	@Override
	protected void initViews() {
	}

	@Override
	public String showTitleName() {

		return getResources().getString(R.string.register_verify_phone_num);
	}

	@Override
	protected void loadArguments(Bundle savedInstanceState) {

	}

	@Override
	protected boolean needsReceiver() {
		return false;
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter) {
	}

	@Override
	public void onClick(View v) {

		// The switch has only a default branch, so every click is ignored.
		switch (v.getId()) {

		default:
			break;
		}
	}

}
