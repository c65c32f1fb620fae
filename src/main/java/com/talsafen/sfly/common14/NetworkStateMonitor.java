/*
 * Receives system tethering and connectivity broadcasts, turns each into one of six internal
 * action strings, and sends that action out two ways: as a local in-app broadcast and by direct
 * calls to statically held short-circuit listeners. register installs a single local receiver that
 * routes those local broadcasts to the one current listener, then tells that listener the present
 * network type right away. dispatchAction is the shared switch that maps an action string to the
 * matching NetworkStateListener callback on both paths. All listener state is static, so every
 * instance of this receiver shares it.
 */
package com.talsafen.sfly.common14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.utils.NetworkType;
import com.talsafen.sfly.utils.NetworkUtils2;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateMonitor extends BroadcastReceiver {

    private static final String LOG_TAG = "NetworkStateMonitor";

    private static final String CONNECTED_TO_MOBILE =
            "com.onavo.android.onavoid.monitor.CONNECTED_TO_MOBILE";

    private static final String CONNECTED_TO_WIFI =
            "com.onavo.android.onavoid.monitor.CONNECTED_TO_WIFI";

    private static final String CONNECTED_TO_TETHERING_OR_HOTSPOT =
            "com.onavo.android.onavoid.monitor.CONNECTED_TO_TETHERING_OR_HOTSPOT";

    private static final String NOT_CONNECTED_TO_MOBILE =
            "com.onavo.android.onavoid.monitor.NOT_CONNECTED_TO_MOBILE";

    private static final String NOT_CONNECTED_TO_WIFI =
            "com.onavo.android.onavoid.monitor.NOT_CONNECTED_TO_WIFI";

    private static final String NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT =
            "com.onavo.android.onavoid.monitor.NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT";

    /**
     * broadcastAction calls these directly, in addition to sending the local broadcast. Entries
     * are never removed, and a listener added twice is called twice for each event.
     */
    private static final List<NetworkStateListener> shortCircuitListeners = new ArrayList<>();

    /**
     * Read each time a local broadcast arrives rather than captured by the receiver, so the most
     * recent register call decides which listener is called.
     */
    private static NetworkStateListener currentListener;

    /**
     * Kept so that the next register call can unregister it.
     */
    private static BroadcastReceiver localReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        Log.d(LOG_TAG, "OnReceive() action=" + action);
        // Tethering changes are matched on the raw system action string, and everything else goes
        // through the connectivity branch or is ignored.
        if ("android.net.conn.TETHER_STATE_CHANGED".equals(action)) {
            handleTetheringChange(context, intent);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            handleConnectivityChange(context, intent);
            // Sent after the local dispatch. Any exception thrown here is caught and dropped, so
            // it cannot escape onReceive.
            try {
                SFlyApplication.getInstance().getBroadcast().sendBroadcast("ACTION_NETWORK_CHANGED", 1048576);
            } catch (Exception e) {
            }
        }
    }

    private void handleConnectivityChange(Context context, Intent intent) {
        NetworkType networkType = new NetworkUtils2(context).getNetworkInfo();
        Log.d(LOG_TAG, "networkType=" + networkType);
        // A missing EXTRA_NO_CONNECTIVITY extra defaults to false, so isConnected is true unless
        // the system explicitly flags no connectivity.
        boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                false);
        Log.d(LOG_TAG, "isConnected=" + isConnected);
        // The event is picked from the connected flag and the type reported by NetworkUtils2. For
        // example, connected with WIFI sends CONNECTED_TO_WIFI. Any type other than MOBILE or WIFI
        // reaches the final branch and sends nothing.
        if (isConnected && networkType == NetworkType.MOBILE) {
            broadcastAction(context, NetworkStateMonitor.CONNECTED_TO_MOBILE);
        } else if (isConnected && networkType == NetworkType.WIFI) {
            broadcastAction(context, NetworkStateMonitor.CONNECTED_TO_WIFI);
        } else if (!isConnected && networkType == NetworkType.MOBILE) {
            broadcastAction(context, NetworkStateMonitor.NOT_CONNECTED_TO_MOBILE);
        } else if (!isConnected && networkType == NetworkType.WIFI) {
            broadcastAction(context, NetworkStateMonitor.NOT_CONNECTED_TO_WIFI);
        } else {
            Log.i(LOG_TAG, "Not handling.");
        }
    }

    private void handleTetheringChange(Context context, Intent intent) {
        Log.d(LOG_TAG, "Got a tethering state change action");
        handleTetheringIntent(intent);
        // Tethering counts as active only when the "activeArray" extra holds a non-empty list. A
        // missing list is treated as not tethering.
        boolean isTethering = hasActiveTethering(intent);
        Log.d(LOG_TAG, "isTethering=" + isTethering);
        if (isTethering) {
            broadcastAction(context, NetworkStateMonitor.CONNECTED_TO_TETHERING_OR_HOTSPOT);
        } else {
            broadcastAction(context, NetworkStateMonitor.NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT);
        }
    }

    public static void addShortCircuitListener(NetworkStateListener listener) {
        shortCircuitListeners.add(listener);
    }

    private static void notifyListeners(String action) {
        for (NetworkStateListener shortCircuitListener : shortCircuitListeners) {
            dispatchAction(action, shortCircuitListener);
        }
    }

    /**
     * LocalBroadcastManager.sendBroadcast queues delivery, and the short-circuit listeners are
     * called directly afterwards. As a result, they can hear an action before the receiver
     * installed by register does.
     */
    private static void broadcastAction(Context context, String action) {
        Log.d(LOG_TAG, "broadcasting action=" + action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        notifyListeners(action);
    }
    private static boolean hasActiveTethering(Intent intent) {
        ArrayList<String> active = intent
                .getStringArrayListExtra("activeArray");
        // A null list and an empty list both give false.
        return active != null && active.isEmpty() == false;
    }

    private static void handleTetheringIntent(Intent intent) {
    }

    public static void initializeListenerWithCurrentState(Context context, NetworkStateListener listener) {
        NetworkType initialNetworkType = new NetworkUtils2(context).getNetworkInfo();
        Log.d(LOG_TAG, "initialNetworkType=" + initialNetworkType);
        // Only MOBILE and WIFI produce an initial callback. For any other type the listener gets
        // no initial event, not even a NOT_CONNECTED one.
        switch (initialNetworkType) {
            case MOBILE:
                dispatchAction(CONNECTED_TO_MOBILE, listener);
                break;
            case WIFI:
                dispatchAction(CONNECTED_TO_WIFI, listener);
                break;
        }
    }

    /**
     * Actions are matched by string equality against the six constants. Anything else is logged as
     * a warning and no callback is made.
     */
    private static void dispatchAction(String action, NetworkStateListener listener) {
        Log.d(LOG_TAG, "Handling action=" + action);
        if (action.equals(NetworkStateMonitor.CONNECTED_TO_MOBILE)) {
            listener.onConnectedToMobile();
        } else if (action.equals(NetworkStateMonitor.CONNECTED_TO_WIFI)) {
            listener.onConnectedToWifi();
        } else if (action.equals(NetworkStateMonitor.CONNECTED_TO_TETHERING_OR_HOTSPOT)) {
            listener.onConnectedToTetheringOrHotspot();
        } else if (action.equals(NetworkStateMonitor.NOT_CONNECTED_TO_MOBILE)) {
            listener.onNotConnectedToMobile();
        } else if (action.equals(NetworkStateMonitor.NOT_CONNECTED_TO_WIFI)) {
            listener.onNotConnectedToWifi();
        } else if (action.equals(NetworkStateMonitor.NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT)) {
            listener.onNotConnectedToTetheringOrHotspot();
        } else {
            Log.w(LOG_TAG, "Unknown action=" + action);
        }
    }

    /**
     * Returns the same filter it was given so the call can be chained, as register does with a
     * fresh IntentFilter.
     */
    public static IntentFilter addAllActions(IntentFilter filter) {
        filter.addAction(CONNECTED_TO_MOBILE);
        filter.addAction(CONNECTED_TO_WIFI);
        filter.addAction(CONNECTED_TO_TETHERING_OR_HOTSPOT);
        filter.addAction(NOT_CONNECTED_TO_MOBILE);
        filter.addAction(NOT_CONNECTED_TO_WIFI);
        filter.addAction(NOT_CONNECTED_TO_TETHERING_OR_HOTSPOT);
        return filter;
    }


    public static void register(Context context, NetworkStateListener listener) {
        Log.d(LOG_TAG, "registering listener");
        currentListener = listener;
        // A receiver from an earlier register is dropped, so each event is dispatched once.
        if (localReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver);
        }
        localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(LOG_TAG, "broadcast received, action=" + intent.getAction());
                // Dispatches to whatever currentListener holds at delivery time, not to the
                // listener passed when this receiver was created.
                dispatchAction(intent.getAction(), currentListener);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver,
                NetworkStateMonitor.addAllActions(new IntentFilter()));
        // The initial state goes straight to this listener rather than through broadcastAction, so
        // the short-circuit listeners do not receive it.
        NetworkStateMonitor.initializeListenerWithCurrentState(context, listener);
    }
}
