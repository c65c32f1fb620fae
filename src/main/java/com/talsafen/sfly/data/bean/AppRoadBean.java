/*
 * Holds a road id, its name, and whether its selection icon is shown.
 */
package com.talsafen.sfly.data.bean;

public class AppRoadBean {
	public String roadId;
	public String roadName;
	public boolean selectIconVisible = false;
}
