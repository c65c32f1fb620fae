/*
 * Like the other JSON listeners, but logs each non-null response through FileLogger.logD before
 * checking it. An empty "ret" passes the JSON to onSuccess with responseId 10002; otherwise
 * ServerApi.getErrorMsg supplies the failure message.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.ServerApi;

import org.json.JSONObject;

public class JsonDebugListener extends ResponseCallback<JSONObject> {

	ResultCallback<JSONObject> callback;
	public JsonDebugListener(ResultCallback<JSONObject> callback) {
		this.callback = callback;
	}
	
	@Override
    public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10002);
    }
	
	@Override
	public void onResponse(JSONObject jsonResponse) {
		if (jsonResponse != null) {
			FileLogger.logD("response == " + jsonResponse);
			String ret = jsonResponse.optString("ret");
			if (TextUtils.isEmpty(ret)) {
				callback.onSuccess(jsonResponse, 10002);
			} else {
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(ret));
				callback.onFail(null, errorInfo, 10002);
			}
		} else {
			// A null body fails with an empty message and no error object.
			callback.onFail(null, "", 10002);
		}
		
	}

}
