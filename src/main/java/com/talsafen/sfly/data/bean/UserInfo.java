/*
 * Keeps name, vipState and icon_url in static fields shared by every caller.
 */
package com.talsafen.sfly.data.bean;

public class UserInfo {
 
	public static String name ; 
	
	public static String vipState ;
	
	
	public static String icon_url ="http://img.my.csdn.net/uploads/201309/01/1378037235_3453.jpg";
	
	
}
