package com.talsafen.sfly.data.bean;

/**
 * One supported video app shown when none is installed: its icon (drawable id) and name.
 */
public class AdBlockNoAppModel {
	private int imageview;
	private String text;

	public AdBlockNoAppModel(int imageview, String text) {
		this.imageview = imageview;
		this.text = text;
	}

	public int getImageview() {
		return imageview;
	}

	public String getText() {
		return text;
	}
}
