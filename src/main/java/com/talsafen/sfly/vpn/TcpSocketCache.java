/*
 * Looks up one entry of a native TCP connection cache by local source port and decodes it into a
 * remote address and port when the object is built. The getters throw unless the lookup returned a
 * non-zero entry, so callers check isUsed first.
 */
package com.talsafen.sfly.vpn;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TcpSocketCache {
	private InetAddress remoteIp;
	private int remotePort;
	private boolean used;
	private int key;
	
	private native static long getCacheEntry(int key);
	
	public TcpSocketCache(int srcPort){
		key = srcPort;
		
		// remote IP in the high 32 bits, remote port in the low 16 bits
		long data = TcpSocketCache.getCacheEntry(srcPort);
		
		// A zero word means this port has no cache entry.
		if (data == 0){
			used = false;
			remoteIp = null;
			remotePort = 0;
		} else {
			used = true;
			// Example: data 0x0A00000100000050 gives 0x0A000001 as the address word and 0x50 = 80
			// as the port.
			remoteIp = TcpSocketCache.intToAddress((int)(data>>32));
			remotePort = (int)data&0xffff;
		}
	}
	
	private static InetAddress intToAddress(int ip){
		InetAddress res = null;
		// An UnknownHostException is swallowed, so the result can be null.
		try {
			res = InetAddress.getByAddress(BigInteger.valueOf(ip).toByteArray());
		} catch (UnknownHostException e) {}
		return res;
	}
	
	public InetAddress getRemoteIP() throws Exception {
		if(!used)
			throw new Exception("Tried to query an unset CacheEntry!");
		return remoteIp;
	}
	
	public int getRemotePort() throws Exception {
		if(!used)
			throw new Exception("Tried to query an unset CacheEntry!");
		return remotePort;
	}

	public boolean isUsed() {
		return used;
	}
}
