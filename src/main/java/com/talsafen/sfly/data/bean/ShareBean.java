package com.talsafen.sfly.data.bean;

/**
 * One referral record; times are epoch seconds, type 0 means a friend used the user's code.
 */
public class ShareBean {
	private int type;
	private long create_time;
	private long vip_begin;
	private long vip_end;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public long getVip_begin() {
		return vip_begin;
	}

	public void setVip_begin(long vip_begin) {
		this.vip_begin = vip_begin;
	}

	public long getVip_end() {
		return vip_end;
	}

	public void setVip_end(long vip_end) {
		this.vip_end = vip_end;
	}
}
