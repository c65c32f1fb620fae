package com.talsafen.sfly.analysys;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talsafen.sfly.utils.HttpRequestTask;
import com.talsafen.sfly.utils.HttpRequestTask.HttpCallback;
import com.talsafen.sfly.utils.ServerApi;

/**
 * Posts a JSON report. The report goes to the given URL's path on the app's server (the server
 * address setting), not to the host written in the URL. The callback runs on the main thread.
 */
public class ReportUploader {

	public interface ReportCallback {
		void onSuccess();

		void onFail();
	}

	public void report(String url, final String json, final ReportCallback callback) {
		final String target = ServerApi.getBaseUrl() + Uri.parse(url).getPath();
		// Callers run this on worker threads; the request is queued from the main thread because
		// HttpRequestTask binds its result Handler to the thread that first loads it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new HttpRequestTask().post(target, json, new HttpCallback() {
					@Override
					public void callBack(int code, String response) {
						if (code >= 200 && code < 300) {
							callback.onSuccess();
						} else {
							callback.onFail();
						}
					}
				}, null);
			}
		});
	}
}
