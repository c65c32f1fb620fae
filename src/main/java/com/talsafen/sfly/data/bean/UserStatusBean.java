/*
 * User status flags and two life values, false and 0 by default.
 */
package com.talsafen.sfly.data.bean;

public class UserStatusBean {
	public boolean isVip = false;
	public boolean isUnlocked = false;
	public long vipLife = 0L;
	public long uuidLife = 0L;
}
