/*
 * Builds request URLs and JSON bodies and hands them to HttpRequestTask, which calls back with the
 * answer. getBaseUrl is read again on each call, so a changed preference applies to the next
 * request. POST calls put their fields, including any token, into a JSON body; GET calls carry the
 * token in the query string. getErrorMsg turns a server return code into a localized message.
 */
package com.talsafen.sfly.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server address, error texts and the calls sent through HttpRequestTask. The address is the
 * "key_server_url" entry of the default preferences, else the server_url string resource.
 */
public class ServerApi {

	public static final String KEY_SERVER_URL = "key_server_url";

	/**
	 * The code HttpRequestTask reports when the server cannot be reached.
	 */
	public static final int RET_NO_SERVER = 199;

	/**
	 * Token of the last registration answered through HttpRequestTask.
	 */
	public static String token;

	/**
	 * Version of the DNS config held before the server names a newer one.
	 */
	public static int pdnsdConfigVersion = 1;

	/**
	 * Head image upload path; makeUrlGet puts the server address in front.
	 */
	public static String setHeadUrl = "/user/head";

	public static String getBaseUrl() {
		Context context = SFlyApplication.getInstance().getAppContext();
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SERVER_URL, null);
		// A missing or empty preference falls back to the resource address.
		return TextUtils.isEmpty(url) ? context.getString(R.string.server_url) : url;
	}

	public static String makeUrlGet(String url, String token) {
		// An absolute url starting with http is kept as given; otherwise the base address is put
		// in front. A null token leaves "?token=" empty; for example, "/task/daily/logs" with no
		// token becomes the base address plus "/task/daily/logs?token=".
		return (url.startsWith("http") ? url : getBaseUrl() + url) + "?token=" + (token == null ? "" : token);
	}

	public static String getErrorMsg(int ret) {
		Context context = SFlyApplication.getInstance().getAppContext();
		switch (ret) {
		case RET_NO_SERVER: return context.getString(R.string.api_err_network);
		case 101: return context.getString(R.string.api_err_input);
		case 102: return context.getString(R.string.api_err_token);
		case 103: return context.getString(R.string.api_err_account_exists);
		case 104: return context.getString(R.string.api_err_no_account);
		case 105: return context.getString(R.string.api_err_password);
		case 106: return context.getString(R.string.api_err_verify_code);
		case 107: return context.getString(R.string.api_err_goods);
		case 108: return context.getString(R.string.api_err_unpaid);
		case 109: return context.getString(R.string.api_err_trans_code);
		case 110: return context.getString(R.string.api_err_need_vip);
		case 111: return context.getString(R.string.api_err_task);
		case 112: return context.getString(R.string.api_err_share_code);
		// An unlisted code is formatted into api_err_unknown, so the number itself appears in the
		// message.
		default: return context.getString(R.string.api_err_unknown, ret);
		}
	}

	public static void registPhone(String phone, String country, String code, String password, String uuid, HttpRequestTask.HttpCallback callback) {
		post("/user/register/phone", callback, "phone_number", phone, "country", country, "code", code, "password", password,
				"channel", AppUtils.getMetaData("UMENG_CHANNEL"), "uuid", uuid);
	}

	public static void getSimCode(String phone, String country, HttpRequestTask.HttpCallback callback) {
		post("/user/sim_code", callback, "phone", phone, "country", country);
	}

	public static void transDailyTask(String token, HttpRequestTask.HttpCallback callback) {
		// The token travels in the JSON body here, unlike the GET call below.
		post("/task/daily/trans", callback, "token", token);
	}

	public static void getLogsDailyTask(String token, HttpRequestTask.HttpCallback callback) {
		new HttpRequestTask().get(makeUrlGet("/task/daily/logs", token), callback, null);
	}

	private static void post(String path, HttpRequestTask.HttpCallback callback, String... keyValues) {
		JSONObject body = new JSONObject();
		try {
			// keyValues is read as key, value pairs: index 0 and 1 form the first pair, 2 and 3
			// the next.
			for (int i = 0; i < keyValues.length; i += 2) {
				body.put(keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			// A JSONException is only logged; the pairs put before it are still sent.
			ExceptionLogger.logException(e);
		}
		// Unlike makeUrlGet, this always puts the base address in front of path.
		new HttpRequestTask().post(getBaseUrl() + path, body.toString(), callback, null);
	}
}
