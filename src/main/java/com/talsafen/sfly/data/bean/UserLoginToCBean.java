/*
 * Login result fields: ret, token, nickName, vipLife and two flags, defaulting to false and 0.
 */
package com.talsafen.sfly.data.bean;

public class UserLoginToCBean {

	public String ret;
	public String token;
	public String nickName;
	public boolean isOldUserImport = false;//老用户导入
	public long vipLife = 0;//有效期
	public boolean unlocked = false;

}
