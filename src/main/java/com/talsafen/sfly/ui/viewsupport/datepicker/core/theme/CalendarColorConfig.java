package com.talsafen.sfly.ui.viewsupport.datepicker.core.theme;

import android.graphics.Color;

/**
 * Colours of the CalendarView; a screen overrides the ones it wants.
 */
public class CalendarColorConfig {

	public int colorTitleBG() {
		return Color.WHITE;
	}

	public int colorTitle() {
		return Color.BLACK;
	}

	public int colorWeekBG() {
		return Color.LTGRAY;
	}

	public int colorWeekTxt() {
		return Color.WHITE;
	}

	public int colorDayTxt() {
		return Color.DKGRAY;
	}

	public int colorToday() {
		return Color.RED;
	}
}
