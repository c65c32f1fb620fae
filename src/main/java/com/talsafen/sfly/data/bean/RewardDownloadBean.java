package com.talsafen.sfly.data.bean;

/**
 * An app offered for a download reward: its package name and the reward id.
 */
public class RewardDownloadBean {
	private String appPackageName;
	private String appId;

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
