/*
 * Runs the native UDP handler on its own thread over a tunnel file descriptor, and lets another
 * thread ask the native side to stop. Exceptions from either native call are logged, not rethrown.
 */
package com.talsafen.sfly.vpn;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.talsafen.sfly.utils.ExceptionLogger;

public class UdpHookHandler extends Thread{

	private final int fd;
	private static final byte[] ZERO = {0};
	private static final byte[] ONE = {1};
	
	public UdpHookHandler(ParcelFileDescriptor descriptor) {
		// Only the integer FD is kept, so the ParcelFileDescriptor must stay open while the native
		// handler uses it.
		fd = descriptor.getFd();
	}
	
	public void run() {
		try{
			handleUDP(fd);
			Log.i("UdpHookHandler", "UdpHookHandler Thread is shutting down gracefully..");
		}
		catch (Exception ex) {
			Log.w("UdpHookHandler", "Critical Error! Exception thrown from native UDP handler! Going Down..");
			ExceptionLogger.logException(ex);
		}
	}
	
	public void terminate() {
		try {
			Log.i("UdpHookHandler", "Signalling native UdpHookHandler to stop..");
			this.stopServer();
		}
		catch (Exception ex) {
			Log.w("UdpHookHandler", "Failed signaling the native UdpHookHandler to stop!");
			ExceptionLogger.logException(ex);
		}
	}
	
	private native void handleUDP(int fd);
	private native void stopServer();
}
