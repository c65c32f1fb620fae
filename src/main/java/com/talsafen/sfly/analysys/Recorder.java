/*
 * Links AnalyticsManager to AnalysisStore by stamping each event with the current second before
 * storing it.
 */
package com.talsafen.sfly.analysys;

import java.util.Map;

public class Recorder {

	private AnalysisStore store;

	public Recorder(AnalysisStore store) {
		this.store = store;
	}

	void recordEvent(String key, Map<String, String> seg) {
		int timestamp = AnalyticsManager.currentTimestamp();
		store.addRecord(key, seg, timestamp);
	}
}
