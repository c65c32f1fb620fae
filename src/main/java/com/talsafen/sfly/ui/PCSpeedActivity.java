/*
 * Turns the device into a SOCKS5 proxy for a computer: it starts the VPN service and its SOCKS5
 * server, and shows the address to set on the computer. The panel's visibility follows a UI flag
 * in AppPreferences plus the service's pc-speed and connection flags. Start and stop change the
 * flag and send intents to LocalVpnService. While the VPN comes up, a static wait dialog stays
 * shown until a CONNECTED broadcast or a 25 second timeout posts message 0 to dismiss it. The
 * broadcast receiver is registered from onResume to onPause, and two buttons open setup guides in
 * WebLoadActivity.
 */
package com.talsafen.sfly.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.vpn.LocalVpnService;

public class PCSpeedActivity extends BaseActivity implements
		OnClickListener {
	private TextView socketText; // socket 标识
	private TextView socketIpText; // socket ip 地址和端口
	private Button startButton; // 开启电脑加速
	private Button stopButton; // 关闭电脑加速
	private TextView socketTipsText; // socket 提示
	private TextView clickTipText;
	private View sockets5Button;
	private View firefoxButton;
	/**
	 * Created in loadArguments. Its registration follows onResume and onPause.
	 */
	private VpnStateReceiver vpnStateReceiver;
	/**
	 * Static, so one dialog is shared by all instances of this screen; onDestroy clears it. It is
	 * shown before a start and dismissed only by handler message 0.
	 */
	private static Dialog waitDialog;
	/**
	 * Set in initViews and used as the context by later calls, so those calls need initViews to
	 * have run first.
	 */
	private Activity activity;

	/**
	 * Message 0 dismisses the wait dialog if it is showing. It is posted with a 25000 ms delay as
	 * a timeout, and at once on CONNECTED.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_pc_speed;
	}

	@Override
	public String showTitleName() {
		return getResources().getString(R.string.pc_accelerate_title);
	}

	@Override
	protected void initViews() {
		activity = this;
		sockets5Button = findViewById(R.id.set_sockets5_btn);
		sockets5Button.setOnClickListener(this);
		firefoxButton = findViewById(R.id.set_firefox_btn);
		firefoxButton.setOnClickListener(this);
		socketText = findViewById(R.id.pc_accelerate_socket);
		socketIpText = findViewById(R.id.pc_accelerate_socket_ip);
		socketTipsText = findViewById(R.id.pc_accelerate_socket_tips);
		clickTipText = findViewById(R.id.click_accelerate_tip_tx);
		startButton = findViewById(R.id.start_pc_accelerate_btn);
		startButton.setOnClickListener(this);
		stopButton = findViewById(R.id.stop_pc_accelerate_btn);
		stopButton.setOnClickListener(this);
		// Fills the address line with a placeholder before any state is read. updateUiState
		// replaces it only when the proxy is active.
		String ipStr = String.format(
				getResources().getString(R.string.sockets5_ip), "0.0.0.0",
				"1400");
		socketIpText.setText(ipStr);
		updateUiState();
	}

	private void updateUiState() {
		// The active panel shows only when all three hold: the UI flag set by the start button,
		// the service's pc-speed flag, and a connected VPN. Otherwise the start button and tip
		// show.
		if (AppPreferences.getInstance().isUIPcSpeed()
				&& RemoteVpnSettings.isPcSpeed()
				&& RemoteVpnSettings.isVpnConnected()) {
			// When getIpAdd returns the same literal used as the placeholder, a no-Wi-Fi message
			// replaces the address line.
			if (AppUtils.getIpAdd(activity).equals("0.0.0.0")) {
				socketIpText.setText(R.string.noWIFInoIPAddress);
			} else {
				String ipStr = String
						.format(getResources().getString(R.string.sockets5_ip),
								AppUtils.getIpAdd(activity), "1400");
				socketIpText.setText(ipStr);
			}
			socketText.setVisibility(View.VISIBLE);
			socketIpText.setVisibility(View.VISIBLE);
			socketTipsText.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			clickTipText.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.INVISIBLE);
		} else {
			socketText.setVisibility(View.INVISIBLE);
			socketIpText.setVisibility(View.INVISIBLE);
			socketTipsText.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			clickTipText.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void loadArguments(Bundle savedInstanceState) {
		vpnStateReceiver = new VpnStateReceiver();
		// Builds the dialog once per creation and stores it in the static field.
		waitDialog = DialogManager.getInstance().genDialog(activity, activity.getString(R.string.please_wait));
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talsafen.sfly.vpn.LocalVpnService.VPN_STATE_CHANGE");
		filter.addAction("com.talsafen.sfly.GET_STATUS_SUCCESE_ACTION");
		// Registered on every resume and unregistered in onPause.
		registerReceiver(vpnStateReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(vpnStateReceiver);
	}

	@Override
	protected boolean needsReceiver() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		waitDialog = null;
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter) {
	}

	public void createDialog() {
		final Dialog dialog = new Dialog(this,R.style.MyDialog);
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_go_vip, null);
		dialog.setContentView(view);

		TextView cancel = view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		TextView goVip=view.findViewById(R.id.goVip);
		goVip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
				Intent intent=new Intent(PCSpeedActivity.this, BuyVipActivity.class);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/**
	 * Static, so callers supply the context. The positive button starts BuyVipActivity from that
	 * context; the negative one only dismisses.
	 */
	public static void showConfirmDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.buy_vip_title);
		builder.setMessage(R.string.buy_vip_tips);
		builder.setPositiveButton(R.string.vip_priority_buy_vip,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(context, BuyVipActivity.class);
						context.startActivity(intent);
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_pc_accelerate_btn:
			// The VIP check runs first, then the Wi-Fi check. If either fails, the method returns
			// before any UI state changes.
			if (!UserSession.getInstance().isVip()) {
				createDialog();
				return;
			}

			if (!AppUtils.isWiFiActive(activity)) {
				Toast.makeText(activity, R.string.wifi_active_msg,
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Switches the UI to active and saves the flag before the service reports anything.
			socketText.setVisibility(View.VISIBLE);
			socketIpText.setVisibility(View.VISIBLE);
			String ipStr = String
					.format(getResources().getString(R.string.sockets5_ip),
							AppUtils.getIpAdd(activity), "1400");
			socketIpText.setText(ipStr);
			socketTipsText.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			clickTipText.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.INVISIBLE);
			AppPreferences.getInstance().setUIPcSpeed(true);
			// The VPN start path runs only when the VPN is not already connected.
			if (!RemoteVpnSettings.isVpnConnected()) {
				Intent intent = LocalVpnService.getPrepareVpnIntent(activity);
				// A non-null intent means VPN permission must be granted first; startup, SOCKS5
				// included, resumes in onActivityResult with request code 100.
				if (null != intent) {
					activity.startActivityForResult(intent, 100);
					return;
				}
				// Shows the wait dialog and arms the 25 s timeout. A CONNECTED broadcast cancels
				// the timeout and dismisses the dialog early.
				if (waitDialog != null && !waitDialog.isShowing()) {
					waitDialog.show();
				}
				handler.sendEmptyMessageDelayed(0, 25000);
				LocalVpnService.sendVpnStartIntent(activity);
			}
			// Skips the SOCKS5 start when the service reports it is already on. After a fresh VPN
			// start, this intent is sent right after the VPN one, without waiting for the
			// connection.
			if (!RemoteVpnSettings.isPcSpeed()) {
				FileLogger.logV("call  LocalVpnService.sendSS5StartIntent");
				LocalVpnService.sendSS5StartIntent(activity);
			} else {
				FileLogger.logV("pc speed already on, do noting");
			}
			break;
		case R.id.stop_pc_accelerate_btn:
			// Sends only the SOCKS5 stop intent and clears the UI flag; no VPN stop intent is sent
			// here.
			socketText.setVisibility(View.INVISIBLE);
			socketIpText.setVisibility(View.INVISIBLE);
			socketTipsText.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
			clickTipText.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.VISIBLE);
			AppPreferences.getInstance().setUIPcSpeed(false);
			LocalVpnService.sendSS5StopIntent(activity);
			break;
		case R.id.set_firefox_btn:
			// Each guide button opens WebLoadActivity with a title and a fixed page address.
			Intent intent = new Intent(activity, WebLoadActivity.class);
			intent.putExtra("key_web_load_title",
					getResources().getString(R.string.how_to_set_firefox));
			intent.putExtra("key_web_load_url",
					"http://203.0.113.10/blog/firefox-setup/");
			startActivity(intent);
			break;
		case R.id.set_sockets5_btn:
			Intent sockets5Intent = new Intent(activity, WebLoadActivity.class);
			sockets5Intent.putExtra("key_web_load_title",
					getResources().getString(R.string.how_to_set_sockets5));
			sockets5Intent.putExtra("key_web_load_url",
					"http://203.0.113.10/blog/socks5-setup/");
			startActivity(sockets5Intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Once the permission is granted, starts the VPN and then the SOCKS5 server, as the start
		// button does.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			LocalVpnService.sendVpnStartIntent(activity);
			LocalVpnService.sendSS5StartIntent(activity);
			if (waitDialog != null && !waitDialog.isShowing()) {
				waitDialog.show();
			}
			// Same 25 s dismiss timeout as the start button uses.
			handler.sendEmptyMessageDelayed(0, 25000);
		}
	}

	/**
	 * Handles two actions: a VPN state change carrying a VpnState extra, and a status action that
	 * is only logged.
	 */
	private class VpnStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!TextUtils.isEmpty(action)) {
				if ("com.talsafen.sfly.vpn.LocalVpnService.VPN_STATE_CHANGE".equals(action)) {
					LocalVpnService.VpnState vpnState = (LocalVpnService.VpnState) intent
							.getSerializableExtra("vpn_state");
					// CONNECTED cancels the pending timeout and dismisses the dialog at once.
					// DISCONNECTED is only logged, and neither case refreshes the panel.
					if (LocalVpnService.VpnState.CONNECTED == vpnState) {
						handler.removeMessages(0);
						handler.sendEmptyMessage(0);
						FileLogger.logV("Receive VPN_STATE_CHANGE CONNECTED");
					} else if (LocalVpnService.VpnState.DISCONNECTED == vpnState) {
						FileLogger.logV("Receive VPN_STATE_CHANGE DISCONNECTED");
					}
				} else if ("com.talsafen.sfly.GET_STATUS_SUCCESE_ACTION".equals(action)) {
					FileLogger
							.logV("receive com.talsafen.sfly.GET_STATUS_SUCCESE_ACTION");
				}
			}
		}
	}
}
