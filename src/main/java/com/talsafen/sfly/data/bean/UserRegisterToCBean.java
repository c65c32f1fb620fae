/*
 * Result of the native register and password-reset calls: a ret string and a token.
 */
package com.talsafen.sfly.data.bean;

public class UserRegisterToCBean {

	public String ret;
	public String token;
}
