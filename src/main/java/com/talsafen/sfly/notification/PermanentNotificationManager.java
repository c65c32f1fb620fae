/*
 * Builds a status-bar notification with a custom layout that holds VPN open and stop buttons, and
 * posts it again whenever the VPN state changes. One shared instance, created by getInstance(),
 * holds the RemoteViews, builder and Notification. Each state method (start, starting, stoping,
 * start_end) changes button visibility and status text in remoteViews, then posts the same
 * Notification through postNotification. reView() builds everything again from the current
 * preferences before showing it. Posting and cancel() use the same tag and id, so cancel() removes
 * what postNotification put up.
 */
package com.talsafen.sfly.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;

public class PermanentNotificationManager {

    private Context context;

    private Notification notification;
    /**
     * Must stay a final int so it is a compile-time constant that can be used as a switch case
     * label in the handler below.
     */
    private final int defaultValue = 0x00;

    private RemoteViews remoteViews;
    private NotificationCompat.Builder builder;

    private int count = 0;
    private static PermanentNotificationManager instance;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case defaultValue:
                    break;

                default:
                    break;
            }
        }
    };

    public PermanentNotificationManager() {
        buildNotification();
    }

    private void buildNotification() {
        // The application context is stored so that show() and the state methods can post without
        // a context of their own.
        context = SFlyApplication.getInstance().getAppContext();
        // A notification type of 1 picks the first layout, 2 the second, and any other value, such
        // as 0, picks the third.
        if (AppPreferences.getInstance().getNotificationType() == 1){
            remoteViews = new RemoteViews(SFlyApplication.getInstance().getPackageName(), R.layout.view_permanent_notification);
        }else if(AppPreferences.getInstance().getNotificationType() == 2){
            remoteViews = new RemoteViews(SFlyApplication.getInstance().getPackageName(), R.layout.view_permanent_notification1);
        }else {
            remoteViews = new RemoteViews(SFlyApplication.getInstance().getPackageName(), R.layout.view_permanent_notification2);
        }

        //打开VPN按钮
        Intent openVpnIntent = new Intent("com.talsafen.sfly.goldenkey.notification");
        openVpnIntent.putExtra("NOTIFICATION_TYPE", 1);
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras
        // instead of keeping the old ones.
        PendingIntent openVpnPendingIntent = PendingIntent.getBroadcast(SFlyApplication.getInstance(), 1, openVpnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.open_vpn, openVpnPendingIntent);
        //停止VPN按钮
        Intent stopVpnIntent = new Intent("com.talsafen.sfly.goldenkey.notification");
        stopVpnIntent.putExtra("NOTIFICATION_TYPE", 1);
        PendingIntent stopVpnPendingIntent = PendingIntent.getBroadcast(SFlyApplication.getInstance(), 1, stopVpnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.stop_vpn, stopVpnPendingIntent);

        // The first buttons shown match the live connection. Only the disconnected branch sets the
        // vpn_type text.
        if (AppUtils.isVpnRealConnected()) {
            remoteViews.setViewVisibility(R.id.open_vpn, View.GONE);
            remoteViews.setViewVisibility(R.id.stop_vpn, View.VISIBLE);
        } else {

            remoteViews.setViewVisibility(R.id.open_vpn, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.stop_vpn, View.GONE);
            remoteViews.setTextViewText(R.id.vpn_type, context.getString(R.string.open_vpn));
        }
        builder = new NotificationCompat.Builder(SFlyApplication.getInstance()).setContent(remoteViews)
                .setSmallIcon(R.drawable.ic_launcher).setOngoing(false);
        notification = builder.build();
        // setOngoing(false) lets the notification be swiped away, but FLAG_NO_CLEAR keeps a
        // clear-all action from removing it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
    }

    /**
     * Created lazily on the first call; that first construction also builds the notification.
     */
    public static PermanentNotificationManager getInstance() {
        if (instance == null) {
            instance = new PermanentNotificationManager();
        }
        return instance;
    }

    /**
     * Called when the layout must change, for example after the notification type preference
     * changes, because the other methods only edit the existing views.
     */
    public void reView() {
        buildNotification();
        show();
    }

    public void show() {
        postNotification(context, notification);
    }

    /**
     * Disconnected look: open button visible and the open_vpn text.
     */
    public void start() {
        remoteViews.setViewVisibility(R.id.open_vpn, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.stop_vpn, View.GONE);
        remoteViews.setTextViewText(R.id.vpn_type, context.getString(R.string.open_vpn));
        postNotification(context, notification);
    }

    /**
     * Connecting look: the open button stays visible while the text shows open_vpn_ing.
     */
    public void starting() {
        remoteViews.setViewVisibility(R.id.open_vpn, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.stop_vpn, View.GONE);
        remoteViews.setTextViewText(R.id.vpn_type, context.getString(R.string.open_vpn_ing));
        postNotification(context, notification);
    }

    /**
     * Stopping look: the open button is shown again with the stop_vpn_ing text, before the
     * disconnect broadcast arrives.
     */
    public void stoping() {
        remoteViews.setViewVisibility(R.id.open_vpn, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.stop_vpn, View.GONE);
        remoteViews.setTextViewText(R.id.vpn_type, context.getString(R.string.stop_vpn_ing));
        postNotification(context, notification);
    }

    /**
     * Connected look: only the buttons swap, and the vpn_type text is left as the last call set
     * it.
     */
    public void start_end() {
        remoteViews.setViewVisibility(R.id.open_vpn, View.GONE);
        remoteViews.setViewVisibility(R.id.stop_vpn, View.VISIBLE);
        postNotification(context, notification);
    }

    /**
     * 显示到状态栏
     *
     * @param context
     * @param notification
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void postNotification(final Context context, final Notification notification) {
        FileLogger.logI("notification SettingsManager.getInstance().isNotificiation() "+ AppPreferences.getInstance().isNotification());
        // When the preference is off, nothing is posted, but the callers have already changed
        // remoteViews, so the next allowed post shows the latest state.
        if (AppPreferences.getInstance().isNotification()) {
            // Each post runs on its own new thread, so calls return without waiting for the system
            // notification service.
            new Thread() {

                @Override
                public void run() {
                    super.run();
                    final NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // The tag and its hashCode id must match cancel() exactly, or cancel() would
                    // miss this notification.
                    final String NOTIFY_TAG = "PermanentNofition";
                    int notifyTagId = NOTIFY_TAG.hashCode();
                    // Platform levels from ECLAIR up take the tagged notify; older ones only take
                    // an integer id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                        notificationManager.notify(NOTIFY_TAG, notifyTagId, notification);
                    } else {
                        notificationManager.notify(NOTIFY_TAG.hashCode(), notification);
                    }
                }
            }.start();
        }

    }

    /**
     * 取消正在运行的通知
     *
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void cancel(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String NOTIFY_TAG = "PermanentNofition";
        int notifyTagId = NOTIFY_TAG.hashCode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            notificationManager.cancel(NOTIFY_TAG, notifyTagId);
        } else {
            notificationManager.cancel(NOTIFY_TAG.hashCode());
        }
    }
}
