/*
 * Each start command reads the "unlock" and "isvip" flags from the intent, loads the shared
 * ConfigManager once, and replaces any running DnsProxy with a new one built on this service.
 * Destroying the service ends the whole process.
 */
package com.talsafen.sfly.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import com.talsafen.sfly.config.ConfigManager;
import com.talsafen.sfly.proxy.DnsProxy;
import com.talsafen.sfly.utils.FileLogger;

public class DnsService extends VpnService {
	
	private DnsProxy dnsProxy;
	
	private static ConfigManager appConfig = null;
	private Boolean unlocked=false;
	private Boolean vip=false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		FileLogger.logV("DnsService.onCreate() called");
		
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FileLogger.logV("DnsService.onStartCommand() called");
		
		// A null intent keeps the flags from the previous start. Any exception while reading them
		// resets both to false.
		if (intent != null) {
			try {
				unlocked = intent.getBooleanExtra("unlock", false);
				vip = intent.getBooleanExtra("isvip", false);
			}catch (Exception e) {
				unlocked = false;
				vip=false;
			}
		}
		
		FileLogger.logV("User is unlock:"+unlocked);
		FileLogger.logV("User is vip:"+vip);
		if (appConfig == null) 
			appConfig = ConfigManager.getInstance();
		
		// Each start command stops the previous DnsProxy, then creates and starts a new one.
		if (dnsProxy != null)
			dnsProxy.terminate();
		dnsProxy = new DnsProxy(this);
		
		dnsProxy.start();
		FileLogger.logV("DnsService.onStartCommand() done");
		// START_FLAG_REDELIVERY is passed to the superclass instead of the incoming flags.
		return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
	}

	@Override
	public void onDestroy() {
		FileLogger.logV("DnsService.onDestroy() called");
		
		// Kills the whole app process, not just this service, so every thread in it stops with it.
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}
	
}
