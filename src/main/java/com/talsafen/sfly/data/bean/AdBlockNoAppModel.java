package com.talsafen.sfly.data.bean;

/**
 * One supported video app shown when none is installed: its icon (drawable id) and name.
 */
public class AdBlockNoAppModel {
	private int iconId;
	private String text;

	public AdBlockNoAppModel(int iconId, String text) {
		this.iconId = iconId;
		this.text = text;
	}

	public int getIconId() {
		return iconId;
	}

	public String getText() {
		return text;
	}
}
