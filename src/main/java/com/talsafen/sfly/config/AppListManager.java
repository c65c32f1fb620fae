/*
 * Keeps two sets of package names. The first is an allowed list read line by line from
 * applist.conf in internal storage, seeded from the asset of the same name when no file exists.
 * The second is the subset of installed packages that appear in that list, and inSet checks
 * against it. loadAppList must run before inSet, because it builds the allowed set and then calls
 * makeLocalAppList to intersect it with the installed apps. The download callback writes a
 * response body to the file and then reloads both sets through the static instance.
 */
package com.talsafen.sfly.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.talsafen.sfly.utils.HttpRequestTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppListManager {
	private Context context;
	private PackageManager packageManager;
	private HashSet<String> allowedPackages = null;
	private HashSet<String> speedUpPackages = null;
	private String fileName = "applist.conf";
	private int lastVerion = 0;
	/**
	 * Static and reassigned by each constructor, so it points at the files directory of the last
	 * instance created; the download callback writes to this path.
	 */
	public static String filePath = null;
	
	private static AppListManager instance = null;
	
	public AppListManager(Context ctx){
		Log.i("AppSet", "Constructed");
				
		this.context = ctx;
		this.packageManager = ctx.getPackageManager();
		
		filePath = context.getFilesDir() + "/" + fileName;
		
		// Each new instance replaces the static one that getInstance and the download callback
		// use.
		instance = this;
	}
	
	public static AppListManager getInstance(){
		return instance;
	}
	
	/**
	 * Runs with the response body, overwrites applist.conf with it, and reloads. A null body
	 * leaves everything unchanged; an IOException is printed and the earlier sets stay in place.
	 */
	private HttpRequestTask.HttpCallback listCallback = new HttpRequestTask.HttpCallback(){
		@Override
		public void callBack(int ResultStatus, String strResult) {
			if(strResult!=null){
				Log.i("listenBackDownloadHttp", strResult);
				
				try {
					if(filePath==null){
						Log.e("AppSet", "app list file path is nil.");
						return;
					}
					
					File file = new File(filePath);
					// createNewFile does nothing if the file exists; FileOutputStream then
					// truncates it, so the new body fully replaces the old list.
					file.createNewFile();
					FileOutputStream stream = new FileOutputStream(file);
					stream.write(strResult.getBytes());
					stream.close();
					
					AppListManager inst = AppListManager.getInstance();
					if(inst!=null){
						inst.loadAppList();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Expects JSON with an integer version and a string url. Only a version greater than
	 * lastVerion starts a download, handled by listCallback, and lastVerion itself is not changed
	 * here. A missing key throws JSONException, which is printed.
	 */
	private HttpRequestTask.HttpCallback checkCallback = new HttpRequestTask.HttpCallback(){
		@Override
		public void callBack(int ResultStatus, String strResult) {
			if(strResult!=null){
				Log.i("listenBackCheckHttp", strResult);
				try {
					JSONObject json = new JSONObject(strResult);
					int version = json.getInt("version");
					String url = json.getString("url");
					
					if(version>lastVerion){
						Log.i("AppSet", "Found new app list.");
						HttpRequestTask task = new HttpRequestTask();
						HashMap<String, String> header = new HashMap<String, String>();
						// The no-cache header asks servers and intermediate caches for a fresh
						// copy.
						header.put("Cache-control", "no-cache, no-store, max-age=0, must-revalidate");

						task.get(url, listCallback, header);
						Log.i("AppSet", "start to download app list:"+url);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	public void setLastVerion(int version){
		lastVerion = version;
	}
	public int getLastVerion(){
		return lastVerion;
	}
	
	/**
	 * Starts a GET of checkUrl whose body goes to listCallback, so the body is written as the list
	 * file itself.
	 */
	public void update(String checkUrl){
		HttpRequestTask task = new HttpRequestTask();
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Cache-control", "no-cache, no-store, max-age=0, must-revalidate");

		task.get(checkUrl, listCallback, header);
		Log.i("AppSet", "list update app list:" + checkUrl);
	}
	
	/**
	 * Copies the asset into internal storage, overwriting any existing file; an IOException is
	 * printed and not rethrown.
	 */
	public void copyAcc2Local(){
        try {
            InputStream is = context.getResources().getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            File file = new File(context.getFilesDir() + "/" + fileName);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(buffer);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * The asset is copied to the local file only when no saved list is there yet. The allowed
	 * set holds one package name per line of that file.
	 */
	public void loadAppList() throws IOException{
		HashSet<String> allows = new HashSet<String>();
		if (!new File(context.getFilesDir() + "/" + fileName).exists()) {
			copyAcc2Local();
		}

		InputStream is = new FileInputStream(context.getFilesDir() + "/" + fileName);
		int size = is.available();

		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();
		// Split on newlines and trimmed, so CRLF line endings and blank lines are handled and
		// duplicates collapse in the set. Example: "a.b\r\n\r\nc.d\n" gives {a.b, c.d}.
		for (String line : new String(buffer).split("\n")) {
			if (line.trim().length() > 0) {
				allows.add(line.trim());
			}
		}
		
		this.allowedPackages = allows;
		
		makeLocalAppList();
	}
	
	public void makeLocalAppList(){
		HashSet<String> results = new HashSet<String>();
		
		List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		// here we make all application speed up 
		int filter = 0;
		// filter is fixed at 0, so every installed package becomes a candidate. Cases 1 to 3
		// select by the FLAG_SYSTEM, FLAG_UPDATED_SYSTEM_APP and FLAG_EXTERNAL_STORAGE flags.
		switch (filter) {
		case 0:
			for (ApplicationInfo applicationInfo : apps) {
				results.add(applicationInfo.packageName);
			}
			break;
		case 1:
			for (ApplicationInfo applicationInfo : apps) {
				if((applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)!=0){
					results.add(applicationInfo.packageName);
				}
			}
			break;
		case 2:
			for (ApplicationInfo applicationInfo : apps) {
				if((applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)<=0){
					results.add(applicationInfo.packageName);
				}else {
					if ((applicationInfo.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0) {
						results.add(applicationInfo.packageName);
					}
				}
			}
			break;
		case 3:
			for (ApplicationInfo applicationInfo : apps) {
				if((applicationInfo.flags&ApplicationInfo.FLAG_EXTERNAL_STORAGE)!=0){
					results.add(applicationInfo.packageName);
				}
			}
			break;

		default:
			break;
		}
		
		// Keeps only candidates that are in the allowed set, removing through the iterator so the
		// loop does not throw ConcurrentModificationException. allowedPackages must already be set
		// by loadAppList. Example: installed {a, b, c} and allowed {b, x} give {b}.
		Iterator<String> it = results.iterator();
		while(it.hasNext()){
			String packageName = it.next();
			if(!this.allowedPackages.contains(packageName)){
				it.remove();
				Log.i("AppSet", "app not need to speed up:" + packageName);
			}else {
				Log.i("AppSet", "find app for speed up:" + packageName);
			}
		}
		
		this.speedUpPackages = results;
	}
	
	/**
	 * Returns true only for packages in the last computed speed-up set; makeLocalAppList must have
	 * run first, because speedUpPackages starts as null.
	 */
	public boolean inSet(String pkgName){
		if(speedUpPackages.contains(pkgName)){
			return true;
		}else {
			return false;
		}
	}
	
}
