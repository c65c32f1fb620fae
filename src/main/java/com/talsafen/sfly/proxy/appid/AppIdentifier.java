package com.talsafen.sfly.proxy.appid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.talsafen.sfly.config.ConfigManager;
import com.talsafen.sfly.utils.ExceptionLogger;
import com.talsafen.sfly.vpn.ErrorStorage;

import java.net.Socket;

/**
 * Finds the app behind a local TCP port: port to UID from the /proc tables, then UID to package
 * name through PackageManager. It caches the last UID and name it resolved.
 */
public class AppIdentifier {

	private final static String TAG = "AppIdentifier";
	
	private long lastRefreshTime;
    private PortUidMap portUidMap;
    private NetstatFetcher netstatFetcher;
    private Integer lastUid;
    private int sameUidCount;
    private long lastLookupTime;
    private String lastAppName;
	private PackageManager packageManager;
	
	public AppIdentifier(Context context) {
		Log.i(TAG, "Constructed");
		
		/* Get access to the package manager */
		packageManager = context.getPackageManager();
		this.lastRefreshTime = 0;
		this.portUidMap = new PortUidMap();
		this.netstatFetcher = new NetstatFetcher();
		this.lastUid = null;
		this.sameUidCount = 0;
		this.lastLookupTime = 0;
		this.lastAppName = "unknown";
	}

	/**
	 * Returns the owning UID, or null if the port is still missing after a refresh or anything
	 * throws. /proc is re-read when the port is missing (-1) or the last refresh is over 5000 ms
	 * old.
	 */
	private Integer lookupUid(Integer localPort) 
	{
		try
		{
			int uid = portUidMap.get(localPort);
			long currTime = System.currentTimeMillis();
			// If we didn't find the UID or we waited for too long, let's refresh our cache..
	        boolean refreshCache = currTime - lastRefreshTime > 5000;
	        if (uid!=-1 && !refreshCache)
	        	return uid;
	        
	        // Clearing first drops ports that have closed since the last refresh, so they don't
	        // keep old UIDs.
	        portUidMap.clear();
	        netstatFetcher.getTcpLocalPortUIDs(portUidMap);
	        lastRefreshTime = currTime;
	        Integer finalUid = portUidMap.get(localPort);
	        if (finalUid.equals(-1))
	        	return null;
	        return finalUid;
		}
		catch (Exception e)
		{
			ExceptionLogger.logException(e);
		}
		
		return null;
	}

	/**
	 * A UID with no package gives null, which becomes "unknown". Shared-UID names are cut at the
	 * colon, e.g. "android.uid.system:1000" becomes "android.uid.system".
	 */
	private String getAppNameForUid(int uid) {
		String retVal = "unknown";  

		retVal = packageManager.getNameForUid(uid);
		if (retVal == null) 
			retVal = "unknown";
		else 
		{    		
			// Keep only the part before a colon
			int colonIdx = retVal.indexOf(":");
			if (colonIdx!=-1)
				retVal = retVal.substring(0,colonIdx);
		}
		return retVal;  
	}

	/** 
	 * Identify by a socket which is coming from a local client.
	 * @param clientSocket the socket of the client connection
	 * @return the appName or "unknown" if not found 
	 */
	public String identifyBySocket(Socket clientSocket)  {
		// For a socket accepted from a local client, the peer port is the port the client app
		// bound locally.
		int localPort = clientSocket.getPort() ;
		return getAppNameByPort(localPort);
	}

	/**
	 * Identify the app that owns the given local socket port.
	 * @param localPort the local port number of the socket.
	 * @return the appName or "unknown" if not found 
	 */
	public String getAppNameByPort(int localPort)  {
		Integer uid = -1;

		try
		{
			uid = lookupUid(localPort);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Exception caught when tried to identify local port" + localPort);	
			ExceptionLogger.logException(e);
			return "unknown";
		}

		long currTime = System.currentTimeMillis();
		// null covers both a port absent from /proc and a lookup that threw. Either way it is
		// counted in ErrorStorage.
		if (uid == null) {
			Log.w(TAG,"localPort " + localPort + " couldn't be found (lastFoundUid="+this.lastUid + ", count="+ this.sameUidCount + ", time=" + (currTime - this.lastLookupTime) + ")");
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.APP_IDENTIFIER_UNKNOWN_PORT);
			return "unknown";
		}

		// Reuse the last result if the same UID was seen recently
		if (uid.equals(lastUid) && currTime - lastLookupTime <= 5000) {
			this.sameUidCount++;
			return lastAppName;
		}

		// Look up the name using PackageManager and cache the result
		String appName = getAppNameForUid(uid);
		this.lastUid = uid;
		this.sameUidCount = 0;
		this.lastLookupTime = currTime;
		this.lastAppName = appName;

		return appName;
	}

	// Checks whether the app owning the port is a net-controlled app
	public boolean isAllowToVisitNetByPort(int localport) 
	{
		// Ports that can't be resolved are checked under the name "unknown".
		String appName = getAppNameByPort(localport);
		return ConfigManager.getInstance().isNetControlApp(appName);
	}

}
