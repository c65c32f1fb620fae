/*
 * Runs the app's local Android VPN service. Other components start it with action intents built by
 * the static send helpers, and onStartCommand copies their user and configuration extras into
 * VpnPreferences before dispatching on the action. Starting checks the user status on a background
 * thread, starts the DNS proxy and the watchdog threads, then lets ConnectionDecisions queue the
 * tun setup on a serial executor, which hands the descriptor to the watchdog. Connection state
 * lives in RemoteVpnSettings and is broadcast on VPN_STATE_CHANGE, while static fields carry the
 * instance, watchdog, proxy threads and VIP/unlock flags. A handler re-checks the user about every
 * 60 seconds, and stopping the VPN kills the process.
 */
package com.talsafen.sfly.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.VpnAidlInterface;
import com.talsafen.sfly.common14.NetworkStateListener;
import com.talsafen.sfly.config.ConfigManager;
import com.talsafen.sfly.data.bean.UserStatusToCBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.proxy.DnsProxy;
import com.talsafen.sfly.proxy.SS5Proxy;
import com.talsafen.sfly.utils.AppSettings;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.ExceptionLogger;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.NetworkType;
import com.talsafen.sfly.utils.NetworkUtils2;
import com.talsafen.sfly.utils.SerialExecutor;
import com.talsafen.sfly.utils.StateStore;
import com.talsafen.sfly.utils.VpnPreferences;

import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.concurrent.Executor;

/**
 * The Handler.Callback side is the handleMessage at the end, which toasts msg.what as a string
 * resource id; the periodic user check uses the separate mHandler field instead.
 */
public class LocalVpnService extends VpnService implements Handler.Callback, NetworkStateListener {

    private static final String TAG = "LocalVpnService";
    public static String ip = null;
    private static String userLocation = null;

    public static String channel = "gen";

    /**
     * Per-instance DNS proxy thread, created lazily by startDNSThread and cleared by
     * stopDNSThread, so null means no proxy is held.
     */
    private DnsProxy mDnsProxyThread;

    /**
     * A user-info ret equal to this makes the periodic check broadcast the loginerror action;
     * other non-empty codes are only logged there.
     */
    public static final String TOKEN_INVALID_CODE = "102";

    /**
     * Shared across instances: created in onStartVpn, started by startWatchDog and set back to
     * null only in stopWatchDog; isConnected treats any non-null value as connected.
     */
    public static WatchdogThread watchdogThread = null;

    /**
     * Copied from mIsVip on every start command; the binder's setConfig updates mIsVip but not
     * this field.
     */
    public static boolean isVip = false;
    public static boolean usePrivateDNS = false;

    /**
     * True from onStartVpn until onStopVpn and read through vpnIsRunning; it is separate from the
     * connected flag kept in RemoteVpnSettings.
     */
    public static boolean isRunning = false;

    /**
     * Set when the SS5 proxy is started and cleared in stopSS5Thread and onCreate; the binder
     * reports it through isPcSpeedOn.
     */
    public static boolean isSS5Running = false;

    /**
     * Applied to the tun interface in connectBlocking through Builder.setMtu.
     */
    public static final int SFLY_MTU = 1475;

    private VpnService.Builder vpnBuilder;

    /**
     * The established tun descriptor; connectBlocking closes any previous one before building a
     * new interface, and disconnectBlocking closes and clears it.
     */
    private ParcelFileDescriptor vpnFD;

    /**
     * The constructor also runs when getInstance builds a fallback object, so the hotspot state is
     * set here and not only in onCreate.
     */
    public LocalVpnService() {
        FileLogger.logV("LocalVpnService Constructed");
        tetherOrWifiHotspotState = HotspotState.UNKNOWN;
    }

    public static void UsePrivateDNS(boolean use){
        usePrivateDNS = use;
    }

    /**
     * Called from onCreate so the system-created service replaces any object getInstance built
     * earlier with new; static helpers such as protectSocket then act on the running service.
     */
    private static void configure(LocalVpnService vpnService) {
        FileLogger.logV("VPN Service configured (last one was " + LocalVpnService.instance + ")");
        instance = vpnService;
    }

