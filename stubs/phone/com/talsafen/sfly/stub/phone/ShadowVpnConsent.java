/*
 * Stand-in for the system's VPN consent dialog (Robolectric shadow, registered in
 * robolectric.properties). The phone's user has agreed to the app's VPN, as tapping OK in the
 * system dialog would, so VpnService.prepare answers null (consent given).
 */
package com.talsafen.sfly.stub.phone;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnConsent extends ShadowVpnService {

	@Implementation
	protected static Intent prepare(Context context) {
		return null;
	}
}
