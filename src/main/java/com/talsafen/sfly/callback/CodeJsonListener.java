/*
 * Forwards a JSON response unchanged to the ResultCallback with responseId 10005 when its "ret"
 * field is empty or absent, since optString yields "" for a missing key. A non-empty ret becomes a
 * failure whose message comes from ServerApi.getErrorMsg. A null body fails with an empty message
 * and no error object.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.ServerApi;

import org.json.JSONObject;

public class CodeJsonListener extends ResponseCallback<JSONObject> {

	ResultCallback<JSONObject> callback;
	public CodeJsonListener(ResultCallback<JSONObject> callback) {
		this.callback = callback;
	}
	
	@Override
    public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10005);
    }
	
	@Override
	public void onResponse(JSONObject jsonResponse) {
		if (jsonResponse != null) {
			String ret = jsonResponse.optString("ret");
			if (TextUtils.isEmpty(ret)) {
				callback.onSuccess(jsonResponse, 10005);
			} else {
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(ret));
				callback.onFail(null, errorInfo, 10005);
			}
		} else {
			callback.onFail(null, "", 10005);
		}
		
	}

}
