/*
 * Holds app-wide switches in one lazily created instance whose getters and setters read and change
 * in-memory fields. initialize hands the default shared preferences and this instance to
 * AppUtils.loadSharedPreferences. Three of the getters return fixed values instead of stored
 * state.
 */
package com.talsafen.sfly.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 用于存放需要持久化存储的设置
 */
public class AppSettings {
    private boolean activeOnWifi = true;

    private static AppSettings instance;

    private boolean notifyWhenSavingsAreOff = false;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private static boolean initialized = false;

    /**
     * The static initialized flag makes every later call do nothing, so the load runs only on the
     * first call, even if a different context is passed.
     */
    public void initialize(Context context) {
        if (!initialized) {
            initialized = true;

            AppUtils.loadSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context), this);
        }
    }

    public boolean shouldNotifyWhenSavingsAreOff() {
        return notifyWhenSavingsAreOff;
    }

    public void setShouldNotifyWhenSavingsAreOff(boolean shouldNotify) {
        notifyWhenSavingsAreOff = shouldNotify;
    }

    public boolean shouldActiveOnWifi() {
        return activeOnWifi;
    }

    public void setShouldActiveOnWifi(boolean activeOnWifi) {
        this.activeOnWifi = activeOnWifi;
    }

    public boolean isRegistered() {
        return true;
    }

    public boolean shouldDumpNetworkLogs() {
        return false;
    }

    public String getMyPublicId() {
        return "sFly";
    }
}
