package com.talsafen.sfly.utils;

import com.talsafen.sfly.SFlyApplication;

/**
 * Static connectivity check over the app context.
 */
public class NetworkUtils {

    public static boolean isNetworkConnected() {
        return new NetworkUtils2(SFlyApplication.getInstance().getAppContext()).isConnected();
    }
}
