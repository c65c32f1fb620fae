/*
 * Opens the app's two SharedPreferences files: the default-named one and a separate one whose name
 * ends in "_app_pref".
 */
package com.talsafen.sfly.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return context.getSharedPreferences(getPreferencesName(context), getPreferenceMode());
	}

	private static String getPreferencesName(Context context) {
		// Matches the Android default name pattern, for example "com.talsafen.sfly_preferences".
		return context.getPackageName() + "" + "_preferences";
	}

	/**
	 * For package com.talsafen.sfly this yields com.talsafen.sfly_app_pref.
	 */
	private static String getAppRoadPreferencesName(Context context) {
		return context.getPackageName() + "_app_pref";
	}

	/**
	 * Both files use MODE_PRIVATE, so only this app can read or write them.
	 */
	private static int getPreferenceMode() {
		return Context.MODE_PRIVATE;
	}

	/**
	 * 链路选择缓存
	 */
	public static SharedPreferences getAppRoadPreference(Context context) {
		return context.getSharedPreferences(getAppRoadPreferencesName(context), getPreferenceMode());
	}
}
