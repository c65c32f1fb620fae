/*
 * Lets the user pick automatic routing or per-app routing, give each app a road, and push the
 * result to the VPN service. onCreate takes the app list from SFlyApplication, sorts it, and
 * prepares a handler and a service connection. onResume binds to LocalVpnService; onPause saves
 * the mode, unbinds and drops queued retries. Tapping an app opens AppRoadSetActivity with request
 * code 101. Its result updates the list entry, preferences and the saved route JSON, then message
 * 2 asks the service to reload routes. Confirm saves the JSON and mode and finishes.
 */
package com.talsafen.sfly.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.VpnAidlInterface;
import com.talsafen.sfly.data.adapter.SelfRoadAdapter;
import com.talsafen.sfly.data.bean.SelfRoadAppBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for choosing between automatic routing and per-app routing. The field selfRoute is
 * true when per-app routing is selected, and it is stored negated through
 * RemoteVpnSettings.setAutoRoute.
 */
public class NetRoadSetActivity extends BaseActivity implements OnClickListener {

	private ImageView autoRoadSelect; // 自动选路选中图标
	private ImageView selfRoadSelect; // 自主选路选中图标
	private ListView selfRoadList;
	private TextView selfRoadTips; // 自主选路tips
	private RelativeLayout autoRoadLayout; // 自动选路layout
	private RelativeLayout selfRoadLayout; // 自主选路layout
	/**
	 * Built on the first resume and reused for every later bind.
	 */
	private Intent serviceIntent;
	/**
	 * List from SFlyApplication, sorted in onCreate. The item click, result and confirm paths all
	 * read or edit its entries in place.
	 */
	private List<SelfRoadAppBean> roadAppList;
	/**
	 * Message 1 installs or refreshes the list adapter. Message 2 asks the service to reload
	 * routes, retrying every 200 ms while no binder is present.
	 */
	private Handler handler;
	/**
	 * Created by message 1, so it stays null when the list was null or empty at creation.
	 */
	private SelfRoadAdapter adapter;
	/**
	 * The binder is static, so it outlives one instance; each instance has its own connection,
	 * made in onCreate.
	 */
	private static VpnAidlInterface iService = null;
	private Context context;
	private ServiceConnection vpnServiceConnection;
	/**
	 * Current on-screen choice. It is written to settings on confirm and also on every pause.
	 */
	private boolean selfRoute;
	/**
	 * Road label for automatic routing; apps whose road equals it are left out of the route JSON.
	 * It is read from resources in onCreate.
	 */
	private String autoRoadName = "";

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					if (adapter == null) {
						adapter = new SelfRoadAdapter(NetRoadSetActivity.this,
								roadAppList);
						selfRoadList.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					break;
				case 2:
					if (iService != null) {
						try {
							iService.updateRouteApps();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						// Reposts itself every 200 ms until the binder arrives. onPause removes
						// pending retries, which ends the loop when the screen is left.
						handler.sendEmptyMessageDelayed(2, 200);
						FileLogger
								.logV("iService is null when call iService.updateRouteApps()");
					}
					break;
				default:
					break;
				}
			}
		};

		context = this;
		roadAppList = SFlyApplication.getInstance().getRoadAppList();
		// A null or empty list skips both the sort and message 1, so no adapter is created.
		if ((roadAppList != null) && (roadAppList.size() > 0)) {
			// Sorts by SelfRoadAppBean's natural ordering.
			Collections.sort(roadAppList);
			handler.sendEmptyMessage(1);
		}

		autoRoadName = getString(R.string.netroad_set_road);

		// Only stores or clears the static binder. Calls through it happen in OnRightTitleClick
		// and message 2.
		vpnServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				FileLogger.logV("onServiceConnected called");
				iService = VpnAidlInterface.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				iService = null;
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (serviceIntent == null) {
			serviceIntent = new Intent(this, LocalVpnService.class);
		}
		if ((serviceIntent != null) && (vpnServiceConnection != null)) {
			FileLogger.logV("call bindService");

			// Binds on every resume with BIND_AUTO_CREATE, so the service is created if it is not
			// running. The binder arrives asynchronously through the connection, not before this
			// call returns.
			bindService(serviceIntent, vpnServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Redraws rows in case entries changed while another screen was on top.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_netroad_set;
	}

	@Override
	public String showTitleName() {
		return getResources().getString(R.string.netroad_set_title);
	}

	@Override
	public String showRightTitleName() {
		return getResources().getString(R.string.confirm);
	}

	@Override
	public void OnRightTitleClick() {
		// Locks on the shared list while it is serialized; with no list loaded yet, the saved
		// routes stay as they are.
		if (roadAppList != null) {
			synchronized (roadAppList) {
				RemoteVpnSettings.setRouteApps(buildRouteJson(roadAppList));
			}
		}
		if (iService != null) {
			try {
				iService.updateRouteApps();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			FileLogger
					.logV("iService is null when call iService.updateRouteApps()");
		}
		// Negated because selfRoute is true when per-app routing is chosen.
		RemoteVpnSettings.setAutoRoute(!selfRoute);
		finish();
	}

	@Override
	protected void initViews() {
		autoRoadLayout = findViewById(R.id.auto_road_layout);
		selfRoadLayout = findViewById(R.id.self_road_layout);
		autoRoadLayout.setOnClickListener(this);
		selfRoadLayout.setOnClickListener(this);
		autoRoadSelect = findViewById(R.id.auto_road_select);
		selfRoadSelect = findViewById(R.id.self_road_select);
		selfRoadTips = findViewById(R.id.self_road_tips);
		selfRoadList = findViewById(R.id.self_road_list);
		// Each row sends its name, current road and position to the picker. The position comes
		// back in the result, and onActivityResult uses it to find the entry to update.
		selfRoadList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(NetRoadSetActivity.this,
								AppRoadSetActivity.class);
						intent.putExtra("key_app_name",
								((SelfRoadAppBean) adapter.getItem(position)).name);
						intent.putExtra("key_app_road",
								((SelfRoadAppBean) adapter.getItem(position)).road);
						intent.putExtra("key_item_index", position);
						startActivityForResult(intent, 101);

					}
				});
	}

	/**
	 * Writes the apps whose road differs from autoRoadName into one object, with an array under
	 * key_route_apps of package/road pairs. It returns an empty string for a null or empty list or
	 * on JSONException. If every app uses the automatic road, the array is empty but still
	 * written. Example: three apps with roads auto, A, auto give an array holding only the app
	 * with road A.
	 */
	private String buildRouteJson(List<SelfRoadAppBean> routeAppList) {
		String jsonString = "";
		if (null == routeAppList) {
			return jsonString;
		}
		int appSize = routeAppList.size();
		if (appSize > 0) {
			JSONObject baseJson = new JSONObject();
			try {
				JSONArray appArray = new JSONArray();
				JSONObject tempJson = null;
				String appPackageName = null;
				String road = null;
				for (int i = 0; i < appSize; i++) {
					appPackageName = routeAppList.get(i).packageName;
					road = routeAppList.get(i).road;
					// equals is called on autoRoadName, so a null road is not treated as
					// automatic.
					if (!autoRoadName.equals(road)) {
						tempJson = new JSONObject();
						tempJson.put("key_pkg_name", appPackageName);
						tempJson.put("key_road_name", road);
						appArray.put(tempJson);
					}
				}
				baseJson.put("key_route_apps", appArray);
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
			jsonString = baseJson.toString();
		}
		return jsonString;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Applies only picker results with RESULT_OK and data. A missing index (-1) or one outside
		// the list leaves everything unchanged.
		if (101 == requestCode) {
			if (RESULT_OK == resultCode) {
				if (null != data) {
					String road = data.getStringExtra("key_app_road");
					int itemIndex = data.getIntExtra("key_item_index", -1);
					if ((null != roadAppList)
							&& ((itemIndex >= 0) && (itemIndex < roadAppList
									.size()))) {
						// Updates the in-memory entry, the per-app preference and the saved route
						// JSON, in that order.
						roadAppList.get(itemIndex).road = road;
						adapter.notifyDataSetChanged();
						AppPreferences.getInstance().setAppRoadName(
								roadAppList.get(itemIndex).packageName, road);
						RemoteVpnSettings.setRouteApps(buildRouteJson(roadAppList));
						// onActivityResult runs before onResume binds again, so iService is
						// usually null here. Message 2's retry waits for the binder instead of
						// calling it directly.
						handler.sendEmptyMessage(2);
					}
				}
			}
		}
	}

	@Override
	protected void loadArguments(Bundle savedInstanceState) {
		// updateSelectionUi needs the views that initViews looks up to be set already.
		selfRoute = !RemoteVpnSettings.isAutoRoute();
		updateSelectionUi(selfRoute);
	}

	/**
	 * Marks the chosen row's icon. In automatic mode the app list is shown at half alpha and
	 * disabled, so its rows can't be tapped.
	 */
	private void updateSelectionUi(boolean selfRoute) {
		if (selfRoute) {
			autoRoadSelect.setImageResource(R.drawable.ic_select_normal);
			selfRoadSelect.setImageResource(R.drawable.ic_select_pressed);
			selfRoadList.setAlpha(1);
			selfRoadList.setEnabled(true);
		} else {
			autoRoadSelect.setImageResource(R.drawable.ic_select_pressed);
			selfRoadSelect.setImageResource(R.drawable.ic_select_normal);
			selfRoadList.setAlpha(0.5f);
			selfRoadList.setEnabled(false);
		}
	}

	@Override
	protected boolean needsReceiver() {
		return false;
	}

	@Override
	protected void configureReceiverFilter(IntentFilter filter) {
	}

	/**
	 * VIP prompt: cancel dismisses it; the other button dismisses it and opens BuyVipActivity.
	 */
	public void createDialog() {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_go_vip, null);
		dialog.setContentView(view);

		TextView promoteMess = view.findViewById(R.id.dialog_commons_1);
		promoteMess.setText(R.string.dialog_commons_3);

		TextView cancel = view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		TextView goVip = view.findViewById(R.id.goVip);

		goVip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				Intent intent = new Intent(NetRoadSetActivity.this, BuyVipActivity.class);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.auto_road_layout:
			selfRoute = false;
			break;
		case R.id.self_road_layout:
			// Non-VIP users get the prompt instead. The return skips updateSelectionUi, so the
			// current choice stays.
			if (!UserSession.getInstance().isVip()) {
				createDialog();
				return;
			}
			selfRoute = true;
			break;
		default:
			break;
		}
		updateSelectionUi(selfRoute);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves the choice on every pause, so it persists even when the user leaves without
		// pressing confirm.
		RemoteVpnSettings.setAutoRoute(!selfRoute);

		if (vpnServiceConnection != null) {
			unbindService(vpnServiceConnection);
			FileLogger.logV("call unbindService()");
			// Clears the static binder here, because onServiceDisconnected is not called for a
			// normal unbind.
			iService = null;
		}

		if (handler != null) {
			// Drops any pending message 2 retry, which would otherwise keep polling while no
			// binding exists.
			handler.removeMessages(2);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FileLogger.logV("onDestroy");
	}

}
