/*
 * Supervises a TunPacketHandler and a SocksClient, both held in static fields shared by every
 * instance. run loops once a second: checkThreads restarts either worker when it is missing or
 * dead, then probes the tunnel FD and calls terminate if the probe throws. terminate only counts
 * down a one-shot latch. The loop sees it at its next wait, after which run stops both workers and
 * closes the FD. startTunPacketHandler must be given the FD before monitoring starts, since every
 * restart and probe uses the stored tunFd.
 */
package com.talsafen.sfly.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.talsafen.sfly.proxy.SocksClient;
import com.talsafen.sfly.utils.ExceptionLogger;
import com.talsafen.sfly.utils.FileLogger;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WatchdogThread extends Thread {
	/**
	 * monitorLoop catches this type separately and ends monitoring on it.
	 */
	private class WatchdogException extends IOException {
		private static final long serialVersionUID = 1L;

		public WatchdogException(String message){
		}
	}
	
	private Context context;
	/**
	 * Static, so a new watchdog sees, and may reuse or replace, the workers a previous one
	 * started.
	 */
	private static SocksClient socksClient = null;
	private static TunPacketHandler tunPacketHandler = null;
	private Date startTime;
	private int attempts;
	/**
	 * Volatile because isUP reads it from other threads.
	 */
	private volatile boolean running;
	/**
	 * Count of 1: terminate drops it to zero, which both ends the wait in monitorLoop and makes
	 * any later run of this instance abort.
	 */
	private CountDownLatch stopLatch;
	private ParcelFileDescriptor tunFd;
	private LocalVpnService vpnService = null;
	
	public WatchdogThread(LocalVpnService vpnService){
		this.context = vpnService.getApplicationContext();
		this.running = false;
		this.stopLatch = new CountDownLatch(1);
		this.vpnService = vpnService;
	}
	
	/**
	 * Each pass waits up to 1000 ms on the latch, then checks. It returns on the latch reaching
	 * zero, an interrupt, a WatchdogException or an unexpected outer exception. Any other
	 * exception from checkThreads is counted and the loop goes on.
	 */
	private void monitorLoop() {
		boolean stop = false;
		
		while(!stop) {
			try	{
				if (stopLatch.await(1000, TimeUnit.MILLISECONDS))	{
					FileLogger.logV("the count reached zero, will stop.");
					return;
				}
				
				try	{
					checkThreads();
				}
				catch (WatchdogException ex) {
					ExceptionLogger.logException(ex);
					ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_MAX_ERRORS_EXCEEDED);
					return;
				}
				catch (Exception ex) {
					FileLogger.logV("Unexpected Exception caught while checking threads!");
					ExceptionLogger.logException(ex);
					// The sub-index is the ordinal of VPN_WATCHDOG_THREAD, 5.
					ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_CHECK_FAILED, ThreadKind.VPN_WATCHDOG_THREAD.ordinal());
					continue;
				}
			}
			catch (InterruptedException ex) {
				FileLogger.logV("Signaled to stop");
				return;
			}
			catch (Exception ex) {
				FileLogger.logV("Unexpected Exception caught, will terminate");
				ExceptionLogger.logException(ex);
				ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_CRITICAL_EXCEPTION);
				return;
			}
		}
	}
	
	/**
	 * Checks in a fixed order: tunnel handler first, then SOCKS client, then the tunnel FD.
	 */
	private void checkThreads() throws WatchdogException {
		if(tunPacketHandler == null || !tunPacketHandler.isAlive()) {
			FileLogger.logV("TunPacketHandler has died!");
			
			if(tunPacketHandler == null) {
				FileLogger.logV("TunPacketHandler has died! - tunPacketHandler is null");
			} 
			else {
				FileLogger.logV("TunPacketHandler has died! - tunPacketHandler is not alive.");
				// stopTunPacketHandler keeps tunFd, so the restart below receives the same FD.
				stopTunPacketHandler();
			}
			
			// With tunFd still null, the new handler's run fails at getFd, and the FD probe below
			// then terminates the watchdog.
			startTunPacketHandler(tunFd);
		}
		
		if (socksClient == null || !socksClient.isAlive()) {
			FileLogger.logV("SocksClient has died! Restarting it...");
			
			if(socksClient == null)
			{
				FileLogger.logV("SocksClient has died! - socksClient is null");
			}
			else
			{
				FileLogger.logV("SocksClient has died! - socksClient is not alive.");
				stopSocksClient();
			}
		
			startSocksClient();
		}
		
		// an invalid tunnel FD means the VPN is gone
		try
		{
			// getFd throws once the descriptor is closed, and a null tunFd throws too. Both lead
			// to the shutdown below.
			tunFd.getFd();
		}
		catch(Exception e)
		{
			FileLogger.logV("VPN FD is error. now stop vpn and send messge to ui.");
			// Only signals the latch. Stopping the workers and closing the FD happen later in run.
			terminate();
			if(vpnService != null)
				vpnService.setVpnConnected(false, true);
			FileLogger.logV("WatchDog service [disconnectBlocking] call setVpnConnected(false)");
		}
	}
	
	/**
	 * The field is cleared after a successful close, so run and finalize do not close it twice. If
	 * close throws, the field stays set.
	 */
	private void closeTunFd() {
		try	{
			if(tunFd != null) {
				tunFd.close();
				tunFd = null;
			}
		}
		catch (IOException ex) {
			FileLogger.logV("Exception caught when tried to close Tunnel FD");
			ExceptionLogger.logException(ex);
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_CLOSE_FAILED);
		}
	}
	
	public void startSocksClient() {
		try	{
			FileLogger.logV("Starting SocksClient thread..");
			socksClient = new SocksClient(context);
			socksClient.start();
			FileLogger.logV("SocksClient restart is Done...");
		}
		catch (Exception ex) {
			FileLogger.logV("Failed Starting SocksClient thread! Aborting!");
			ExceptionLogger.logException(ex);
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_START_FAILED);
		}
	}
	
	/**
	 * Asks the client to stop, waits up to one second, and interrupts it if it is still alive. The
	 * static reference is dropped either way, so the next check starts a fresh client.
	 */
	public void stopSocksClient() {
    	if (socksClient != null)
    	{
	    	FileLogger.logV("Terminating socksClient.., call socksClient.terminate()");
	    	socksClient.terminate();
	    	
	    	FileLogger.logV("Joining socksClient..");
	    	try {
				socksClient.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	
	    	if (socksClient != null && socksClient.isAlive()) {
	    		FileLogger.logV("Timeout Occured while waited for socksClient to terminate!");
	    		ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, ThreadKind.TUN_PACKET_HANDLER_THREAD.ordinal());
	    		socksClient.interrupt();
	    	}
	    	
		    socksClient = null;
    	}
    	else
    	{
    		FileLogger.logV("Terminating socksClient.., socksClient is null");
    	}
	}
	
	/**
	 * The tunnel handler is stopped before the SOCKS client. tunFd is left for the caller to
	 * close.
	 */
	public void shutDownThreads() {
		stopTunPacketHandler();
		stopSocksClient();
	}
	
	/**
	 * Stores the FD before building the thread so later restarts and probes reuse it. It does not
	 * stop an existing handler; checkThreads calls stopTunPacketHandler first.
	 */
	public void startTunPacketHandler(ParcelFileDescriptor tunFd){
		this.tunFd = tunFd;
		
		try	{
			FileLogger.logV("Starting TunPacketHandler thread..");
			tunPacketHandler = new TunPacketHandler(this.tunFd, context);
			tunPacketHandler.start();
			FileLogger.logV("TunPacketHandler thread is up!");
		}
		catch (Exception ex) {
			FileLogger.logV("Failed Starting TunPacketHandler thread! Aborting!");
			ExceptionLogger.logException(ex);
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_START_FAILED);
		}
	}
	
	/**
	 * Stops the handler like stopTunPacketHandler but keeps its reference, so the next check
	 * restarts it with the same FD.
	 */
	public void testKillTun() {
		if (tunPacketHandler != null)
    	{
	    	FileLogger.logV("Terminating TunPacketHandler..");
	    	tunPacketHandler.terminate();
	    	
	    	FileLogger.logV("Joining TunPacketHandler..");
	    	try {
				tunPacketHandler.join(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	
	    	if (tunPacketHandler.isAlive()) {
	    		FileLogger.logV("Timeout Occured while waited for tunPacketHandler to terminate!");
	    		ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, ThreadKind.TUN_PACKET_HANDLER_THREAD.ordinal());
	    		tunPacketHandler.interrupt();
	    	}
    	}
	}
	
	/**
	 * Waits only 200 ms before interrupting.
	 */
	public void stopTunPacketHandler() {
    	if (tunPacketHandler != null)
    	{
	    	FileLogger.logV("Terminating TunPacketHandler..");
	    	tunPacketHandler.terminate();
	    	
	    	FileLogger.logV("Joining TunPacketHandler..");
	    	try {
				tunPacketHandler.join(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	
	    	if (tunPacketHandler != null && tunPacketHandler.isAlive()) {
	    		FileLogger.logV("Timeout Occured while waited for tunPacketHandler to terminate!");
	    		ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_THREAD_JOIN_FAILED, ThreadKind.TUN_PACKET_HANDLER_THREAD.ordinal());
	    		tunPacketHandler.interrupt();
	    	}
		    // Cleared even if the thread is still alive, so checkThreads treats it as missing and
		    // starts a new one.
		    tunPacketHandler = null;
		    
    	}
    	// tunFd is kept: a restart reuses it and closeTunFd in run() closes it.
	}
	
	/**
	 * Starts only the SOCKS client, and only when none exists. The tunnel handler is started
	 * separately through startTunPacketHandler.
	 */
	public boolean startThreads(){
		try {
			FileLogger.logV("Starting Threads..");
			if(socksClient == null)
				startSocksClient();
			FileLogger.logV("Threads are up!");
			return true;
		} catch (Exception ex) {
			FileLogger.logV("Failed Starting Threads! Aborting!");
			ExceptionLogger.logException(ex);
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.WATCHDOG_START_FAILED);
			return false;
		}
	}
	
	/**
	 * Closes the FD when this object is collected without run having closed it, for example a
	 * watchdog that never ran.
	 */
	public void finalize(){
		if(tunFd != null){
			FileLogger.logV("Tunnel FD wasn't closed on finalize.. Will close it now");
			closeTunFd();
		}
	}
	
	public boolean isUP(){
		return this.running;
	}
	
	/**
	 * The finally block keeps running false even if cleanup throws.
	 */
	public void run(){
		
		try	{
			this.running = true;
			
			// Once terminate has run, this instance cannot be restarted. That includes a terminate
			// before start, which skips the cleanup below.
			if(stopLatch.getCount()<=0) {
				FileLogger.logV("VpnWatchdogThread already ran! Aborting..");
				this.running = false;
				return;
			}
			
			this.attempts = 0;
			this.startTime = new Date();
			FileLogger.logV("VpnWatchdogThread Starting..");
			
			monitorLoop();
			
			FileLogger.logV("Shutting down all threads..");
			shutDownThreads();
			FileLogger.logV("Closing VPN");
			closeTunFd();
			FileLogger.logV("Going down..");
			this.running = false;
		}
		finally {
			this.running = false;
		}
	}
	
	/**
	 * Does not block, and repeated calls have no further effect once the count is zero.
	 */
	public void terminate() {
		stopLatch.countDown();
	}
	
	/**
	 * Ordinals serve as ErrorStorage sub-indices, for example TUN_PACKET_HANDLER_THREAD = 1.
	 */
	private enum ThreadKind {
		EMPTY,
		TUN_PACKET_HANDLER_THREAD,
		UDP_HOOK_HANDLER_THREAD,
		TCP_PROXY_SERVER_THREAD,
		ERROR_COLLECTOR_THREAD,
		VPN_WATCHDOG_THREAD,
		HTTP_CACHE_PROXY_SERVER_THREAD
	}
}
