/*
 * Runs the screen that turns video ad blocking on and off and lists which of nine known packages
 * are installed. On load, a background thread reads every installed package and collects matches
 * into videoAppList. It reports back through handler messages: code 1 steps a progress counter
 * while blocking is off, and code 3 jumps straight to the running state when it is on and the VPN
 * is already up. Clicking either control saves the new setting and starts or restarts
 * LocalVpnService behind a setup dialog. A 21-second timeout message, the VPN consent result and
 * the VPN state broadcast all close that dialog through message 4.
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
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.data.adapter.AdBlockAppAdapter;
import com.talsafen.sfly.data.adapter.AdBlockNoAppAdapter;
import com.talsafen.sfly.data.bean.AdBlockNoAppModel;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.util.ArrayList;
import java.util.List;

/**
 * Which control is on top and clickable tracks adOpen: adBlockNormalButton while off,
 * adBlockLayout (with the two pressed texts) while on. Every state change flips both clickable
 * flags and calls bringToFront so only the top view takes taps.
 */
public class AdBlockActivity extends BaseActivity implements View.OnClickListener {
    private ImageView animationImage1;
    private ImageView animationImage2;
    private TextView adBlockNormalButton;
    private TextView pressedText1;
    private TextView pressedText2;
    private TextView adBlockStatusText;
    private FrameLayout layoutFrame;
    private View contentLayout;
    private TextView progressText;
    private GridView gridView;
    private View adBlockLayout;
    private TextView statusText;
    /**
     * Non-null only after a scan finds matches; the grid click listener checks it, so taps on the
     * placeholder grid do nothing.
     */
    private AdBlockAppAdapter installedAdapter;
    /**
     * Filled by scanThread and read on the main thread by the handler; it is created in
     * loadArguments before the thread starts, so the thread sees the list.
     */
    private ArrayList<PackageInfo> videoAppList;
    private ArrayList<AdBlockNoAppModel> noAppModels;
    private AdBlockNoAppAdapter noAppAdapter;
    private Activity activity;
    private Dialog vpnDialog;

