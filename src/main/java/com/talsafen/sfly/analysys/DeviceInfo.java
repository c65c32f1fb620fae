/*
 * Static helpers that read device and app details through the application context: a channel
 * number from manifest meta-data, the package version name, the default locale and a device
 * identifier. The channel and version lookups return fixed defaults when the lookup throws.
 */
package com.talsafen.sfly.analysys;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.talsafen.sfly.SFlyApplication;

import java.util.Locale;
import java.util.UUID;

public class DeviceInfo {
	public static String getChannel() {
		Context context = SFlyApplication.getInstance().getApplicationContext();
		// "0000" is returned when any step throws, such as a null metaData bundle when the
		// manifest has no meta-data.
		String channelId = "0000";
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			int channel = applicationInfo.metaData.getInt("channel");
			// A bundle without a "channel" entry gives getInt's default of 0, so the result is
			// "0", not "0000".
			channelId = "" + channel;
		} catch (Exception e) {
		}
		return channelId;
	}

	public static String appVersion() {
		Context context = SFlyApplication.getInstance().getApplicationContext();
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Used only when the package lookup throws.
		return "1.0";
	}

	public static int getRole() {
		return 0;
	}

	public static String getLocale() {
		Locale l = Locale.getDefault();
		// For example "en_US"; a locale without a country gives "en_".
		return l.getLanguage() + "_" + l.getCountry();
	}

	public static String getUDID() {
		Context context = SFlyApplication.getInstance().getApplicationContext();
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String udid = telephonyManager.getDeviceId();
		// With no device id available, a random UUID is used; it is new on every call, so two
		// calls may return different values.
		if (TextUtils.isEmpty(udid)) {
			// send a fake
			udid = UUID.randomUUID().toString();
		}
		return udid;

	}
}
