// Stand-in for MPAndroidChart's Legend (not served by any registry): the mark size and text colour of
// the legend this chart draws under the x labels, one coloured circle and label per series.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {
    public enum LegendForm { CIRCLE }

    private float formSize = 8f;
    private int textColor = Color.BLACK;

    // the mark is always a circle
    public void setForm(LegendForm form) {
    }

    public void setFormSize(float size) {
        this.formSize = size;
    }

    public float getFormSize() {
        return formSize;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
