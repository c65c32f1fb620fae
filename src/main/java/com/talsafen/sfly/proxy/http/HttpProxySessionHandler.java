/*
 * Supplies per-session proxy hooks that decide where a new outgoing connection is sent. The
 * constructor resolves a proxy address on the local host at port 12345 and records whether that
 * worked. onNewConnection swaps in that proxy address only when isHttpRequest approves the
 * connection, and otherwise keeps the original destination. The bulk hooks are turned off, so
 * payloads pass through without rewriting.
 */
package com.talsafen.sfly.proxy.http;

import android.util.Log;

import com.talsafen.sfly.proxy.ProxyHooks;
import com.talsafen.sfly.utils.ExceptionLogger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class HttpProxySessionHandler implements ProxyHooks {
	private boolean proxyActive;
	private InetSocketAddress proxyAddress;
	private String sessionName;
	
	public HttpProxySessionHandler (String publicId, String appName, String sessionName)
	{
		this.sessionName = sessionName;
		this.proxyActive = configureProxy(publicId);		
	}
	
	/**
	 * Builds a fresh handler on every call rather than sharing one, so each session resolves its
	 * own proxy address.
	 */
	public static HttpProxySessionHandler getInstance(String publicId, String appName, String sessionName) {
		return new HttpProxySessionHandler(publicId, appName, sessionName);
	}
	
	@Override
	public boolean shouldCallBulkHooks() {
		return false;
	}

	@Override
	public java.nio.ByteBuffer onIncomingBulk(java.nio.ByteBuffer data) {
		return null;
	}

	@Override
	public java.nio.ByteBuffer onOutgoingBulk(java.nio.ByteBuffer data) {
		return null;
	}

	@Override
	public InetSocketAddress onNewConnection(String appName, InetSocketAddress remoteAddress, SocketChannel localChannel, ByteBuffer firstPayloadBuffer) {
		// Starts from the caller's destination, so any connection the check rejects goes out
		// unchanged.
		InetSocketAddress chosenOutgoingAddress = remoteAddress;
		if (isHttpRequest(remoteAddress, appName)) {
			Log.d("HttpProxySessionHandler", String.format("%s Passed the HTTP check. Will Proxify (dataSize=%d)",sessionName, firstPayloadBuffer.position()));
			chosenOutgoingAddress = proxyAddress;
		}
		return chosenOutgoingAddress;
	}

	/** Currently never treats a connection as an HTTP request. */
	private boolean isHttpRequest(InetSocketAddress remoteAddress, String appName) {
		return false;
	}

	private boolean configureProxy(String publicId) {
		boolean res = false;
		try {
			// InetAddress.getLocalHost can throw UnknownHostException; the catch then leaves
			// proxyAddress null and the handler inactive.
			proxyAddress = new InetSocketAddress(InetAddress.getLocalHost(), 12345);
			Log.d("HttpProxySessionHandler", "proxy is active");
			res = true;
		} catch (Exception e) {
			Log.w("HttpProxySessionHandler", "Exception caught while tried to configure the proxy!");
			ExceptionLogger.logException(e);
		}
		return res;
	}

}
