package com.talsafen.sfly.data.bean;

/**
 * Result of a login: the session token and whether the account was imported from the old system.
 */
public class LoginBean {
	public String token;
	public boolean isOldUserImport;
}
