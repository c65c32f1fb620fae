/*
 * Holds four domain lists as whole strings: include and exclude, plus "-fr" variants of each. The
 * include and exclude lists live in the files directory. Assets seed them when they are absent,
 * and HTTP downloads replace them; each download callback rewrites the file, reloads it and clears
 * its pending flag on ConfigManager. The -fr lists are always read straight from assets. The
 * include and exclude getters prefer values kept in RemoteVpnSettings, which setGfw2Shared fills
 * by turning a newline-separated domain list into "include=." and "exclude=." lines.
 */
package com.talsafen.sfly.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.HttpRequestTask;
import com.talsafen.sfly.utils.HttpRequestTask.HttpCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class GfwDomainConf {
	
	private static GfwDomainConf instance = null;
	private Context context = null;
	private String includeFileName = "gfw.domain4include.conf";
	private String excludeFileName = "gfw.domain4exclude.conf";
	private String includeFrFileName = "gfw.domain4include-fr.conf";
	private String excludeFrFileName = "gfw.domain4exclude-fr.conf";
	/**
	 * Static paths are set by the constructor and read by the download callbacks and loaders; the
	 * object constructed last sets them.
	 */
	private static String includePath = null;
	private static String excludePath = null;
	private static String includeFrPath = null;
	private static String excludeFrPath = null;
	
	/**
	 * These versions are stored, returned and logged, but loading never reads them.
	 */
	private int includeVersion = 0;
	private int excludeVersion = 0;
	
	private String includeList = null;
	private String excludeList = null;
	
	private String includeListFr = null;
	private String excludeListFr = null;
	
	public GfwDomainConf(Context context) {
		Log.i("GfwDomainConf", "Constructed");
		this.context = context;
		
		includePath = this.context.getFilesDir() + "/" + includeFileName;
		excludePath = this.context.getFilesDir() + "/" + excludeFileName;
		instance = this;
		// The four loads share one try, so an IOException in an earlier load skips the later ones
		// and leaves their lists null.
		try {
			loadConf4include();
			loadConf4exclude();
			loadConf4includeFr();
			loadConf4excludeFr();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static GfwDomainConf getInstance() {
		return instance;
	}
	public String getIncludeList() {
		// A non-empty shared value overrides the list loaded from the file; null or empty falls
		// back to includeList, which is null if loading failed.
		String clude = RemoteVpnSettings.getIncludeShared();
		FileLogger.logD("clude RemoteVpnSettings.getIncludeShared(); = " + clude);
		if(TextUtils.isEmpty(clude)){
			return includeList;
		}
		return clude;
	}
	
	public String getExcludeList() {
		// Same precedence as getIncludeList: a non-empty shared value wins over excludeList.
		String clude = RemoteVpnSettings.getExcludeShared();
		FileLogger.logD("clude RemoteVpnSettings.getExcludeShared(); = " + clude);
		if(TextUtils.isEmpty(clude)){
			return excludeList;
		}
		return clude;
	}
	
	public String getIncludeListFr() {
		// The -fr lists have no shared override and come only from assets.
		return includeListFr;
	}
	
	public String getExcludeListFr() {
		return excludeListFr;
	}
	
	public void setLastVerion4Exclude(int version) {
		excludeVersion = version;
	}
	
	public int getLastVerion4Exclude() {
		return excludeVersion;
	}
	
	public void setLastVerion4Include(int version) {
		includeVersion = version;
	}
	
	public int getLastVerion4Include() {
		return includeVersion;
	}
	
	private HttpCallback excludeCallback = new HttpCallback() {
		@Override
		public void callBack(int res, String out) {
			// A null body writes nothing, so excludeList and gfwExcludePending keep their old
			// values.
			if (out != null) {
				try {
					if (excludePath == null) {
						Log.e("GfwDomainConf", "gfw domain conf exclude  file path is nil.");
					}
					else {
						File confFile = new File(excludePath);
						// createNewFile does nothing if the file exists; FileOutputStream then
						// truncates it, so the download fully replaces the old list.
						confFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(confFile);
						fos.write(out.getBytes());
						fos.close();
						
						if (getInstance() != null) {
							// Reloading right away means excludeList holds the downloaded text
							// before ConfigManager is told the update is done.
							getInstance().loadConf4exclude();
						}
						
						// The flag is cleared before allUpdateDone is called, so this download
						// already counts as finished when that call runs.
						ConfigManager.getInstance().gfwExcludePending = 0;
						ConfigManager.getInstance().allUpdateDone();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    };
	
	private HttpCallback includeCallback = new HttpCallback() {
		@Override
		public void callBack(int res, String out) {
			// Same flow as the exclude callback, using includePath, includeList and
			// gfwIncludePending.
			if (out != null) {
				try {
					if (includePath == null) {
						Log.e("GfwDomainConf", "gfw domain conf include file path is nil.");
					}
					else {
						File confFile = new File(includePath);
						confFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(confFile);
						fos.write(out.getBytes());
						fos.close();
						
						if (getInstance() != null) {
							getInstance().loadConf4include();
						}
						
						ConfigManager.getInstance().gfwIncludePending = 0;
						ConfigManager.getInstance().allUpdateDone();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    };
	
	public void updateInclude(String url) {
		HttpRequestTask hrt = new HttpRequestTask();
		HashMap<String, String> propsMap = new HashMap<String, String>();
		// Asks any cache along the way for a fresh copy rather than a stored one.
		propsMap.put("Cache-control", "no-cache, no-store, max-age=0, must-revalidate");
		hrt.get(url, includeCallback, propsMap);
		
		Log.i("GfwDomainConf", "update gfw include domain conf:" + url);
	}
	
	public void updateExclude(String url) {
		HttpRequestTask hrt = new HttpRequestTask();
		HashMap<String, String> propsMap = new HashMap<String, String>();
		propsMap.put("Cache-control", "no-cache, no-store, max-age=0, must-revalidate");
		hrt.get(url, excludeCallback, propsMap);
		
		Log.i("GfwDomainConf", "update gfw exclude domain conf:" + url);
	}
	
	public void copyAcc2Local4Include() {
		try {
			InputStream is = context.getResources().getAssets().open(includeFileName);
			// The buffer is sized from available() and filled by one read call.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			
			File confFile = new File(includePath);
			confFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(confFile);
			fos.write(buffer);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void copyAcc2Local4Exclude() {
		try {
			InputStream is = context.getResources().getAssets().open(excludeFileName);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			
			File confFile = new File(excludePath);
			confFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(confFile);
			fos.write(buffer);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the asset to includePath only when no saved or downloaded list is there yet, then
	 * reads that file.
	 */
	public void loadConf4include() throws IOException {
		if (!new File(includePath).exists()) {
			copyAcc2Local4Include();
		}
		InputStream is = new FileInputStream(includePath);
		// The whole file is read into one buffer sized from available().
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();
		
		// new String(byte[]) decodes with the platform default charset.
		includeList = new String(buffer);
		Log.i("GfwDomainConf",
				"load gfw domain include conf version:" + String.valueOf(includeVersion));
	}
	
	public void loadConf4exclude() throws IOException {
		// The exclude list is seeded from the asset the same way as the include list.
		if (!new File(excludePath).exists()) {
			copyAcc2Local4Exclude();
		}
		InputStream is = new FileInputStream(excludePath);
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();
		
		excludeList = new String(buffer);
		Log.i("GfwDomainConf",
				"load gfw domain exclude conf version:" + String.valueOf(excludeVersion));
	}
	
	public void loadConf4includeFr() throws IOException {
		// The -fr lists are never downloaded, so each load reads the bundled asset.
		InputStream is = context.getResources().getAssets().open(includeFrFileName);
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();
		includeListFr = new String(buffer);
		
		// The -fr lists have no version of their own, so the include version is logged.
		Log.i("GfwDomainConf", "load gfw domain include conf version:" + String.valueOf(includeVersion));
	}
	
	public void loadConf4excludeFr() throws IOException {
		InputStream is = context.getResources().getAssets().open(excludeFrFileName);
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();
		excludeListFr = new String(buffer);
		
		Log.i("GfwDomainConf", "load gfw domain exclude conf version:" + String.valueOf(excludeVersion));
	}
	
	/**
	 * Returns false and stores nothing for null or empty content. For example "a.com\nb.com" first
	 * gains a trailing "\n". Then "exclude=." is prefixed and each "\n" becomes ";\nexclude=.",
	 * which gives "exclude=.a.com;\nexclude=.b.com;\nexclude=.". The cut turns that into
	 * "exclude=.a.com;\nexclude=.b.com;".
	 */
	public boolean  setGfw2Shared(String content, int version){
		boolean res = false;
		if(!TextUtils.isEmpty(content)){
			// A last domain without a trailing newline gets one, so it is kept by the cut below.
			if (!content.endsWith("\n")) {
				content += "\n";
			}
			String excludeClude = "exclude=."+ content;
			excludeClude = excludeClude.replaceAll("\n", ";\n" + "exclude=.");
			// This cut keeps everything up to and including the last ";", which drops that empty
			// final "exclude=.".
			excludeClude=excludeClude.substring(0,excludeClude.lastIndexOf(";")+1);
			FileLogger.logD("result clude config version = " + excludeClude);
			
			String includeClude= "include=."+ content;
			// The replacement text holds no "$" or "\", so replaceAll inserts it literally.
			includeClude = includeClude.replaceAll("\n", ";\n" + "include=.");
			includeClude=includeClude.substring(0,includeClude.lastIndexOf(";")+1);
			FileLogger.logD("result clude config version = " + includeClude);
			// Both lists are saved under the same version number.
			RemoteVpnSettings.setIncludeShared(includeClude, version);
			RemoteVpnSettings.setExcludeShared(excludeClude, version);
			res = true;
		}
		return res;
	}
}
