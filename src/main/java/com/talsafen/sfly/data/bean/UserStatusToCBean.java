/*
 * Status result from the native user calls: ret, vipLife, unlocked, uuidLife and nickName.
 */
package com.talsafen.sfly.data.bean;

public class UserStatusToCBean {
	
	public String ret;
	public long vipLife = 0L;
	public boolean unlocked = false;
	public long uuidLife = 0L;
	public String nickName;
}
