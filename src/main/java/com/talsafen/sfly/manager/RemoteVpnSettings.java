/*
 * Stores VPN, ad, routing, location and per-app network settings as key-value pairs in one
 * SharedPreferences file named RemoteVpnSettings_pref. Each accessor first reopens that file
 * through getMyPref into the static mPref, and each setter then opens a fresh editor in the static
 * mEditor and commits it, so no method relies on an earlier call having set these fields. Per-app
 * lists are kept as JSON text and decoded into maps keyed by string. Include and exclude lists
 * live under keys that carry a config version, so readers see only the lists saved for the version
 * currently stored.
 */
package com.talsafen.sfly.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.data.bean.SelfSaveRoadAppBean;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.ServerApi;
import com.talsafen.sfly.utils.FileLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * save some settings for remote side
 */
public class RemoteVpnSettings {
	/**
	 * Shared by all the static methods and overwritten at the start of each call; no method reads
	 * a value left in them by another call.
	 */
	private static SharedPreferences mPref;
	private static SharedPreferences.Editor mEditor;

	private Context mContext;

	public static void setPcSpeed(boolean pcspeed) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putBoolean("key_pc_speed_hsy", pcspeed);
		// commit writes to disk before returning, so a read that follows sees the new value.
		mEditor.commit();
		FileLogger.logV("setPcSpeed " + pcspeed);
	}

	public static boolean isPcSpeed() {
		mPref = getMyPref();
		return mPref.getBoolean("key_pc_speed_hsy", false);
	}

	public static void setVpnConnected(boolean vpnStarted) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putBoolean("key_vpn_connected", vpnStarted);
		mEditor.commit();
	}
	
	/**
	 * Answers from AppUtils.isVpnRealConnected, not from the key_vpn_connected flag that
	 * setVpnConnected writes.
	 */
	public static boolean isVpnConnected() {
    	return AppUtils.isVpnRealConnected();
	}
	//显示广告
	public static void setAdOpen(boolean adOpen) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putBoolean("key_is_ad_open", adOpen);
		mEditor.commit();
	}
	
	public static boolean isAdOpen() {
		mPref = getMyPref();
		// Defaults to true, so ads count as open until setAdOpen(false) has been stored.
		return mPref.getBoolean("key_is_ad_open", true);
	}
	
	public static void setStartingVpn(boolean isVpnStarting) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putBoolean("key_is_starting_vpn", isVpnStarting);
		mEditor.commit();
		FileLogger.logV("setStartingVpn = " + isVpnStarting);
	}

	public static boolean isStartingVpn() {
		mPref = getMyPref();
		boolean ret = mPref.getBoolean("key_is_starting_vpn", false);
		FileLogger.logV("isStartingVpn = " + ret);
		return ret;
	}

	public static String getNetControlApps() {
		mPref = getMyPref();
		return mPref.getString("key_net_control_apps", "");
	}

	public static void setNetControlApps(String netControlApps) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putString("key_net_control_apps", netControlApps);
		mEditor.commit();
	}

	public static String getRouteApps() {
		mPref = getMyPref();
		return mPref.getString("key_route_apps", "");
	}

	public static void setRouteApps(String routeApps) {
		mPref = getMyPref();

		mEditor = mPref.edit();
		mEditor.putString("key_route_apps", routeApps);
		mEditor.commit();
	}

	// 是否自动选路
	public static boolean isAutoRoute() {
		mPref = getMyPref();
		// Defaults to true: automatic route selection stays on until it is turned off.
		return mPref.getBoolean("key_auto_route", true);
	}

	public static void setAutoRoute(boolean autoRoute) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putBoolean("key_auto_route", autoRoute);
		mEditor.commit();
	}

	// 保存用户地点
	public static void setSavedUserLocation(String location) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putString("key_user_loc", location);
		mEditor.commit();
	}

	public static String getSavedUserLocation() {
		mPref = getMyPref();
		// With nothing saved, the location reads as "NCN".
		return mPref.getString("key_user_loc", "NCN");
	}

	public static void setLocation(String location) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putString("key_for_location", location);
		mEditor.commit();
	}

	/***
	 * 获取已经设置好的禁止联网列表
	 */
	public static Map<String, SelfSaveRoadAppBean> getDenyAppsList() {
		mPref = getMyPref();
		String json = mPref.getString("key_deny_control_apps_list", "");
		// An empty or never-written key gives a new empty HashMap rather than null; otherwise
		// fastjson parses the text into a map of SelfSaveRoadAppBean values.
		if (json.equals("")) {
			return new HashMap<String, SelfSaveRoadAppBean>();
		} else {
			// 将自由链路application转换为map
			return JSON.parseObject(json, new TypeReference<Map<String, SelfSaveRoadAppBean>>() {
			});
		}
	}

	public static String getLocation() {
		mPref = getMyPref();
		return mPref.getString("key_for_location", "");
	}

	/***
	 * 获取已经设置好的需要使用特殊链路列表
	 */
	public static Map<String, SelfSaveRoadAppBean> getRouteAppsList() {
		mPref = getMyPref();
		String json = mPref.getString("key_route_control_apps_list", "");
		if (json.equals("")) {
			return new HashMap<String, SelfSaveRoadAppBean>();
		} else {
			// 将自由链路application转换为map
			return JSON.parseObject(json, new TypeReference<Map<String, SelfSaveRoadAppBean>>() {
			});
		}
	}

	/***
	 * 获取已经设置好的联网列表
	 */
	public static Map<String, SelfSaveRoadAppBean> getNetControlAppsList() {
		mPref = getMyPref();
		String json = mPref.getString("key_net_control_apps_list", "");
		if (json.equals("")) {
			return new HashMap<String, SelfSaveRoadAppBean>();
		} else {
			// 将自由链路application转换为map
			return JSON.parseObject(json, new TypeReference<Map<String, SelfSaveRoadAppBean>>() {
			});
		}
	}

	/**
	 * The version becomes part of the key, so setIncludeShared(s, 3) writes key_include_share3,
	 * and getIncludeShared returns it only once setCludeConfigVersion(3) has been saved.
	 */
	public static void setIncludeShared(String includes, int version) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putString("key_include_share" + version, includes);
		mEditor.commit();
	}

	public static String getIncludeShared() {
		mPref = getMyPref();
		// With no version saved this reads key_include_share0.
		return mPref.getString("key_include_share" + getCludeConfigVersion(), "");
	}

	public static void setExcludeShared(String excludes, int version) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putString("key_exclude_share" + version, excludes);
		mEditor.commit();
	}

	/**
	 * Follows the same versioned-key rule as getIncludeShared, with the key_exclude_share prefix.
	 */
	public static String getExcludeShared() {
		mPref = getMyPref();
		return mPref.getString("key_exclude_share" + getCludeConfigVersion(), "");
	}

	public static void setCludeConfigVersion(int version) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putInt("key_clude_config_version", version);
		mEditor.commit();
	}

	public static int getCludeConfigVersion() {
		mPref = getMyPref();
		return mPref.getInt("key_clude_config_version", 0);
	}

	public static void setDNSConfigVersion(int version) {
		mPref = getMyPref();
		mEditor = mPref.edit();
		mEditor.putInt("key_dns_config_version", version);
		mEditor.commit();
	}

	public static int getDNSConfigVersion() {
		mPref = getMyPref();
		// Falls back to ServerApi.pdnsdConfigVersion when no version has been saved.
		return mPref.getInt("key_dns_config_version", ServerApi.pdnsdConfigVersion);
	}

	private static SharedPreferences getMyPref() {
		// With MODE_MULTI_PROCESS Android checks the file for changes on each call, even if it is
		// already loaded, so fetching it in every accessor picks up writes made by other
		// processes.
		return SFlyApplication.getInstance().getAppContext().getSharedPreferences("RemoteVpnSettings_pref", Context.MODE_MULTI_PROCESS);
	}

}
