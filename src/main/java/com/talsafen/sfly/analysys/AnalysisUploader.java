package com.talsafen.sfly.analysys;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.HttpRequestTask;
import com.talsafen.sfly.utils.HttpRequestTask.HttpCallback;
import com.talsafen.sfly.utils.ServerApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the events kept in AnalysisStore to the server and removes the ones the server took.
 */
public class AnalysisUploader {
	private static AnalysisUploader instance;
	private Context context;
	private AnalysisStore store;

	private AnalysisUploader(Context context) {
		this.context = context;
		this.store = new AnalysisStore(context);
	}

	public static synchronized AnalysisUploader getInstance() {
		if (instance == null) {
			instance = new AnalysisUploader(SFlyApplication.getInstance().getAppContext());
		}
		return instance;
	}

	public static String currentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Posts {uuid, channel, version, events:[record...]} with every stored record; nothing is sent
	 * when there are none. On a 2xx answer the sent records are removed from the store.
	 */
	public void postToServer() {
		final Map<String, List<Record>> sent = new HashMap<String, List<Record>>();
		JSONArray events = new JSONArray();
		for (String key : context.getSharedPreferences("analysis_store", Context.MODE_MULTI_PROCESS).getAll().keySet()) {
			List<Record> records = store.recordsList(key);
			sent.put(key, records);
			for (Record r : records) {
				events.put(r.toJSON());
			}
		}
		if (events.length() == 0) {
			return;
		}
		JSONObject body = AnalyticsManager.newInstance().toJSON();
		try {
			body.put("events", events);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String json = body.toString();
		// Called on a worker thread; the request is queued from the main thread because
		// HttpRequestTask binds its result Handler to the thread that first loads it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new HttpRequestTask().post(ServerApi.getBaseUrl() + "/analysis/upload", json, new HttpCallback() {
					@Override
					public void callBack(int code, String response) {
						FileLogger.logI("analysis upload code = " + code);
						if (code >= 200 && code < 300) {
							for (Map.Entry<String, List<Record>> entry : sent.entrySet()) {
								store.removeRecords(entry.getKey(), entry.getValue());
							}
						}
					}
				}, null);
			}
		});
	}
}
