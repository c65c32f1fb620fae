// Stand-in for MPAndroidChart's XAxis (not served by any registry): the size of the x labels, which
// this chart draws below the bars.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    private float textSize = 10f;

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    // the labels are always drawn below the bars
    public void setPosition(XAxisPosition position) {
    }
}
