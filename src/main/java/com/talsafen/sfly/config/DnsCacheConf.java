/*
 * Keeps a DNS cache configuration file in the app's files directory. update fetches it over HTTP
 * with no-cache headers, and the callback writes the body over the file. The callback then clears
 * ConfigManager's dnsCachePending and calls allUpdateDone. A bundled asset with the same name
 * seeds the file when none exists. The constructor sets the static path and registers itself as
 * the static instance, so it must run before getInstance is used or a download completes.
 */
package com.talsafen.sfly.config;

import android.content.Context;
import android.util.Log;

import com.talsafen.sfly.utils.HttpRequestTask;
import com.talsafen.sfly.utils.HttpRequestTask.HttpCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class DnsCacheConf {
	
	private static DnsCacheConf instance = null;
	private Context context = null;
	private String fileName = "dnscache.conf";
	/**
	 * Static, so the object constructed last sets it for every user, including the callback.
	 */
	private static String filePath = null;
	
	/**
	 * Only stored and returned; neither loading nor downloading reads it.
	 */
	private int lastVersion = 0;
	
	public DnsCacheConf(Context context) {
		Log.i("DnsCacheConf", "Constructed");
		this.context = context;
		filePath = this.context.getFilesDir() + "/" + fileName;
		instance = this;
	}
	
	public static DnsCacheConf getInstance() {
		return instance;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setLastVerion(int version) {
		lastVersion = version;
	}
	
	public int getLastVerion() {
		return lastVersion;
	}
	
	private HttpCallback callback = new HttpCallback() {
		@Override
		public void callBack(int res, String out) {
			// A null body writes nothing and leaves dnsCachePending unchanged.
			if (out != null) {
				try {
					if (filePath == null) {
						Log.e("DnsCacheConf", "dns cache conf file path is nil.");
					}
					else {
						File cacheConfFile = new File(filePath);
						// createNewFile does nothing if the file exists, and FileOutputStream
						// truncates it, so the download fully replaces the old content.
						cacheConfFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(cacheConfFile);
						fos.write(out.getBytes());
						fos.close();
						
						if (getInstance() != null) {
							// The file was just written, so transConf finds it and does not copy
							// the asset over it.
							getInstance().transConf();
						}
						
						ConfigManager.getInstance().dnsCachePending = 0;
						ConfigManager.getInstance().allUpdateDone();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    };
	
	public void update(String url) {
		HttpRequestTask hrt = new HttpRequestTask();
		HashMap<String, String> propsMap = new HashMap<String, String>();
		// Asks any cache along the way for a fresh copy rather than a stored one.
		propsMap.put("Cache-control", "no-cache, no-store, max-age=0, must-revalidate");
		hrt.get(url, callback, propsMap);
		
		Log.i("DnsCacheConf", "update dns cache conf:" + url);
	}
	
	public void copyAcc2Local() {
		try {
			InputStream is = context.getResources().getAssets().open(fileName);
			// The buffer is sized from available() and filled by a single read.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			
			File confFile = new File(filePath);
			confFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(confFile);
			fos.write(buffer);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the bundled asset only when no saved or downloaded file is there yet.
	 */
	public void transConf() {
		if (!new File(filePath).exists()) {
			copyAcc2Local();
		}
	}
}
