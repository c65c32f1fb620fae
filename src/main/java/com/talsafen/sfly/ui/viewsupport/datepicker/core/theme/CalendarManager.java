/*
 * One shared instance holds the colour config; initCalendar replaces it, and CalendarView reads it
 * on each draw, so new colours show on the next redraw.
 */
package com.talsafen.sfly.ui.viewsupport.datepicker.core.theme;

/**
 * Holds the colours every CalendarView draws with.
 */
public class CalendarManager {
	private static final CalendarManager instance = new CalendarManager();
	private CalendarColorConfig colorConfig = new CalendarColorConfig();

	public static CalendarManager getInstance() {
		return instance;
	}

	public void initCalendar(CalendarColorConfig config) {
		colorConfig = config;
	}

	public CalendarColorConfig getColorConfig() {
		return colorConfig;
	}
}
