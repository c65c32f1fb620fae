/*
 * Stand-in for the phone's network interface list as AppUtils.isVpnRealConnected reads it
 * (Robolectric shadow, set on the phone's session with com.talsafen.sfly.utils instrumented).
 * That check lists the host's interfaces through java.net.NetworkInterface, where the device's
 * tun interface cannot appear; the device's interface list is the host's plus its tun0, so the
 * check is answered from tun0: up, and with the MTU of 1475 the check looks for.
 */
package com.talsafen.sfly.stub.phone;

import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.vpn.LocalVpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUtils.class)
public class ShadowTunInterface {

	@Implementation
	protected static boolean isVpnRealConnected() {
		return ShadowVpnBuilder.tunMtu() == LocalVpnService.SFLY_MTU;
	}
}
