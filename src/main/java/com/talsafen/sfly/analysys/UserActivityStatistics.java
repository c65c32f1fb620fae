/*
 * Sends daily "open" reports to the server through SflyApi.activityStatistics, with kind "1" for
 * the main UI and kind "2" for the service. Each day is a yyyyMMdd integer, compared with the last
 * reported day kept in AppPreferences. The stored day is updated only in the response callback,
 * not when the request is sent. So a request that ends in an error leaves it unchanged, and a
 * later call the same day sends again. openService runs on every broadcast this receiver gets and
 * reports only if neither a service nor a UI report has succeeded today.
 */
package com.talsafen.sfly.analysys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.talsafen.sfly.callback.FailOnEmptyJsonListener;
import com.talsafen.sfly.callback.ResultCallback;
import com.talsafen.sfly.manager.AppPreferences;
import com.talsafen.sfly.manager.SflyApi;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.utils.FileLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UserActivityStatistics extends BroadcastReceiver implements ResultCallback<JSONObject> {

	@Override
	public void onReceive(Context context, Intent intent) {
		openService();
	}

	/**
	 * 主页面打开
	 */
	public static void openUi() {
		String openmanager = "1";
		AppPreferences appPreferences = AppPreferences.getInstance();
		long uiClock = appPreferences.getUIopen();
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
		// Year, month and day fill fixed digit positions from the most significant down, so a
		// later day always gives a larger integer.
		int now = Integer.parseInt(sDateFormat.format(new Date(System.currentTimeMillis())));
		// Only a day after the last recorded UI report sends a request; later calls on the same
		// day send nothing.
		if (now > uiClock) {
			FileLogger.logD("openmanager = 1");
			SflyApi.activityStatistics(UserSession.getInstance().getUUID(), openmanager,
					new FailOnEmptyJsonListener(new ResultCallback<JSONObject>() {

						@Override
						public void onSuccess(JSONObject result, int status_code) {

						}

						@Override
						public void onFail(VolleyError error, String errorString, int status_code) {

						}
					}) {
						@Override
						public void onErrorResponse(VolleyError error) {
							super.onErrorResponse(error);
						}

						@Override
						public void onResponse(JSONObject response) {
							super.onResponse(response);
							SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
							int now = Integer.parseInt(sDateFormat.format(new Date(System.currentTimeMillis())));
							// The day is computed again at response time, so a reply that arrives
							// after midnight records the new day.
							AppPreferences.getInstance().setUIopen(now);
						}
					});
		}
	}

	/**
	 * service无交互
	 */
	public static void openService() {
		FileLogger.logD("openservicetoopen");
		String openservice = "2";
		AppPreferences appPreferences = AppPreferences.getInstance();
		final long serviceClock = appPreferences.getServiceOpen();
		final SimpleDateFormat sServiceDateFormat = new SimpleDateFormat("yyyyMMdd");
		int today = Integer.parseInt(sServiceDateFormat.format(new Date(System.currentTimeMillis())));
		// The first check limits service reports to one per day.
		if (today > serviceClock) {
			long uiClock = appPreferences.getUIopen();
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
			int now = Integer.parseInt(sDateFormat.format(new Date(System.currentTimeMillis())));
			// The second check skips the service report on any day a UI report has already
			// succeeded.
			if (now > uiClock) {
				SflyApi.activityStatistics(UserSession.getInstance().getUUID(), openservice,
						new FailOnEmptyJsonListener(new ResultCallback<JSONObject>() {

							@Override
							public void onSuccess(JSONObject result, int status_code) {

							}

							@Override
							public void onFail(VolleyError error, String errorString, int status_code) {

							}
						}) {
							@Override
							public void onErrorResponse(VolleyError error) {
								super.onErrorResponse(error);
							}

							@Override
							public void onResponse(JSONObject response) {
								super.onResponse(response);
								SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
								int now = Integer.parseInt(sDateFormat.format(new Date(System.currentTimeMillis())));
								// Only the service date moves here; the UI date is set solely by
								// openUi's callback.
								AppPreferences.getInstance().setServiceOpen(now);
							}
						});
			}
		}
	}

	/**
	 * The requests use their own anonymous callbacks, so these receiver-level methods receive no
	 * results from them.
	 */
	@Override
	public void onSuccess(JSONObject result, int status_code) {}

	@Override
	public void onFail(VolleyError error, String errorString, int status_code) {}
}
