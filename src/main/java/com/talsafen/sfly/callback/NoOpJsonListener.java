/*
 * Listener that ignores both successful responses and errors, so a request sent with it reports
 * nothing back to the caller.
 */
package com.talsafen.sfly.callback;

import com.android.volley.VolleyError;
import com.talsafen.sfly.net.ResponseCallback;

import org.json.JSONObject;

public class NoOpJsonListener extends ResponseCallback<JSONObject> {

	@Override
	public void onResponse(JSONObject jsonResponse) {
		//do nothing;
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		//do nothing
	}

}
