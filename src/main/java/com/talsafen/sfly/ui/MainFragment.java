/*
 * Drives the home screen of a VPN client: a speed button and a grid of feature tiles whose badges
 * and icons show stored settings and whether the VPN is connected. onCreateView reads VIP status
 * and builds the login dialog, then initView binds every tile, sizes it from the visible screen
 * height and ends with refreshStatusViews. A global layout listener reruns initView whenever the
 * visible height changes. The speed button calls back through SpeedButtonCallback to repaint
 * tiles, show a progress dialog that a handler message closes 21 seconds later, or replay the
 * request-code-100 result path. Tile clicks open feature screens or, when the user is neither
 * logged in nor has UUID life left, show the login dialog.
 */
package com.talsafen.sfly.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.callback.NoOpJsonListener;
import com.talsafen.sfly.callback.SpeedButtonCallback;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DialogManager;
import com.talsafen.sfly.utils.ScreenInfo;
import com.talsafen.sfly.utils.TitleBarUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.vpn.LocalVpnService;
import com.talsafen.sfly.widget.RedDotTextView;
import com.talsafen.sfly.widget.SpeedButton;
import com.talsafen.sfly.widget.MoreFuncPopup;

public class MainFragment extends Fragment implements View.OnClickListener, SpeedButtonCallback {
    /**
     * Set in onCreateView to the host activity; initView, refreshStatusViews and updateVipStatus
     * resolve colors through it, so they fail if called before onCreateView has run.
     */
    public static Activity currentActivity = null;

    /**
     * Static, so shared by every instance; set back to true when uiHandler receives message 0.
     */
    public static boolean processDialogAllowed = true;

    /**
     * Public so the host can reach it; a click records that the menu was used and changes its red
     * dot.
     */
    public RedDotTextView menuButton;

    public ImageButton shareButton;

    private LinearLayout upLine;

    private SpeedButton speedButton;

    private TextView lineNameText;

    private MoreFuncPopup moreFuncDialog;

    private boolean roadSetFlag = false;

    /**
     * Copy of RemoteVpnSettings.isAdOpen() from the last refresh or speed-button click;
     * onDestroyView writes it back to RemoteVpnSettings.
     */
    private boolean adOpen = false;

    /**
     * Cached by refreshStatusViews only; onSpeedButtonClicked reuses this cached value rather than
     * rereading the setting.
     */
    private boolean autoRouteOn = false;

    /**
     * Cached from AppPreferences.isNetControl() in refreshStatusViews and reused as-is by
     * onSpeedButtonClicked.
     */
    private boolean netControlOn = false;

    /**
     * Read from UserSession in initVipAndLoginDialog and overwritten by updateVipStatus; initView
     * paints the VIP tile from it.
     */
    private boolean isVip = false;

    private boolean loggedOutFlag = false;

    /**
     * Indexed by tile: 0 PC acceleration, 1 ad block, 2 route selection, 3 network control, 4 VIP
     * priority; iconsOn must keep the same order and length.
     */
    private final int[] iconsOff = new int[]{
            R.drawable.home_computer_off, R.drawable.home_adblock_off,
            R.drawable.home_link_off, R.drawable.home_web_off,
            R.drawable.home_vip_off};

    private final int[] iconsOn = new int[]{
            R.drawable.home_computer_on, R.drawable.home_adblock_on,
            R.drawable.home_link_on, R.drawable.home_web_on,
            R.drawable.home_vip_on};

    /**
     * Last answer of speedButton.isVpnConnected() seen by the message-1 poll.
     */
    private boolean vpnConnectedFlag = false;

    /**
     * Counts message-1 polls; it is only ever incremented, so the 20-poll budget spans the whole
     * life of this fragment.
     */
    private int retryCount = 0;

    /**
     * Static so the static dissmissPro and setDialogNull can reach it; built lazily by showProcess
     * and dropped in onDestroyView.
     */
    private static Dialog progressDialog;

    private Dialog loginDialog;

    private View rootView;

    /**
     * Tile names from R.array.name_Arr, used by index 0 to 4 in the same order as the icon arrays;
     * fewer than five entries makes initView throw.
     */
    private String[] featureNames;

