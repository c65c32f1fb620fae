/*
 * Stand-in for the phone's tun device behind VpnService.Builder (Robolectric shadow, registered in
 * robolectric.properties). The host can neither parse the numeric addresses (InetAddress.
 * parseNumericAddress is Android-only) nor make a tun interface, so the device takes the
 * addresses, routes and DNS servers as given and establish() hands back one end of a pipe as the
 * interface's descriptor. The interface is up while the app keeps that descriptor open.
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

	/** The app's end of the last interface made, and that interface's MTU. */
	private static ParcelFileDescriptor appEnd;
	private static int tunMtu;

	@RealObject
	private VpnService.Builder builder;

	private int mtu;

	/** The device's end of the pipe, held while the app holds its end. */
	private ParcelFileDescriptor deviceEnd;

	/** The MTU of the device's tun interface, or 0 when none is up. */
	public static int tunMtu() {
		return appEnd != null && appEnd.getFileDescriptor().valid() ? tunMtu : 0;
	}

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
	protected VpnService.Builder setMtu(int mtu) {
		this.mtu = mtu;
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		deviceEnd = pipe[1];
		appEnd = pipe[0];
		tunMtu = mtu;
		return appEnd;
	}
}
