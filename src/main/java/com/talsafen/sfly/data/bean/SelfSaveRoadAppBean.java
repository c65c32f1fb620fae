package com.talsafen.sfly.data.bean;

/**
 * Saved form of an app's road setting, kept as fastjson text in a map keyed by package name.
 */
public class SelfSaveRoadAppBean {
	public String packageName;
	public String road;
}
