/*
 * Carries DNS and port settings keyed by a region id, and maps that id to a label from the
 * road_arr string resource.
 */
package com.talsafen.sfly.data.bean;

import android.content.Context;
import android.text.TextUtils;

import com.talsafen.sfly.R;
import com.talsafen.sfly.SFlyApplication;

public class DnsConfigBean {
	public String dns;
	// 域名
	public String domains;
	private String enName = "";
	// 国内端口
	public String portCN;
	// 国际端口
	public String portNCN;
	// 国内dns
	public String dnsCN;
	// 国际dns
	public String dnsNCN;

	public String id;// 值：CN|HK...

	private String name;

	/**
	 * Picks a fixed index in road_arr for each known id, so "JP" gives roads[4] and "IN" gives
	 * roads[11]; an unknown or empty id, or a non-empty enName, gives the literal string "null".
	 */
	public String getName() {
		Context context = SFlyApplication.getInstance().getAppContext();
		String[] roads = context.getResources().getStringArray(R.array.road_arr);
		if (TextUtils.isEmpty(enName) && !TextUtils.isEmpty(id)) {
			if ("HK".equals(id)) {
				return roads[3];
			} else if ("US".equals(id)) {
				return roads[1];
			} else if ("CN".equals(id)) {
				return roads[0];
			} else if ("JP".equals(id)) {
				return roads[4];
			} else if ("DE".equals(id)) {
				return roads[5];
			} else if ("IN".equals(id)) {
				return roads[11];
			} else if ("KR".equals(id)) {
				return roads[12];
			} else if ("TW".equals(id)) {
				return roads[13];
			}
		}
		return "null";
	}

}