    private Dialog loginDialog;
    /**
     * Cached copy of RemoteVpnSettings.isAdOpen(); it picks the scan path and the spin speed, and
     * onClick keeps it in step with the stored setting.
     */
    private boolean adOpen;
    private VpnStateReceiver vpnStateReceiver;
    private ErrorReceiver errorReceiver;
    private int scanProgress;
    private ArrayList<PackageInfo> pendingPackages;
    /**
     * Built with no Looper argument on the main thread, so it runs on the main looper and may
     * touch views. Codes: 1 = one package scanned, 3 = scan finished while blocking was already
     * on, 4 = close the VPN setup dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    PackageInfo pkgInfo = (PackageInfo) msg.obj;
                    // arg1 is the percentage from scanThread, (i + 1) * 100 / packages.size(), so
                    // the last package always gives 100.
                    scanProgress = msg.arg1;
                    // Runs for each message whose value is exactly 1. With 250 packages, i = 0 and
                    // 1 give 0, while i = 2 and 3 both give 1, so this block runs twice; it only
                    // hides the button's click and shows the counter.
                    if (1 == scanProgress) {
                        adBlockNormalButton.setClickable(false);
                        progressText.setVisibility(View.VISIBLE);
                        progressText.bringToFront();
                    }
                    progressText.setText(scanProgress + "%");
                    adBlockStatusText
                            .setText(getString(R.string.ad_block_scanning)
                                    + pkgInfo.applicationInfo
                                    .loadLabel(getPackageManager()));
                    // Only the final message decides the grid. The thread adds each match before
                    // sending that package's message, so at 100 the list is complete.
                    if (100 == scanProgress) {
                        // Matches found: the grid shows the installed apps, and tapping one opens
                        // it through the grid's click listener.
                        if (videoAppList.size() > 0) {
                            adBlockStatusText.setText(R.string.suggest_open_ad_block);
                            pressedText1.setVisibility(View.GONE);
                            pressedText2.setVisibility(View.GONE);
                            installedAdapter = new AdBlockAppAdapter(
                                    videoAppList);
                            gridView.setAdapter(installedAdapter);
                        } else {
                            adBlockStatusText
                                    .setText(getString(R.string.only_ad_block_apps));
                            adBlockStatusText.setTextColor(Color.rgb(255, 255, 255));
                            TranslateAnimation animation = new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, -0.1f);
                            animation.setDuration(1000);
                            animation.setRepeatCount(0);
                            animation.setFillAfter(true);// true图片在动画结束后，仍然停留在动画结束的位置上
                            animation.setFillEnabled(true);// 使其可以填充效果从而不回到原地

                            // With nothing installed, the grid shows nine fixed icon and label
                            // entries instead. These use AdBlockNoAppAdapter, so installedAdapter
                            // stays null and grid taps are ignored.
                            noAppModels = new ArrayList<AdBlockNoAppModel>();
                            noAppModels.add(new AdBlockNoAppModel(
                                    R.drawable.adblock_ic_aiqiyi,
                                    getString(R.string.aiqiyi)));
                            noAppModels.add(new AdBlockNoAppModel(
                                    R.drawable.adblock_ic_baidu,
                                    getString(R.string.baidu_shipin)));
                            noAppModels.add(new AdBlockNoAppModel(
                                    R.drawable.adblock_ic_leshi,
                                    getString(R.string.leshi_shipin)));
                            noAppModels.add(new AdBlockNoAppModel(
                                    R.drawable.adblock_ic_mangguo,
                                    getString(R.string.mangguo_tv)));
                            noAppModels.add(new AdBlockNoAppModel(
                                    R.drawable.adblock_ic_souhu,
                                    getString(R.string.souhu_shipin)));
                            noAppModels.add(new AdBlockNoAppModel(
                                    R.drawable.adblock_ic_tengxun,
                                    getString(R.string.tengxun_shipin)));
                            noAppModels.add(new AdBlockNoAppModel(
                                    R.drawable.adblock_ic_youku,
                                    getString(R.string.youku_shipin)));
                            noAppModels.add(new AdBlockNoAppModel(
                                    R.drawable.adblock_ic_pptv,
                                    getString(R.string.pptv_shipin)));
                            noAppModels.add(new AdBlockNoAppModel(
                                    R.drawable.adblock_ic_tudou,
                                    getString(R.string.tudou_shipin)));
                            noAppAdapter = new AdBlockNoAppAdapter(
                                    AdBlockActivity.this, noAppModels);
                            gridView.setAdapter(noAppAdapter);
                        }
                        // After the last message the counter is hidden and the off button is back
                        // on top and clickable again.
                        progressText.setVisibility(View.GONE);
                        adBlockNormalButton.bringToFront();
                        adBlockNormalButton.setClickable(true);
                    }
                    break;
                case 3:
                    // Same grid choice as the end of a normal scan, but the controls go straight
                    // to the on state because blocking is already active.
                    if (videoAppList == null || videoAppList.size() == 0) {
                        adBlockStatusText.setText(R.string.only_ad_block_apps);
                        noAppModels = new ArrayList<AdBlockNoAppModel>();
                        noAppModels.add(new AdBlockNoAppModel(
                                R.drawable.adblock_ic_aiqiyi, getString(R.string.aiqiyi)));
                        noAppModels.add(new AdBlockNoAppModel(
                                R.drawable.adblock_ic_baidu, getString(R.string.baidu_shipin)));
                        noAppModels.add(new AdBlockNoAppModel(
                                R.drawable.adblock_ic_leshi, getString(R.string.leshi_shipin)));
                        noAppModels.add(new AdBlockNoAppModel(
                                R.drawable.adblock_ic_mangguo, getString(R.string.mangguo_tv)));
                        noAppModels.add(new AdBlockNoAppModel(
                                R.drawable.adblock_ic_souhu, getString(R.string.souhu_shipin)));
                        noAppModels.add(new AdBlockNoAppModel(
                                R.drawable.adblock_ic_tengxun, getString(R.string.tengxun_shipin)));
                        noAppModels.add(new AdBlockNoAppModel(
                                R.drawable.adblock_ic_youku, getString(R.string.youku_shipin)));
                        noAppModels.add(new AdBlockNoAppModel(
                                R.drawable.adblock_ic_pptv, getString(R.string.pptv_shipin)));
                        noAppModels.add(new AdBlockNoAppModel(
                                R.drawable.adblock_ic_tudou, getString(R.string.tudou_shipin)));
                        noAppAdapter = new AdBlockNoAppAdapter(AdBlockActivity.this, noAppModels);
                        gridView.setAdapter(noAppAdapter);
                    } else {
                        adBlockStatusText.setText(R.string.ad_blocking_video);
                        installedAdapter = new AdBlockAppAdapter(videoAppList);
                        gridView.setAdapter(installedAdapter);
                    }
                    adBlockNormalButton.setVisibility(View.GONE);
                    pressedText1.setVisibility(View.VISIBLE);
                    pressedText2.setVisibility(View.VISIBLE);
                    pressedText1.setText(getString(R.string.ad_blocking));
                    pressedText2.setText(getString(R.string.ad_blocking_stop));
                    // The animations may not exist yet, since they are only created on the first
                    // window focus. Setting 5000 slows the spin to the running speed.
                    if (rotateAnimation1 != null)
                        rotateAnimation1.setDuration(5000);
                    if (rotateAnimation2 != null)
                        rotateAnimation2.setDuration(5000);
                    break;
                case 4:
                    // Message 4 arrives from the 21-second timeout, a refused consent, or the
                    // CONNECTED broadcast. The toast shows only while vpnStartPending is still
                    // true. On CONNECTED the receiver clears the flag before this queued message
                    // runs, so a successful start closes the dialog without a toast.
                    if (vpnDialog != null && vpnDialog.isShowing()) {
                        vpnDialog.dismiss();
                        if (vpnStartPending) {
                            Toast.makeText(AdBlockActivity.this, R.string.start_vpn_fail,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Makes the icon animations start only once, on the first window focus after loadArguments.
     */
    private boolean needsAnimationStart = false;
    /**
     * Started once from loadArguments. It reads the full installed package list off the main
     * thread and matches each name against the same fixed set of nine.
     */
    private Thread scanThread = new Thread(new Runnable() {
        @Override
        public void run() {
            List<PackageInfo> packages = getPackageManager()
                    .getInstalledPackages(0);
            // When blocking is on and the VPN is truly connected, there is no per-package
            // progress: it collects matches and sends a single message 3.
            if (AdBlockActivity.this.adOpen
                    && AppUtils.isVpnRealConnected()) {
                for (int i = 0; i < packages.size(); i++) {
                    String pkgName = packages.get(i).packageName;
                    if (pkgName.equals("com.tencent.qqlive")
                            || pkgName.equals("com.baidu.video")
                            || pkgName.equals("com.letv.android.client")
                            || pkgName.equals("com.sohu.sohuvideo")
                            || pkgName.equals("com.qiyi.video")
                            || pkgName.equals("com.youku.phone")
                            || pkgName.equals("com.hunantv.imgo.activity")
                            || pkgName.equals("com.pplive.androidphone")
                            || pkgName.equals("com.tudou.android")) {
                        videoAppList.add(packages.get(i));
                    }
                }
                handler.sendEmptyMessage(3);
            } else {
                // Otherwise one message 1 is sent per package, with a 10 ms pause between them so
                // the counter visibly advances. Example: 300 packages take at least 3 seconds.
                for (int i = 0; i < packages.size(); i++) {
                    String pkgName = packages.get(i).packageName;
                    Message msg = Message.obtain();
                    msg.what = 1;
                    int progress = (i + 1) * 100 / packages.size();
                    msg.arg1 = progress;
                    msg.obj = packages.get(i);
                    if (pkgName.equals("com.tencent.qqlive")
                            || pkgName.equals("com.baidu.video")
                            || pkgName.equals("com.letv.android.client")
                            || pkgName.equals("com.sohu.sohuvideo")
                            || pkgName.equals("com.qiyi.video")
                            || pkgName.equals("com.youku.phone")
                            || pkgName.equals("com.hunantv.imgo.activity")
                            || pkgName.equals("com.pplive.androidphone")
                            || pkgName.equals("com.tudou.android")) {
                        // A matching package is added before its progress message is sent, so
                        // the message with 100 finds every match in the list, which decides
                        // which grid is shown.
                        videoAppList.add(packages.get(i));
                    }
                    handler.sendMessage(msg);
                    SystemClock.sleep(10);
                }
                // After the loop the spin is slowed to 5000 ms per turn, the speed used while
                // blocking runs.
                if (rotateAnimation1 != null)
                    rotateAnimation1.setDuration(5000);
                if (rotateAnimation2 != null)
                    rotateAnimation2.setDuration(5000);
            }
        }
    });
    private RotateAnimation rotateAnimation1;
    private RotateAnimation rotateAnimation2;
    /**
     * True from the moment a VPN start is requested until the CONNECTED broadcast arrives; message
     * 4 reads it to decide whether to report failure.
     */
    private boolean vpnStartPending = false;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_ad_block;
    }

    @Override
    protected void initViews() {
        // Views must be bound here before loadArguments, which attaches a listener to
        // adBlockNormalButton and starts the scan that updates these views.
        animationImage1 = findViewById(R.id.adblock_animation_01);
        animationImage2 = findViewById(R.id.adblock_animation_02);
        adBlockNormalButton = findViewById(R.id.adblock_bg_adblock_normal);
        adBlockStatusText = findViewById(R.id.tv_ad_block);
        layoutFrame = findViewById(R.id.fl_layout);
        contentLayout = findViewById(R.id.ll_layout);
        progressText = findViewById(R.id.tv_progress);
        progressText.setVisibility(View.GONE);
        gridView = findViewById(R.id.gv_ad_block);
        adBlockLayout = findViewById(R.id.ll_ad_block);
        adBlockLayout.setOnClickListener(this);
        // Sets the starting layer from the stored setting. When off, the on layer is unclickable
        // and the off button is on top; when on, the reverse.
        if (!RemoteVpnSettings.isAdOpen()) {
            adBlockLayout.setClickable(false);
            adBlockNormalButton.bringToFront();
        } else {
            adBlockLayout.bringToFront();
            adBlockNormalButton.setClickable(false);
        }
        pressedText1 = findViewById(R.id.adblock_bg_adblock_pressed1);
        pressedText2 = findViewById(R.id.adblock_bg_adblock_pressed2);
        pressedText1.setText(getString(R.string.ad_blocking));
        pressedText2.setText(getString(R.string.ad_blocking_stop));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Only the installed-app grid responds. The bounds check guards against a position
                // that the current adapter does not cover.
                if (installedAdapter == null || position < 0 || position >= installedAdapter.getCount()) {
                    return;
                }
                PackageInfo packageInfo = (PackageInfo) installedAdapter.getItem(position);
                if (null != packageInfo) {
                    AppUtils.openOtherAppByPkg(packageInfo.packageName);
                }
            }
        });

        statusText = findViewById(R.id.status_tv);
    }

    @Override
    protected void loadArguments(Bundle savedInstanceState) {
        // Kept as a field so dialog creation and VPN calls in startAdBlockVpn and the receivers
        // use this activity as their context.
        activity = this;
        loginDialog = DialogManager.createLoginDialog(AdBlockActivity.this);
        adOpen = RemoteVpnSettings.isAdOpen();
        videoAppList = new ArrayList<PackageInfo>();
        pendingPackages = new ArrayList<PackageInfo>();
        // adOpen and videoAppList are set before start(), so the thread reads values already
        // assigned.
        scanThread.start();
        adBlockNormalButton.setOnClickListener(this);
        needsAnimationStart = true;

        // These two receivers are registered here and unregistered in onDestroy. They replace the
        // base class receiver, which needsReceiver turns off.
        vpnStateReceiver = new VpnStateReceiver();
        IntentFilter vpnFilter = new IntentFilter();
        vpnFilter.addAction("com.talsafen.sfly.vpn.LocalVpnService.VPN_STATE_CHANGE");
        vpnFilter.addAction("com.talsafen.sfly.GET_STATUS_SUCCESE_ACTION");
        registerReceiver(vpnStateReceiver, vpnFilter);
        errorReceiver = new ErrorReceiver();
        IntentFilter errorFilter = new IntentFilter();
        errorFilter.addAction("com.talsafen.sfly.vpn.LocalVpnService.ERROR");
        registerReceiver(errorReceiver, errorFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 100 comes only from the consent request in startAdBlockVpn. The VPN start
        // is sent once the consent is given; a refusal closes the setup dialog at once.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                LocalVpnService.sendVpnStartIntent(activity);
            } else {
                // Removing the pending 21-second timeout first stops a second message 4 later.
                // vpnStartPending is still true here, so a refusal shows the failure toast.
                handler.removeMessages(4);
                handler.sendEmptyMessage(4);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The scan thread is interrupted so it can stop, before the animations are cancelled and
        // both receivers are unregistered.
        if (null != scanThread) {
            scanThread.interrupt();
        }
        super.onDestroy();
        cancelIconAnimations();
        unregisterReceiver(vpnStateReceiver);
        unregisterReceiver(errorReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Animations are created on focus rather than in loadArguments. The flag stops later focus
        // changes, such as returning from a dialog, from creating new ones.
        if (hasFocus && needsAnimationStart) {
            startRotateAnimations();
            FileLogger.logV("enter onWindowFocusChanged");
            needsAnimationStart = false;
        }
    }

    /**
     * Two icons spin in opposite directions about their own centres, forever, at a constant speed.
     * A turn takes 1000 ms while blocking is off, which covers the scan, and 5000 ms once it is
     * on.
     */
    private void startRotateAnimations() {
        rotateAnimation1 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation2 = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        if (adOpen) {
            rotateAnimation1.setDuration(5000);
            rotateAnimation2.setDuration(5000);
        } else {
            rotateAnimation1.setDuration(1000);
            rotateAnimation2.setDuration(1000);
        }
        rotateAnimation1.setInterpolator(AnimationUtils.loadInterpolator(AdBlockActivity.this,
                android.R.anim.linear_interpolator));
        rotateAnimation2.setInterpolator(AnimationUtils.loadInterpolator(AdBlockActivity.this,
                android.R.anim.linear_interpolator));
        rotateAnimation1.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation2.setRepeatCount(RotateAnimation.INFINITE);
        animationImage1.startAnimation(rotateAnimation1);
        animationImage2.startAnimation(rotateAnimation2);
    }

    /**
     * Null checks are needed because onDestroy can run before the window ever gained focus.
     */
    private void cancelIconAnimations() {
        if (rotateAnimation1 != null)
            rotateAnimation1.cancel();
        if (rotateAnimation2 != null)
            rotateAnimation2.cancel();
    }

    /**
     * Returns false so the base class registers nothing; configureReceiverFilter is therefore left
     * empty, and this activity manages its own receivers.
     */
    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter intentFilter) {

    }

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.InterceptVideoAD);
    }

    @Override
    public boolean isShowTitleView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Turning off: the off button goes back on top, the setting is saved as false, and
            // then the same VPN start or restart path as turning on runs.
            case R.id.ll_ad_block:
                FileLogger.logV("Enter into ll_ad_block clicked!");
                adBlockLayout.setClickable(false);
                adBlockNormalButton.setClickable(true);
                adBlockNormalButton.setVisibility(View.VISIBLE);
                pressedText1.setVisibility(View.GONE);
                pressedText2.setVisibility(View.GONE);
                adBlockNormalButton.bringToFront();
                adBlockStatusText.setText(R.string.suggest_open_ad_block);
                adOpen = false;
                RemoteVpnSettings.setAdOpen(false);
                startAdBlockVpn();
                break;
            case R.id.adblock_bg_adblock_normal:
                FileLogger.logV("Enter into adblock_bg_adblock_normal clicked!");
                // The login dialog appears only when the user is both logged out and has no
                // remaining UUID life. Either one alone lets blocking be turned on.
                if (!UserSession.getInstance().isLoginStatus()
                        && UserSession.getInstance().getUUIDLife() <= 0) {
                    loginDialog.show();
                } else {
                    adBlockNormalButton.setClickable(false);
                    adBlockLayout.setClickable(true);
                    adBlockLayout.setVisibility(View.VISIBLE);
                    adBlockLayout.bringToFront();
                    pressedText1.setVisibility(View.VISIBLE);
                    pressedText2.setVisibility(View.VISIBLE);
                    pressedText1.setText(getString(R.string.ad_blocking));
                    pressedText2.setText(getString(R.string.ad_blocking_stop));
                    adBlockStatusText.setText(R.string.ad_blocking_video);
                    if (rotateAnimation1 != null)
                        rotateAnimation1.setDuration(5000);
                    if (rotateAnimation2 != null)
                        rotateAnimation2.setDuration(5000);
                    // Both the cached flag and the stored setting are updated before the VPN
                    // start, so the service is started after the new value is saved.
                    adOpen = true;
                    RemoteVpnSettings.setAdOpen(true);
                    startAdBlockVpn();
                }
                break;
        }
    }

    /**
     * Reuses one setup dialog and arms a single 21-second timeout; any earlier timeout is removed
     * first, so it always counts from the latest request. A connected VPN is restarted. Otherwise,
     * a non-null prepare intent goes to the consent screen with request code 100, which
     * onActivityResult handles, and a null one sends the start intent directly.
     */
    private void startAdBlockVpn() {
        if (vpnDialog == null) {
            vpnDialog = DialogManager.getInstance().genDialog(activity,
                    activity.getString(R.string.setInterceptAD));
        }
        vpnDialog.show();
        handler.removeMessages(4);
        handler.sendEmptyMessageDelayed(4, 21 * 1000);
        vpnStartPending = true;
        if (LocalVpnService.isVpnConnected(activity)) {
            LocalVpnService.restartVpn(activity);
        } else {
            Intent intent = LocalVpnService.getPrepareVpnIntent(activity);
            if (intent != null) {
                activity.startActivityForResult(intent, 100);
            } else {
                LocalVpnService.sendVpnStartIntent(activity);
            }
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. The message 4 it queues
     * is therefore handled after vpnStartPending has been set to false.
     */
    private class VpnStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;

            if ("com.talsafen.sfly.vpn.LocalVpnService.VPN_STATE_CHANGE".equals(action)) {
                LocalVpnService.VpnState vpnState = (LocalVpnService.VpnState) intent
                        .getSerializableExtra("vpn_state");
                // Only CONNECTED ends the setup. DISCONNECTED and the status action are just
                // logged, so the dialog then waits for the timeout.
                if (LocalVpnService.VpnState.CONNECTED == vpnState) {
                    handler.removeMessages(4);
                    handler.sendEmptyMessage(4);
                    vpnStartPending = false;
                    FileLogger.logV("Receive VPN_STATE_CHANGE CONNECTED");
                } else if (LocalVpnService.VpnState.DISCONNECTED == vpnState) {
                    FileLogger.logV("Receive VPN_STATE_CHANGE DISCONNECTED");
                }
            } else if ("com.talsafen.sfly.GET_STATUS_SUCCESE_ACTION".equals(action)) {
                FileLogger.logV("receive com.talsafen.sfly.GET_STATUS_SUCCESE_ACTION");
            }
        }

    }

    /**
     * Each error broadcast builds and shows a new alert; the positive button has an empty
     * listener, so pressing it only closes the dialog.
     */
    private class ErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setTitle(getString(R.string.activity_44_bug_title));
            alertBuilder.setMessage(getString(R.string.activity_44_bug_info));
            alertBuilder.setPositiveButton(getString(R.string.activity_44_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
            alertBuilder.show();
        }

    }
}
