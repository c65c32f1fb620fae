/*
 * Confirms an email registration, showing the address that RegistEmailActivity passed under
 * key_regist_email. The right title button opens LoginActivity and closes this screen.
 */
package com.talsafen.sfly.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talsafen.sfly.R;

/**
 * 注册成功页面
 * 
 */
public class RegistSuccessActivity extends BaseActivity implements View.OnClickListener {
	private TextView successEmailText;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_regist_success;
	}

	@Override
	public String showTitleName() {
		return getResources().getString(R.string.register_email);
	}

	@Override
	public String showRightTitleName() {
		return getResources().getString(R.string.confirm);
	}

	@Override
	public void OnRightTitleClick() {
		startActivity(new Intent(this, LoginActivity.class));
		// Finishing here keeps Back from LoginActivity from coming back to this confirmation.
		finish();
	}

	@Override
	protected void initViews() {
		successEmailText = findViewById(R.id.register_success_email_tv);
	}

	/**
	 * 显示注册邮箱，初始数据
	 */
	@Override
	protected void loadArguments(Bundle args) {
		String email = getIntent().getStringExtra("key_regist_email");
		// Puts the passed address into the register_success_email string resource to build the
		// confirmation message.
		String registSuccessContent = String.format(getResources().getString(R.string.register_success_email), email);
		successEmailText.setText(registSuccessContent);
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
		switch (v.getId()) {
		}
	}
}
