/*
 * Turns a purchase response into a BuyVipBean for the ResultCallback, passing 10001 as the
 * responseId on every path. An empty or absent "ret" field means success, because optString yields
 * "" for a missing key. The bean keeps the order id and the full JSON text. Any other ret is
 * looked up through ServerApi.getErrorMsg and reported as a failure.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talsafen.sfly.data.bean.BuyVipBean;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.ServerApi;

import org.json.JSONObject;

public class BuyVipListener extends ResponseCallback<JSONObject> {

	ResultCallback<BuyVipBean> callback;
	
	public BuyVipListener(ResultCallback<BuyVipBean> callback) {
		this.callback = callback;
	}
	
	@Override
    public void onErrorResponse(VolleyError error) {
		// A transport error carries the VolleyError and an empty message.
		callback.onFail(error, "", 10001);
    }

	@Override
	public void onResponse(JSONObject jsonResponse) {
		if (jsonResponse != null) {
			String ret = jsonResponse.optString("ret");
			if (TextUtils.isEmpty(ret)) {
				String oderId = jsonResponse.optString("id");
				
				BuyVipBean bean = new BuyVipBean();
				bean.oderId = oderId;
				bean.originStr = jsonResponse.toString();
				
				callback.onSuccess(bean, 10001);
			} else {
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(ret));
				callback.onFail(null, errorInfo, 10001);
			}
		} else {
			callback.onFail(null, "", 10001);
		}
	}

}
