/*
 * Draws one month directly on the canvas, without child views. The year and the 1-based month are
 * held here and changed by setDate; colours come from CalendarManager on every draw, and marked
 * days come from DecorManager. onMeasure fixes the height to six sevenths of the width, and onDraw
 * splits that height into equal rows.
 */
package com.talsafen.sfly.ui.viewsupport.datepicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.talsafen.sfly.ui.viewsupport.datepicker.cons.DPMode;
import com.talsafen.sfly.ui.viewsupport.datepicker.core.calendar.DecorManager;
import com.talsafen.sfly.ui.viewsupport.datepicker.core.decor.DecorDrawer;
import com.talsafen.sfly.ui.viewsupport.datepicker.core.theme.CalendarColorConfig;
import com.talsafen.sfly.ui.viewsupport.datepicker.core.theme.CalendarManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A month calendar: a title row, a week-day row and the days in weeks starting on Sunday. The
 * cells of the days DecorManager lists are marked by the DecorDrawer before their number is drawn.
 * It has no festival, holiday or deferred-day data, so those displays stay empty.
 */
public class CalendarView extends View {
	/**
	 * There are two header rows plus up to six week rows; the largest index, 6 + 31 - 1 = 36,
	 * lands in row 2 + 36 / 7 = 7, the last one.
	 */
	private static final int ROWS = 8;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int year;
	private int month;
	private boolean todayDisplay = true;
	private DecorDrawer decor;

	public CalendarView(Context context) {
		super(context);
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH) + 1;
	}

	/** month is 1 to 12 */
	public void setDate(int year, int month) {
		this.year = year;
		this.month = month;
		invalidate();
	}

	public void setFestivalDisplay(boolean display) {
	}

	public void setHolidayDisplay(boolean display) {
	}

	public void setDeferredDisplay(boolean display) {
	}

	public void setTodayDisplay(boolean display) {
		todayDisplay = display;
		invalidate();
	}

	public void setMode(DPMode mode) {
	}

	public void setDPDecor(DecorDrawer decor) {
		this.decor = decor;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// For a width of 700, the height is 600, so each of the 8 rows is 75 high while each of
		// the 7 columns is 100 wide.
		setMeasuredDimension(width, resolveSize(width * 6 / 7, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CalendarColorConfig colors = CalendarManager.getInstance().getColorConfig();
		float cellWidth = getWidth() / 7f;
		float rowHeight = getHeight() / (float) ROWS;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(rowHeight * 0.45f);

		paint.setColor(colors.colorTitleBG());
		canvas.drawRect(0, 0, getWidth(), rowHeight, paint);
		paint.setColor(colors.colorTitle());
		drawCentred(canvas, year + "-" + month, getWidth() / 2f, rowHeight / 2f);

		paint.setColor(colors.colorWeekBG());
		canvas.drawRect(0, rowHeight, getWidth(), rowHeight * 2, paint);
		paint.setColor(colors.colorWeekTxt());
		String[] weekDays = DateFormatSymbols.getInstance().getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			// getShortWeekdays is indexed from Calendar.SUNDAY (1) to SATURDAY (7) with an empty
			// slot at 0, so i = 0..6 gives Sunday to Saturday.
			drawCentred(canvas, weekDays[Calendar.SUNDAY + i], cellWidth * (i + 0.5f), rowHeight * 1.5f);
		}

		Calendar calendar = Calendar.getInstance();
		// today is taken before calendar.clear() wipes the current date; in any other month it is
		// -1, which matches no day.
		int today = calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) + 1 == month
				? calendar.get(Calendar.DAY_OF_MONTH) : -1;
		calendar.clear();
		calendar.set(year, month - 1, 1);
		// The result is 0 for Sunday and 6 for Saturday; a month starting on a Wednesday gives 3,
		// so day 10 has index 12: column 5, row 3.
		int firstColumn = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			int index = firstColumn + day - 1;
			int left = Math.round(cellWidth * (index % 7));
			int top = Math.round(rowHeight * (2 + index / 7));
			Rect cell = new Rect(left, top, Math.round(left + cellWidth), Math.round(top + rowHeight));
			// The key is built without zero padding, the same form DecorManager stores, so day 5
			// of March 2020 is "2020-3-5".
			if (decor != null && DecorManager.getInstance().isDecorBG(year + "-" + month + "-" + day)) {
				decor.drawDecorBG(canvas, cell, decorPaint);
			}
			paint.setColor(todayDisplay && day == today ? colors.colorToday() : colors.colorDayTxt());
			drawCentred(canvas, String.valueOf(day), cell.exactCenterX(), cell.exactCenterY());
		}
	}

	private void drawCentred(Canvas canvas, String text, float x, float centreY) {
		// ascent is negative and descent positive, so subtracting their mean from centreY puts the
		// text's visual middle on centreY.
		canvas.drawText(text, x, centreY - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
