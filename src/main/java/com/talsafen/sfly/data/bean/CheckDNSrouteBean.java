package com.talsafen.sfly.data.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of one probe: the server or address probed, the addresses it answered, whether it
 * answered and how long a connect took (ms).
 */
public class CheckDNSrouteBean {
	private String reIp;
	private List<String> ip = new ArrayList<String>();
	private boolean connect;
	private long time;

	public String getReIp() {
		return reIp;
	}

	public void setReIp(String reIp) {
		this.reIp = reIp;
	}

	public List<String> getIp() {
		return ip;
	}

	public void addIp(String address) {
		ip.add(address);
	}

	public boolean isConnect() {
		return connect;
	}

	public void setConnect(boolean connect) {
		this.connect = connect;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