    /**
     * title layout
     */
    private RelativeLayout titleLayout;

    /**
     * feature item holder
     */
    private TextView pcStatusText;

    private TextView adBlockStatusText;

    private TextView netRoadStatusText;

    private TextView netControlStatusText;

    private TextView vipStatusText;

    private ImageView pcAccelerateIcon;

    private ImageView adBlockIcon;

    private ImageView netRoadIcon;

    private ImageView netControlIcon;

    private ImageView vipPriorityIcon;

    private ImageView moreFuncIcon;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment; it handles message codes 0, 1 and 3 and ignores the rest.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    processDialogAllowed = true;
                    break;
                case 1://查询是否连接,状态变化之后
                    vpnConnectedFlag = speedButton.isVpnConnected();
                    if (vpnConnectedFlag) {
                        refreshStatusViews();
                    } else {
                        // Repolls every 100 ms, at most 20 times, about 2 seconds in all, until
                        // the button reports connected; tiles are refreshed only once the
                        // connection is seen.
                        if (retryCount < 20) {
                            uiHandler.sendEmptyMessageDelayed(1, 100);
                            retryCount++;
                        }
                    }
                    break;

                case 3://关闭processdialog
                    // Message 3 is posted by showProcess 21 seconds after the dialog appears, so a
                    // dialog left open that long is closed here.
                    dissmissPro();
                    break;

