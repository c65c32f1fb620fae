/*
 * Compound view that starts and stops the local VPN service and shows the connection state with
 * start and stop buttons, a chronometer, an indicator and a remaining-days line. A start click
 * checks the user session first. powerVpn then either opens the system VPN permission screen,
 * finished through onActivityResult with request code 100, or starts the service at once. A stop
 * click sends the stop intent. Registered SpeedButtonCallback listeners hear of clicks, restarts
 * and the starting state. Delayed messages re-enable clicks after 3 seconds and recheck the
 * connection 21 seconds after a start.
 */
package com.talsafen.sfly.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.SpeedButtonCallback;
import com.talsafen.sfly.dnsconfig.ConfigUpdater;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.ui.MainActivity;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.util.ArrayList;
import java.util.List;

public class SpeedButton extends RelativeLayout implements View.OnClickListener {
	private Context context;

	private LayoutInflater inflater;
	private Chronometer chronometer;
	private TextView speedIndicator;
	private Button startButton;
	private Button stopButton;
	private ImageView speedImage;

	private List<SpeedButtonCallback> listeners = new ArrayList<SpeedButtonCallback>();

	/**
	 * Connection state captured at each click; notifyClicked reports its negation, which is the
	 * state the click is moving toward.
	 */
	private boolean vpnConnected;

	private TextView tryDaysText;
	private TextView tryDaysTipsText;
	private Activity activity;

	private static final int RESET_CAN_POWER_VPN = 0;

	/**
	 * Static, so the 3-second click lock is shared by every SpeedButton in the process.
	 */
	public static boolean canPowerVpn = true;

	private static final int CHECK_VPN_STOPED = 1;

