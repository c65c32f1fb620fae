package com.talsafen.sfly.dnsconfig;

import android.content.Context;

import com.talsafen.sfly.data.bean.AppConfigBean;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.HttpRequestTask;
import com.talsafen.sfly.utils.HttpRequestTask.HttpCallback;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the DNS (pdnsd) config the server offers into the file DnsProxy reads, and tells
 * whether the config files are in place.
 */
public class ConfigUpdater {
	private ErrorInfo.UpConfigCallback<ErrorInfo> callback;

	public ConfigUpdater(ErrorInfo.UpConfigCallback<ErrorInfo> callback) {
		this.callback = callback;
	}

	/**
	 * True when every file named by the asset property key.for.dnsconfig.name is in filesDir.
	 */
	public static boolean checkConfig(Context context) {
		return AppUtils.checkFiles(context, context.getFilesDir());
	}

	/**
	 * Fetches config.getUrl(); the body must match config.getMd5(). It is then written to
	 * DnsCheckUtils.getConfigPath() and config.getVersion() is stored as the DNS config version.
	 * The callback runs on the main thread.
	 */
	public void startDownLoadConfig(final AppConfigBean config) {
		FileLogger.logI("updateconfig download " + config.getUrl());
		new HttpRequestTask().get(config.getUrl(), new HttpCallback() {
			@Override
			public void callBack(int code, String response) {
				if (response == null || code < 200 || code >= 300) {
					callback.onFailure(new ErrorInfo("config download failed, code " + code));
					return;
				}
				if (!AppUtils.MD5(response).equalsIgnoreCase(config.getMd5())) {
					callback.onFailure(new ErrorInfo("config md5 mismatch"));
					return;
				}
				try {
					FileOutputStream out = new FileOutputStream(DnsCheckUtils.getConfigPath());
					out.write(response.getBytes());
					out.close();
				} catch (IOException e) {
					callback.onFailure(new ErrorInfo(e.getMessage()));
					return;
				}
				RemoteVpnSettings.setDNSConfigVersion(config.getVersion());
				callback.onSuccess();
			}
		}, null);
	}
}
