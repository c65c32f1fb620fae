package com.talsafen.sfly.dnsconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.talsafen.sfly.SFlyApplication;
import com.talsafen.sfly.data.bean.CheckDNSBean;
import com.talsafen.sfly.data.bean.CheckDNSrouteBean;
import com.talsafen.sfly.utils.AppUtils;

import org.xbill.DNS.Type;

import java.util.List;

/**
 * Where the DNS config lives, and the DNS checks and report of the connection check screen. The
 * checks do blocking network work and must run off the main thread.
 */
public class DnsCheckUtils {

	/**
	 * The pdnsd config file in filesDir: the first name listed by the asset property
	 * key.for.dnsconfig.name.
	 */
	public static String getConfigPath() {
		String names = AppUtils.getPropertiesURL(SFlyApplication.getInstance().getAppContext(), "key.for.dnsconfig.name");
		return SFlyApplication.getInstance().getAppContext().getFilesDir() + "/" + names.split(";")[0];
	}

	/**
	 * Asks every server of the set for the test domain's A record on its port, over TCP when
	 * checkTcp is set and over UDP otherwise, and also on port 53 over UDP when check53 is set.
	 * True when every query is answered.
	 */
	public static boolean checkDns(CheckDNSBean dns) {
		int port = Integer.parseInt(dns.getPort());
		for (String ip : dns.getIp()) {
			if (!AppUtils.checkDNS(ip, port, dns.getDomain(), dns.isCheckTcp(), Type.A).isConnect()) {
				return false;
			}
			if (dns.isCheck53() && !AppUtils.checkDNS(ip, 53, dns.getDomain(), false, Type.A).isConnect()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Resolves each route domain through the route DNS servers over TCP, the way traffic goes
	 * through the SOCKS route, trying the servers in order until one answers. Returns a new bean
	 * with the same servers and each domain's result.
	 */
	public static CheckDNSBean checkSS5(CheckDNSBean route) {
		CheckDNSBean checked = new CheckDNSBean();
		checked.setIp(route.getIp());
		checked.setPort(route.getPort());
		for (String domain : route.getDomains().keySet()) {
			CheckDNSrouteBean result = new CheckDNSrouteBean();
			for (String ip : route.getIp()) {
				result = AppUtils.checkDNS(ip, Integer.parseInt(route.getPort()), domain, true, Type.A);
				if (result.isConnect()) {
					break;
				}
			}
			checked.getDomains().put(domain, result);
		}
		return checked;
	}

	/**
	 * The check report as JSON text: device id, mail, location state, the last error, the route
	 * check, each DNS set checked and each TCP probe.
	 */
	public static String getCheckDnsJsion(CheckDNSBean route, List<CheckDNSBean> dnsList, String deviceId,
			String mail, boolean locationReady, boolean locationChanged, String locationChangedTime,
			List<CheckDNSrouteBean> tcpResults, String lastError) {
		JSONObject report = new JSONObject();
		report.put("id", deviceId);
		report.put("mail", mail);
		report.put("location_ready", locationReady);
		report.put("location_changed", locationChanged);
		report.put("location_changed_time", locationChangedTime);
		report.put("error", lastError);
		report.put("route", route);
		report.put("dns", dnsList);
		report.put("tcp", tcpResults);
		return JSON.toJSONString(report, SerializerFeature.DisableCircularReferenceDetect);
	}
}
