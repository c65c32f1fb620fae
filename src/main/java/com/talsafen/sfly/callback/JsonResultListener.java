/*
 * Passes a JSON response to the ResultCallback with responseId 10007 when "ret" is empty, logging
 * the body and any transport error message at info level. A non-empty ret is reported as a failure
 * with a message from ServerApi.getErrorMsg.
 */
package com.talsafen.sfly.callback;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.net.ResponseCallback;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.ServerApi;

import org.json.JSONObject;

public class JsonResultListener extends ResponseCallback<JSONObject> {

	ResultCallback<JSONObject> callback;
	
	public JsonResultListener(ResultCallback<JSONObject> callback) {
		this.callback = callback;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		FileLogger.logI("ERROR json="+error.getMessage());
		callback.onFail(error, "", 10007);
	}

	@Override
	public void onResponse(JSONObject jsonResponse) {
		if (jsonResponse != null) {
			FileLogger.logI("json="+jsonResponse.toString());
			String ret = jsonResponse.optString("ret");
			if (TextUtils.isEmpty(ret)) {
				callback.onSuccess(jsonResponse, 10007);
			} else {
				// Ret "102" also clears the login state in the shared UserSession before onFail
				// runs, so the callback already sees the cleared session.
				if ("102".equals(ret)) {
					FileLogger.logV("ret is 102, clear login status"
							+ jsonResponse.toString());
					UserSession.getInstance().clearLoginStatus();
				}
				String errorInfo = ServerApi.getErrorMsg(Integer.valueOf(ret));
				callback.onFail(null, errorInfo, 10007);
			}
		} else {
			callback.onFail(null, "", 10007);
		}
	}

}