    /**
     * Queues the work on vpnActionsExecutor, the same executor that disconnect uses, so a connect
     * and a teardown run one after the other in the order they were requested. If
     * RemoteVpnSettings already says connected, it only re-publishes and broadcasts the connected
     * state.
     */
    private void connect() {
        FileLogger.logV("connect() called");
        vpnActionsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isVpnConnected(LocalVpnService.this)) {
                        connectBlocking();
                    } else {
                        setVpnConnected(true);
                    }
                } catch (Exception e) {
                    // Any exception that gets out of connectBlocking is only printed;
                    // RemoteVpnSettings is not updated here.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Blocking setup of the tun interface, run on the executor thread. The starting flag in
     * RemoteVpnSettings is raised for the duration so onStartVpn ignores repeated start requests,
     * and each exit path below, success, consent needed or any caught exception, sets it back to
     * false.
     */
    private void connectBlocking() {
        try {
            FileLogger.logV("Establishing VPN...");
            FileLogger.logV("call RemoteVpnSettings.setStartingVpn(true)");
            RemoteVpnSettings.setStartingVpn(true);

            // Closing the previous descriptor first keeps a second establish from leaving the old
            // tun interface open.
            if (vpnFD != null) {
                try {
                    vpnFD.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            vpnFD = null;
            // A fresh Builder for every attempt, so routes and addresses from an earlier attempt
            // are not carried over.
            vpnBuilder = new Builder();

            // A single /32 host address is given to the tun side of the interface.
            String tunAddress = "198.51.100.10";
            vpnBuilder.addAddress(tunAddress, 32);

            // route all traffic through the tunnel
            vpnBuilder.addRoute("0.0.0.0", 0);

            // The location was copied into VpnPreferences by onStartCommand from the intent's
            // user-country extra.
            userLocation = VpnPreferences.getInstance().getSavedUserLocation();
            // Both branches add the same DNS server; the saved location only changes the log line,
            // and a null location takes the second branch.
            if (userLocation!=null && !userLocation.equals("CN")){
                vpnBuilder.addDnsServer("8.8.4.4");
                FileLogger.logV("Start VPN for not china...");
            }else{
                vpnBuilder.addDnsServer("8.8.4.4");
                FileLogger.logV("Start VPN for china...");
            }

            vpnBuilder.setMtu(SFLY_MTU);
            // The session name shown by the system VPN dialog and notification comes from the
            // netSpeed string resource.
            String netSpeedName = SFlyApplication.getInstance().getAppContext().getString(R.string.netSpeed);
            // establish returns null when the app is not prepared for VPN use, which is handled by
            // the else branch.
            vpnFD = vpnBuilder.setSession(netSpeedName).establish();
            if (vpnFD != null) {
                // The watchdog created in onStartVpn takes over reading packets from the
                // descriptor before the connected state is broadcast.
                watchdogThread.startTunPacketHandler(vpnFD);
                setVpnConnected(true);
                FileLogger.logV("LocalVpn service [connectBlocking] call setVpnConnected(true)");

                RemoteVpnSettings.setStartingVpn(false);
            } else {
                // A non-null prepare intent means user consent is missing: the system consent
                // screen is opened and the service stays disconnected, so a later start intent has
                // to try again.
                Intent i = getPrepareVpnIntent(this);
                if (i != null) {
                    FileLogger.logV("VPN prepare intent is not null");
                    // started from a service, so a new task is needed
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    disconnect();
                    setVpnConnected(false);
                    FileLogger.logV("LocalVpn service [connectBlocking] call setVpnConnected(false)");
                    RemoteVpnSettings.setStartingVpn(false);
                    return;
                } else {
                    FileLogger.logV("this.vpnFD is null");
                    // Thrown so the generic catch below does the teardown, the analytics report
                    // and the ERROR broadcast.
                    throw new Exception("Failed establishing the VPN connection!");
                }
            }
            FileLogger.logV("Call startWatchDog()");
            // Only starts a watchdog that exists and is not yet alive; a watchdog already started
            // by earlier work is left alone.
            startWatchDog();
        } catch (IllegalArgumentException e) {
            FileLogger.logV("Exception throw on Setting Up VPN! IllegalArgumentException if a parameter is not accepted by the operating system");
            ExceptionLogger.logException(e);
            disconnect();
            setVpnConnected(false);
            FileLogger.logV("Done aborting. Going down..");
            com.umeng.analytics.MobclickAgent.reportError(this, e);
            sendBroadcast(new Intent(LocalVpnService.ERROR)
                    .putExtra(EXTRA_VPN_STATE, 1));
            RemoteVpnSettings.setStartingVpn(false);

        } catch (IllegalStateException e) {
            FileLogger.logV("Exception throw on Setting Up VPN! IllegalStateException if a parameter cannot be applied by the operating system.");
            RemoteVpnSettings.setStartingVpn(false);
        } catch (SecurityException e) {
            FileLogger.logV("Exception throw on Setting Up VPN! SecurityException if the service is not properly declared in AndroidManifest.xml.");
            ExceptionLogger.logException(e);
            disconnect();
            setVpnConnected(false);
            FileLogger.logV("Done aborting. Going down..");
            com.umeng.analytics.MobclickAgent.reportError(this, e);
            sendBroadcast(new Intent(LocalVpnService.ERROR)
                    .putExtra(EXTRA_VPN_STATE, 1));
            RemoteVpnSettings.setStartingVpn(false);
        } catch (Exception e) {
            FileLogger.logV("Uh-Oh! Exception throw on Setting Up VPN! Aborting..");
            ExceptionLogger.logException(e);
            disconnect();
            setVpnConnected(false);
            FileLogger.logV("Done aborting. Going down..");
            com.umeng.analytics.MobclickAgent.reportError(this, e);
            sendBroadcast(new Intent(LocalVpnService.ERROR)
                    .putExtra(EXTRA_VPN_STATE, 1));
            RemoteVpnSettings.setStartingVpn(false);
        }

    }

    /**
     * Broadcasts CONF_UPDATE with update_ok set to 1 so receivers can learn that a configuration
     * update finished.
     */
    public void sendUpdateOK() {
        Intent intent = new Intent(LocalVpnService.CONF_UPDATE)
                .putExtra(LocalVpnService.CONF_UPDATE_OK, 1);
        sendBroadcast(intent);
    }

    /**
     * Starts the watchdog only when it exists and has not been started. It then polls isUP through
     * waitForWatchdogStart, up to 10 tries of 500 ms, about 5 s. A timeout is thrown inside the
     * try and only logged, so the method returns normally either way.
     */
    public void startWatchDog() {
        try {
            if (watchdogThread == null || watchdogThread.isAlive()) {
                FileLogger.logV("WatchDog already started!");
            } else {
                watchdogThread.start();
                if (!waitForWatchdogStart()) {
                    throw new Exception("Failed starting the VPN watchdogThread!");
                }
                FileLogger.logV("VPN watchdogThread is up and running");
            }
        } catch (Exception e) {
            FileLogger.logV("Uh-Oh! Exception throw on start watchdog! Aborting..");
            FileLogger.logV("Done aborting. Going down..");
        }
    }

    public static boolean vpnIsRunning() {
        return isRunning;
    }

    /**
     * Shuts down the watchdog's worker threads, terminates it and drops the shared reference, so
     * the next onStartVpn builds a new WatchdogThread; a finished Java thread cannot be started
     * again.
     */
    public void stopWatchDog() {
        if(watchdogThread == null) {
            FileLogger.logV("watchdog is null.");
        } else {
            try {
                watchdogThread.shutDownThreads();
                watchdogThread.terminate();
                watchdogThread = null;
            } catch (Exception e) {
                FileLogger.logV("Uh-Oh! Exception throw on Stop watchdog! Aborting..");
                FileLogger.logV("Done aborting. Going down..");
            }
        }
    }

    /**
     * Broadcast actions sent by this service; listeners for state changes register with the filter
     * from createVpnStateChangeFilter.
     */
    private static final String VPN_STATE_CHANGE = "com.talsafen.sfly.vpn.LocalVpnService.VPN_STATE_CHANGE";
    private static final String ERROR = "com.talsafen.sfly.vpn.LocalVpnService.ERROR";
    private static final String CONF_UPDATE = "com.talsafen.sfly.vpn.LocalVpnService.CONF_UPDATE";
    private static final String CONF_UPDATE_OK = "update_ok";
    /**
     * Carries a VpnState enum on VPN_STATE_CHANGE broadcasts but the int 1 on ERROR and loginerror
     * broadcasts, so receivers must read it by the action.
     */
    private static final String EXTRA_VPN_STATE = "vpn_state";
    private static final String loginerror = "com.talsafen.sfly.vpn.LocalVpnService.loginerror";

    public static IntentFilter createVpnStateChangeFilter() {
        return new IntentFilter(VPN_STATE_CHANGE);
    }

    private static LocalVpnService instance = null;

    /**
     * Returns the instance registered by onCreate, or as a fallback builds one with new; such an
     * object has not gone through onCreate or been started by the system.
     */
    public static LocalVpnService getInstance() {
        if (instance == null) {
            try {
                FileLogger.logV("call new LocalVpnService()");
                instance = new LocalVpnService();
            } catch (Exception e){
                ExceptionLogger.logException(e);
            }
        }
        return instance;
    }

    /**
     * VpnService.prepare returns null once the user has approved this app and a consent intent
     * otherwise; an exception is logged and also yields null here.
     */
    public static Intent getPrepareVpnIntent(Context context) {
        FileLogger.logV("getPrepareVpnIntent is called");
        Intent i = null;
        try {
            i = VpnService.prepare(context);
        } catch (Exception e){
           FileLogger.logV("getPrepareVpnIntent is error");
        }
        return i;
    }

    /**
     * Extra keys shared by sendIntentToVpnWithAction, which writes them, and onStartCommand, which
     * reads most of them back.
     */
    private static final String KEY_IS_VIP = "key_is_vip";
    private static final String KEY_IS_UNLOCK = "key_is_unlock";
    /**
     * Set from each command intent and returned by getSelectedCountry; it is null when the extra
     * was missing.
     */
    public static String mSelectedCountry = "";
    private static final String KEY_SELECT_COUNTRY = "key_select_country";
    private static final String KEY_SEND_TIME = "key_send_time";
    private static final String KEY_DNS_CONFIG = "key_dns_config";
    private static final String KEY_USER_COUNTRY = "key_user_country";
    private static final String KEY_SERVER_CONFIG = "key_server_config";
    private static final String KEY_ROAD_SET = "key_road_set";
    private static final String KEY_CLIENT_IP_LIST = "key_client_ip_list";
    private static final String KEY_VIP_CLIENT_IP_LIST = "key_vip_client_ip_list";
    private static final String KEY_IS_OPEN_AD = "key_is_open_ad";
    private static final String KEY_IS_HIGH_SPEED_DOWNLOAD = "key_is_high_speed_download";
    private static final String KEY_ROUT_DOMAIN = "key_rout_domain";
    private static final String KEY_REGION_DOMAIN = "key_local_region";

    /**
     * Taken from the last command intent or from the binder's setConfig; startDNSThread uses both
     * to pick the lock-packet setting of a new DNS proxy.
     */
    private static boolean mUnlock = false;
    private static boolean mIsVip = false;

    /**
     * Every command sent to the service, stop and SS5 ones included, carries a snapshot of the
     * user status and app preferences, because onStartCommand overwrites VpnPreferences from these
     * extras each time. The send time lets a stop command be dropped when it arrives late.
     */
    private static Intent sendIntentToVpnWithAction(Context context, String action) {
        FileLogger.logV("sendIntentToVpnWithAction() is called: " + action);
        Intent i = new Intent(context, LocalVpnService.class).setAction(action);
        i.putExtra(KEY_IS_VIP, UserSession.getInstance().isVip());
        i.putExtra(KEY_IS_UNLOCK, UserSession.getInstance().isUnlocked());
        i.putExtra(KEY_SEND_TIME, System.currentTimeMillis());

        FileLogger.logI("SettingsManager.getInstance().getSelectedLineCountry() = " + AppPreferences.getInstance().getSelectedLineCountry() + " Location :" +  AppPreferences.getInstance().getSavedUserLocation());
        i.putExtra(KEY_SELECT_COUNTRY, AppPreferences.getInstance().getSelectedLineCountry());
        i.putExtra(KEY_DNS_CONFIG, AppPreferences.getInstance().getDnsConfig());
        i.putExtra(KEY_USER_COUNTRY, AppPreferences.getInstance().getSavedUserLocation());
        i.putExtra(KEY_SERVER_CONFIG,  AppPreferences.getInstance().getServerConfig());
        i.putExtra(KEY_ROAD_SET,  AppPreferences.getInstance().getRoadSet());
        i.putExtra(KEY_CLIENT_IP_LIST,  AppPreferences.getInstance().getClientIpList());
        i.putExtra(KEY_VIP_CLIENT_IP_LIST,  AppPreferences.getInstance().getVipClientIpList());
        i.putExtra(KEY_IS_OPEN_AD, RemoteVpnSettings.isAdOpen());
        i.putExtra(KEY_IS_HIGH_SPEED_DOWNLOAD, AppPreferences.getInstance().isHighSpeedDownload());
        i.putExtra(KEY_ROUT_DOMAIN, AppPreferences.getInstance().getRoutDomain());
        i.putExtra(KEY_REGION_DOMAIN, AppPreferences.getInstance().getRegion());

        // The service is started through the application context rather than the caller's context.
        context.getApplicationContext().startService(i);

        FileLogger.logV("UserStatusManager.getInstance().isVip()=" + UserSession.getInstance().isVip() + ", UserStatusManager.getInstance().isUnlocked()=" + UserSession.getInstance().isUnlocked());
        return i;
    }

    public static Intent sendUpdateNotificationIntent(Context context) {
        return sendIntentToVpnWithAction(context, ACTION_UPDATE_NOTIFICATION);
    }

    /**
     * Returns null and sends nothing when AppUtils reports the VPN already connected; otherwise
     * returns the start intent it sent.
     */
    public static Intent sendVpnStartIntent(Context context) {
        Intent i = null;
        if (AppUtils.isVpnRealConnected()){
            FileLogger.logV("start vpn repeat");
        }else{
            i = sendIntentToVpnWithAction(context, ACTION_VPN_START);
        }
        return i;
    }

    public static void downloadCallback(String url, int idx, int len, int speed, int week_day, int hour_s, int hour_e) {
    }

    public static void sendSS5StartIntent(Context context) {
        sendIntentToVpnWithAction(context, ACTION_SS5_START);
    }

    public static void sendSS5StopIntent(Context context) {
        sendIntentToVpnWithAction(context, ACTION_SS5_STOP);
    }

    public static void sendRestartDNSIntent(Context context) {
        sendIntentToVpnWithAction(context, ACTION_DNS_RESTART);
    }

    public static void sendVpnStopIntent(Context context) {
        sendIntentToVpnWithAction(context, ACTION_VPN_STOP);
    }

    public enum VpnState {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Action strings matched one by one in onStartCommand; unknown actions still update the
     * preferences but trigger nothing.
     */
    private static final String ACTION_VPN_START = "VPN_START";

    private static final String ACTION_SS5_START = "SS5_START";
    private static final String ACTION_SS5_STOP = "SS5_STOP";

    private static final String ACTION_DNS_RESTART = "DNS_RESTART";

    private static final String ACTION_VPN_STOP = "VPN_STOP";

    private static final String ACTION_UPDATE_NOTIFICATION = "UPDATE_NOTIFICATION_ACTION";

    /**
     * Connect and disconnect tasks go through vpnActionsExecutor, and logState writes go through
     * vpnStateExecutor, so the state-store writes do not queue behind the tun setup.
     */
    private static final Executor vpnActionsExecutor = SerialExecutor.createWithDefaultExecutor();
    private static final Executor vpnStateExecutor = SerialExecutor.createWithDefaultExecutor();

    private enum HotspotState {UP, DOWN, UNKNOWN}

    /**
     * Set to UNKNOWN in the constructor and in onCreate; ConnectionDecisions only logs it.
     */
    private HotspotState tetherOrWifiHotspotState;

    private Intent intent_pdnsd = null;
    private Intent intent_ss5 = null;

    @Override // Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            FileLogger.logV("onStartCommand received command with intent null.");
            return START_STICKY;
        }
        String action = intent.getAction();
        FileLogger.logV("onStartCommand received command:" + action);

        // Every non-null command overwrites these flags and the VpnPreferences values below; a
        // missing string extra becomes null and a missing boolean becomes its default.
        mIsVip = intent.getBooleanExtra(KEY_IS_VIP, false);
        isVip = mIsVip;

        mUnlock = intent.getBooleanExtra(KEY_IS_UNLOCK, false);

        mSelectedCountry = intent.getStringExtra(KEY_SELECT_COUNTRY);
        VpnPreferences.getInstance().setSelectedLineCountry(mSelectedCountry);
        VpnPreferences.getInstance().setDnsConfig(intent.getStringExtra(KEY_DNS_CONFIG));
        VpnPreferences.getInstance().setSavedUserLocation(intent.getStringExtra(KEY_USER_COUNTRY));

        FileLogger.logI("SettingsManager.getInstance().getSelectedLineCountry() = " + mSelectedCountry + "  Location :" +  VpnPreferences.getInstance().getSavedUserLocation());

        VpnPreferences.getInstance().setServerConfig(intent.getStringExtra(KEY_SERVER_CONFIG));
        VpnPreferences.getInstance().setRoadSet(intent.getStringExtra(KEY_ROAD_SET));
        VpnPreferences.getInstance().setClientIpList(intent.getStringExtra(KEY_CLIENT_IP_LIST));
        // The ad flag defaults to true when the extra is absent, while the VIP, unlock and
        // high-speed flags default to false.
        VpnPreferences.getInstance().setKeyForAD(intent.getBooleanExtra(KEY_IS_OPEN_AD, true));
        VpnPreferences.getInstance().setHighSpeedDownload(intent.getBooleanExtra(KEY_IS_HIGH_SPEED_DOWNLOAD, false));
        VpnPreferences.getInstance().setRoutDomain(intent.getStringExtra(KEY_ROUT_DOMAIN));
        VpnPreferences.getInstance().setRegion(intent.getStringExtra(KEY_REGION_DOMAIN));

        FileLogger.logV("mIsVip=" + mIsVip + ", mUnlock=" + mUnlock);

        // sendTime is 0 when the extra is missing, so now minus sendTime is huge and a stop
        // without a timestamp is ignored.
        long now, sendTime = intent.getLongExtra(KEY_SEND_TIME, 0);
        if (ACTION_VPN_START.equals(action)) {
            // The user-info request runs on a new thread, off the main thread. An empty ret starts
            // the VPN; any non-empty ret stops it, which also ends the process.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    UserHandler userHandler = new UserHandler();
                    UserStatusToCBean userStatusToCBean = userHandler.getUserInfo();
                    FileLogger.logI("UserHandler token start  " + userStatusToCBean.ret);
                    if (TextUtils.isEmpty(userStatusToCBean.ret)){
                        onStartVpn();
                    } else {
                        onStopVpn();
                    }
                }
            }.start();
        } else if (ACTION_VPN_STOP.equals(action)) {
            now = System.currentTimeMillis();
            FileLogger.logV("VPN_STOP currentTime - sendTime=" + (now - sendTime));
            // Only stops sent within the last 3000 ms are honoured: sent at 10000 and handled at
            // 12500 gives 2500, so the VPN stops; handled at 14000 gives 4000 and the stop is
            // dropped.
            if (now - sendTime <= 3000) {
                onStopVpn();
            }
        } else if (ACTION_SS5_START.equals(action)) {
            onStartSS5();
        } else if (ACTION_SS5_STOP.equals(action)) {
            onStopSS5();
        } else if (ACTION_DNS_RESTART.equals(action)) {
            onRestartDNS();
        } else if (ACTION_UPDATE_NOTIFICATION.equals(action)) {
            getConnectionDecisions().updateApprovalNotificationState();
        }

        return START_STICKY;
    }

    /**
     * Publishes and broadcasts the disconnected state at once, then queues the descriptor close
     * behind any pending connect on the same executor.
     */
    private void disconnect() {
        FileLogger.logV("disconnect() called");
        setVpnConnected(false, true);
        vpnActionsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnectBlocking();
            }
        });
    }

    /**
     * Closing the tun descriptor is what takes the VPN interface down; the disconnected state is
     * published and broadcast again once that is done.
     */
    private void disconnectBlocking() {
        FileLogger.logV("disconnectBlocking Started");

        try {
            FileLogger.logV("Making sure the VPN FD is closed..");
            if (vpnFD != null) {
                vpnFD.close();
                vpnFD = null;
            }
        } catch (IOException e) {
            FileLogger.logV("Failed closing the VPN!");
            ExceptionLogger.logException(e);
        }

        getConnectionDecisions().updateApprovalNotificationState();

        setVpnConnected(false, true);
        FileLogger.logV("LocalVpn service [disconnectBlocking] call setVpnConnected(false)");

        FileLogger.logV("Done");
    }

    /**
     * A new object for every call, so each decision reflects approval, network and registration at
     * that moment.
     */
    private ConnectionDecisions getConnectionDecisions() {
        return new ConnectionDecisions();
    }

    private String getStateDescription() {
        return "stub for getStateDescription()";
    }

    /**
     * Writes the state description to the state store on vpnStateExecutor, leaving the caller's
     * thread free, and logs it right away.
     */
    private void logState() {
        vpnStateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                StateStore.localVpnState(getApplicationContext()).setString(getStateDescription());
            }
        });

        FileLogger.logV("State Description: " + getStateDescription());
    }

    /**
     * Checks only that a watchdog object exists, not that a tun interface is established.
     */
    private boolean isConnected() {
        return watchdogThread != null;
    }

    /**
     * True only when NetworkUtils2 reports a connection and the network type is MOBILE.
     */
    private boolean isMobileNetworkUp() {
        NetworkUtils2 networkUtils = new NetworkUtils2(this);
        return networkUtils.isConnected() &&
                networkUtils.getNetworkInfo() == NetworkType.MOBILE;
    }

    /**
     * Approved means prepare returned null. Unlike getPrepareVpnIntent, an exception here counts
     * as not approved, because approved stays false.
     */
    public static boolean isVpnApproved(Context context) {
        FileLogger.logV("isVpnApproved() is called");
        boolean approved = false;
        try {
            approved = prepare(context) == null;
        } catch (Exception e) {
        }
        return approved;
    }

    /**
     * Polls up to 10 times, 500 ms apart, about 5 s, and returns true once the watchdog is gone or
     * no longer up. An interrupted sleep does not count as an attempt.
     */
    private boolean waitForWatchdogStop() {
        if(watchdogThread == null) {
            return true;
        }

        final int MAX_ATTEMPTS = 10;
        final long DELAY_BETWEEN_EACH_ATTEMPT_MSEC = 500;
        for(int i = 0; i < MAX_ATTEMPTS; ) {
            try {
                if (watchdogThread != null && watchdogThread.isUP()) {
                    Thread.sleep(DELAY_BETWEEN_EACH_ATTEMPT_MSEC);
                    i++;
                } else {
                    return true;
                }
            } catch (InterruptedException ignored) {
            }
        }
        return false;
    }

    /**
     * Returns false at once when there is no watchdog. Otherwise it returns true as soon as isUP
     * reports true, or false after 10 sleeps of 500 ms; interrupted sleeps are not counted.
     */
    private boolean waitForWatchdogStart() {
        if(watchdogThread == null) {
            return false;
        }

        final int MAX_ATTEMPTS = 10;
        final long DELAY_BETWEEN_EACH_ATTEMPT_MSEC = 500;
        for(int i = 0; i < MAX_ATTEMPTS; ) {
            try {
                if (watchdogThread != null && watchdogThread.isUP()) {
                    return true;
                } else {
                    Thread.sleep(DELAY_BETWEEN_EACH_ATTEMPT_MSEC);
                    i++;
                }
            } catch (InterruptedException ignored) {
            }
        }
        return false;
    }

    /**
     * Binder handed out by onBind, through which other components read the SS5 state and push
     * flags and configuration updates.
     */
    private class VpnBinder extends VpnAidlInterface.Stub {

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            FileLogger.logV("onTransact called , code=" + code);
            // This transaction code is handled before AIDL dispatch: it only clears the starting
            // flag and reports the call as handled.
            if (code == 0xffffff){
                RemoteVpnSettings.setStartingVpn(false);
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public boolean isPcSpeedOn() {
            return LocalVpnService.isSS5Running;
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
                               double aDouble, String aString) {
        }

        /**
         * Updates the flags used the next time a DNS proxy is created, not the running one. SS5 is
         * started only on a false-to-true change and is never stopped from here.
         */
        @Override
        public void setConfig(boolean unlock, boolean isVip, boolean ss5Running) {
            mIsVip = isVip;
            mUnlock = unlock;
            FileLogger.logV("LocalVpnService setConfig() is called. mIsVip = " + mIsVip + ", mUnlock=" + mUnlock +", isSS5Running="+ isSS5Running);
            if (!LocalVpnService.isSS5Running && ss5Running) {
                onStartSS5();
            }
        }

        /**
         * Both update calls forward to the ConfigManager singleton so network-control and per-app
         * route settings are rebuilt in this process.
         */
        @Override
        public void updateNetControlApps() {
            ConfigManager.getInstance().resetNetControl();
            FileLogger.logV("Call ConfMgr.getInstance().resetNetControl()");
        }


        @Override
        public void updateRouteApps() {
            ConfigManager.getInstance().initOrUpdateAppRouteMap();
            FileLogger.logV("Call ConfMgr.getInstance().initOrUpdateAppRouteMap()");
        }

    }

    /**
     * Cached in onCreate the first time the service is created.
     */
    private static ConfigManager confMgr = null;

    @Override // VpnService
    public IBinder onBind(Intent intent) {
        FileLogger.logV("LocalVpnService onBind() called, mIsVip = " + mIsVip + ", mUnlock=" + mUnlock);
        return new VpnBinder();
    }


    public static String uuid = null;
    public static String mac = null;
    @Override // Service
    public void onCreate() {
        FileLogger.logV("LocalVpnService.onCreate() called");

        if (confMgr == null) {
            confMgr = ConfigManager.getInstance();
        }

        configure(this);

        tetherOrWifiHotspotState = HotspotState.UNKNOWN;
        setVpnConnected(false, false);
        RemoteVpnSettings.setPcSpeed(false);
        RemoteVpnSettings.setStartingVpn(false);
        FileLogger.logV("LocalVpn service [onCreate] call setVpnConnected(false)");

        FileLogger.logV("onCreate() finished");

        // Removing pending messages first leaves at most one scheduled check.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 60 * 1000);

        isSS5Running = false;
    }

    @Override
    public void onConnectedToMobile() {
    }

    @Override
    public void onConnectedToTetheringOrHotspot() {
    }

    @Override
    public void onConnectedToWifi() {
    }

    @Override
    public void onNotConnectedToMobile() {
    }

    @Override
    public void onNotConnectedToTetheringOrHotspot() {
    }

    @Override
    public void onNotConnectedToWifi() {
    }

    @Override // VpnService
    public void onRevoke() {
        FileLogger.logV("Revoke!");
        super.onRevoke();

        onStopVpn();

        FileLogger.logV("VPN Revoke completed successfully!");
    }

    @Override // Service
    public void onDestroy() {
        FileLogger.logV("onDestroy - disconnecting the VPN");
        onStopSS5();
        stopDNSThread();
    }

    /**
     * Protecting a socket lets its traffic bypass the VPN routes, so proxy connections do not loop
     * back into the tun interface. It goes through getInstance, so it acts on whichever object
     * that returns.
     */
    public static boolean protectSocket(int socket) {
        boolean ret = getInstance().protect(socket);
        if(!ret) {
            FileLogger.logV("Why this happened? protectSocket fd:" + socket + ",ret:" + ret);
        }
        return ret;
    }

    public static String getSelectedCountry(){
        FileLogger.logI("mSelectedCountry=" + mSelectedCountry);
        return mSelectedCountry;
    }

    /**
     * Scans the running services reported by ActivityManager and matches the full class name
     * given.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            FileLogger.logV("service:" + service.service.getClassName());
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean protectSocket(Socket socket) {
        return getInstance().protect(socket);
    }

    /**
     * Picks preroute.conf.cn under the app files directory only when the saved location is exactly
     * "CN"; any other value, null included, gives preroute.conf.ncn.
     */
    public static String getPreroutePath(){
        if ("CN".equals(VpnPreferences.getInstance().getSavedUserLocation())){
            return  SFlyApplication.getInstance().getAppContext().getFilesDir().toString()+"/preroute.conf.cn";

        } else {
            return SFlyApplication.getInstance().getAppContext().getFilesDir().toString()+"/preroute.conf.ncn";
        }
    }

    /**
     * When connected, sends a stop and then, after a 3000 ms sleep on a new thread, a start, so
     * the caller is not blocked; when not connected it only sends the start.
     */
    public static void restartVpn(final Context context) {
        if (isVpnConnected(context)) {
            sendVpnStopIntent(context);

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendVpnStartIntent(context);
                }
            }.start();

        } else {
            sendVpnStartIntent(context);
        }
    }

    /**
     * A stop followed by a start creates a new DnsProxy, which picks up the current mUnlock and
     * mIsVip flags.
     */
    public void onRestartDNS() {
        FileLogger.logV("Restart pdnsd");

        stopDNSThread();
        startDNSThread();
    }

    /**
     * Runs on the user-check thread from onStartCommand. Order matters: the DNS proxy is
     * restarted, then the watchdog threads are started, then ConnectionDecisions may queue the tun
     * setup. The starting flag makes a second start request return early while a setup is in
     * progress.
     */
    private void onStartVpn() {
        if (RemoteVpnSettings.isStartingVpn()) {
            FileLogger.logV("VPN starting, do not need start again");
            return;
        } else {
            FileLogger.logV("Starting VPN start");
            isRunning = true;
            stopDNSThread();
            startDNSThread();
            // An existing watchdog is reused; stopWatchDog is what clears it so a new one gets
            // built.
            if (watchdogThread == null) {
                watchdogThread = new WatchdogThread(LocalVpnService.this);
            }
            watchdogThread.startThreads();
            getConnectionDecisions().possiblyConnectOrRestartConnection("onStartVpn");
            FileLogger.logV("Starting VPN done");
        }
    }

    /**
     * Debuggable builds return a fixed string. Otherwise each signing certificate is hashed with
     * the "SHA" digest and formatted as uppercase hex pairs joined by colons. With several
     * signatures the last one wins, and any error returns an empty string.
     */
    public static String getKeyHash() {
        if (AppUtils.isApkDebugable()) {
            return "31:DC:C0:DB:69:DA:02:13:6B:7E:7C:70:F7:FE:2D:1B:B0:00:94:CF";
        }

        Context context = SFlyApplication.getInstance().getAppContext();
        String packageName = SFlyApplication.getInstance().getPackageName();

        String hash = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] sigs = pInfo.signatures;
            for (Signature sig : sigs) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                byte[] digest = md.digest();
                StringBuilder sb = new StringBuilder();
                for (int i = 0, len = digest.length; i < len; i++) {
                    // Masking with 0xff keeps negative bytes positive: byte -13 gives "f3",
                    // written as "F3:" or as "F3" when it is the final byte; byte 10 gives "a",
                    // padded to "0A:".
                    String n = Integer.toHexString(0xff & digest[i]);
                    if (n.length() == 1) {
                        sb.append("0" + (n.toUpperCase()) + ":");
                    } else {
                        if (i < len - 1) {
                            sb.append(n.toUpperCase() + ":");
                        } else {
                            sb.append(n.toUpperCase());
                        }
                    }
                }
                hash = sb.toString();
            }
        } catch (Exception e) {
            hash = "";
        }

        return hash;
    }

    /**
     * Static, so the SS5 proxy thread is shared by every instance of the service.
     */
    private static SS5Proxy mSS5Thread;

    /**
     * After startSS5Thread runs, the running flag is set to true again here.
     */
    private void onStartSS5() {
        FileLogger.logV("Starting SS5");

        startSS5Thread();
        isSS5Running = true;
        FileLogger.logV("isSS5Running = " + isSS5Running);
    }

    private void onStopSS5() {
        FileLogger.logV("Starting SS5");
        stopSS5Thread();
    }

    /**
     * Teardown order: the running flag is cleared, the disconnect is queued, then the watchdog,
     * DNS and SS5 threads are stopped. The analytics agent is told before the app's own process is
     * killed, so all in-memory state, static fields included, is gone afterwards.
     */
    public void onStopVpn() {
        FileLogger.logV("Disconnecting VPN");
        isRunning = false;
        disconnect();
        stopWatchDog();
        stopDNSThread();
        stopSS5Thread();
        com.umeng.analytics.MobclickAgent.onKillProcess(this);
        FileLogger.logV("call android.os.Process.killProcess(android.os.Process.myPid())");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Creates the proxy lazily; an IOException leaves it null and is only printed. A thread that
     * is already alive is not started twice, and the PC-speed flag in RemoteVpnSettings is set to
     * true in every case.
     */
    private void startSS5Thread() {
        if (mSS5Thread == null) {
            try {
                FileLogger.logV("new SS5Proxy");
                mSS5Thread = new SS5Proxy(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(mSS5Thread != null && !mSS5Thread.isAlive()) {
            FileLogger.logV("mSS5Thread.start()");
            mSS5Thread.start();
            isSS5Running = true;
            FileLogger.logV("isSS5Running = " + isSS5Running);
            FileLogger.logV("testFlag = true");
        } else {
            if (mSS5Thread==null){
                FileLogger.logV("[mSS5Thread.start() fail] mSS5Thread is null");
            } else if (mSS5Thread.isAlive()){
                FileLogger.logV("[mSS5Thread.start() fail] mSS5Thread is Alive");
            }
        }

        RemoteVpnSettings.setPcSpeed(true);
    }

    /**
     * Terminates and drops the proxy so the next start builds a new one, then clears the published
     * PC-speed flag and the running flag.
     */
    private void stopSS5Thread() {
        if (mSS5Thread != null) {
            mSS5Thread.terminate();
            mSS5Thread = null;
            RemoteVpnSettings.setPcSpeed(false);
            isSS5Running = false;
            FileLogger.logV("isSS5Running = " + isSS5Running);
        }
    }

    /**
     * The lock-packet setting is chosen only when a new proxy is created: unlocked and VIP
     * together call delLockPkt, and any other combination calls addLockPkt. The proxy is then
     * started only if it is not alive.
     */
    private void startDNSThread() {
        if (mDnsProxyThread == null) {
            if((mUnlock && mIsVip)) {
                ConfigManager.getInstance().proxyManager.delLockPkt();
            } else {
                ConfigManager.getInstance().proxyManager.addLockPkt();
            }
            FileLogger.logV("LocalVpnService startDNSThread() called, new DnsProxy , mIsVip = " + mIsVip + ", mUnlock=" + mUnlock);
            mDnsProxyThread = new DnsProxy(LocalVpnService.this);
        }

        if (mDnsProxyThread != null && !mDnsProxyThread.isAlive()) {
            mDnsProxyThread.start();
        }
    }

    /**
     * Terminates the proxy and drops it, so a later startDNSThread builds a new one with the
     * current flags.
     */
    private void stopDNSThread() {
        if (mDnsProxyThread != null) {
            mDnsProxyThread.terminate();
            mDnsProxyThread = null;
        }
    }

    /**
     * The context is not used; the answer comes only from the flag stored in RemoteVpnSettings.
     */
    public static boolean isVpnConnected(Context context) {
        return RemoteVpnSettings.isVpnConnected();
    }

    public void setVpnConnected(boolean vpnConnected) {
        setVpnConnected(vpnConnected, true);
    }

    /**
     * Always stores the flag in RemoteVpnSettings; the broadcast is optional, which lets onCreate
     * reset the state quietly.
     */
    public void setVpnConnected(boolean vpnConnected, boolean broadcast) {
        RemoteVpnSettings.setVpnConnected(vpnConnected);
        VpnState vpnState = vpnConnected ? VpnState.CONNECTED : VpnState.DISCONNECTED;
        if (broadcast) {
            sendBroadcast(new Intent(VPN_STATE_CHANGE)
                    .putExtra(EXTRA_VPN_STATE, vpnState));
            FileLogger.logV("broadcast intent, action=(VPN_STATE_CHANGE), vpnState=" + vpnState);
        }
    }

    /**
     * Takes a snapshot at construction of whether to connect; the methods below act on that
     * snapshot.
     */
    private class ConnectionDecisions {

        private final boolean wifiAllowed;
        private final boolean connectAllowed;
        private final boolean approvalRequestAllowed;

        public ConnectionDecisions() {
            boolean connectAllowed;
            boolean approvalRequestAllowed;
            boolean wifiAllowed;
            logState();

            boolean connected = isConnected();
            FileLogger.logV("isConnected=" + connected);

            boolean vpnApproved = isVpnApproved(LocalVpnService.this);
            FileLogger.logV("isVpnApproved=" + vpnApproved);

            boolean mobileUp = isMobileNetworkUp();
            FileLogger.logV("isMobileNetworkUp=" + mobileUp);
            FileLogger.logV("tetherOrWifiHotspotState=" + String.valueOf(tetherOrWifiHotspotState));

            if (tetherOrWifiHotspotState == HotspotState.UP) {
            }
            // the Wi-Fi setting is read, but Wi-Fi is always allowed
            AppSettings.getInstance().shouldActiveOnWifi();
            wifiAllowed = true;

            boolean registered = AppSettings.getInstance().isRegistered();
            FileLogger.logV("isRegistered=" + registered);

            // With wifiAllowed fixed to true, connecting needs VPN approval and registration:
            // approved but unregistered gives false, and both true gives true.
            connectAllowed = (vpnApproved && wifiAllowed && registered);

            // With wifiAllowed true, this is true only when the VPN is not approved.
            approvalRequestAllowed = (vpnApproved || !wifiAllowed) ? false : true;

            this.connectAllowed = connectAllowed;
            this.approvalRequestAllowed = approvalRequestAllowed;
            this.wifiAllowed = wifiAllowed;
        }

        private void connectForReason(String reason) {
            FileLogger.logV("connecting VPN, reason: %s" + reason);
            connect();
        }

        public void updateApprovalNotificationState() {
        }

        /**
         * Queues a connect only when RemoteVpnSettings reports disconnected and the snapshot
         * allows it.
         */
        public void possiblyConnect(String reason) {
            if (!isVpnConnected(LocalVpnService.this)) {
                if(connectAllowed) {
                    connectForReason(reason);
                }
            }
            updateApprovalNotificationState();
        }

        /**
         * An allowed connect is queued without checking the current state, because connect
         * re-checks it on the executor. If connecting is not allowed and RemoteVpnSettings reports
         * connected, the VPN is disconnected.
         */
        public void possiblyConnectOrRestartConnection(String reason) {
            if(connectAllowed) {
                connectForReason(reason);
            } else {
                boolean vpnConnected = LocalVpnService.isVpnConnected(LocalVpnService.this);
                FileLogger.logV("vpnConnected=" + vpnConnected);
                if (vpnConnected) {
                    FileLogger.logV("possiblyConnectOrRestartConnection(): Should NOT connect VPN, disconnecting the VPN..");
                    disconnect();
                }
            }
            updateApprovalNotificationState();
        }

    }

    /**
     * Created when the service object is built, so its messages are handled on the thread that
     * built it. The user-info request runs on a new worker thread, which schedules the next check
     * itself.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    UserHandler userHandler = new UserHandler();
                    UserStatusToCBean user = userHandler.getUserInfo();
                    FileLogger.logI("UserHandler token start  " + user.ret + "  " + user.vipLife + "  " + user.uuidLife);
                    // With an empty ret, a vipLife and a uuidLife both at 0 or below stop the VPN
                    // and end the process; for example 0 and -1 stop it, while 0 and 5 keep it
                    // running.
                    if (TextUtils.isEmpty(user.ret)) {
                        if (user.vipLife <= 0 && user.uuidLife <= 0){
                            onStopVpn();
                        }
                    } else {
                        if (user.ret.equals(TOKEN_INVALID_CODE)) {
                            sendBroadcast(new Intent(loginerror).putExtra(EXTRA_VPN_STATE, 1));
                        }
                    }

                    // The next check is set 60 s after this one finishes, and any earlier pending
                    // message is dropped first.
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 60 * 1000);

                }
            }.start();

        }
    };

    /**
     * The int overload of Toast.makeText treats msg.what as a string resource id, and returning
     * true marks the message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg != null) {
            Toast.makeText(this, msg.what, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
