package com.talsafen.sfly.data.bean;

/**
 * A created order: its id and the whole server reply, which carries the payment data.
 */
public class BuyVipBean {
	public String oderId;
	public String originStr;
}
