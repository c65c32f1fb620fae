/*
 * Runs the launch screen: once the three permissions checked in loadArguments are granted, it
 * fires location, DNS, promotion and user-status requests and starts reading the app list in the
 * background. Each network listener stores its result in preferences or the session and, where it
 * decides the route, posts a numbered message to the shared handler. The handler turns messages 1,
 * 3 and 4 into the main screen or region selection. The finished flag lets only the first of those
 * routes run. The stored first-use flag picks region selection on a first launch and the main
 * screen afterwards.
 */
package com.talsafen.sfly.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.analysys.BootService;
import com.talsafen.sfly.callback.JsonResultListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.callback.UserStatusListener;
import com.talsafen.sfly.data.bean.AppConfigBean;
import com.talsafen.sfly.data.bean.SelfRoadAppBean;
import com.talsafen.sfly.data.bean.UserStatusBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.AppToJniHandler;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserHandler;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.ServerApi;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Launch screen that fetches location, DNS, promotion and user status, then routes to the guide,
 * region selection or main screen. Which route wins depends on which message reaches the handler
 * first; the finished flag stops a second route from firing.
 */
public class SplashActivity extends BaseActivity implements ResultCallback<UserStatusBean> {
    /**
     * Set at the end of onCreate; route 1 will not leave this screen until 5000 ms after it.
     */
    long startTime;
    /**
     * Holds the stored first-use flag as read during this run; while it is true, a user-status
     * result does not hurry route 1.
     */
    boolean firstUse = false;
    /**
     * Set only when a user-status result arrives with code 10008; until then route 1 waits in 2000
     * ms steps.
     */
    boolean userStatusFetched = false;
    /**
     * Counts the 2000 ms waits route 1 has taken for the user status; it is never reset.
     */
    int finishSelfTimes = 0;
    /**
     * Set by the first route out of messages 1, 3 and 4; the other two then do nothing.
     */
    boolean finished = false;
    /**
     * Filled only when the server offers a DNS config version newer than the stored one; passed on
     * by routes 3 and 4 as the "UP_CONFIG" extra.
     */
    AppConfigBean appConfig;

    /**
     * Listener with empty default callbacks
     */
    class EmptyJsonListener implements ResultCallback<JSONObject> {

        @Override
        public void onSuccess(JSONObject result, int errorCode) {

        }

        @Override
        public void onFail(VolleyError error, String ret, int errorCode) {
        }
    }

    /**
     * Login state is read once, when the activity is built; results come back to this activity's
     * own onSuccess and onFail.
     */
    private UserStatusListener userStatusCallback = new UserStatusListener(this, UserSession.getInstance().isLoginStatus());

