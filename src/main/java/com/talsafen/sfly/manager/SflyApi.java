/*
 * Builds each server call from ServerApi's base URL plus a path. GET calls turn alternating
 * name/value strings into an encoded query, POST calls turn alternating key/value objects into a
 * JSON body, and both enqueue a Volley JsonObjectRequest through RequestManager. Calls that take a
 * ResponseCallback get Volley's success and error directly and must read "ret" themselves. The
 * others use BroadcastListener, which reads "ret" and sends RESULT_SUCCESS or RESULT_FAIL on the
 * app's BroadcastHelper. Calls that need a login read the token from UserSession when the request
 * is built.
 */
package com.talsafen.sfly.manager;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.net.RequestManager;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.ServerApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's server calls. Each goes through the Volley queue and hands the JSON reply to the
 * listener given; calls made without one send the outcome as a BroadcastHelper action. Replies
 * carry "ret": empty on success, else a numeric error code.
 */
public class SflyApi {

	/**
	 * Values BroadcastListener sends as the broadcast result; a receiver reading a broadcast
	 * without the extra gets 0, which matches neither.
	 */
	public static final int RESULT_SUCCESS = 1048580;
	public static final int RESULT_FAIL = 1048581;

	/**
	 * Read on every call, so each request carries the token current at the moment it is built.
	 */
	private static String token() {
		return UserSession.getInstance().getToken();
	}

