/*
 * Builds the side menu as two parallel lists (the rows UserProfileAdapter shows and the screen
 * each row opens) and adds or reuses MainFragment in its container. A receiver registered in
 * initViews and removed in onDestroy turns the VPN state, status and login error broadcasts into
 * fragment updates. When the VPN reports connected, the activity binds LocalVpnService and, once
 * bound, pushes the account's VIP and unlock state over the AIDL interface. The menu header and
 * the switch row are refreshed from UserSession and AppPreferences on each resume, each drawer
 * opening and each status broadcast.
 */
package com.talsafen.sfly.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.VpnAidlInterface;
import com.talsafen.sfly.analysys.UserActivityStatistics;
import com.talsafen.sfly.data.adapter.UserProfileAdapter;
import com.talsafen.sfly.data.bean.AppConfigBean;
import com.talsafen.sfly.data.bean.UserProfileBean;
import com.talsafen.sfly.dnsconfig.ConfigUpdater;
import com.talsafen.sfly.dnsconfig.ErrorInfo;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: hosts MainFragment and the side menu it opens. Keeps the fragment's VIP and VPN
 * state current from the broadcasts of the VPN service and the splash screen.
 */
public class MainActivity extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * True while this screen is in front; the notification opens it only then.
	 */
	public static boolean activityVisible = false;

	/**
	 * Binding to LocalVpnService, made once the VPN is connected. SpeedButton clears both when it
	 * stops the VPN.
	 */
	public ServiceConnection conn;
	public VpnAidlInterface iService;

	/**
	 * These are the three actions the receiver filter listens for; StateReceiver tells them apart
	 * by comparing the intent's action with these same strings.
	 */
	private static final String VPN_STATE_CHANGE = "com.talsafen.sfly.vpn.LocalVpnService.VPN_STATE_CHANGE";
	private static final String GET_STATUS_SUCCESE_ACTION = "com.talsafen.sfly.GET_STATUS_SUCCESE_ACTION";
	private static final String LOGIN_ERROR = "com.talsafen.sfly.vpn.LocalVpnService.loginerror";

	private MainFragment mainFragment;
	private DrawerLayout drawerLayout;
	private View leftLayout;
	private ImageView headIcon;
	private TextView headName;
	private UserProfileAdapter menuAdapter;
	/**
	 * menuRows and menuTargets are filled together by addMenuRow, so a clicked row's list position
	 * is also its index into menuTargets.
	 */
	private List<UserProfileBean> menuRows = new ArrayList<UserProfileBean>();
	private List<Class<?>> menuTargets = new ArrayList<Class<?>>();
	/**
	 * This is the switch row; refreshMenu sets its switch from the stored high-speed download flag
	 * on each refresh.
	 */
	private UserProfileBean downloadRow;
	/**
	 * The receiver is registered in initViews and unregistered only in onDestroy, so broadcasts
	 * also arrive while the screen is paused.
	 */
	private BroadcastReceiver stateReceiver;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	public boolean isShowTitleView() {
		return false;
	}

	/**
	 * Returns false; this screen registers its own StateReceiver in initViews.
	 */
	@Override
	protected boolean needsReceiver() {
		return false;
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter) {
	}

	@Override
	protected void initViews() {
		drawerLayout = findViewById(R.id.main_drawer_layout);
		leftLayout = findViewById(R.id.main_left_layout);
		findViewById(R.id.main_menu_header).setOnClickListener(this);
		headIcon = findViewById(R.id.main_menu_head_icon);
		headName = findViewById(R.id.main_menu_head_name);

		// A target of null marks the switch row, which is handled in place.
		addMenuRow(R.string.select_location, android.R.drawable.ic_menu_mapmode, SelectRegionMainActivity.class).setLocation(true);
		addMenuRow(R.string.my_order_title, android.R.drawable.ic_menu_agenda, MyOrderActivity.class);
		addMenuRow(R.string.share_id, android.R.drawable.ic_menu_share, ShareIDActivity.class);
		addMenuRow(R.string.user_profile_task_reward_text, android.R.drawable.ic_menu_my_calendar, SignInRewardActivity.class);
		addMenuRow(R.string.netroad_set_title, android.R.drawable.ic_menu_directions, NetRoadSetActivity.class);
		// The row is kept in downloadRow so refreshMenu can update its switch state later.
		downloadRow = addMenuRow(R.string.main_menu_high_speed_download, android.R.drawable.ic_menu_upload, null);
		downloadRow.setHasSwitch(true);
		addMenuRow(R.string.check_vpn_line, android.R.drawable.ic_menu_search, CheckVPNActivity.class);
		addMenuRow(R.string.main_menu_speed_effect, android.R.drawable.ic_menu_view, SpeedBtnAnimationActivity.class);
		addMenuRow(R.string.regist, android.R.drawable.ic_menu_add, RegistPhoneActivity.class);
		addMenuRow(R.string.register_verify_phone_num, android.R.drawable.ic_menu_call, VerifyPhoneNumberActivity.class);
		addMenuRow(R.string.miui_settigns, android.R.drawable.ic_menu_manage, MiUISettingActivity.class);
		addMenuRow(R.string.menu_settings, android.R.drawable.ic_menu_preferences, SettingsActivity.class);
		addMenuRow(R.string.user_feedback, android.R.drawable.ic_menu_edit, FeedbackActivity.class);
		addMenuRow(R.string.about_us, android.R.drawable.ic_menu_info_details, AboutActivity.class);
		menuAdapter = new UserProfileAdapter(this, menuRows);
		ListView menuList = findViewById(R.id.main_menu_list);
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(this);

		// After a recreate, the fragment manager already holds the fragment in the container, so
		// it is looked up first; adding unconditionally would stack a second MainFragment.
		mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
		if (mainFragment == null) {
			mainFragment = new MainFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.main_fragment_container, mainFragment).commit();
		}

		stateReceiver = new StateReceiver();
		IntentFilter filter = new IntentFilter(VPN_STATE_CHANGE);
		filter.addAction(GET_STATUS_SUCCESE_ACTION);
		filter.addAction(LOGIN_ERROR);
		registerReceiver(stateReceiver, filter);
		UserActivityStatistics.openUi();
	}

	/**
	 * Appends a row and its target at the same index of the two lists, and returns the row so the
	 * caller can set flags such as setLocation or setHasSwitch on it.
	 */
	private UserProfileBean addMenuRow(int nameId, int iconId, Class<?> target) {
		UserProfileBean row = new UserProfileBean();
		row.setName(getString(nameId));
		row.setIconId(iconId);
		menuRows.add(row);
		menuTargets.add(target);
		return row;
	}

	@Override
	protected void loadArguments(Bundle savedInstanceState) {
		// The splash screen and the region dialog hand on a DNS config newer than the one in use.
		AppConfigBean upConfig = (AppConfigBean) getIntent().getSerializableExtra("UP_CONFIG");
		// Without the extra, nothing is downloaded; the callback only logs whether the update
		// worked.
		if (upConfig != null) {
			new ConfigUpdater(new ErrorInfo.UpConfigCallback<ErrorInfo>() {
				@Override
				public void onSuccess() {
					FileLogger.logI("MainActivity config updated");
				}

				@Override
				public void onFailure(ErrorInfo error) {
					FileLogger.logI("MainActivity config update failed: " + error.getErrormsg());
				}
			}).startDownLoadConfig(upConfig);
		}
	}

	/**
	 * Opens the side menu; called by MainFragment's menu button.
	 */
	public void openLeftLayout() {
		// The header and the switch are refreshed first, so they show the current login and
		// download state when the drawer appears.
		refreshMenu();
		drawerLayout.openDrawer(leftLayout, false);
	}

	private void refreshMenu() {
		UserSession session = UserSession.getInstance();
		if (session.isLoginStatus()) {
			// A logged-in user gets the VIP or the plain head icon, and the nickname, falling back
			// to the user name when the nickname is empty.
			headIcon.setImageResource(session.isVip() ? R.drawable.navi_ic_head_vip : R.drawable.navi_ic_head_loggedin);
			headName.setText(TextUtils.isEmpty(session.getNickName()) ? session.getUserName() : session.getNickName());
		} else {
			headIcon.setImageResource(R.drawable.navi_ic_head_normal);
			headName.setText(R.string.main_menu_login);
		}
		downloadRow.setSwitchOn(AppPreferences.getInstance().isHighSpeedDownload());
		// setSwitchOn changes only the row bean; notifyDataSetChanged makes the list redraw it.
		menuAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		// The header opens the profile when logged in, otherwise the login screen.
		drawerLayout.closeDrawer(leftLayout, false);
		Class<?> target = UserSession.getInstance().isLoginStatus() ? PersonInfoActivity.class : LoginActivity.class;
		startActivity(new Intent(this, target));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has no header rows, so position indexes menuTargets directly; for example,
		// position 5 is the download switch, whose target is null.
		Class<?> target = menuTargets.get(position);
		if (target == null) {
			// Same rule as the settings screen: the download mode cannot change while the VPN is up.
			if (AppUtils.isVpnRealConnected()) {
				Toast.makeText(this, R.string.high_speed_download_tips, Toast.LENGTH_SHORT).show();
				return;
			}
			// Flips the stored flag, then refreshMenu redraws the switch; the drawer stays open so
			// the change is visible.
			AppPreferences.getInstance().setHighSpeedDownload(!AppPreferences.getInstance().isHighSpeedDownload());
			refreshMenu();
			return;
		}
		// Orders, invite code and sign-in reward belong to an account.
		if ((target == MyOrderActivity.class || target == ShareIDActivity.class
				|| target == SignInRewardActivity.class) && !AppUtils.isLogin(this)) {
			// Without a login, the click goes no further and the drawer stays open.
			return;
		}
		drawerLayout.closeDrawer(leftLayout, false);
		startActivity(new Intent(this, target));
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a second press leaves the screen.
		if (drawerLayout.isDrawerOpen(leftLayout)) {
			drawerLayout.closeDrawer(leftLayout, false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 4 comes back to the fragment through FragmentActivity; 100 (VPN consent) and 103
		// are started by the speed button on this activity.
		if (requestCode == 100 || requestCode == 103) {
			mainFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// activityVisible is set true here and false in onPause, so it tracks exactly the resumed
		// span.
		activityVisible = true;
		refreshMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityVisible = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(stateReceiver);
		// conn exists only after a connected broadcast, so it may be null here; clearing both
		// fields keeps pushVpnConfig from using a binder of a destroyed screen.
		if (conn != null) {
			unbindService(conn);
			conn = null;
			iService = null;
		}
	}

	private void bindVpnService() {
		// Repeated connected broadcasts reuse the existing binding instead of binding a second
		// time.
		if (conn != null) {
			return;
		}
		conn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				iService = VpnAidlInterface.Stub.asInterface(service);
				// The first push happens here, because pushVpnConfig does nothing until iService
				// is set.
				pushVpnConfig();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				iService = null;
			}
		};
		// With flags 0, this binds only to a running service and does not create one.
		bindService(new Intent(this, LocalVpnService.class), conn, 0);
	}

	/**
	 * Hands the running service the account's current VIP and unlock state.
	 */
	private void pushVpnConfig() {
		// While unbound this is skipped; the next status broadcast or connection pushes again.
		if (iService != null) {
			try {
				iService.setConfig(UserSession.getInstance().isUnlocked(), UserSession.getInstance().isVip(),
						LocalVpnService.isSS5Running);
			} catch (RemoteException e) {
				// A failed remote call is only logged; the binding is kept for later pushes.
				FileLogger.logV("setConfig failed: " + e);
			}
		}
	}

	private class StateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The fragment's views exist only from the first start on.
			if (mainFragment.getView() == null) {
				return;
			}
			String action = intent.getAction();
			if (VPN_STATE_CHANGE.equals(action)) {
				// Any state other than CONNECTED, or a missing extra, counts as disconnected.
				boolean connected = LocalVpnService.VpnState.CONNECTED == intent.getSerializableExtra("vpn_state");
				MainFragment.dissmissPro();
				mainFragment.vpnStatusUpdate(connected);
				if (connected) {
					// Only a connect binds; a disconnect leaves the binding as it is here.
					bindVpnService();
				}
			} else if (GET_STATUS_SUCCESE_ACTION.equals(action)) {
				// The VIP state is read from UserSession and handed to the fragment, the running
				// service and the menu header.
				mainFragment.updateVipStatus(UserSession.getInstance().isVip());
				mainFragment.setTryTvVisible(true);
				pushVpnConfig();
				refreshMenu();
			} else if (LOGIN_ERROR.equals(action)) {
				// The service's status check found the token no longer valid.
				UserSession.getInstance().clearLoginStatus();
				// After the login is cleared, the fragment shows non-VIP and refreshMenu turns the
				// header back into the login row.
				mainFragment.updateVipStatus(false);
				mainFragment.setTryTvVisible(true);
				refreshMenu();
				Toast.makeText(MainActivity.this, R.string.LoginFirst, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
