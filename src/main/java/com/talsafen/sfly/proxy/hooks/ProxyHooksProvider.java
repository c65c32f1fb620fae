package com.talsafen.sfly.proxy.hooks;

import com.talsafen.sfly.proxy.ProxyHooks;
import com.talsafen.sfly.proxy.http.HttpProxySessionHandler;

/**
 * Gives each relayed session its hooks: the HTTP proxy session handler.
 */
public class ProxyHooksProvider {

	public static ProxyHooks getInstance(String publicId, String appName, String logPrefix) {
		return HttpProxySessionHandler.getInstance(publicId, appName, logPrefix);
	}
}
