/*
 * Lazily builds one app-wide Volley RequestQueue along with an ImageLoader backed by
 * BitmapLruCache. getInstance creates the single RequestManager on first use, and its constructor
 * fills the shared static queue. addQueue and getVolleyCache both go through getRequestQueue,
 * which rebuilds the queue if it is still null.
 */
package com.talsafen.sfly.net;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.talsafen.sfly.SFlyApplication;

import org.json.JSONObject;

public class RequestManager {

	/**
	 * volatile so the double-checked locking in getInstance and getRequestQueue hands other
	 * threads a fully built object.
	 */
	private static volatile RequestQueue sRequestQueue;
	private static volatile RequestManager sInstance;

	private ImageLoader mImageLoader;
	private ImageLoader.ImageCache mImageCache;

	protected RequestManager(Context context) {
		initialize(context);
	}

	public static RequestManager getInstance() {
		if (sInstance == null) {
			synchronized (RequestManager.class) {
				if (sInstance == null) {
					sInstance = new RequestManager(SFlyApplication.getInstance().getAppContext());
				}
			}
		}
		return sInstance;
	}

	private void initialize(Context context) {
		sRequestQueue = Volley.newRequestQueue(context, 4);
		mImageCache = new BitmapLruCache();
		mImageLoader = new ImageLoader(sRequestQueue, mImageCache);
	}

	private RequestQueue getRequestQueue() {
		if (sRequestQueue == null) {
			synchronized (RequestManager.class) {
				if (sRequestQueue == null) {
					sRequestQueue = Volley.newRequestQueue(SFlyApplication.getInstance().getApplicationContext(), 4);
				}
			}
		}
		return sRequestQueue;
	}

	public Cache getCache() {
		return getRequestQueue().getCache();
	}

	public void addQueue(Request<?> req) {
		// Each request gets a 15 s timeout, up to 3 retries and a backoff multiplier of 1.0, which
		// in Volley doubles the timeout each retry: 15, 30, 60 and 120 seconds over four attempts.
		req.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 3, 1.0f));
		getRequestQueue().add(req);
	}

	/**
	 * Decodes the stored cache entry for the request's key using the charset from its headers and
	 * ignores its expiry; it returns null when there is no entry or any step throws.
	 */
	public JSONObject getVolleyCache(Request<?> req) {
		JSONObject jsonObj = null;
		try {
			Cache.Entry entry = getRequestQueue().getCache().get(req.getCacheKey());
			if (entry != null) {
				NetworkResponse resp = new NetworkResponse(entry.data, entry.responseHeaders);
				String jsonString = new String(resp.data, HttpHeaderParser.parseCharset(resp.headers));
				jsonObj = new JSONObject(jsonString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	public ImageLoader.ImageCache getImageCache() {
		return mImageCache;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

}
