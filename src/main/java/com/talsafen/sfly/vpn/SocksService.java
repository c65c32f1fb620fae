/*
 * Builds and starts an SS5Proxy once, in onCreate, after loading the shared ConfigManager. Start
 * commands only forward to the superclass, and destroying the service kills the process.
 */
package com.talsafen.sfly.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.talsafen.sfly.config.ConfigManager;
import com.talsafen.sfly.proxy.SS5Proxy;

import java.io.IOException;

public class SocksService extends VpnService {
	
	private SS5Proxy socksProxy;
	
	private static ConfigManager appConfig = null;
	
	@Override
	public void onCreate() {
		Log.w("SocksService", "SocksService.onCreate() called");
		
		if (appConfig == null) 
			appConfig = ConfigManager.getInstance();
		
		// An IOException from building or starting the proxy is only printed. Nothing here retries
		// it.
		try {
			socksProxy = new SS5Proxy(this);
			socksProxy.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.w("SocksService", "SocksService.onCreate() done");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Passes START_FLAG_REDELIVERY instead of the incoming flags.
		return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
	}

	@Override
	public void onDestroy() {
		Log.w("SocksService", "SocksService.onDestroy() called");
		
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}
	
}
