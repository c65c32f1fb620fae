/*
 * Process-wide singleton that owns the per-feature config objects and tracks the version number of
 * each downloadable config. When created it builds eleven road names and matching codes and loads
 * the saved versions from conf_version.json, seeded from the asset on first run. It also parses
 * two JSON settings from RemoteVpnSettings into lookup maps: packages under network control, and
 * packages pinned to a road index. A version-check response starts an update for each config whose
 * version is newer and marks it pending. allUpdateDone writes the versions back once all four
 * pending flags are zero.
 */
package com.talsafen.sfly.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.manager.RemoteVpnSettings;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.HttpRequestTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
	public DnsCacheConf dnsCache = null;
	public GfwDomainConf gfwDomains = null;
	public AppListManager appSets = null;
	public PktAclConf proxyManager = null;

	/**
	 * Versions last read from or saved to conf_version.json; versionCallback compares server
	 * versions against them.
	 */
	public int dnsCacheVersion = 0;
	public int gfwIncludeVersion = 0;
	public int gfwExcludeVersion = 0;
	public int appSetVersion = 0;

	/**
	 * Set to 1 in versionCallback when an update starts; allUpdateDone does nothing until all four
	 * flags are 0 again.
	 */
	public int appSetPending = 0;
	public int dnsCachePending = 0;
	public int gfwIncludePending = 0;
	public int gfwExcludePending = 0;

	public String[] roadNames = null;
	public String[] roadCodes = null;
	private HashMap<String, Integer> appRouteMap = new HashMap<>();
	/**
	 * Maps a road display name to its position in roadNames, so a saved road name can be turned
	 * into the index stored in appRouteMap.
	 */
	public HashMap<String, Integer> roadIndexMap = null;
	private static String versionFilePath = null;

	private Context context = null;
	private String versionFileName = "conf_version.json";
	
	private static ConfigManager instance = null;
	
	/**
	 * Private, so instances are built only through getInstance. Building one also creates a new
	 * AppListManager, which replaces that class's static instance.
	 */
	private ConfigManager(Context ctx){
		instance = this;
		this.context = ctx;
		Context context = SFlyApplication.getInstance().getAppContext();
		roadNames = new String[11];
		// roadNames and roadCodes share indexes, and index 0 pairs a separate string with the code
		// auto. The resource array needs at least 12 entries, since index 11 is read; a shorter
		// array throws ArrayIndexOutOfBoundsException.
		String[] temp = context.getResources().getStringArray(R.array.road_arr);
		roadNames[0] = context.getString(R.string.netroad_set_road);
		roadNames[1] = temp[4];
		roadNames[2] = temp[3];
		roadNames[3] = temp[1];
		roadNames[4] = temp[5];
		roadNames[5] = temp[8];
		roadNames[6] = temp[2];
		roadNames[7] = temp[6];
		roadNames[8] = temp[0];
		roadNames[9] = temp[7];
		roadNames[10] = temp[11];

		roadCodes = new String[11];
		roadCodes[0] = "auto";
		roadCodes[1] = "jp";
		roadCodes[2] = "hk";
		roadCodes[3] = "us";
		roadCodes[4] = "de";
        roadCodes[5] = "uk";
		roadCodes[6] = "sg";
        roadCodes[7] = "au";
		roadCodes[8] = "cn";
        roadCodes[9] = "br";
        roadCodes[10] = "in";

		// If two road names are equal, the later index replaces the earlier one.
		roadIndexMap = new HashMap<>();
		for(int i=0; i<roadNames.length; i++)
			roadIndexMap.put(roadNames[i], i);

		versionFilePath = this.context.getFilesDir() + "/" + versionFileName;
		
		dnsCache = new DnsCacheConf(ctx);
		appSets = new AppListManager(ctx);
		gfwDomains = new GfwDomainConf(ctx);
		proxyManager = new PktAclConf(ctx);
		
		// Failures are printed, not rethrown, so construction still finishes with whatever
		// versions were read; the rest stay at 0.
		try {
			loadVersion();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// netControlMap and appRouteMap already exist here, because field initializers run before
		// the constructor body.
		initNetControl();

		initOrUpdateAppRouteMap();
	}

	/**
	 * Creates the instance lazily from the application context, so SFlyApplication must already
	 * exist.
	 */
	public static ConfigManager getInstance(){
		if(instance==null){
			instance = new ConfigManager(SFlyApplication.getInstance().getAppContext());
		}
		
		return instance;
	}
	
	/**
	 * Each of the three configs is updated only when the server version is greater than the saved
	 * one. In that case its pending flag is set, the new version is passed to the config object,
	 * and its update starts with the given URL. Example: dnsCacheVersion 3 and version_dnscache 5
	 * start a dns cache update, while 3 and 3 do nothing. A missing key throws JSONException and
	 * skips the remaining checks.
	 */
	private HttpRequestTask.HttpCallback versionCallback = new HttpRequestTask.HttpCallback(){
		@Override
		public void callBack(int ResultStatus, String strResult) {
			if(strResult!=null){
				Log.i("listenBackCheckHttp", strResult);
				
				try {
					JSONObject json = new JSONObject(strResult);
					
					int version = -1;
					String url = null;
					
					version = json.getInt("version_dnscache");
					if(version>dnsCacheVersion){
						Log.i("ConfMgr", "Found new dns cache conf.");
						dnsCachePending = 1;
						dnsCache.setLastVerion(version);
						url = json.getString("url_dnscache");
						dnsCache.update(url);
					}
					
					version = json.getInt("version_gfwdomain4include");
					if(version>gfwIncludeVersion){
						Log.i("ConfMgr", "Found new gfw domain conf.");
						gfwIncludePending = 1;
						gfwDomains.setLastVerion4Include(version);
						url = json.getString("url_gfwdomain4include");
						gfwDomains.updateInclude(url);
					}

					version = json.getInt("version_gfwdomain4exclude");
					if(version>gfwExcludeVersion){
						Log.i("ConfMgr", "Found new gfw domain conf.");
						gfwExcludePending = 1;
						gfwDomains.setLastVerion4Exclude(version);
						url = json.getString("url_gfwdomain4exclude");
						gfwDomains.updateExclude(url);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Does nothing while any update is pending. Otherwise it copies the versions from the config
	 * objects and rewrites conf_version.json, so the next loadVersion starts from them, with
	 * appSetVersion written as 0. Example output:
	 * {"version_dnscache":5,"version_gfwdomain4include":2,"version_gfwdomain4exclude":1,"version_appset":0}.
	 */
	public void allUpdateDone(){
		if (appSetPending == 0 && dnsCachePending == 0 && gfwIncludePending == 0 && gfwExcludePending == 0) {
			Log.i("ConfMgr", "allUpdateDone, now save conf and send brodecast.");
			dnsCacheVersion = dnsCache.getLastVerion();
			gfwIncludeVersion = gfwDomains.getLastVerion4Include();
			gfwExcludeVersion = gfwDomains.getLastVerion4Exclude();
			appSetVersion = 0;
			
			String json = "{"
					+ "\"version_dnscache\":" + String.valueOf(dnsCacheVersion)+
					",\"version_gfwdomain4include\":" + String.valueOf(gfwIncludeVersion)+
					",\"version_gfwdomain4exclude\":" + String.valueOf(gfwExcludeVersion)+
					",\"version_appset\":" + String.valueOf(appSetVersion)+
					"}";

			Log.i("ConfMgr", "save conf_version:" + json);
			
			File file = new File(versionFilePath);
			try {
				file.createNewFile();
				FileOutputStream stream = new FileOutputStream(file);
				stream.write(json.getBytes());
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void update(){
	}

	/**
	 * Overwrites the version file with the asset copy; an IOException is printed and not rethrown.
	 */
	public void copyAcc2Local(){
	    try {
	        InputStream is = context.getResources().getAssets().open(versionFileName);
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();

	        File file = new File(versionFilePath);
	        file.createNewFile();
	        FileOutputStream fos = new FileOutputStream(file);
	        fos.write(buffer);
	        fos.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * The asset is copied only when no version file has been saved yet, so the versions saved by
	 * allUpdateDone are read back.
	 */
	public void loadVersion() throws IOException, JSONException{
		if (!new File(versionFilePath).exists()) {
			copyAcc2Local();
		}
		
		InputStream is = new FileInputStream(versionFilePath);
		int size = is.available();

		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();
		
		String json = new String(buffer);
		
		// All four keys are required: getInt throws JSONException for a missing one, and any
		// fields read before it stay set.
		JSONObject jobj = new JSONObject(json);
		
		dnsCacheVersion = jobj.getInt("version_dnscache");
		gfwIncludeVersion = jobj.getInt("version_gfwdomain4include");
		gfwExcludeVersion = jobj.getInt("version_gfwdomain4exclude");
		appSetVersion = jobj.getInt("version_appset");
		
		// The loaded versions are passed into the config objects, so allUpdateDone, which reads
		// versions back from them, writes the same numbers when nothing newer arrives.
		dnsCache.setLastVerion(dnsCacheVersion);
		gfwDomains.setLastVerion4Exclude(gfwExcludeVersion);
		gfwDomains.setLastVerion4Include(gfwIncludeVersion);
		
		Log.i("ConfMgr", "load applist version:" + String.valueOf(appSetVersion));
		Log.i("ConfMgr", "load dnscache version:" + String.valueOf(dnsCacheVersion));
		Log.i("ConfMgr", "load gfw include version:" + String.valueOf(gfwIncludeVersion));
		Log.i("ConfMgr", "load gfw exclude version:" + String.valueOf(gfwExcludeVersion));
	}

	/*****************************
	 * 1,是否是网络控制的APP  true 不是网络控制得APP
	 * 初始化 网络控制 app 列表
	 */
	private HashMap<String, Boolean> netControlMap = new HashMap<>();

	/**
	 * Returns false for a package listed in the net control setting, and true for every other
	 * package, including when the map is null.
	 */
	public boolean isNetControlApp(String pkgName){
		if (netControlMap==null){
			return true;
		}
		if (netControlMap.containsKey(pkgName)) {
			return false;
		}

		return true;
	}

	/**
	 * Clears the map before reparsing so packages dropped from the setting are removed, because
	 * initNetControl only adds entries.
	 */
	public void resetNetControl(){
		if (netControlMap==null){
			netControlMap = new HashMap<>();
		}
		netControlMap.clear();
		FileLogger.logV("Call initNetControl()");
		initNetControl();
	}

	public void initNetControl(){

		String controlApps = RemoteVpnSettings.getNetControlApps();

		// An empty setting leaves the map as it is, which after resetNetControl means empty.
		if (TextUtils.isEmpty(controlApps)){
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(controlApps);
			// Expected shape: {"key_control_apps":[{"key_pkg_name":"pkg"}, ...]}. Entries without
			// a package name are skipped, and a repeated name is stored once.
			JSONArray jsonArray = jsonObject.optJSONArray("key_control_apps");
			if (jsonArray!=null){
			    int num = jsonArray.length();
				for (int i = 0; i < num; i++) {
					JSONObject controlJsonObject = (JSONObject) jsonArray.get(i);
					String pkgname = controlJsonObject.optString("key_pkg_name");
					if (TextUtils.isEmpty(pkgname)){
						continue;
					}else {
						if (!netControlMap.containsKey(pkgname)){
							netControlMap.put(pkgname, true);
							FileLogger.logV("packageName=" + pkgname);
						}
					}
				}
			}
		} catch (JSONException e) {
			// Parse errors are printed, and entries added before the error remain in the map.
			e.printStackTrace();
		}

    }


	// 路线管理的 map：包名 -> 路线索引
	public HashMap<String, Integer> getAppRouteMap(){
		return appRouteMap;
	}


	/**
	 * Clears the map and reparses it from RemoteVpnSettings, so packages removed from the setting
	 * (back on the automatic road) drop out.
	 */
	public void initOrUpdateAppRouteMap(){

		if (appRouteMap == null){
			appRouteMap = new HashMap<>();
		}
		appRouteMap.clear();

		String appRouteMapString = RemoteVpnSettings.getRouteApps();
		if(!TextUtils.isEmpty(appRouteMapString)) {
			FileLogger.logV("routeApps="+appRouteMapString);
			try {
				JSONObject jsonObject = new JSONObject(appRouteMapString);
				JSONArray jsonArray = jsonObject.optJSONArray("key_route_apps");
				if (jsonArray != null) {
				    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject routeJsonObject = (JSONObject) jsonArray.get(i);
                        if (routeJsonObject != null) {
                            String pkgName = routeJsonObject.optString("key_pkg_name");
                            String roadName = routeJsonObject.optString("key_road_name");

                            FileLogger.logV("pkgName="+pkgName+", roadName="+roadName);

                            // A missing road name keeps index 0, and a name not in roadIndexMap
                            // gives null; both are left out of the map. So only apps pinned to a
                            // road other than index 0 appear. Example: a roadName equal to
                            // roadNames[2] stores index 2.
                            Integer roadIndex = 0;
                            if (!TextUtils.isEmpty(roadName)) {
                                roadIndex = roadIndexMap.get(roadName);
                            }

                            if (!TextUtils.isEmpty(pkgName)
                                    && roadIndex!=null && roadIndex!=0){
                                appRouteMap.put(pkgName, roadIndex);
                            }
                        }
                    }
                }

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			FileLogger.logV("routeApps is empty");
		}
	}
	
}
