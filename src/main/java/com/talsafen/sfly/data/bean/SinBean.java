/*
 * Plain holder for the has_sign and isopen flags and the gift_time long, each exposed through a
 * getter and a setter.
 */
package com.talsafen.sfly.data.bean;

public class SinBean {
	private boolean has_sign;
	private boolean isopen;
	private long gift_time;

	public long getGift_time() {
		return gift_time;
	}

	public void setGift_time(long gift_time) {
		this.gift_time = gift_time;
	}

	public boolean isHas_sign() {
		return has_sign;
	}

	public void setHas_sign(boolean has_sign) {
		this.has_sign = has_sign;
	}

	public boolean isopen() {
		return isopen;
	}

	public void setIsopen(boolean isopen) {
		this.isopen = isopen;
	}
}
