package com.talsafen.sfly.data.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DNS server set to check: its addresses, port, test domain and which checks to run, plus the
 * route domains to resolve through it with the result for each, and the overall result.
 */
public class CheckDNSBean {
	private String[] ip = new String[0];
	private String id;
	private String port;
	private String domain;
	private boolean check53;
	private boolean checkTcp;
	private Map<String, CheckDNSrouteBean> domains = new LinkedHashMap<String, CheckDNSrouteBean>();
	private boolean check;

	public String[] getIp() {
		return ip;
	}

	public void setIp(String[] ip) {
		this.ip = ip;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isCheck53() {
		return check53;
	}

	public void setCheck53(boolean check53) {
		this.check53 = check53;
	}

	public boolean isCheckTcp() {
		return checkTcp;
	}

	public void setCheckTcp(boolean checkTcp) {
		this.checkTcp = checkTcp;
	}

	public Map<String, CheckDNSrouteBean> getDomains() {
		return domains;
	}

	/**
	 * Adds a route domain with an empty result, to be filled when it is resolved.
	 */
	public void addDomainsKEY(String domain) {
		domains.put(domain, new CheckDNSrouteBean());
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