	/**
	 * RESET_CAN_POWER_VPN lifts the click lock, and CHECK_VPN_STOPED falls back to the stopped UI
	 * if the remote settings still report the VPN as not connected.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RESET_CAN_POWER_VPN:
				canPowerVpn = true;
				break;
			case CHECK_VPN_STOPED:
				if (! RemoteVpnSettings.isVpnConnected()) {
					updateUIByVpnStatus(false);
				}
				break;
			default:
				break;
			}
		}
	};

	public SpeedButton(Context context) {
		super(context);
		initView(context, null);
	}

	public SpeedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);

		// Attached to this RelativeLayout, so findViewById on this view also finds the inflated
		// children.
		View view = inflater.inflate(R.layout.speed_btn_layout, this, true);

		startButton = view.findViewById(R.id.start_speed_btn);
		startButton.setOnClickListener(this);
		stopButton = view.findViewById(R.id.stop_speed_btn);
		stopButton.setOnClickListener(this);

		speedImage = view.findViewById(R.id.speed_image_view);

		chronometer = view.findViewById(R.id.chronometer);
		speedIndicator = view.findViewById(R.id.speed_on_indicate_tx);

		tryDaysText = findViewById(R.id.try_days_tx);
		tryDaysText.setVisibility(View.VISIBLE);
		tryDaysTipsText = findViewById(R.id.try_days_tips_tx);
		tryDaysTipsText.setVisibility(View.VISIBLE);
		refreshTryDays();

		// The UI starts in the state the VPN is actually in, so a view rebuilt while connected
		// shows the stop button.
		updateUIByVpnStatus(isVpnConnected());

	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Logged-in users see their remaining VIP days only if they are VIP. Guests see the remaining
	 * getUUIDLife days, or a hidden used-out text when that value is zero or less. The tips line
	 * shows only for guests.
	 */
	private void refreshTryDays() {
		if (UserSession.getInstance().isLoginStatus()) { // 游客显示试用时间，VIP显示vip有效期
			if (UserSession.getInstance().isVip()) {
				tryDaysText.setVisibility(View.VISIBLE);
				tryDaysText.setText(this.getContext().getString(R.string.VIP_can_used) + AppUtils.getDayMountByMills(UserSession.getInstance().getVipLife(), getContext()));
			} else {
				tryDaysText.setText(R.string.not_VIP);
				tryDaysText.setVisibility(View.INVISIBLE);
			}
			tryDaysTipsText.setVisibility(View.INVISIBLE);
		} else {
			if (UserSession.getInstance().getUUIDLife() <= 0) {
				tryDaysText.setVisibility(View.INVISIBLE);
				tryDaysText.setText(this.getContext().getString(R.string.try_used_out));
			} else {
				tryDaysText.setText(this.getContext().getString(R.string.vip_try_days, AppUtils.getDayMountByMills(UserSession.getInstance().getUUIDLife(), getContext())));
				tryDaysText.setVisibility(View.VISIBLE);
			}				

			tryDaysTipsText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * refreshTryDays runs last and sets the visibility again from the session state.
	 */
	public void setTryTvVisible(boolean visible) {
		if (visible == false) {
			tryDaysText.setVisibility(View.INVISIBLE);
		} else {
			tryDaysText.setVisibility(View.VISIBLE);
		}
		refreshTryDays();
	}

	public boolean isVpnConnected() {
		return AppUtils.isVpnRealConnected();
	}

	public void powerVpn() {
		powerVpn(false);
	}

	/**
	 * isInternal skips the click lock. The no-argument form is the click path and blocks further
	 * clicks for 3 seconds.
	 */
	public void powerVpn(boolean isInternal) {

		if (!isInternal) {

			if (!canPowerVpn) {
				Toast.makeText(context, R.string.ClickTooFast, Toast.LENGTH_SHORT).show();
				return;
			} else {
				canPowerVpn = false;
				messageHandler.sendEmptyMessageDelayed(RESET_CAN_POWER_VPN, 3 * 1000);
			}
		}
		
		if (this.context == null) {
			return;
		}

		if (!isVpnConnected()) {
			{
				
				// A failed config check abandons the start, and the click lock stays on until its
				// 3 seconds run out.
				if(!ConfigUpdater.checkConfig(context)){
					FileLogger.logI("updateconfig checkc onfig error");
					return;
				} else {
					AppUtils.setUmengForVpn(context);
				}
			}
	
			Log.i("sFly", "Service Switch is turning to ON.");
			// A non-null intent means the user still has to grant VPN permission;
			// null means permission was already given and the service can start.
			final Intent vpnPrepareIntent = LocalVpnService.getPrepareVpnIntent(this.context);

			if (vpnPrepareIntent != null) {
				// Then we need to get permission to use the vpn before we can
				// start it
				Log.i("sFly", "Starting VPN confirmation dialog");
				if (activity != null) {
					// Code 100 must match the check in onActivityResult, which the host has to
					// forward so the service starts after approval.
					activity.startActivityForResult(vpnPrepareIntent, 100);
				} else {
					((Activity) context).startActivityForResult(vpnPrepareIntent, 100);
				}
			} else {
				// Otherwise we already have permission, so we can start it
				// straight up
				Log.i("sFly", "Already approved, starting LocalVpnService");

				// Listeners hear of the restart before the service start intent is sent.
				for (SpeedButtonCallback l : listeners) {
					l.onSpeedButtonReStart(true);
				}

				this.startVpnService();
				showStartingState();
				notifyClicked();
			}
		} else {
			// Stopping clears the saved start time, sends the stop intent, shows the stopped UI
			// and notifies listeners. It then casts activity to MainActivity to clear conn and
			// iService, so setActivity must have been given a MainActivity.
			Log.i("sFly", "Service Switch is turning to OFF.");
			AppPreferences.getInstance().setSpeedStartTime(0);
			LocalVpnService.sendVpnStopIntent(context);
			updateUIByVpnStatus(false);

			notifyClicked();

			((MainActivity) activity).conn = null;
			((MainActivity) activity).iService = null;
			FileLogger.logV("set ((MainActivity)mActivity).conn and iService null");
		}

	}

	private void startVpnService() {
		FileLogger.logV("Call LocalVpnService.sendVpnStartIntent");
		LocalVpnService.sendVpnStartIntent(context);
	}

	@Override
	public void onClick(View view) {
		// Read fresh on each click so notifyClicked reports the right direction.
		vpnConnected = isVpnConnected();
		FileLogger.logV("mIsVpnConnected=" + vpnConnected);

		switch (view.getId()) {

		case R.id.net_cloud_show_layout:
			FileLogger.logV("cloud layout clicked!");
			break;
		case R.id.start_speed_btn:
			// 开始加速前检查用户状态
			
			if (!UserSession.getInstance().isLoginStatus()) {				
				// A guest with no trial time left only notifies listeners and never starts. A
				// logged-in user with no VIP time gets the buy dialog instead.
				if (UserSession.getInstance().getUUIDLife() <= 0) {
					notifyClicked();
					return; 
				}
			} else {
				if (UserSession.getInstance().getVipLife() <= 0) {
					DialogManager.showBuyVipDialog(activity, R.string.diy_road_desc_5);
					return;
				}
			}
			
			powerVpn();
			break;
		case R.id.stop_speed_btn:
			powerVpn();
			if(timeoutHandler != null) {
				timeoutHandler.removeCallbacks(timeoutRunnable);
			} else {
				FileLogger.logV("结束时，timeHandler为空");
			}
			break;
		default:
			break;
		}
	}

	private Handler timeoutHandler = new Handler();
	private boolean timedOut = false;

	// 标记超时
	private Runnable timeoutRunnable = new Runnable() {
		public void run() {
			timedOut = true;
		}
	};
	private Handler emptyHandler = new Handler(){
		
	};
	
	private Runnable noopRunnable = new Runnable() {
		
		@Override
		public void run() {
			
		}
	};

	/**
	 * Shows the stop button disabled with the starting text until updateUIByVpnStatus(true) runs.
	 * A positive saved start time is used as the chronometer base only when the preferences ask
	 * for it; otherwise the count starts now.
	 */
	private void showStartingState() {
		speedImage.setBackgroundResource(R.drawable.home_speed_on);

		chronometer.setVisibility(View.VISIBLE);

		if ((0 < AppPreferences.getInstance().getSpeedStartTime()) && AppPreferences.getInstance().isNeedSetTimeBase())
			chronometer.setBase(AppPreferences.getInstance().getSpeedStartTime());
		else
			chronometer.setBase(SystemClock.elapsedRealtime());

		
		speedIndicator.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.VISIBLE);
		startButton.setVisibility(View.INVISIBLE);

		stopButton.setClickable(false);
		stopButton.setText(R.string.starting_vpn);
		notifyShowProcess();

		// Removing the pending check first keeps only one check queued when starts repeat.
		messageHandler.removeMessages(CHECK_VPN_STOPED);
		messageHandler.sendEmptyMessageDelayed(CHECK_VPN_STOPED, 21 * 1000);
	}

	public void updateUIByVpnStatus(boolean status) {
		if (status == true) {
			speedImage.setBackgroundResource(R.drawable.home_speed_on);

			chronometer.setVisibility(View.VISIBLE);
			// The chronometer is shown here but ticks only once the remote settings report
			// connected.
			if (RemoteVpnSettings.isVpnConnected()) {
				chronometer.start();
			}

			if ((0 < AppPreferences.getInstance().getSpeedStartTime()) && AppPreferences.getInstance().isNeedSetTimeBase())
				chronometer.setBase(AppPreferences.getInstance().getSpeedStartTime());
			else
				chronometer.setBase(SystemClock.elapsedRealtime());

			speedIndicator.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.VISIBLE);
			stopButton.setClickable(true);
			stopButton.setText(R.string.stop_accelerate);
			startButton.setVisibility(View.INVISIBLE);
		} else {
			speedImage.setBackgroundResource(R.drawable.home_speed_off);
			chronometer.setVisibility(View.GONE);
			chronometer.stop();
			speedIndicator.setVisibility(View.GONE);
			stopButton.setVisibility(View.GONE);
			startButton.setVisibility(View.VISIBLE);
			AppPreferences.getInstance().setSpeedStartTime(0);
		}
	}

