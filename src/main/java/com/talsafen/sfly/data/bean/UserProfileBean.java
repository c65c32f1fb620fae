package com.talsafen.sfly.data.bean;

/**
 * One row of the profile menu: name and icon, an optional on/off switch, or the location row.
 */
public class UserProfileBean {
	private String name;
	private int iconId;
	private boolean hasSwitch;
	private boolean switchOn;
	private boolean location;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public boolean isHasSwitch() {
		return hasSwitch;
	}

	public void setHasSwitch(boolean hasSwitch) {
		this.hasSwitch = hasSwitch;
	}

	public boolean isSwitchOn() {
		return switchOn;
	}

	public void setSwitchOn(boolean switchOn) {
		this.switchOn = switchOn;
	}

	public boolean isLocation() {
		return location;
	}

	public void setLocation(boolean location) {
		this.location = location;
	}
}
