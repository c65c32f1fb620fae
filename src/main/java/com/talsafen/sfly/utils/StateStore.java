/*
 * Keeps a VPN-connected flag and a local VPN state string in static fields, reached through
 * instances created by name. The context and preference key are accepted but not stored, so values
 * last only while the process does.
 */
package com.talsafen.sfly.utils;

import android.content.Context;

public class StateStore {
	private static boolean vpnConnected;
	private static String localState;
	
	private final String key;
	
	public StateStore(Context context, String key) {
		this(context, key, key);
	}
	
	public StateStore(Context context, String sharepreferenceKey, String key) {
		this.key = key;
    }

	
	public static StateStore isVpnConnected(final Context context) {
		return new StateStore(context, "is_vpn_connected");
	}
	
	public static StateStore localVpnState(final Context context) {
		return new StateStore(context, "local_vpn_state");
	}
	
	
	/**
	 * Only instances from the matching factory reach a field; other keys read false or null, and
	 * their writes are ignored.
	 */
	public boolean getBoolean() {
		if(key == "is_vpn_connected") {
			return vpnConnected;
		}
		
		return false;
	}
	
	public String getString() {
		if(key =="local_vpn_state") {
			return localState;
		}
		
		return null;
	}
	
	public void setBoolean(boolean value) {
		if(key == "is_vpn_connected") {
			vpnConnected = value;
		}
	}
	
	public void setString(String value) {
		if(key == "local_vpn_state") {
			localState = value;
		}
	}
}