	private static void get(String path, ResponseCallback<JSONObject> listener, String... params) {
		StringBuilder url = new StringBuilder(ServerApi.getBaseUrl()).append(path);
		// Params come in name/value pairs, with only the value encoded: ("token", "ab c") appends
		// ?token=ab%20c, and a second pair is joined with &. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(android.net.Uri.encode(params[i + 1]));
		}
		send(Request.Method.GET, url.toString(), null, listener);
	}

	private static void post(String path, ResponseCallback<JSONObject> listener, Object... keyValues) {
		JSONObject body = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				// Keys must be Strings at even positions with their values after them; a
				// non-String key throws ClassCastException, which is not caught here.
				body.put((String) keyValues[i], keyValues[i + 1]);
			}
		} catch (JSONException e) {
			// When JSONObject rejects a pair, the loop stops there and the body is sent with only
			// the pairs already put.
			e.printStackTrace();
		}
		send(Request.Method.POST, ServerApi.getBaseUrl() + path, body, listener);
	}

	private static void send(int method, String url, JSONObject body, final ResponseCallback<JSONObject> listener) {
		// The listener's two methods become Volley's success and error listeners, which Volley
		// calls on the main thread; a GET passes a null body.
		RequestManager.getInstance().addQueue(new JsonObjectRequest(method, url, body, listener::onResponse, listener::onErrorResponse));
	}

	/**
	 * Listener for calls whose caller passes none: the outcome goes out as the action, with the
	 * error text under "data" on failure.
	 */
	private static class BroadcastListener extends ResponseCallback<JSONObject> {
		private final String action;
		/**
		 * When false, server errors and network failures are dropped and only success is
		 * broadcast.
		 */
		private final boolean broadcastFail;

		BroadcastListener(String action, boolean broadcastFail) {
			this.action = action;
			this.broadcastFail = broadcastFail;
		}

		/**
		 * Hook for subclasses to copy reply fields into the success bundle before it is sent; the
		 * base adds nothing, so success broadcasts carry an empty Bundle.
		 */
		void onSuccess(JSONObject json, Bundle bundle) {
		}

		@Override
		public void onResponse(JSONObject json) {
			// An absent or empty "ret" counts as success; any other value must parse as an
			// integer, or Integer.valueOf throws NumberFormatException out of onResponse.
			String ret = json.optString("ret");
			Bundle bundle = new Bundle();
			if (TextUtils.isEmpty(ret)) {
				onSuccess(json, bundle);
				SFlyApplication.getInstance().getBroadcast().sendBroadcast(action, RESULT_SUCCESS, bundle);
			} else {
				fail(ServerApi.getErrorMsg(Integer.valueOf(ret)));
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Every Volley failure, whether a timeout, no network or a non-2xx status, gets the
			// same no-server message.
			fail(ServerApi.getErrorMsg(ServerApi.RET_NO_SERVER));
		}

		private void fail(String message) {
			if (broadcastFail) {
				Bundle bundle = new Bundle();
				bundle.putString("data", message);
				SFlyApplication.getInstance().getBroadcast().sendBroadcast(action, RESULT_FAIL, bundle);
			}
		}
	}

	/**
	 * type "1" = main screen opened, "2" = service started.
	 */
	public static void activityStatistics(String uuid, String type, ResponseCallback<JSONObject> listener) {
		post("/stat/activity", listener, "uuid", uuid, "type", type);
	}

	public static void getVerifyCode(String phone, String countryCode, ResponseCallback<JSONObject> listener) {
		post("/user/verify_code", listener, "phone", phone, "country", countryCode);
	}

	public static void getSpeedStatus(ResponseCallback<JSONObject> listener) {
		get("/speed", listener);
	}

	public static void getRegionConfig(ResponseCallback<JSONObject> listener) {
		get("/region", listener);
	}

	public static void getPersonalInfo(ResponseCallback<JSONObject> listener) {
		get("/user/info", listener, "token", token());
	}

	public static void getLocation(ResponseCallback<JSONObject> listener) {
		get("/location", listener);
	}

	public static void getDnsConfigs(ResponseCallback<JSONObject> listener) {
		get("/dns/configs", listener);
	}

	public static void getCheckVpnInfo(ResponseCallback<JSONObject> listener) {
		get("/check/vpn", listener);
	}

	public static void isRegistBenifit(ResponseCallback<JSONObject> listener) {
		get("/benefit", listener);
	}

	public static void getGoods(String location, ResponseCallback<JSONObject> listener) {
		get("/goods", listener, "location", location);
	}

	public static void vipUserUnlock(String phone, String countryCode, String verifyCode, ResponseCallback<JSONObject> listener) {
		post("/user/unlock", listener, "token", token(), "phone", phone, "country", countryCode, "code", verifyCode);
	}

	public static void updatePassword(String oldPwd, String newPwd, ResponseCallback<JSONObject> listener) {
		post("/user/password", listener, "token", token(), "old_password", oldPwd, "password", newPwd);
	}

	public static void registEmail(String email, String password, String uuid, ResponseCallback<JSONObject> listener) {
		post("/user/register/email", listener, "email", email, "password", password, "uuid", uuid);
	}

	public static void findPasswordByEmail(String email, ResponseCallback<JSONObject> listener) {
		post("/user/password/email", listener, "email", email);
	}

	public static void getShareUser(ResponseCallback<JSONObject> listener) {
		get("/share/user", listener, "token", token());
	}

	public static void getShareIdList(ResponseCallback<JSONObject> listener) {
		get("/share/list", listener, "token", token());
	}

	public static void getMyOrder(ResponseCallback<JSONObject> listener) {
		get("/order/list", listener, "token", token());
	}

	public static void feedBackUser(String contact, String info, String uuid, ResponseCallback<JSONObject> listener) {
		// Same endpoint and body as feedBackUUID, with the session token added.
		post("/feedback", listener, "token", token(), "contact", contact, "info", info, "uuid", uuid);
	}

	public static void feedBackUUID(String contact, String info, String uuid, ResponseCallback<JSONObject> listener) {
		post("/feedback", listener, "contact", contact, "info", info, "uuid", uuid);
	}

	/**
	 * Exchange code; the outcome arrives as ACTION_TRANS_VIP.
	 */
	public static void transVip(String code) {
		// Sends both the token and the device UUID; failures are broadcast too, with the message
		// under "data".
		post("/vip/trans", new BroadcastListener("ACTION_TRANS_VIP", true), "token", token(), "uuid", UserSession.getInstance().getUUID(), "code", code);
	}

	/**
	 * The gender is stored before the request; ACTION_USER_SEX_CHANGED follows the server's
	 * acceptance.
	 */
	public static void setUserSex(int sex) {
		// Not rolled back when the request fails, and this listener sends no broadcast on failure.
		UserSession.getInstance().setUserGender(String.valueOf(sex));
		post("/user/sex", new BroadcastListener("ACTION_USER_SEX_CHANGED", false), "token", token(), "sex", sex);
	}

	public static void setUserNickName(String nickName) {
		// Only success is broadcast, and nothing here stores the nickname locally.
		post("/user/nickname", new BroadcastListener("ACTION_USER_NIKENAME_CHANGED", false), "token", token(), "nickname", nickName);
	}

	public static void buyVip(String goodsId, String channel, String language, String uuid, ResponseCallback<JSONObject> listener) {
		// Differs from buyVipAL only in the "pay" value, pingpp here and alipay there; both hand
		// the raw reply to the caller's listener.
		post("/order/create", listener, "token", token(), "goods_id", goodsId, "channel", channel, "language", language, "uuid", uuid, "pay", "pingpp");
	}

	public static void buyVipAL(String goodsId, String channel, String language, String uuid, ResponseCallback<JSONObject> listener) {
		post("/order/create", listener, "token", token(), "goods_id", goodsId, "channel", channel, "language", language, "uuid", uuid, "pay", "alipay");
	}

	/**
	 * The order arrives as ACTION_PAYPAL_GET_ORDER with order_id, amount (cents) and currency.
	 */
	public static void buyVipPaypal(String goodsId, String channel, String language, String uuid) {
		// Fills the success bundle from the reply; fields missing from it become "" or 0 through
		// optString and optInt.
		post("/order/create", new BroadcastListener("ACTION_PAYPAL_GET_ORDER", false) {
			@Override
			void onSuccess(JSONObject json, Bundle bundle) {
				bundle.putString("order_id", json.optString("id"));
				bundle.putInt("amount", json.optInt("amount"));
				bundle.putString("currency", json.optString("currency"));
			}
		}, "token", token(), "goods_id", goodsId, "channel", channel, "language", language, "uuid", uuid, "pay", "paypal");
	}

	/**
	 * ACTION_PAYPAL_CHECK_RESULT carries no "data" when the payment is confirmed, else the error.
	 */
	public static void buyVipPaypalCheckResult(String paymentId, String orderId) {
		// broadcastFail is true so a failed check reaches the caller; a success sends an empty
		// bundle.
		post("/order/paypal/check", new BroadcastListener("ACTION_PAYPAL_CHECK_RESULT", true), "token", token(), "payment_id", paymentId, "order_id", orderId);
	}
}
