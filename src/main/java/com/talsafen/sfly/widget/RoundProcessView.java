/*
 * Draws a progress ring: a faint gray full circle as the track, and over it an orange arc that
 * starts at the top and sweeps clockwise. Radius and stroke width are fixed at construction and
 * scaled by the screen ratio. setProgress uses postInvalidate, so it can be called off the UI
 * thread.
 */
package com.talsafen.sfly.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.ScreenInfo;

public class RoundProcessView extends View {
	private final Paint paint = new Paint();
	private int radius;
	private int strokeWidth;
	private float progress;
	private int centerX;
	private int centerY;
	private Context context = null;
	private RectF arcBounds = null;

	public RoundProcessView(Context context) {
		this(context, null);
	}

	public RoundProcessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		paint.setAntiAlias(true);
		float ratio = ScreenInfo.getInstance().getRatio();
		// At a screen ratio of 2.0 this gives a 100-pixel radius and a 22-pixel stroke.
		radius = (int)(50.0f * ratio);
		strokeWidth = (int)(11.0f * ratio);
		progress = 0;
	}

	public void setProgress(float progress) {
		this.progress = progress;
		FileLogger.logV("The process = " + this.progress);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setARGB(50, 215, 215, 215);

		centerX = getWidth() / 2;
		centerY = getWidth() / 2;
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);

		canvas.drawCircle(centerX, centerY, radius, paint);

		if (progress > 0) {
			paint.setARGB(255, 233, 119, 71);

			centerX = getWidth() / 2;
			centerY = getWidth() / 2;
			
			// The arc rectangle is built on the first draw that has progress above zero and is
			// reused afterwards. It is centered on half the view's width on both axes.
			if(arcBounds == null) {
				arcBounds = new RectF(centerX-radius, centerX-radius,
						centerX+radius, centerX+radius);
			}

			paint.setStrokeWidth(strokeWidth);

			// Progress is a fraction, so 0.25 sweeps 90 degrees from -90 (the top) to 0, and 1.0
			// closes the ring.
			canvas.drawArc(arcBounds, -90, 360 * progress, false, paint);
		}

	}
}