    /**
     * Message codes: 1 is the timed fallback to the main screen, 2 shows a server error, 3 is the
     * main screen after a known location, 4 is region selection, and 100002 is the guide.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (!finished) {
                        // Trace with no status: the first message 1 arrives at once and waits 2000
                        // ms (count 1), waits once more (count 2), then falls through to the
                        // elapsed-time check at about 4000 ms.
                        if (!userStatusFetched && finishSelfTimes <= 1) {
                            handler.sendEmptyMessageDelayed(1, 2000L);
                            finishSelfTimes++;
                            return;
                        }
                        // Even with the status in hand, this route re-posts itself every 200 ms
                        // until 5000 ms have passed since onCreate.
                        long time = System.currentTimeMillis() - startTime;
                        if (time < 5000L) {
                            handler.sendEmptyMessageDelayed(1, 200L);
                            FileLogger.logV("getUserStatus = " + userStatusFetched + ", mFinishSelfTimes=" + finishSelfTimes);
                            return;
                        }
                        // Set before starting the next screen so a message 3 or 4 arriving later
                        // is ignored.
                        finished = true;
                        firstUse =  isFirstUse();
                        // Unlike routes 3 and 4, this intent carries no "UP_CONFIG" extra.
                        Intent it = new Intent(SplashActivity.this, MainActivity.class);
                        FileLogger.logV("start MainActivity");
                        startActivity(it);
                        SplashActivity.this.finish();
                    }
                    break;
                case 2:
                    if (msg.obj != null) {
                        // The payload, when present, is a boxed server error code that ServerApi
                        // turns into the toast text.
                        int errorCode = (Integer) msg.obj;
                        String errorMsg = ServerApi.getErrorMsg(errorCode);
                        Toast.makeText(SplashActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 3:
                    if (!finished) {
                        FileLogger.logV("start MainActivity1");
                        finished = true;
                        // Drops any pending timed message 1; the finished flag would block it
                        // anyway.
                        handler.removeMessages(1);
                        Intent intent = new Intent(SplashActivity.this,
                                MainActivity.class);
                        if (appConfig != null) {
                            intent.putExtra("UP_CONFIG", appConfig);
                        }
                        SplashActivity.this.startActivity(intent);
                        saveFirstUse(false);
                        SplashActivity.this.finish();
                    }
                    break;
                // Route taken on the first launch once the region is known, unless another route
                // already fired.
                case 4:
                    if (!finished) {
                        finished = true;
                        Intent regionIntent = new Intent(SplashActivity.this, SelectRegionActivity.class);
                        if (appConfig != null) {
                            regionIntent.putExtra("UP_CONFIG", appConfig);
                        }
                        SplashActivity.this.startActivity(regionIntent);
                        saveFirstUse(false);
                        SplashActivity.this.finish();
                    }
                    break;

                // Does not check or set the finished flag, unlike routes 1, 3 and 4.
                case 100002:
                    Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
                    SplashActivity.this.startActivity(intent);
                    SplashActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Default "NCN"; it stays at the previous value when the server sends an empty location.
     */
    String userLocation = "NCN";
    String[] chineseRegionKeywords = {"中国", "香港", "台湾", "澳门"};
    /**
     * Handles the location reply: it classifies the region, saves location and server config,
     * checks for a newer DNS config, and then chooses the next step from the first-use flag.
     */
    EmptyJsonListener locationListener = new EmptyJsonListener() {
        public void onSuccess(JSONObject result, int errorCode) {
            if (result != null) {
                FileLogger.logI("Location get:" + result.toString());
                String location = result.optString("location");
                if (!TextUtils.isEmpty(location)) {
                    // Example: a location holding the first keyword and none of the other three
                    // gives "CN"; one holding the first and second keywords gives "NCN".
                    if (location.contains(chineseRegionKeywords[0])
                            && (!(location.contains(chineseRegionKeywords[1]) || location.contains(chineseRegionKeywords[2]) || location.contains(chineseRegionKeywords[3])))) {
                        userLocation = "CN";
                    } else {

                        userLocation = "NCN";
                    }
                }
                // These values are saved even when the location was empty, in which case
                // userLocation keeps its earlier value.
                AppPreferences.getInstance().setUserLocation(userLocation);
                RemoteVpnSettings.setLocation(location);
                RemoteVpnSettings.setSavedUserLocation(userLocation);
                AppPreferences.getInstance().setSavedUserLocation(userLocation);
                AppPreferences.getInstance().setHaveLocation(true);
                AppPreferences.getInstance().setServerConfig(result.toString());
                String route_domain = result.optString("route_domain");
                AppPreferences.getInstance().setRoutDomain(route_domain);
                // Reads version, url and md5 from the nested "pdnsd" object of the reply.
                JSONObject pdnsdObject = result.optJSONObject("pdnsd");
                String pdnsd = result.optString("pdnsd");//dns config
                int version = pdnsdObject.optInt("version");
                String gfw_txt_url = pdnsdObject.optString("url");
                String md5 = pdnsdObject.optString("md5");
                FileLogger.logI("updateconfig clude config version = " + version + "  gfw_txt_url = " + gfw_txt_url);
                // Example: stored version 3 and server version 4 builds the config; server version
                // 3 leaves appConfig null.
                if (version > RemoteVpnSettings.getDNSConfigVersion()) {
                    FileLogger.logI("updateconfig clude config version = " + version + "gfw_txt_url = " + gfw_txt_url);
                    AppConfigBean appConfigBean = new AppConfigBean();
                    appConfigBean.setMd5(md5);
                    appConfigBean.setUrl(gfw_txt_url);
                    appConfigBean.setVersion(version);
                    appConfig = appConfigBean;
                }

                // On the first launch the region is fetched and message 4 follows; otherwise
                // message 3 goes out now and cancels the timed route.
                firstUse = isFirstUse();
                if (firstUse) {
                    SflyApi.getRegionConfig(regionListener);
                } else {

                    handler.removeMessages(1);
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
                // 设置首次使用标识为已使用过
                saveFirstUse(false);
            }
        }

        @Override
        public void onFail(VolleyError error, String ret, int errorCode) {
            // On failure, a first launch still asks for the region; otherwise nothing is posted,
            // so the timed message 1 decides the route.
            firstUse = isFirstUse();
            if (firstUse) {
                SflyApi.getRegionConfig(regionListener);
            }
            // 设置首次使用标识为已使用过
            saveFirstUse(false);
        }
    };

    /**
     * Stores the server's region in the session, then replaces any pending timed route with
     * message 4.
     */
    JsonResultListener regionListener = new JsonResultListener(new EmptyJsonListener() {
        public void onSuccess(JSONObject result, int errorCode) {
            super.onSuccess(result, errorCode);
            String region = result.optString("region");
            UserSession.getInstance().setRegion(region);
            handler.removeMessages(1);
            Message msg = handler.obtainMessage();
            msg.what = 4;
            handler.sendMessage(msg);
        }

        public void onFail(VolleyError error, String ret, int errorCode) {
            super.onFail(error, ret, errorCode);
        }
    });

    JsonResultListener locationCallback = new JsonResultListener(locationListener);

    /**
     * Only stores the DNS reply; it never posts to the handler, so it does not affect routing.
     */
    JsonResultListener dnsCallback = new JsonResultListener(new EmptyJsonListener() {
        public void onSuccess(JSONObject result, int errorCode) {
            if (result != null) {
                AppPreferences.getInstance().setDnsConfig(result.toString());
            }
        }

        public void onFail(VolleyError error, String ret, int errorCode) {
        }
    });

    /**
     * Mirrors the "running" field of the promotion reply; false until a reply arrives.
     */
    boolean benefitRunning = false;
    EmptyJsonListener benefitListener = new EmptyJsonListener() {
        public void onSuccess(JSONObject result, int errorCode) {
            super.onSuccess(result, errorCode);
            if (result != null) {
                benefitRunning = result.optBoolean("running");
                long begin_time = result.optLong("begin_time");
                long end_time = result.optLong("end_time");
                // Both times go through AppUtils.getDateByMillsWithoutYear and are joined with a
                // dash into one display range.
                String during = AppUtils.getDateByMillsWithoutYear(begin_time) + "-" + AppUtils.getDateByMillsWithoutYear(end_time);
                FileLogger.logV("running during = "+during);
                AppPreferences.getInstance().setBenefitDuring(during);
                AppPreferences.getInstance().setBenefit(benefitRunning);
                // For a running promotion on a qualifying channel, pending guide and timed
                // messages are cleared and route 1 is restarted 2000 ms from now.
                if(AppPreferences.getInstance().isBenefitDuring()&&AppUtils.isBenefitChannel()){
                    handler.removeMessages(100002);
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 2000L);
                }
            }
        }

        public void onFail(VolleyError error, String ret, int errorCode) {
            super.onFail(error, ret, errorCode);
        }
    };
    JsonResultListener benefitCallback = new JsonResultListener(benefitListener);


