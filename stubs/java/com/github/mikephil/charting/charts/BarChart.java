// Stand-in for MPAndroidChart's BarChart (not served by any registry): a small View that draws the
// series of a BarData as grouped bars, one group per x label, with the labels and a legend below.
// It has no touch gestures (no drag, scale or pinch zoom).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description = "";
    private String noDataTextDescription;
    private boolean drawBorders;
    private boolean drawBarShadow;
    private boolean drawGridBackground = true;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    // share of the width revealed by animateX, 0..1
    private float phaseX = 1f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setNoDataTextDescription(String desc) {
        noDataTextDescription = desc;
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** Reveals the bars from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth();
        float height = getHeight();
        if (data == null || data.getXVals().isEmpty()) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", width / 2, height / 2, paint);
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, width / 2, height / 2 + 16 * density, paint);
            }
            return;
        }
        // labels smaller than 6 dp could not be read, so they are drawn at 6 dp at least
        float labelSize = Math.max(xAxis.getTextSize(), 6f) * density;
        float legendTextSize = 10 * density;
        float left = getPaddingLeft();
        float right = width - getPaddingRight();
        float top = getPaddingTop();
        float bottom = height - getPaddingBottom() - legendTextSize * 2f - labelSize * 1.6f;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        List<String> xVals = data.getXVals();
        List<BarDataSet> sets = data.getDataSets();
        float groupWidth = (right - left) / xVals.size();
        float barWidth = groupWidth * 0.8f / Math.max(sets.size(), 1);
        // Bars are scaled from zero to the data maximum, and no Y axis or axis labels are drawn.
        // MPAndroidChart's BarChart draws left and right Y axes by default.
        float max = data.getYMax() > 0 ? data.getYMax() : 1f;

        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.clipRect(left, top, left + (right - left) * phaseX, bottom);
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            for (BarEntry e : set.getYVals()) {
                float x = left + e.getXIndex() * groupWidth + groupWidth * 0.1f + s * barWidth;
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(x, top, x + barWidth, bottom, paint);
                }
                paint.setColor(set.getColor());
                canvas.drawRect(x, bottom - e.getVal() / max * (bottom - top), x + barWidth, bottom, paint);
            }
        }
        canvas.restore();

        paint.setColor(Color.DKGRAY);
        paint.setTextSize(labelSize);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < xVals.size(); i++) {
            canvas.drawText(xVals.get(i), left + (i + 0.5f) * groupWidth, bottom + labelSize * 1.2f, paint);
        }

        if (description != null && description.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right - 4 * density, bottom - 4 * density, paint);
        }

        float formSize = legend.getFormSize() * density;
        float baseline = height - getPaddingBottom() - legendTextSize * 0.6f;
        float x = left;
        paint.setTextSize(legendTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        for (BarDataSet set : sets) {
            paint.setColor(set.getColor());
            // Legend forms are drawn here as circles. MPAndroidChart's Legend defaults to square
            // forms.
            canvas.drawCircle(x + formSize / 2, baseline - legendTextSize * 0.35f, formSize / 2, paint);
            x += formSize + 4 * density;
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x, baseline, paint);
            x += paint.measureText(set.getLabel()) + 12 * density;
        }
    }
}
