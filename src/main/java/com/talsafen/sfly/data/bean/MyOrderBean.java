package com.talsafen.sfly.data.bean;

import com.talsafen.sfly.utils.AppUtils;

import java.io.Serializable;

/**
 * One order from the order list; Serializable because it is passed to the order details screen.
 * The buy time is kept in epoch seconds and read back as "yyyy-MM-dd HH:mm:ss".
 */
public class MyOrderBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String orderId;
	private long buyTime;
	private String effictiveDuring;
	private String orderType;
	private String paidMoney;
	public String goods;
	public String channel;
	public String currency;
	public String color;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getBuyTime() {
		return AppUtils.getDateBySeconds3(buyTime);
	}

	public void setBuyTime(long buyTime) {
		this.buyTime = buyTime;
	}

	public String getEffictiveDuring() {
		return effictiveDuring;
	}

	public void setEffictiveDuring(String effictiveDuring) {
		this.effictiveDuring = effictiveDuring;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getPaidMoney() {
		return paidMoney;
	}

	public void setPaidMoney(String paidMoney) {
		this.paidMoney = paidMoney;
	}
}
