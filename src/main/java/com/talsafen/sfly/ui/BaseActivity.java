/*
 * Base for the app's screens. onCreate inflates a shared frame, puts the subclass layout in its
 * content area, sets up the title bar, optionally registers a broadcast receiver, then calls
 * initViews and then loadArguments. Subclasses supply the layout id, whether to use a receiver and
 * the receiver's filter through abstract methods, and can override the title hooks. onResume and
 * onPause report page visits to MobclickAgent, and onDestroy unregisters the receiver when
 * needsReceiver is true.
 */
package com.talsafen.sfly.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.broadcast.BroadcastHelper;
import com.talsafen.sfly.utils.TitleBarUtils;
import com.talsafen.sfly.widget.RedDotTextView;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity implements
		BroadcastHelper.ReceiverCallback  {
	private View titleLayout;
	private FrameLayout contentLayout;
	private TextView titleText;
	private RedDotTextView rightTitleText;
	private BroadcastReceiver receiver;
	/**
	 * Simple class name, set at the start of onCreate.
	 */
	protected String activityName = null;

	@SuppressLint("InlinedApi")
	@TargetApi(19)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityName = getClass().getSimpleName();
		System.out.println(activityName);
		setContentView(R.layout.activity_base_layout);
		contentLayout = findViewById(R.id.layout_content);

		// A layout id of 0 leaves the content area empty. getLayoutId is called before initViews,
		// so subclasses can read intent extras there.
		final int layoutId = getLayoutId();
		if (layoutId != 0) {
			contentLayout.addView(LayoutInflater.from(this).inflate(layoutId,
					null));
		}

		titleLayout = findViewById(R.id.title_layout);
		// titleText and rightTitleText are assigned only in this branch, so setTitleName can be
		// used only when isShowTitleView returns true.
		if (isShowTitleView()) {
			titleText = findViewById(R.id.activity_title_text);
	rightTitleText = findViewById(R.id.title_right_text);
		rightTitleText.setWithRatio(0.9f);
		rightTitleText.setHeightRatio(0.1f);
			if (showTitleName() != null) {
				titleText.setText(showTitleName());
				// Tapping the title closes the screen, which makes it work as a back button.
				titleText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();// 返回
					}
				});
			}
			//设置title右侧的文字
			if(showRightTitleName() != null){
				rightTitleText.setText(showRightTitleName());
				rightTitleText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						OnRightTitleClick();
					}
				});
			}
		} else {
			titleLayout.setVisibility(View.GONE);
		}

		// The receiver passes broadcasts back to this activity through onReceive, which does
		// nothing unless a subclass overrides it.
		if (needsReceiver()) {
			receiver = getBroadcastManager().getReceiver(this);
			IntentFilter filter = new IntentFilter();
			configureReceiverFilter(filter);
			getBroadcastManager().registerReceiver(receiver, filter);
		}
		
		TitleBarUtils.initAfterSetContentView(this, titleLayout);
		// initViews runs before loadArguments, so argument handling can already use the views.
		initViews();
		loadArguments(savedInstanceState);
	}
	
	public void setTitleName(String str) {
		titleText.setText(str);
	}
	
	public void setTitleName(int strId) {
		titleText.setText(strId);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onReceive(String action, int result, Bundle bundle) {
	}
	
	protected abstract int getLayoutId();
	
	protected abstract void configureReceiverFilter(IntentFilter filter);

	protected abstract void loadArguments(Bundle savedInstanceState);
	
	protected abstract void initViews();
	
	protected abstract boolean needsReceiver();
	
	public boolean isShowTitleView() {
		return true;
	}

	public String showTitleName() {
		return null;
	}
	
	public String showRightTitleName() {
		return null;
	}

	public void OnRightTitleClick() {
		
	}
	
	private BroadcastHelper getBroadcastManager() {
		return SFlyApplication.getInstance().getBroadcast();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// needsReceiver is called again here instead of checking the field, so it has to return
		// the same value as in onCreate for registering and unregistering to match.
		if (needsReceiver()) {
			getBroadcastManager().unregisterReceiver(receiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//友盟自动统计页面操作
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
