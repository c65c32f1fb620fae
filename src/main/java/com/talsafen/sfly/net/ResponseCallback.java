/*
 * Result callback with required success and error handlers and an optional no-op cache hook.
 */
package com.talsafen.sfly.net;

import com.android.volley.VolleyError;

public abstract class ResponseCallback<T> {
	public abstract void onResponse(T result);

	public void onCacheResponse(T cache) {
	}

	public abstract void onErrorResponse(VolleyError error);
}
