/*
 * Handles two broadcasts: taps on the notification buttons and VPN state changes sent by
 * LocalVpnService. A tap (NOTIFICATION_TYPE 1) checks the user session, then either opens the app
 * or toggles the VPN through powerVpn. A state change calls PermanentNotificationManager's
 * start_end() on CONNECTED or start() on DISCONNECTED. Toggling is throttled through the shared
 * SpeedButton.canPowerVpn flag, which the handler turns back on one second later.
 */
package com.talsafen.sfly.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talsafen.sfly.R;
import com.talsafen.sfly.dnsconfig.ConfigUpdater;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.ui.MainActivity;
import com.talsafen.sfly.ui.SplashActivity;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.vpn.LocalVpnService;
import com.talsafen.sfly.widget.SpeedButton;

public class PermanentNotificationReceiverNew extends BroadcastReceiver {

    /**
     * Set by each onReceive call. powerVpn reads this field rather than its own parameter for
     * toasts, the config check and service intents, so it needs onReceive to have run first.
     */
    public Context context;
    /**
     * Message code that the handler uses to turn toggling back on.
     */
    private final int startCode = 0x00;


    @Override
    public void onReceive(Context context, Intent intent) {
        FileLogger.logI("notification get intent");
        this.context = context;
        if (intent != null && "com.talsafen.sfly.goldenkey.notification".equals(intent.getAction())) {
            // A missing extra reads as 0, which falls to the default case and is ignored.
            int type = intent.getIntExtra("NOTIFICATION_TYPE", 0);
            switch (type) {
                case 1:
                    handleOpenVpn(context);
                    break;

                default:
                    break;
            }
        } else if (intent != null && "com.talsafen.sfly.vpn.LocalVpnService.VPN_STATE_CHANGE".equals(intent.getAction())) {
            FileLogger.logD("notification  vpn change" + AppUtils.isVpnRealConnected());
            // Any state other than CONNECTED or DISCONNECTED, including a missing extra (null),
            // leaves the notification unchanged.
            final LocalVpnService.VpnState vpnState = (LocalVpnService.VpnState) intent.getSerializableExtra("vpn_state");
            if (LocalVpnService.VpnState.CONNECTED == vpnState) {
                FileLogger.logI("[PermanentNotificationReceiverNew]" + "Receive VPN_STATE_CHANGE CONNECTED");
                PermanentNotificationManager.getInstance().start_end();
            } else if (LocalVpnService.VpnState.DISCONNECTED == vpnState) {
                PermanentNotificationManager.getInstance().start();
                FileLogger.logI("[PermanentNotificationReceiverNew]" + "Receive VPN_STATE_CHANGE DISCONNECTED");
            }
        }
    }

    /**
     * A logged-out user needs a positive UUID life and a logged-in user a positive VIP life. For
     * example, a logged-in user with vipLife 0 is sent to the app instead of toggling the VPN.
     */
    private void handleOpenVpn(Context context) {
           FileLogger.logI("NOTIFICATION  openVpn =============");
        boolean isLogin = UserSession.getInstance().isLoginStatus();
        if (!isLogin) {
            long uuidLife = UserSession.getInstance().getUUIDLife();
            if (uuidLife <= 0) {
                startApp(context);
                return;
            }
        } else {
            long vipLife = UserSession.getInstance().getVipLife();
            if (vipLife <= 0) {
                startApp(context);
                return;
            }
        }
        powerVpn(context);
    }

    public void startApp(Context context) {
        FileLogger.logI("NOTIFICATION  OPENMAIN");
        // If MainActivity is showing, it is brought forward; otherwise the app starts from the
        // splash screen. FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an
        // activity.
        if (MainActivity.activityVisible) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // Collapses the status bar so the opened screen is not hidden behind the notification
        // shade.
        AppUtils.collapseStatusBar(context);
    }

    /**
     * Receives the delayed startCode message from powerVpn and turns toggling back on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case startCode:
                    SpeedButton.canPowerVpn = true;
                    break;

                default:
                    break;
            }
        }
    };


    public void powerVpn(Context context) {
        // Throttle: two taps within one second give the ClickTooFast toast on the second and send
        // nothing.
        if (!SpeedButton.canPowerVpn) {
            Toast.makeText(this.context, R.string.ClickTooFast, Toast.LENGTH_SHORT).show();
            return;
        }
        SpeedButton.canPowerVpn = false;
        // The flag comes back after 1000 ms whatever the outcome below, including an early return.
        handler.sendEmptyMessageDelayed(startCode, 1000);

        if (!AppUtils.isVpnRealConnected()) {
            // The connecting text is shown before the config check, so the user sees a reaction
            // right away.
            PermanentNotificationManager.getInstance().starting();
            // If the DNS config check fails, no start intent is sent.
            if (!ConfigUpdater.checkConfig(this.context)) {
                FileLogger.logI("updateconfig checkc onfig error");
                return;
            }

            AppUtils.setUmengForVpn(this.context);

            Intent intent = LocalVpnService.getPrepareVpnIntent(this.context);
            // A non-null prepare intent means the system must ask the user to allow the VPN, so
            // that consent screen is launched. Otherwise the service is started directly.
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                LocalVpnService.sendVpnStartIntent(this.context);
            }
        } else {
            // Only the stopping text is set here; the final disconnected look comes from the
            // VPN_STATE_CHANGE broadcast.
            PermanentNotificationManager.getInstance().stoping();
            LocalVpnService.sendVpnStopIntent(this.context);
        }
    }
}