	/**
	 * Duplicates are ignored, so each listener is notified once per event.
	 */
	public void registLisener(SpeedButtonCallback l) {
		if (listeners.contains(l)) {
			return;
		}
		listeners.add(l);
	}

	public void unRegistLisener(SpeedButtonCallback l) {
		if (listeners.contains(l)) {
			listeners.remove(l);
		}

	}

	private void notifyShowProcess() {
		for (SpeedButtonCallback l : listeners) {
			l.showProcess();
		}
	}

	private void notifyClicked() {
		for (SpeedButtonCallback l : listeners) {
			l.onSpeedButtonClicked(!vpnConnected);
		}
	}

	/**
	 * Approval resets the start time, starts the service, shows the connected UI and marks the VPN
	 * connected. A refusal restores the stopped UI, and other request codes are ignored.
	 */
	public void onActivityResult(final int request, final int result, final Intent data) {
		if (request == 100) {
			if (result == Activity.RESULT_OK) {
				AppPreferences.getInstance().setSpeedStartTime(0);
				startVpnService();
				updateUIByVpnStatus(true);
				RemoteVpnSettings.setVpnConnected(true);

				notifyClicked();
			} else {
				updateUIByVpnStatus(false);
			}
		}
	}

	/**
	 * Returns the chronometer base, measured in the SystemClock.elapsedRealtime time base.
	 */
	public long getTimeBase() {
		return chronometer.getBase();
	}

}
