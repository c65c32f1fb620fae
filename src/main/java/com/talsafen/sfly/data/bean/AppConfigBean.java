package com.talsafen.sfly.data.bean;

import java.io.Serializable;

/**
 * A DNS config offered by the server: where to download it, its version and its MD5.
 * Serializable because it is passed between screens as the "UP_CONFIG" extra.
 */
public class AppConfigBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String url;
	private int version;
	private String md5;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
