/*
 * Application subclass that loads four native libraries when the class loads and keeps itself as a
 * static singleton. Its onCreate runs the startup work: preference setup, caching the version
 * name, copying two route config assets, building the two app lists on a background thread,
 * setting up analytics, and scheduling a one-shot broadcast alarm. The app lists and the alarm
 * time are held in static fields that other components read through getters. The lists are
 * therefore shared across the process and can be null until the background thread fills them.
 */
package com.talsafen.sfly;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.talsafen.sfly.analysys.JobAlarmReceiver;
import com.talsafen.sfly.broadcast.BroadcastHelper;
import com.talsafen.sfly.data.bean.SelfRoadAppBean;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.DateUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SFlyApplication extends Application {
    /**
     * Set both in the constructor and in onCreate, so getInstance returns this object as soon as
     * the constructor has run, even before onCreate.
     */
    private static SFlyApplication instance;

    private BroadcastHelper broadcast = null;

    /**
     * Created in onCreate on the main thread, so it posts to the main looper; it is null until
     * then.
     */
    public Handler handler = null;

    // 网络控制 app 列表
    private static volatile List<SelfRoadAppBean> netControlAppList;

    /**
     * volatile so that a list assigned by the loader thread in loadAppLists is visible to other
     * threads without locking.
     */
    private static volatile List<SelfRoadAppBean> roadAppList;
    // 推送的时间
    private static  Date sendAnalysisTime;

    static {
        // Runs once when the class loads, before any instance exists; if a library cannot be
        // loaded, UnsatisfiedLinkError stops class initialization and the app cannot start.
        System.loadLibrary("login");
        System.loadLibrary("pnat");
        System.loadLibrary("pdnsd");
        System.loadLibrary("ss5");
    }

    public SFlyApplication(){
        instance = this;
    }
    
    public static SFlyApplication getInstance(){
        return instance;
    }

    public static Date getSendAnalysisTime() {
        return sendAnalysisTime;
    }

    public static void setSendAnalysisTime(Date time) {
        sendAnalysisTime = time;
    }

    public Context getAppContext() {
        return this.getApplicationContext();
    }

    @Override
    public void onCreate(){
        super.onCreate();
        FileLogger.logV("onCreate");

        instance = this;

        handler = new Handler();
        broadcast = new BroadcastHelper(this);

        // initVolley runs on its own thread, so it never delays onCreate; its order relative to
        // the steps below is not fixed.
        final Thread t = new Thread(){
            @Override
            public void run() {
                initVolley();
            }
        };
        t.start();

        // Called only to create the preferences singleton before the later steps; the returned
        // object is dropped.
        AppPreferences.getInstance();
        // The return value is ignored; the call is made so the current version name is written to
        // the VersionName preferences.
        getAppVersion();
        copyRouteConfigs();
        loadAppLists();

        // Facebook Analysis
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // 推送的时间
        sendAnalysisTime = DateUtils.randomDate();
        // The alarm fires at the random time held in sendAnalysisTime. With AlarmManager.RTC it
        // does not wake the device, so delivery waits until the device is awake. Because request
        // code 0 and the same intent give the same PendingIntent, a later set replaces the earlier
        // alarm.
        Intent job = new Intent("com.talsafen.sfly.job.action").putExtra(JobAlarmReceiver.typeExtra, "1");
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, sendAnalysisTime.getTime(),
                PendingIntent.getBroadcast(this, 0, job, 0));

    }

    /**
     * 加载网络控制/路线管理的应用列表
     */
    private void loadAppLists(){
        // Both lists are built on a background thread and set only once filled, so getRoadAppList
        // and getNetControlAppList can return null until the thread finishes.
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();

                // 加载路线管理的应用列表
                List<SelfRoadAppBean> roadApps = new ArrayList<>();
                // The filled list is published with a single assignment only after getAppInfo
                // returns, so readers never see a half-built list.
                AppUtils.getAppInfo(0,roadApps);
                roadAppList = roadApps;

                // 加载网络控制的应用列表
                List<SelfRoadAppBean> netControlApps = new ArrayList<>();
                // Uses the same call and type argument as the road list, so both lists follow the
                // same rules but are separate objects.
                AppUtils.getAppInfo(0, netControlApps);
                netControlAppList = netControlApps;

            }
        };

        thread.start();

    }

    /**
     * Only logs; it runs on the thread started in onCreate.
     */
    private void initVolley(){
        FileLogger.logV("initVolley()...");
    }

    public BroadcastHelper getBroadcast(){ return broadcast; }

    /**
     * Reads versionName from PackageManager and stores it under key versionName in the VersionName
     * preferences. commit writes synchronously, so the calling thread blocks; from onCreate that
     * is the main thread. Any exception, such as NameNotFoundException, is printed and null is
     * returned.
     */
    public String getAppVersion() {
        String verName = null;
        try {
            // ---get the package info---
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            verName = pi.versionName;

            SharedPreferences sp = getSharedPreferences("VersionName",
                    MODE_PRIVATE);
            Editor editor = sp.edit();
                editor.putString("versionName", verName);

                editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            verName = null;
        }

        return verName;
    }

    /**
     * Replaces the list for every caller, because the field is static.
     */
    public void setRoadAppList(List<SelfRoadAppBean> list){
        roadAppList = list;
    }

    public List<SelfRoadAppBean> getRoadAppList(){
        return roadAppList;
    }

    public void setNetControlAppList(List<SelfRoadAppBean> list){
        netControlAppList = list;
    }

    public List<SelfRoadAppBean> getNetControlAppList(){
        return netControlAppList;
    }

    private void copyRouteConfigs(){
        // Both route configs are copied into the app's internal files directory on every start.
        String destDir = getFilesDir().toString();
        AppUtils.copyFileFromAsset(this, "preroute.conf.cn", destDir);
        AppUtils.copyFileFromAsset(this, "preroute.conf.ncn", destDir);
    }
}
