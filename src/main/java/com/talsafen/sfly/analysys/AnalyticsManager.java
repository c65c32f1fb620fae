/*
 * Acts as the process-wide entry point for analytics events. It checks an event key and its
 * segmentation map, then passes them to a Recorder, which timestamps the event and appends it to
 * an AnalysisStore. The single instance is created lazily with double-checked locking and the
 * application context. exit() drops the recorder and saveRecord builds a new one, so exit and
 * saveRecord can be called in any order. toJSON gathers identifying fields from DeviceInfo.
 */
package com.talsafen.sfly.analysys;

import android.content.Context;

import com.talsafen.sfly.SFlyApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

	/**
	 * volatile lets the unlocked first check in newInstance see a fully constructed object.
	 */
	private static volatile AnalyticsManager instance = null;
	private Recorder recorder;

	private AnalyticsManager(Context context) {
		initRecorder(context);
	}

	private void initRecorder(Context context) {
		// A recorder is built only when none exists, so repeated calls keep the same recorder and
		// store.
		if (recorder == null) {
			AnalysisStore store = new AnalysisStore(context);
			recorder = new Recorder(store);
		}
	}

	public static AnalyticsManager newInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both passed the outer one from each building an instance.
		if (instance == null) {
			synchronized (AnalyticsManager.class) {
				if (instance == null) {
					instance = new AnalyticsManager(SFlyApplication.getInstance().getAppContext());
				}
			}
		}
		return instance;
	}

	public static int currentTimestamp() {
		// Whole seconds since the epoch, narrowed to int.
		return (int) (System.currentTimeMillis() / 1000);
	}

	public JSONObject toJSON() {
		JSONObject results = new JSONObject();
		try {
			// A JSONException from any put is logged, and the object is returned holding only the
			// fields set before it.
			results.put("uuid", DeviceInfo.getUDID());
			results.put("channel", DeviceInfo.getChannel());
			results.put("version", DeviceInfo.appVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

	public void saveRecord(String key, Map<String, String> segmentation) {
		// A null or empty key throws. A null map is allowed, but every entry present needs a
		// non-empty key and value, so {"page":""} throws.
		if (key == null || key.length() == 0)
			throw new IllegalArgumentException("Valid Record event key is required");
		if (segmentation != null) {
			for (String k : segmentation.keySet()) {
				if (k == null || k.length() == 0)
					throw new IllegalArgumentException("Record event segmentation key cannot be null or empty");
				if (segmentation.get(k) == null || segmentation.get(k).length() == 0)
					throw new IllegalArgumentException("Record event segmentation value cannot be null or empty");
			}
		}
		// After exit() sets recorder to null, a new one is built here.
		initRecorder(SFlyApplication.getInstance().getAppContext());
		recorder.recordEvent(key, segmentation);
	}

	/**
	 * Runs the same key and segmentation checks as saveRecord and throws IllegalArgumentException
	 * for the same inputs.
	 */
	public void onApplyStart(String key, Map<String, String> segmentation) {
		if (key == null || key.length() == 0)
			throw new IllegalArgumentException("Valid Record event key is required");
		if (segmentation != null) {
			for (String k : segmentation.keySet()) {
				if (k == null || k.length() == 0)
					throw new IllegalArgumentException("Record event segmentation key cannot be null or empty");
				if (segmentation.get(k) == null || segmentation.get(k).length() == 0)
					throw new IllegalArgumentException("Record event segmentation value cannot be null or empty");
			}
		}
	}

	public void onStart() {

	}

	public void onStop() {

	}

	/**
	 * Releases the recorder; the next saveRecord builds a new one.
	 */
	public synchronized void exit() {
		recorder = null;
	}

	public void postToServer() {

	}

}
