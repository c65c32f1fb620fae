/*
 * Manages the group of apps barred from network access by LocalVpnService. The static selfRoadApps
 * list, read from RemoteVpnSettings at start, feeds the upper grid. The static allApps, loaded on
 * a background thread minus the blocked apps, feeds the lower grid, and a tap moves an app from
 * one list to the other. Each move made while the service is bound, and each onPause, writes the
 * blocked package names back as JSON and calls updateNetControlApps on the VpnAidlInterface bound
 * in onResume. The handler does all deferred grid updates on the main thread.
 */
package com.talsafen.sfly.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.VpnAidlInterface;
import com.talsafen.sfly.data.adapter.NetControlAdapter;
import com.talsafen.sfly.data.bean.SelfRoadAppBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetControlActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so its contents outlive one instance of the activity. getBroadcastManager replaces
     * them only when the stored JSON holds the array.
     */
    public static List<SelfRoadAppBean> selfRoadApps = new ArrayList<SelfRoadAppBean>();//禁网应用列表

    /**
     * Filled only from stored settings, so it holds the apps blocked at start and is used to take
     * them out of allApps; later taps do not update it.
     */
    private Map<String, SelfRoadAppBean> appMap = new HashMap<String, SelfRoadAppBean>();//包名到禁网应用的映射

    private GridView controlGridView;//展示禁网应用的GridView

    private GridView allAppsGridView;//展示可加入禁网群组的应用的GridView

    private NetControlAdapter controlAdapter;//控制上部分GridView的适配器

    private NetControlAdapter allAppsAdapter;//控制下部分GridView的适配器

    private Button blockAppsButton;

    private View noControlAppsLayout;

    /**
     * refreshAdapters copies this flag into isAllowVistitNet of every blocked app.
     */
    private boolean editMode = false; // 是否进入编辑模式

    /**
     * Reassigned by the loader thread in getAllAppWithoutControl rather than filled in place.
     */
    public static List<SelfRoadAppBean> allApps = new ArrayList<SelfRoadAppBean>();

    private ServiceConnection serviceConnection;
    /**
     * Static and set only by the connection callbacks, and cleared again in onPause. It is null
     * whenever the service is unbound, and callers check for null before pushing changes.
     */
    private static VpnAidlInterface remoteService = null;

    private Intent vpnIntent;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    loaded = true;
                    // The first load creates the lower adapter; a later message 0 only redraws the
                    // existing one.
                    if (allAppsAdapter == null) {
                        allAppsAdapter = new NetControlAdapter(NetControlActivity.this, allApps);
                        allAppsGridView.setAdapter(allAppsAdapter);
                    } else {
                        allAppsAdapter.notifyDataSetChanged();
                    }
                    break;
                // Posted when an app is added to the group while the upper grid has no adapter
                // yet; it also hides the empty-state layout.
                case 1:
                    controlAdapter = new NetControlAdapter(NetControlActivity.this, selfRoadApps);
                    controlGridView.setAdapter(controlAdapter);
                    noControlAppsLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    // 移出禁网群组的应用放回全部应用列表之首，列表未加载完成则稍后重试
                    SelfRoadAppBean app = (SelfRoadAppBean) msg.obj;
                    if (loaded) {
                        allApps.add(0, app);
                        allAppsAdapter.notifyDataSetChanged();
                    } else {
                        // Retries every second until message 0 has set loaded.
                        Message message = handler.obtainMessage(2);
                        message.obj = app;
                        handler.sendMessageDelayed(message, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    }; // end handler

    /**
     * Set by message 0 once the loaded list is shown; until it is true, allApps may still be
     * replaced, so unblocked apps are queued through message 2 instead.
     */
    private boolean loaded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_net_control;
    }

    @Override
    protected void initViews() {
        controlGridView = findViewById(R.id.control_gridview);
        controlGridView.setOnItemClickListener(this);
        controlGridView.setSelector(R.drawable.main_fragment_item_selector);

        allAppsGridView = findViewById(R.id.all_apps_gridview);
        allAppsGridView.setOnItemClickListener(this);
        allAppsGridView.setSelector(R.drawable.main_fragment_item_selector);

        blockAppsButton = findViewById(R.id.block_apps_btn);
        blockAppsButton.setOnClickListener(this);

        noControlAppsLayout = findViewById(R.id.no_control_apps_layout);
    }

    @Override
    protected void loadArguments(Bundle args) {

        // The connection is only created here; onResume binds it. Stored blocked apps are read
        // before the background load starts, so appMap is filled before the thread subtracts it
        // from allApps.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                FileLogger.logV("onServiceConnected called");
                remoteService = VpnAidlInterface.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                remoteService = null;
            }
        };
        getBroadcastManager();
        getAllAppWithoutControl();

        // With nothing stored, the empty-state layout is shown and the upper grid has no adapter
        // until message 1.
        if (selfRoadApps.size() > 0) {
            controlAdapter = new NetControlAdapter(this, selfRoadApps);
            controlGridView.setAdapter(controlAdapter);
        } else {
            noControlAppsLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds on every resume and unbinds in onPause, so the binding lasts only while the screen
        // is in the foreground. BIND_AUTO_CREATE creates LocalVpnService if it is not already
        // running.
        if (vpnIntent == null) {
            vpnIntent = new Intent(NetControlActivity.this, LocalVpnService.class);
        }
        if (vpnIntent != null && serviceConnection != null) {
            FileLogger.logV("call bindService");
            bindService(vpnIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 获取禁网应用
     */
    private void getBroadcastManager() {
        // Expects an object whose key_control_apps array holds objects with key_pkg_name, the same
        // shape that buildControlAppsJson writes.
        String controlApps = RemoteVpnSettings.getNetControlApps();

        if (!TextUtils.isEmpty(controlApps)) {
            try {
                JSONObject json = new JSONObject(controlApps);
                JSONArray jsonArray = json.optJSONArray("key_control_apps");

                if (jsonArray != null) {
                    // The static list is cleared only when the array exists, so a missing array
                    // keeps whatever the list already held.
                    selfRoadApps.clear();
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        String pkgName = object.optString("key_pkg_name");
                        if (!TextUtils.isEmpty(pkgName)) {
                            SelfRoadAppBean bean = new SelfRoadAppBean();
                            bean.name = AppUtils.getAppNameByPkg(pkgName, this);
                            bean.isAllowVistitNet = false;
                            // Entries whose package yields no app name are dropped, so they are
                            // also absent from the next save.
                            if (!TextUtils.isEmpty(bean.name)) {
                                bean.icon = AppUtils.getAppIconByPkg(pkgName, this);
                                bean.packageName = pkgName;
                                selfRoadApps.add(bean);
                                appMap.put(pkgName, bean);
                            }
                        }
                    } // end for
                } // end if jsonAry != null
            } catch (JSONException e) {
                // A JSONException stops parsing; apps added before the bad entry stay in the
                // lists.
                e.printStackTrace();
            } // end try/catch
        }
    }

    /**
     * 获取全部应用
     */
    public void getAllAppWithoutControl() {

        new Thread() {
            @Override
            public void run() {
                super.run();
                // remove(bean) drops only entries that SelfRoadAppBean.equals matches against the
                // beans built in getBroadcastManager.
                allApps = SFlyApplication.getInstance().getNetControlAppList();

                if (appMap != null && allApps != null) {
                    for (Map.Entry<String, SelfRoadAppBean> entry : appMap.entrySet()) {
                        SelfRoadAppBean bean = entry.getValue();
                        allApps.remove(bean);
                    }
                }
                // Hands the result to the main thread, which is the only place the grids are
                // touched.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.net_control_title);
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
            case R.id.block_apps_btn:

                // With no blocked apps there is nothing to edit, so the toggle is refused with a
                // hint.
                if (selfRoadApps.size() == 0) {
                    Toast.makeText(this, R.string.no_control_apps_tips, Toast.LENGTH_SHORT).show();
                    return;
                }

                editMode = !editMode;
                toggleEditMode();

                break;
            default:
                break;
        }

    }

    private void toggleEditMode() {
        refreshAdapters();
        if (editMode) {
            blockAppsButton.setText(R.string.complish);
        } else {
            blockAppsButton.setText(R.string.edit_delete);
        }

    }

    /**
     * Copies editMode into isAllowVistitNet of each blocked app, then redraws the upper grid. If
     * the upper grid has no adapter yet, the lower grid is rebound to allApps instead.
     */
    private void refreshAdapters() {
        int size = selfRoadApps.size();
        for (int i = 0; i < size; i++) {
            selfRoadApps.get(i).isAllowVistitNet = editMode;
        }
        if (controlAdapter != null) {
            controlAdapter.notifyDataSetChanged();
        } else {
            allAppsAdapter = new NetControlAdapter(this, allApps);
            allAppsGridView.setAdapter(allAppsAdapter);
        }

    }

    @Override
    protected void onRestart() {
        // Redraws both grids on return from the stopped state, so they show any change made to the
        // shared lists in the meantime.
        super.onRestart();
        if (allAppsAdapter != null) {
            allAppsAdapter.notifyDataSetChanged();
        }
        if (controlAdapter != null) {
            controlAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 将禁网群组信息更新一下
        RemoteVpnSettings.setNetControlApps(buildControlAppsJson());
        // The service is told to reload only while still bound; then the binding made in onResume
        // is released.
        if (remoteService != null) {
            try {
                remoteService.updateNetControlApps();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (serviceConnection != null) {
            unbindService(serviceConnection);
            remoteService = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 构建禁网包名的JSON数组
     */
    private String buildControlAppsJson() {
        // Also records in AppPreferences whether any app is blocked; with none, it returns an
        // empty string. For example, blocked packages a and b give
        // {"key_control_apps":[{"key_pkg_name":"a"},{"key_pkg_name":"b"}]}.
        int size = selfRoadApps.size();
        String controlAppsJson = "";
        if (size > 0) {
            AppPreferences.getInstance().setNetControl(true);
            JSONObject contolApps = new JSONObject();
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < size; i++) {
                    String pkgName = selfRoadApps.get(i).packageName;
                    JSONObject object = new JSONObject();
                    object.put("key_pkg_name", pkgName);
                    jsonArray.put(object);
                }
                contolApps.put("key_control_apps", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            controlAppsJson = contolApps.toString();
        } else {
            AppPreferences.getInstance().setNetControl(false);
        }
        return controlAppsJson;
    }

    /**
     * 显示购买VIP的提示框(非VIP用户禁网应用达到20个时提示购买会员)
     */

    public void showBuyVipDialog() {

        // Uses the dialog_go_vip layout: the first text gets dialog_commons_4 and the second is
        // hidden. Cancel closes the dialog, while goVip closes it and opens BuyVipActivity.
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_go_vip, null);
        dialog.setContentView(dialogView);

        TextView messageText = dialogView.findViewById(R.id.dialog_commons_1);
        messageText.setText(R.string.dialog_commons_4);

        messageText = dialogView.findViewById(R.id.dialog_commons_2);
        messageText.setVisibility(View.INVISIBLE);

        TextView cancelText = dialogView.findViewById(R.id.cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView goVipText = dialogView.findViewById(R.id.goVip);
        goVipText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent = new Intent(NetControlActivity.this, BuyVipActivity.class);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {

            case R.id.control_gridview:

                // 编辑模式下点击的应用移出禁网群组
                if (editMode && position >= 0 && position < selfRoadApps.size()) {
                    // When the last app is being removed, this restores the empty-state layout,
                    // leaves edit mode and hides the button before the list empties.
                    if (1 == selfRoadApps.size()) {// 已经应该是最后一个了
                        noControlAppsLayout.setVisibility(View.VISIBLE);
                        editMode = false;
                        blockAppsButton.setText(R.string.edit_delete);
                        blockAppsButton.setVisibility(View.INVISIBLE);
                    }
                    SelfRoadAppBean app = selfRoadApps.get(position);
                    selfRoadApps.remove(app);
                    controlAdapter.notifyDataSetChanged();
                    // Reset to false so the app enters the lower list outside edit mode.
                    app.isAllowVistitNet = false;

                    // Before loading finishes, the app goes through message 2, which waits for
                    // loaded. An app added to allApps now could be lost when the loader thread
                    // replaces that list.
                    if (!loaded) {
                        Message msg = handler.obtainMessage(2);
                        msg.obj = app;
                        handler.sendMessage(msg);
                    } else {
                        allApps.add(0, app);
                        allAppsAdapter.notifyDataSetChanged();
                    }
                    // Changes are pushed at once only while bound; onPause saves them again either
                    // way.
                    if (remoteService != null) {
                        RemoteVpnSettings.setNetControlApps(buildControlAppsJson());
                        try {
                            remoteService.updateNetControlApps();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.all_apps_gridview:
                // Non-VIP users are capped at 20 blocked apps; a tap at that limit shows the VIP
                // dialog and adds nothing.
                if (!UserSession.getInstance().isVip()) {// 非VIP用户
                    if (selfRoadApps.size() >= 20) {
                        showBuyVipDialog();
                        break;
                    }
                }
                // 退出编辑模式
                if (editMode) {
                    editMode = false;
                    toggleEditMode();
                }
                // The tapped app moves to the head of the upper list.
                if (position >= 0 && position < allApps.size()) {
                    SelfRoadAppBean app = allApps.get(position);
                    allApps.remove(app);
                    allAppsAdapter.notifyDataSetChanged();
                    selfRoadApps.add(0, app); // control apps to head
                    // The first blocked app brings back the button and hides the empty-state
                    // layout.
                    if (selfRoadApps.size() == 1) {
                        blockAppsButton.setVisibility(View.VISIBLE);
                        noControlAppsLayout.setVisibility(View.GONE);
                    }
                    // With no upper adapter yet, message 1 creates one; otherwise the existing
                    // adapter redraws.
                    if (controlAdapter == null) {
                        handler.sendEmptyMessage(1);
                    } else {
                        controlAdapter.notifyDataSetChanged();
                    }
                    if (remoteService != null) {
                        RemoteVpnSettings.setNetControlApps(buildControlAppsJson());
                        try {
                            remoteService.updateNetControlApps();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

}
