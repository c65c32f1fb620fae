/*
 * Settings screen that mirrors three stored preferences from AppPreferences: high-speed download,
 * the permanent-notification on/off flag, and the notification type 1 to 3 shown as radio buttons.
 * initViews finds the views and attaches click listeners, and loadArguments relies on those views
 * when it reads the stored values, paints the switch images and checks the matching radio button.
 * Only after that does loadArguments attach the radio listener. Each toggle flips its local field,
 * saves it and redraws. Each radio change saves the type and asks PermanentNotificationManager to
 * rebuild the notification.
 */
package com.talsafen.sfly.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talsafen.sfly.R;
import com.talsafen.sfly.analysys.BootService;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.data.bean.LoginBean;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.notification.PermanentNotificationManager;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;

public class SettingsActivity extends BaseActivity implements View.OnClickListener,ResultCallback<LoginBean> {

    /**
     * Local copy of the stored flag; onClick flips it and writes it back, so it has to be loaded
     * from AppPreferences before the first click.
     */
    private boolean highSpeedDownload;
    /**
     * The true default is overwritten from AppPreferences in loadArguments before any click can
     * read it.
     */
    private boolean notificationEnabled = true;
    private ImageView downloadSwitch;
    private ImageView notificationSwitch;

    private TextView versionText;
    private TextView configIdText;
    private View googleView;
    private RadioGroup notificationTypeGroup;
    private RadioButton vpnType1Button;
    private RadioButton vpnType2Button;
    private RadioButton vpnType3Button;
    /**
     * Holds 1, 2 or 3 to match the three radio buttons and is set alongside the stored value in
     * the listener.
     */
    private int notificationType;

    @Override
    public String showTitleName() {
        return getResources().getString(R.string.menu_settings);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void initViews() {

        downloadSwitch = findViewById(R.id.select_download);
        notificationSwitch = findViewById(R.id.is_open_notification);
        notificationTypeGroup = findViewById(R.id.select_notification_type);

        versionText = findViewById(R.id.version_name);
        googleView = findViewById(R.id.go_to_google);
        configIdText = findViewById(R.id.config_id);

        vpnType1Button = findViewById(R.id.check_vpn_type1);
        vpnType2Button = findViewById(R.id.check_vpn_type2);
        vpnType3Button = findViewById(R.id.check_vpn_type3);

        downloadSwitch.setOnClickListener(this);
        notificationSwitch.setOnClickListener(this);
        googleView.setOnClickListener(this);
    }

    @Override
    protected void loadArguments(Bundle bundle) {
        highSpeedDownload = AppPreferences.getInstance().isHighSpeedDownload();
        updateDownloadSwitch(highSpeedDownload);
        notificationEnabled = AppPreferences.getInstance().isNotification();
        // updateNotificationSwitch also starts BootService or cancels the notification, so opening
        // the screen repeats that side effect for the stored state.
        updateNotificationSwitch(notificationEnabled);
        notificationType = AppPreferences.getInstance().getNotificationType();
        // The stored button is checked before the listener is attached, so this initial check does
        // not save the type again or call reView.
        checkVpnType(notificationType);
        versionText.setText(AppUtils.getVersion().versionName);
        notificationTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch saves the type and calls reView; any other id, such as -1 when the
                // group is cleared, changes nothing.
                if (checkedId == R.id.check_vpn_type1) {
                    FileLogger.logI("check true");
                    notificationType = 1;
                    AppPreferences.getInstance().setNotificationType(1);
                    PermanentNotificationManager.getInstance().reView();
                } else if (checkedId == R.id.check_vpn_type2) {
                    FileLogger.logI("check false");
                    notificationType = 2;
                    AppPreferences.getInstance().setNotificationType(2);
                    PermanentNotificationManager.getInstance().reView();
                } else if (checkedId == R.id.check_vpn_type3) {
                    FileLogger.logI("check false");
                    notificationType = 3;
                    AppPreferences.getInstance().setNotificationType(3);
                    PermanentNotificationManager.getInstance().reView();
                }
            }
        });
        configIdText.setText(RemoteVpnSettings.getDNSConfigVersion() + "");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.select_download:
                // Toggling is refused while the VPN is connected; the stored flag and the icon
                // stay as they were.
                if (AppUtils.isVpnRealConnected()){//VPN是否连接
                    Toast.makeText(this,R.string.high_speed_download_tips,Toast.LENGTH_SHORT).show();
                    return;
                }
                highSpeedDownload = !highSpeedDownload;
                AppPreferences.getInstance().setHighSpeedDownload(highSpeedDownload);
                updateDownloadSwitch(highSpeedDownload);
                break;
            case R.id.is_open_notification:
                notificationEnabled = !notificationEnabled;
                AppPreferences.getInstance().setNotification(notificationEnabled);
                updateNotificationSwitch(notificationEnabled);
                break;
            case R.id.go_to_google:
                try {
                    // The market scheme is handled by an installed store app; with none,
                    // startActivity throws ActivityNotFoundException, which the catch turns into a
                    // toast.
                    Uri uri = Uri.parse("market://details?id=com.goldenkey.netfly");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, "您没有安装应用市场", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onSuccess(LoginBean data, int flag) {

    }

    @Override
    public void onFail(VolleyError error, String errorMessage, int code) {

    }

    @Override
    protected boolean needsReceiver() {
        return false;
    }

    @Override
    protected void configureReceiverFilter(IntentFilter filter) {

    }

    private void updateDownloadSwitch(boolean enabled) {
        if (enabled) {
            downloadSwitch.setImageResource(R.drawable.navi_ic_switch_on);
        } else {
            downloadSwitch.setImageResource(R.drawable.navi_ic_switch_off);
        }
    }

    /**
     * Enabling also starts BootService and enables the three type buttons; disabling greys them
     * out and cancels the permanent notification. The stored type is left unchanged either way.
     */
    private void updateNotificationSwitch(boolean enabled) {
        if (enabled) {
            notificationSwitch.setImageResource(R.drawable.navi_ic_switch_on);
            Intent intent = new Intent(this, BootService.class);
            startService(intent);
            vpnType1Button.setEnabled(true);
            vpnType2Button.setEnabled(true);
            vpnType3Button.setEnabled(true);
        }
        else{
            vpnType1Button.setEnabled(false);
            vpnType2Button.setEnabled(false);
            vpnType3Button.setEnabled(false);
            notificationSwitch.setImageResource(R.drawable.navi_ic_switch_off);
            PermanentNotificationManager.getInstance().cancel(this);
        }
    }
    /**
     * Any type other than 1 or 2, for example 0 or an unexpected value, checks the third button;
     * since the listener is not attached yet, that is not saved.
     */
    private void checkVpnType(int type) {
        if(1==type){
            notificationTypeGroup.check(R.id.check_vpn_type1);
        }else if(2==type){
            notificationTypeGroup.check(R.id.check_vpn_type2);
        }else{
            notificationTypeGroup.check(R.id.check_vpn_type3);
        }
    }
}
