package com.talsafen.sfly.ui.viewsupport.datepicker.cons;

/**
 * Selection mode of the CalendarView; NONE: days cannot be picked, the calendar only shows.
 */
public enum DPMode {
	NONE
}
