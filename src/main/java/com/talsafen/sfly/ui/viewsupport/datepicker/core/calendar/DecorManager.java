package com.talsafen.sfly.ui.viewsupport.datepicker.core.calendar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The days whose cells get the background mark, as "yyyy-M-d" strings without zero padding
 * (AppUtils.getDate).
 */
public class DecorManager {
	private static final DecorManager instance = new DecorManager();
	private final Set<String> decorBG = new HashSet<String>();

	public static DecorManager getInstance() {
		return instance;
	}

	public void setDecorBG(List<String> dates) {
		decorBG.clear();
		decorBG.addAll(dates);
	}

	public boolean isDecorBG(String date) {
		return decorBG.contains(date);
	}
}
