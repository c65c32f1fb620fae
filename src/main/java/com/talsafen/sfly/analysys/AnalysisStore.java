/*
 * Stores analytics records in a shared-preferences file named "analysis_store", one string per
 * event key. Each string holds the JSON of that key's records, joined by the separator "&#*". A
 * read splits the string and parses each piece back into a Record. A write reloads the whole list,
 * appends to it or removes from it, rejoins it and commits the full string again. The public add,
 * update and remove methods are synchronized on the store, so their read-modify-write steps for a
 * key don't interleave within one instance.
 */
package com.talsafen.sfly.analysys;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisStore {
	private SharedPreferences prefs;

	public AnalysisStore(Context context) {
		if (context == null)
			throw new IllegalArgumentException("invalid context...");
		// MODE_MULTI_PROCESS makes the platform re-read the file when another process may have
		// changed it.
		this.prefs = context.getSharedPreferences("analysis_store", Context.MODE_MULTI_PROCESS);
	}

	public String[] getRecords(String key) {
		// A missing key reads as "", which returns an empty array rather than an array holding one
		// empty string.
		String stored = prefs.getString(key, "");
		if (stored.length() == 0)
			return new String[0];
		// split takes a regex, so "*" is escaped here while the writers pass the literal "&#*";
		// for example "{a}&#*{b}" becomes two strings.
		return stored.split("&#\\*");
	}

	public List<Record> recordsList(String key) {
		String[] jsons = getRecords(key);
		List<Record> recordResults = new ArrayList<Record>(jsons.length);
		for (String elem : jsons) {
			try {
				// A piece that fails to parse, or that fromJSON turns into null, is dropped
				// without notice, so one bad entry does not lose the others.
				Record r = Record.fromJSON(new JSONObject(elem));
				if (r != null) {
					recordResults.add(r);
				}
			} catch (JSONException e) {
			}
		}
		return recordResults;
	}

	public Record getRecord(String key) {
		return null;
	}

	void appendRecord(Record record) {
		List<Record> records = recordsList(record.key);
		records.add(record);
		// commit writes synchronously, and the key's entire list is rewritten on each append.
		prefs.edit().putString(record.key, joinRecords(records, "&#*")).commit();
	}

	public synchronized void addRecord(String key, Map<String, String> seg, int timestamp) {
		Record record = new Record();
		record.key = key;
		record.segmentation = seg;
		record.timestamp = timestamp;
		record.duration = 0;

		appendRecord(record);
	}

	public synchronized void updateRecord(String key, Map<String, String> seg, int timestamp) {
		Record record = getRecord(key);
		record.key = key;
		record.segmentation = seg;
		record.duration = (timestamp - record.timestamp);
		record.timestamp = 0;
		appendRecord(record);
	}

	static String join(Collection<String> strs, String d) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String s : strs) {
			sb.append(s);
			// The separator goes only between items, so ["a","b"] joins to "a&#*b" and an empty
			// collection joins to "".
			if (++i < strs.size())
				sb.append(d);
		}
		Log.d("lupai", "join:str" + sb.toString());
		return sb.toString();
	}

	static String joinRecords(Collection<Record> records, String d) {
		List<String> strs = new ArrayList<String>();
		for (Record r : records) {
			strs.add(r.toJSON().toString());
		}
		return join(strs, d);
	}

	public synchronized void removeRecords(String key, Collection<Record> deleteList) {
		if (deleteList != null && deleteList.size() > 0) {
			List<Record> records = recordsList(key);
			// removeAll matches entries through Record's equals, and the string is rewritten only
			// when at least one record was removed.
			if (records.removeAll(deleteList)) {
				prefs.edit().putString(key, joinRecords(records, "&#*")).commit();
			}
		}
	}

}
