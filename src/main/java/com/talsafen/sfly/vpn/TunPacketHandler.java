/*
 * Runs the native tunnel loop on its own thread and answers per-source-port questions about the
 * app that owns a connection. run passes the tunnel FD number to native handleTun and logs when
 * that call returns or throws. terminate calls native stopServer. The lookups go through an
 * AppIdentifier built from the context at construction, together with UserSession, ConfigManager's
 * app route map and PktAclConf.
 */
package com.talsafen.sfly.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.talsafen.sfly.config.ConfigManager;
import com.talsafen.sfly.config.PktAclConf;
import com.talsafen.sfly.manager.UserSession;
import com.talsafen.sfly.proxy.appid.AppIdentifier;
import com.talsafen.sfly.utils.ExceptionLogger;
import com.talsafen.sfly.utils.FileLogger;

public class TunPacketHandler extends Thread {
	private ParcelFileDescriptor m_fd = null;
	private AppIdentifier appIdentifier = null;
	private static final String TAG = "TunPacketHandler";
	
	public TunPacketHandler(ParcelFileDescriptor fd, Context c){
		m_fd = fd;
		appIdentifier = new AppIdentifier(c);
	}
	
	public String getAppNameByPort(int srcPort) {
		return appIdentifier.getAppNameByPort(srcPort);
	}
	
	/**
	 * Returns 0 in auto-route mode, and also when the port maps to no app or the app has no route
	 * entry. An app mapped to 2 gets 2.
	 */
	public int getPacketRegionIndex(int srcPort) {
		if (UserSession.getInstance().isAutoRoute()) {
			return 0;
		} else {
			String appName = getAppNameByPort(srcPort);
			if (appName != null && ConfigManager.getInstance().getAppRouteMap().get(appName) != null) {
				FileLogger.logV("getPacketRegion: appName [" + appName + "], index = " + ConfigManager.getInstance().getAppRouteMap().get(appName));
				// The route map is queried again here, and the Integer it returns is unboxed to
				// int.
				return ConfigManager.getInstance().getAppRouteMap().get(appName);
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Apps listed in the ACL return false. With no ACL instance, or an app not in it, the result
	 * is true.
	 */
	public boolean shouldPassToTcpProxy(int srcPort) {
		
		String appName = getAppNameByPort(srcPort);
		
		if(PktAclConf.getInstance() == null || !PktAclConf.getInstance().isInAcl(appName)) {
			return true;
		}
		else
			return false;
	}
	
	public boolean isAllowToVisitNetByPort(int srcPort) {
		return appIdentifier.isAllowToVisitNetByPort(srcPort);	
	}
	
	public void run(){
		try{
			// Blocks for the thread's whole life. Once this thread ends, WatchdogThread sees it as
			// not alive and starts a new handler.
			handleTun(m_fd.getFd());
			Log.i(TAG, "TunPacketHandler Thread is shutting down gracefully");
		}
		catch (Exception ex){
			Log.w(TAG, "Critical Error! Exception thrown from native TunPacketHandler! Going Down..");
			ExceptionLogger.logException(ex);
			Log.i(TAG, "TunPacketHandler Thread is exiting");
		}
	}
	
	public void terminate(){
		Log.i(TAG, "Signalling native TunPacketHandler to stop..");
		this.stopServer();
	}
	
	private native void handleTun(int fd);
	private native void stopServer();
	private native void createGlobalRef();
}
