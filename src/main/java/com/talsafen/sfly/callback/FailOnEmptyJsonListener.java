/*
 * Reports failure with responseId 10007 for a transport error or a null response body.
 */
package com.talsafen.sfly.callback;

import com.android.volley.VolleyError;
import com.talsafen.sfly.net.ResponseCallback;

import org.json.JSONObject;

public class FailOnEmptyJsonListener extends ResponseCallback<JSONObject> {

	ResultCallback<JSONObject> callback;
	public FailOnEmptyJsonListener(ResultCallback<JSONObject> callback) {
		this.callback = callback;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		callback.onFail(error, "", 10007);
	}

	@Override
	public void onResponse(JSONObject jsonResponse) {
        // A non-null response produces no callback at all, so the caller hears back only on
        // failure.
        if (jsonResponse == null) {
			callback.onFail(null, "", 10007);
		}
	}
	
}
