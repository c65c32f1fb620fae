/*
 * Keeps a set of package names that starts with the app's own package and three fixed ones.
 * addLockPkt and delLockPkt add or remove those three together. The object constructed last
 * becomes the static instance returned by getInstance.
 */
package com.talsafen.sfly.config;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;

public class PktAclConf {

	private static PktAclConf instance = null;
	private Context context = null;
	/**
	 * Public, so other classes can read or change the set directly, without going through addPkt
	 * or delPkt.
	 */
	public HashSet<String> packages = null;

	public static PktAclConf getInstance() {
		return instance;
	}

	public PktAclConf(Context context) {
		Log.i("PktAclConf", "Constructed");
		instance = this;
		this.context = context;
		packages = new HashSet<String>();

		addPkt(context.getPackageName());
		addLockPkt();
	}
	
	public void delLockPkt() {
		delPkt("com.twitter.android");
		delPkt("com.facebook.katana");
		delPkt("com.google.android.youtube");
	}
	
	public void addLockPkt() {
		addPkt("com.twitter.android");
		addPkt("com.facebook.katana");
		addPkt("com.google.android.youtube");
	}
	

	public void delPkt(String pkt) {
		if (isInAcl(pkt))
			packages.remove(pkt);
	}

	public void addPkt(String pkt) {
		// HashSet.add already ignores a name that is present, so the check leaves the set the same
		// as a plain add would.
		if (isInAcl(pkt) == false)
			packages.add(pkt);
	}

	public boolean isInAcl(String pkt) {
		return packages.contains(pkt);
	}

}
