package com.talsafen.sfly.ui.viewsupport.datepicker.core.decor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the background mark of a day cell that DecorManager lists; rect is the cell.
 */
public interface DecorDrawer {

	void drawDecorBG(Canvas canvas, Rect rect, Paint paint);
}
