/*
 * Stand-in for the phone's tun device behind VpnService.Builder (Robolectric shadow, registered in
 * robolectric.properties). The host cannot parse the numeric addresses (InetAddress.
 * parseNumericAddress is Android-only) nor make a tun interface, so the device takes the
 * addresses, routes and DNS servers as given and establish() hands back one end of a pipe as the
 * interface's descriptor.
 */
package com.talsafen.sfly.stub.phone;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

	@RealObject
	private VpnService.Builder builder;

	/** The device's end of the tun pipe, held open while the app holds its end. */
	private ParcelFileDescriptor deviceEnd;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		deviceEnd = pipe[1];
		return pipe[0];
	}
}
