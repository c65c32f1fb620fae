/*
 * Result contract for requests: either a typed result or a failure, both tagged with a responseId.
 */
package com.talsafen.sfly.callback;

import com.android.volley.VolleyError;

public interface ResultCallback<T> {
	public void onSuccess(T result, int responseId);
	public void onFail(VolleyError error, String errorMsg, int responseId);
}
