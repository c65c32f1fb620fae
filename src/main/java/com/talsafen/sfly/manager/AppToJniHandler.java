/*
 * Static helpers that return the debug flag, the application context and a storage root path.
 */
package com.talsafen.sfly.manager;

import android.content.Context;

import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;

/**
 * app将数据写给jni
 */
public class AppToJniHandler {

	public static boolean isAppDebug() {
		return AppUtils.isApkDebugable();
	}

	public static Context getAppContext() {
		return SFlyApplication.getInstance().getAppContext();
	}

	/**
	 * Logs the SD card path but returns FileLogger's root with its last character cut, so "/a/b/"
	 * becomes "/a/b".
	 */
	public static String getSDPath() {
		FileLogger.logI("SDCARD :\u3000" + AppUtils.getSDPath());
		return FileLogger.getPathRoot().substring(0, FileLogger.getPathRoot().length()-1);
	}

}