    /**
     * commit writes at once and reports success, so a later isFirstUse in the same run sees the
     * new value.
     */
    private void saveFirstUse(boolean stateValue) {
        // 储存第一次使用的状态
        SharedPreferences preferences = getSharedPreferences("JaneDoe", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // 以commit形式写入，可以知道是否一定写入成功
        editor.putBoolean("isFirstUse", stateValue);
        editor.commit();
    }

    /**
     * Returns true when nothing has been stored yet, so a fresh install counts as a first use.
     */
    final boolean isFirstUse() {
        SharedPreferences preferences = getSharedPreferences(
                "JaneDoe", Context.MODE_PRIVATE);
        return preferences.getBoolean("isFirstUse",
                true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finished = false;
        // The chosen country and line are cleared only when no VPN connection is really up.
        if (!AppUtils.isVpnRealConnected()) {
            clearCountrySettings();
        }


        AppToJniHandler.getSDPath();
        // Starts BootService on every launch, before any permission check.
        startService(new Intent(this, BootService.class));
        FileLogger.logV("Splash onCreate");
        // Taken last in onCreate; the 5000 ms minimum in route 1 is counted from here.
        startTime = System.currentTimeMillis();
    }

    @Override
    public boolean isShowTitleView() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10001 matches the request made in loadArguments.
        if (requestCode == 10001) {
            // Rechecks all three permissions and starts the main flow only if every one is now
            // granted; this happens before the answers below are read.
            checkPermissionsAndStart();
            // An interrupted request delivers empty arrays, with no answer to read.
            if (grantResults.length == 0) {
                return;
            }
            // Only the first entry of the answer is inspected; if it was denied, the activity
            // finishes.
            if (permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults + "true");
                } else {
                    finish();
                    FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults + "false");
                }
            } else if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults + "true");
                } else {
                    finish();
                    FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults + "false");
                }
            } else if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults + "true");
                } else {
                    finish();
                    FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults + "false");
                }
            } else if (permissions[0].equals(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults + "true");
                } else {
                    finish();
                    FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults + "false");
                }
            }
        }
        FileLogger.logD("requestCode = " + requestCode + "  permissions = " + permissions + "  grantResults = " + grantResults);
    }

    @Override
    protected void loadArguments(Bundle arguments) {
        // With all three permissions already held, the flow starts at once; otherwise they are
        // requested and the flow waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(SplashActivity.this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SplashActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SplashActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startMainFlow();
        } else {
            ActivityCompat.requestPermissions(SplashActivity.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10001);
        }
    }

    /**
     * 检查权限（需手动检查）
     */
    private void checkPermissionsAndStart() {
        // Runs the same three checks as loadArguments but does not request anything when one is
        // missing.
        if (ContextCompat.checkSelfPermission(SplashActivity.this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SplashActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SplashActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            startMainFlow();
        }
    }


    private void startMainFlow() {
        // Config requests and the message-1 timer start before the user-status request, so routing
        // can begin without a status.
        fetchConfigs();
        // get used status
        FileLogger.logV("send getUserStatus");
        // Logged-in users are queried with UUID and token; otherwise only the UUID is sent.
        if (UserSession.getInstance().isLoginStatus()) {
            new UserHandler().getUserStatus(UserSession.getInstance().getUUID(), UserSession.getInstance().getToken(), userStatusCallback);
        } else { // uuid登陆
            new UserHandler().getUserStatusUUID(UserSession.getInstance().getUUID(), userStatusCallback);
        }
    }

    private void fetchConfigs() {

        // get location and configs
        SflyApi.getLocation(locationCallback);
        // These requests run asynchronously; their listeners fill preferences and post routing
        // messages.
        SflyApi.getDnsConfigs(dnsCallback);
        SflyApi.isRegistBenifit(benefitCallback);

        // Starts route 1's wait loop right away, so the screen closes within a few seconds even if
        // every request fails.
        handler.sendEmptyMessage(1);
        loadAppLists();
    }

    private void loadAppLists(){
        // Builds two app lists off the main thread and stores each in the application object.
        new Thread() {
            @Override
            public void run() {
                super.run();
                ArrayList<SelfRoadAppBean> selfAppList = new ArrayList<SelfRoadAppBean>();
                AppUtils.getAppInfo(0, selfAppList);
                SFlyApplication.getInstance().setRoadAppList(selfAppList);

                ArrayList<SelfRoadAppBean> defaultAppList = new ArrayList<SelfRoadAppBean>();
                AppUtils.getAppInfo(0, defaultAppList);
                SFlyApplication.getInstance().setNetControlAppList(defaultAppList);
            }
        }.start();
    }


    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {
    }


    /**
     * Status data goes to the session field that matches the login mode: the VIP fields for an
     * account, or the UUID lifetime otherwise.
     */
    @Override
    public void onSuccess(UserStatusBean result, int errorCode) {

        if (result != null) {
            if(UserSession.getInstance().isLoginStatus()) {	// 用账号登陆了
                UserSession.getInstance().setIsVip(result.isVip);
                UserSession.getInstance().setVipLife(result.vipLife);
                UserSession.getInstance().setUnlocked(result.isUnlocked);
            } else {
                UserSession.getInstance().setUUIDLife(result.uuidLife);
            }
        }

        // Only code 10008 counts as a finished status fetch; after it, a returning user's route 1
        // runs again at once, still gated by the 5000 ms minimum.
        if (10008 == errorCode) {
            userStatusFetched = true;

            if (!firstUse) {
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            }
            FileLogger.logV("getUserStatus done");
            // A sticky broadcast stays available, so receivers registered later still get the
            // success action.
            this.sendStickyBroadcast(new Intent("com.talsafen.sfly.GET_STATUS_SUCCESE_ACTION"));
        }
    }

    @Override
    public void onFail(VolleyError volleyError, String ret, int errorCode) {
        // An empty ret posts message 2 with no payload, so case 2 shows no toast for it; ret "102"
        // clears the saved login.
        if (TextUtils.isEmpty(ret)) {
            Message msg = handler.obtainMessage(2);
            handler.sendMessage(msg);
        } else if ("102".equals(ret)) {//未登陆
            FileLogger.logV("ret is 102, clear login status");
            UserSession.getInstance().clearLoginStatus();
        }
        // A failure with code 10008 still ends the wait for status, just as in onSuccess.
        if (10008 == errorCode) {
            userStatusFetched = true;
            FileLogger.logV("getUserStatus done , ret=" + ret);
            if (!firstUse) {
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            }
            if ("102".equals(ret)) {
                UserSession.getInstance().clearLoginStatus();
                FileLogger.logV("ret is 102, clear login status");
            }
        }
    }

    // 清空选择的国家及其线路
    private void clearCountrySettings() {
        AppPreferences.getInstance().setSelectedLineCountry("");
        AppPreferences.getInstance().setRoadSet("");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
