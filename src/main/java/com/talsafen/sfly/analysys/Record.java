/*
 * Converts analytics events between Record objects and org.json objects in both directions, and
 * defines equality over all four fields, so a record parsed twice from the same JSON compares
 * equal and hashes alike.
 */
package com.talsafen.sfly.analysys;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored analytics event: its key, segmentation, time (epoch seconds) and duration, kept as
 * JSON in AnalysisStore.
 */
public class Record {
	public String key;
	public Map<String, String> segmentation;
	public int timestamp;
	public int duration;

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("key", key);
			if (segmentation != null) {
				// A null segmentation leaves the field out of the JSON, and fromJSON then leaves
				// it null again.
				json.put("segmentation", new JSONObject(segmentation));
			}
			json.put("timestamp", timestamp);
			json.put("duration", duration);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Null when the JSON has no key, which is not a valid record.
	 */
	public static Record fromJSON(JSONObject json) {
		// optString gives an empty string when the key is absent, so absent and empty keys are
		// both rejected.
		String key = json.optString("key");
		if (key.length() == 0) {
			return null;
		}
		Record record = new Record();
		record.key = key;
		JSONObject seg = json.optJSONObject("segmentation");
		if (seg != null) {
			record.segmentation = new HashMap<String, String>();
			Iterator<String> keys = seg.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				// Values are read back as text, so a number such as 5 in the JSON comes back as
				// "5".
				record.segmentation.put(k, seg.optString(k));
			}
		}
		// optInt yields 0 when the field is absent or not a number.
		record.timestamp = json.optInt("timestamp");
		record.duration = json.optInt("duration");
		return record;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Record))
			return false;
		Record other = (Record) o;
		return timestamp == other.timestamp && duration == other.duration
				&& (key == null ? other.key == null : key.equals(other.key))
				&& (segmentation == null ? other.segmentation == null : segmentation.equals(other.segmentation));
	}

	@Override
	public int hashCode() {
		// Mixes exactly the fields equals compares, so records that are equal always get the same
		// hash.
		int result = key == null ? 0 : key.hashCode();
		result = 31 * result + (segmentation == null ? 0 : segmentation.hashCode());
		result = 31 * result + timestamp;
		return 31 * result + duration;
	}
}