                default:
                    break;
            }
        }

    };

    // default screen height
    private int screenHeight;

    // height scale factor = new height/ screen default height
    private float scaleFactor = 1f;

    private boolean isPcSpeed;

    NoOpJsonListener statusHolder = new NoOpJsonListener();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RemoteVpnSettings.setAdOpen(adOpen);
        if (speedButton != null)
            speedButton.unRegistLisener(this);
        setDialogNull();

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_fragment, null);
        featureNames = getResources().getStringArray(R.array.name_Arr);
        // Fires on every layout pass, but reruns initView only when the visible height changes.
        // scaleFactor is new height over the previous height, not over the first one: 1920 to 1200
        // gives 0.625, and going back to 1920 gives 1.6, so status text goes 30px, 18.75px, then
        // 30px again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    // listener the layout change to adjust the resources
                    // size in this fragment
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int visibleHeight = (r.bottom - r.top);
                        if (visibleHeight != screenHeight) {
                            // render new heights
                            scaleFactor = (float) visibleHeight
                                    / screenHeight;
                            screenHeight = visibleHeight;
                            initView(false);
                        }
                    }

                });
        // Must come before initView: colors are resolved through currentActivity, and grid sizes
        // are derived from screenHeight.
        currentActivity = getActivity();
        screenHeight = ScreenInfo.getInstance().getScreenHeight();
        // Runs before initView so the VIP tile is painted from the right flag on first draw.
        initVipAndLoginDialog();
        initView(true);
        // Built up front; onClick rebuilds it only if this field is null.
        moreFuncDialog = new MoreFuncPopup(getActivity(), rootView);
        return rootView;

    }

    /**
     * Caches VIP status from UserSession and creates the dialog that gated clicks show when the
     * user has no login and no UUID life.
     */
    private void initVipAndLoginDialog() {
        isVip = UserSession.getInstance().isVip();
        loginDialog = DialogManager.createLoginDialog(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (speedButton != null) {
                speedButton.onActivityResult(requestCode, resultCode, data);
            }
            if (pendingPcSpeedStart) {
                startActivity(new Intent(getActivity(), PCSpeedActivity.class));
                pendingPcSpeedStart = false;
            }
        } else if (requestCode == 103) {
            if (!LocalVpnService.isVpnConnected(getActivity())) {
                if (UserSession.getInstance().getVipLife() > 0 || UserSession.getInstance().getUUIDLife() > 0) {
                    FileLogger.logV("call mSpeedButton.powerVpn()");
                    speedButton.powerVpn();
                }
            }
        } else if (requestCode == 4) {
            if (Activity.RESULT_OK == resultCode) {
                String roadSet = AppPreferences.getInstance().getRoadSet();
                if (TextUtils.isEmpty(roadSet)) {
                    lineNameText.setText(getResources().getString(R.string.netroad_set_road));
                } else {
                    lineNameText.setText(roadSet);
                }
            }
        }
    }

    /**
     * Consumed by the request-code-100 path, which clears it after one launch.
     */
    private boolean pendingPcSpeedStart = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!speedButton.isVpnConnected()) {
            speedButton.updateUIByVpnStatus(speedButton.isVpnConnected());
        }
        isPcSpeed = RemoteVpnSettings.isPcSpeed();
        FileLogger.logV("mIsPcSpeed=" + RemoteVpnSettings.isPcSpeed());
        refreshStatusViews();
        if (TextUtils.isEmpty(UserSession.getInstance().getToken()) && AppUtils.isVpnRealConnected()) {
            if (!UserSession.getInstance().isLoginStatus() && UserSession.getInstance().getUUIDLife() <= 0) {// vpn 已连接，但用户已被注销登录，则需重新启动vpn
                speedButton.powerVpn(true);
            }
        }
    }

    /**
     * Repaints only the VIP tile, with the same styles initView uses; needs currentActivity set.
     */
    public void updateVipStatus(boolean vip) {
        isVip = vip;
        if (isVip) {
            vipStatusText.setText(R.string.opened);
            vipStatusText.setTextColor(currentActivity.getResources().getColor(
                    R.color.main_fragment_bg));
            vipStatusText.setBackgroundResource(R.drawable.home_status_on);
            vipPriorityIcon.setImageResource(iconsOn[4]);
        } else {
            vipStatusText.setText(R.string.notOpened);
            vipStatusText.setTextColor(currentActivity.getResources().getColor(
                    R.color.main_grid_stauts_color));
            vipStatusText.setBackgroundResource(R.drawable.home_status_disable);
            vipPriorityIcon.setImageResource(iconsOff[4]);
        }
    }

    public void setTryTvVisible(boolean visible) {
        speedButton.setTryTvVisible(visible);
    }

    /**
     * 多处都会调用，无论vpn连接或者断开状态
     */
    private void refreshStatusViews() {

        // inistialize status items
        FileLogger.logV(
                "RemoteVpnSettings.isPcSpeed()=" + RemoteVpnSettings.isPcSpeed()
                        + ", SettingsManager.getInstance().isUIPcSpeed()=" + AppPreferences.getInstance().isUIPcSpeed()
        );
        FileLogger.logV("RemoteVpnSettings.isPcSpeed()=" + RemoteVpnSettings.isPcSpeed()
                + ", RemoteVpnSettings.isVpnConnected()=" + RemoteVpnSettings.isVpnConnected());
        // PC加速状态
        if (RemoteVpnSettings.isPcSpeed()
                && AppPreferences.getInstance().isUIPcSpeed()) {
            isPcSpeed = true;
        } else {
            isPcSpeed = false;
            AppPreferences.getInstance().setUIPcSpeed(false);
        }

        // Each tile has three looks: when enabled and connected, "open" on the home_status_on
        // badge with the on icon; when enabled but disconnected, "open" text on the off badge with
        // the off icon; when disabled, "not open" on the disable badge. The PC tile instead shows
        // the disabled look whenever the VPN is down.
        if (isPcSpeed) {
            if (speedButton.isVpnConnected()) {
                pcStatusText.setText(R.string.mOpen);
                pcStatusText.setTextColor(currentActivity.getResources()
                        .getColor(R.color.main_fragment_bg));
                pcStatusText.setBackgroundResource(R.drawable.home_status_on);
                pcAccelerateIcon.setImageResource(iconsOn[0]);
            } else {
                pcStatusText.setText(R.string.mNotOpen);
                pcStatusText.setTextColor(currentActivity.getResources()
                        .getColor(R.color.main_grid_stauts_color));
                pcStatusText.setBackgroundResource(R.drawable.home_status_disable);
                pcAccelerateIcon.setImageResource(iconsOff[0]);
            }
        } else {
            pcStatusText.setText(R.string.mNotOpen);
            pcStatusText.setTextColor(currentActivity.getResources().getColor(
                    R.color.main_grid_stauts_color));
            pcStatusText.setBackgroundResource(R.drawable.home_status_disable);
            pcAccelerateIcon.setImageResource(iconsOff[0]);
        }

        // 网络控制状态
        netControlOn = AppPreferences.getInstance().isNetControl();
        if (netControlOn) {
            if (speedButton.isVpnConnected()) {
                netControlStatusText.setText(R.string.mOpen);
                netControlStatusText.setTextColor(currentActivity.getResources()
                        .getColor(R.color.main_fragment_bg));
                netControlStatusText.setBackgroundResource(R.drawable.home_status_on);
                netControlIcon.setImageResource(iconsOn[3]);
            } else {
                netControlStatusText.setText(R.string.mOpen);
                netControlStatusText.setTextColor(currentActivity.getResources()
                        .getColor(R.color.main_grid_stauts_color));
                netControlStatusText.setBackgroundResource(R.drawable.home_status_off);
                netControlIcon.setImageResource(iconsOff[3]);
            }
        } else {
            netControlStatusText.setText(R.string.mNotOpen);
            netControlStatusText.setTextColor(currentActivity.getResources().getColor(
                    R.color.main_grid_stauts_color));
            netControlStatusText.setBackgroundResource(R.drawable.home_status_disable);
            netControlIcon.setImageResource(iconsOff[3]);
        }
        // 智能选路
        autoRouteOn = RemoteVpnSettings.isAutoRoute();
        if (autoRouteOn) {
            if (speedButton.isVpnConnected()) {
                netRoadStatusText.setText(R.string.mOpen);
                netRoadStatusText.setTextColor(currentActivity.getResources()
                        .getColor(R.color.main_fragment_bg));
                netRoadStatusText.setBackgroundResource(R.drawable.home_status_on);
                netRoadIcon.setImageResource(iconsOn[2]);
            } else {
                netRoadStatusText.setText(R.string.mOpen);
                netRoadStatusText.setTextColor(currentActivity.getResources()
                        .getColor(R.color.main_grid_stauts_color));
                netRoadStatusText.setBackgroundResource(R.drawable.home_status_off);
                netRoadIcon.setImageResource(iconsOff[2]);
            }
        } else {
            netRoadStatusText.setText(R.string.mNotOpen);
            netRoadStatusText.setTextColor(currentActivity.getResources().getColor(
                    R.color.main_grid_stauts_color));
            netRoadStatusText.setBackgroundResource(R.drawable.home_status_disable);
            netRoadIcon.setImageResource(iconsOff[2]);
        }
        // 广告拦截
        adOpen = RemoteVpnSettings.isAdOpen();
        if (adOpen) {
            if (speedButton.isVpnConnected()) {
                adBlockStatusText.setText(R.string.mOpen);
                adBlockStatusText.setTextColor(currentActivity.getResources()
                        .getColor(R.color.main_fragment_bg));
                adBlockStatusText.setBackgroundResource(R.drawable.home_status_on);
                adBlockIcon.setImageResource(iconsOn[1]);
            } else {
                adBlockStatusText.setText(R.string.mOpen);
                adBlockStatusText.setTextColor(currentActivity.getResources()
                        .getColor(R.color.main_grid_stauts_color));
                adBlockStatusText.setBackgroundResource(R.drawable.home_status_off);
                adBlockIcon.setImageResource(iconsOff[1]);
            }
        } else {
            adBlockStatusText.setText(R.string.mNotOpen);
            adBlockStatusText.setTextColor(currentActivity.getResources().getColor(
                    R.color.main_grid_stauts_color));
            adBlockStatusText.setBackgroundResource(R.drawable.home_status_disable);
            adBlockIcon.setImageResource(iconsOff[1]);
        }

    }

    /**
     * Safe to call again: views, click listeners and the speed-button callback are rebound, and
     * sizes are recomputed from screenHeight and scaleFactor. Every status is first painted off,
     * then refreshStatusViews paints the real state.
     */
    public void initView(boolean first) {
        View titleBar = rootView.findViewById(R.id.main_fragment_title_layout);
        TitleBarUtils.initAfterSetContentView(currentActivity, titleBar);

        menuButton = rootView.findViewById(R.id.menu_btn);
        menuButton.setOnClickListener(this);
        shareButton = rootView.findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);

        speedButton = rootView.findViewById(R.id.speed_btn);
        // Hands the button its activity and registers this fragment as its SpeedButtonCallback.
        speedButton.setActivity(getActivity());
        speedButton.registLisener(this);

        upLine = rootView.findViewById(R.id.up_line);
        lineNameText = rootView.findViewById(R.id.line_name);
        // Same placeholder rule as request code 4 in onActivityResult.
        String roadSet = AppPreferences.getInstance().getRoadSet();
        if (TextUtils.isEmpty(roadSet)) {
            lineNameText.setText(getResources().getString(R.string.netroad_set_road));
        } else {
            lineNameText.setText(roadSet);
        }
        upLine.setOnClickListener(this);

        float scale = scaleFactor;

        titleLayout = rootView
                .findViewById(R.id.main_fragment_title_layout);
        // The declared height from the layout params, not a measured height.
        int titleLayoutHeight = titleLayout.getLayoutParams().height;

        // Half of the space below the title, split over two rows. With screenHeight 1920 and a
        // title of 144: (1776 * 0.5) = 888, / 2 = 444, so the icon margin is 44, the icon size 146
        // and the name text 48.84px.
        int gridItemHeight = (int) ((screenHeight - titleLayoutHeight) * 0.50) / 2;

        View pcAcceItem = rootView.findViewById(R.id.pc_accelerate);
        pcAcceItem.setOnClickListener(this);
        // Tiles hide different dividers: the first three hide left, top and bottom, network
        // control hides left and bottom, and VIP and more hide only the left line.
        pcAcceItem.findViewById(R.id.left_line).setVisibility(View.GONE);
        pcAcceItem.findViewById(R.id.top_line).setVisibility(View.GONE);
        pcAcceItem.findViewById(R.id.bottom_line).setVisibility(View.GONE);
        pcAccelerateIcon = pcAcceItem.findViewById(R.id.icon_imageview);
        pcAccelerateIcon.setImageResource(iconsOff[0]);
        // Edits the icon's existing LayoutParams object in place rather than setting a new one.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) pcAccelerateIcon
                .getLayoutParams();
        int icon_margin = (int) (gridItemHeight * 0.1);
        int icon_height = (int) (gridItemHeight * 0.33);
        param.topMargin = icon_margin;
        param.height = icon_height;
        param.width = icon_height;

        TextView pcAcceTextView = pcAcceItem.findViewById(R.id.name_tv);
        pcAcceTextView.setText(featureNames[0]);
        float nameTextSize = (float) (gridItemHeight * 0.11);
        pcAcceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);

        pcStatusText = pcAcceItem.findViewById(R.id.status_tv);
        // Read from the view each time, so each rerun scales the size already applied; with the
        // ratios in the layout listener, the chain returns to the start size when the height does.
        float baseTextSize = pcStatusText.getTextSize();
        float statusTextSize = scale * baseTextSize;
        pcStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusTextSize);

        View adBlockItem = rootView.findViewById(R.id.ad_block);
        adBlockItem.setOnClickListener(this);
        adBlockItem.findViewById(R.id.left_line).setVisibility(View.GONE);
        adBlockItem.findViewById(R.id.top_line).setVisibility(View.GONE);
        adBlockItem.findViewById(R.id.bottom_line).setVisibility(View.GONE);
        adBlockIcon = adBlockItem.findViewById(R.id.icon_imageview);
        adBlockIcon.setImageResource(iconsOff[1]);

        param = (RelativeLayout.LayoutParams) adBlockIcon.getLayoutParams();
        param.topMargin = icon_margin;
        param.height = icon_height;
        param.width = icon_height;
        TextView adBlockTextView = adBlockItem.findViewById(R.id.name_tv);
        adBlockTextView.setText(featureNames[1]);
        adBlockTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);

        adBlockStatusText = adBlockItem.findViewById(R.id.status_tv);
        adBlockStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusTextSize);

        View routeItem = rootView.findViewById(R.id.net_road_set);
        routeItem.setOnClickListener(this);
        routeItem.findViewById(R.id.left_line).setVisibility(View.GONE);
        routeItem.findViewById(R.id.top_line).setVisibility(View.GONE);
        routeItem.findViewById(R.id.bottom_line).setVisibility(View.GONE);
        netRoadIcon = routeItem.findViewById(R.id.icon_imageview);
        netRoadIcon.setImageResource(iconsOff[2]);

        param = (RelativeLayout.LayoutParams) netRoadIcon.getLayoutParams();
        param.topMargin = icon_margin;
        param.height = icon_height;
        param.width = icon_height;
        TextView netRoadTextView = routeItem.findViewById(R.id.name_tv);
        netRoadTextView.setText(featureNames[2]);
        netRoadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);

        netRoadStatusText = routeItem.findViewById(R.id.status_tv);
        netRoadStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusTextSize);

        View netControlItem = rootView.findViewById(R.id.net_control);
        netControlItem.setOnClickListener(this);
        netControlItem.findViewById(R.id.left_line).setVisibility(View.GONE);
        netControlItem.findViewById(R.id.bottom_line).setVisibility(View.GONE);
        netControlIcon = netControlItem.findViewById(R.id.icon_imageview);
        netControlIcon.setImageResource(iconsOff[3]);
        param = (RelativeLayout.LayoutParams) netControlIcon.getLayoutParams();
        param.topMargin = icon_margin;
        param.height = icon_height;
        param.width = icon_height;
        TextView netControlTextView = netControlItem.findViewById(R.id.name_tv);
        netControlTextView.setText(featureNames[3]);
        netControlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);

        netControlStatusText = netControlItem.findViewById(R.id.status_tv);
        netControlStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusTextSize);

        View vipItem = rootView.findViewById(R.id.vip_priority);
        vipItem.setOnClickListener(this);
        vipItem.findViewById(R.id.left_line).setVisibility(View.GONE);
        vipPriorityIcon = vipItem.findViewById(R.id.icon_imageview);

        param = (RelativeLayout.LayoutParams) vipPriorityIcon.getLayoutParams();
        param.topMargin = icon_margin;
        param.height = icon_height;
        param.width = icon_height;
        TextView vipTextView = vipItem.findViewById(R.id.name_tv);
        vipTextView.setText(featureNames[4]);
        vipTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);

        vipStatusText = vipItem.findViewById(R.id.status_tv);
        vipStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusTextSize);

        // Same painting as updateVipStatus, from the cached isVip.
        if (isVip) {
            vipStatusText.setText(R.string.opened);
            vipStatusText.setTextColor(currentActivity.getResources().getColor(
                    R.color.main_fragment_bg));
            vipStatusText.setBackgroundResource(R.drawable.home_status_on);
            vipPriorityIcon.setImageResource(iconsOn[4]);
        } else {
            vipStatusText.setText(R.string.notOpened);
            vipStatusText.setTextColor(currentActivity.getResources().getColor(
                    R.color.main_grid_stauts_color));
            vipStatusText.setBackgroundResource(R.drawable.home_status_disable);
            vipPriorityIcon.setImageResource(iconsOff[4]);
        }

        View moreFuncItem = rootView.findViewById(R.id.more_func);
        moreFuncItem.setOnClickListener(this);
        moreFuncItem.findViewById(R.id.left_line).setVisibility(View.GONE);
        moreFuncIcon = moreFuncItem.findViewById(R.id.icon_imageview);
        moreFuncIcon.setImageResource(R.drawable.home_more_normal);

        param = (RelativeLayout.LayoutParams) moreFuncIcon.getLayoutParams();
        param.topMargin = icon_margin;
        param.height = icon_height;
        param.width = icon_height;
        TextView moreFuncTextView = moreFuncItem.findViewById(R.id.name_tv);
        moreFuncTextView.setText(R.string.more_func_tool);
        moreFuncTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);

        TextView moreFuncStatusView = moreFuncItem.findViewById(R.id.status_tv);
        // The more tile has no status; INVISIBLE keeps its space so the tile layout matches the
        // others.
        moreFuncStatusView.setVisibility(View.INVISIBLE);

        // Overwrites the off icons set above with the real state of each feature.
        refreshStatusViews();

        Log.v("liwenbo", "MainFragment initView");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_btn:
                AppPreferences.getInstance().setHasClickedMainUIMenu(true);
                menuButton.setRedDotVisibility(0);
                ((MainActivity) getActivity()).openLeftLayout();
                break;

            case R.id.up_line:
                // Switching lines is refused with a toast while the VPN is really connected.
                if (AppUtils.isVpnRealConnected()) {
                    Toast.makeText(currentActivity, R.string.line_selected_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent roadIntent = new Intent(currentActivity, AppRoadSetActivity.class);
                String selectedNet = AppPreferences.getInstance().getRoadSet();
                roadIntent.putExtra("key_app_road",
                        TextUtils.isEmpty(selectedNet) ? currentActivity.getString(R.string.netroad_set_road) : selectedNet
                );
                // Result comes back as request code 4, handled in onActivityResult.
                startActivityForResult(roadIntent, 4);
                break;
            case R.id.pc_accelerate:
                // 友盟打点
                com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "startSS", "startSS");
                // 登录判断
                if (!UserSession.getInstance().isLoginStatus() && UserSession.getInstance().getUUIDLife() <= 0) {
                    loginDialog.show();
                } else {
                    startActivity(new Intent(getActivity(), PCSpeedActivity.class));
                }
                break;

            case R.id.ad_block:
                startActivity(new Intent(getActivity(), AdBlockActivity.class));
                break;
            case R.id.net_road_set:
                Toast.makeText(getActivity(), R.string.more_func_tips, Toast.LENGTH_SHORT).show();
                break;
            case R.id.net_control:
                startActivity(new Intent(getActivity(), NetControlActivity.class));
                break;
            case R.id.vip_priority:
                startActivity(new Intent(getActivity(), VipPriorityActivity.class));
                break;
            case R.id.more_func:
                // The popup opens only when AppUtils.isNeedUnlock() is true; otherwise only a
                // toast is shown.
                if (!AppUtils.isNeedUnlock()) {
                    Toast.makeText(getActivity(), R.string.more_func_tips, Toast.LENGTH_SHORT).show();
                } else {
                    if (moreFuncDialog == null) {
                        moreFuncDialog = new MoreFuncPopup(getActivity(), rootView);
                    }
                    moreFuncDialog.showDialog();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void showProcess() {

        if (progressDialog == null) {
            progressDialog = DialogManager.getInstance().genDialog(getActivity(), getActivity().getString(R.string.please_wait));
        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
            uiHandler.sendEmptyMessageDelayed(3, 21000);
        }
    }

    /**
     * Does nothing when there is no dialog or it is already hidden.
     */
    public static void dissmissPro() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Drops the reference only; a dialog still showing is not dismissed here.
     */
    public static void setDialogNull() {
        progressDialog = null;
    }

    @Override
    public void onSpeedButtonClicked(boolean isOn) {
        if (!UserSession.getInstance().isLoginStatus() && UserSession.getInstance().getUUIDLife() <= 0) {
            loginDialog.show();
        } else {
            adOpen = RemoteVpnSettings.isAdOpen();
            if (isOn) {
                if (isPcSpeed) {
                    pcStatusText.setText(R.string.mOpen);
                    pcStatusText.setTextColor(currentActivity.getResources().getColor(
                            R.color.main_fragment_bg));
                    pcStatusText.setBackgroundResource(R.drawable.home_status_on);
                    pcAccelerateIcon.setImageResource(iconsOn[0]);
                }
                if (adOpen) {

                    adBlockStatusText.setText(R.string.mOpen);
                    adBlockStatusText.setTextColor(currentActivity.getResources().getColor(
                            R.color.main_fragment_bg));
                    adBlockStatusText.setBackgroundResource(R.drawable.home_status_on);
                    adBlockIcon.setImageResource(iconsOn[1]);
                }
                if (autoRouteOn) {
                    netRoadStatusText.setText(R.string.mOpen);
                    netRoadStatusText.setTextColor(currentActivity.getResources().getColor(
                            R.color.main_fragment_bg));
                    netRoadStatusText.setBackgroundResource(R.drawable.home_status_on);
                    netRoadIcon.setImageResource(iconsOn[2]);
                }
                if (netControlOn) {
                    netControlStatusText.setText(R.string.mOpen);
                    netControlStatusText.setTextColor(currentActivity.getResources().getColor(
                            R.color.main_fragment_bg));
                    netControlStatusText.setBackgroundResource(R.drawable.home_status_on);
                    netControlIcon.setImageResource(iconsOn[3]);
                }
            } else {
                pcStatusText.setText(R.string.mNotOpen);
                pcStatusText.setTextColor(currentActivity.getResources().getColor(
                        R.color.main_grid_stauts_color));
                pcStatusText.setBackgroundResource(R.drawable.home_status_disable);
                pcAccelerateIcon.setImageResource(iconsOff[0]);
                AppPreferences.getInstance().setUIPcSpeed(false);
                if (adOpen) {
                    adBlockStatusText.setText(R.string.mOpen);
                    adBlockStatusText.setTextColor(currentActivity.getResources().getColor(
                            R.color.main_grid_stauts_color));
                    adBlockStatusText.setBackgroundResource(R.drawable.home_status_off);
                    adBlockIcon.setImageResource(iconsOff[1]);
                } else {
                    adBlockStatusText.setText(R.string.mNotOpen);
                    adBlockStatusText.setTextColor(currentActivity.getResources().getColor(
                            R.color.main_grid_stauts_color));
                    adBlockStatusText.setBackgroundResource(R.drawable.home_status_disable);
                    adBlockIcon.setImageResource(iconsOff[1]);
                }
                if (autoRouteOn) {
                    netRoadStatusText.setText(R.string.mOpen);
                    netRoadStatusText.setTextColor(currentActivity.getResources().getColor(
                            R.color.main_grid_stauts_color));
                    netRoadStatusText.setBackgroundResource(R.drawable.home_status_off);
                    netRoadIcon.setImageResource(iconsOff[2]);
                }
                if (netControlOn) {
                    netControlStatusText.setText(R.string.mOpen);
                    netControlStatusText.setTextColor(currentActivity.getResources().getColor(
                            R.color.main_grid_stauts_color));
                    netControlStatusText.setBackgroundResource(R.drawable.home_status_off);
                    netControlIcon.setImageResource(iconsOff[3]);
                }
            }
        }
    }

    /**
     * Forwards requestCode 100 with RESULT_CANCELED and no intent data.
     */
    @Override
    public void onSpeedButtonReStart(boolean shouldStart) {

        // Goes through the same code-100 path as a real result, so a pending PC speed launch
        // happens here too.
        onActivityResult(100, Activity.RESULT_CANCELED, null);
    }

    /**
     * Passes the stored value, so the overload never writes and only repaints.
     */
    public void vpnStatusUpdate() {
        vpnStatusUpdate(RemoteVpnSettings.isVpnConnected());
    }


    /**
     * Stores realStatus only when it differs from the stored one, then repaints the button and all
     * tiles.
     */
    public void vpnStatusUpdate(boolean realStatus) {
        if (realStatus != RemoteVpnSettings.isVpnConnected()) {
            RemoteVpnSettings.setVpnConnected(realStatus);
        }
        speedButton.updateUIByVpnStatus(realStatus);
        refreshStatusViews();
    }

    /**
     * Delegates to the speed button, so it works only after onCreateView has bound it.
     */
    public long getTimeBase() {
        return speedButton.getTimeBase();
    }

    public void restartWhenSpeedOn() {
        // Restarts through LocalVpnService, with currentActivity as the context.
        LocalVpnService.restartVpn(currentActivity);
    }

}
