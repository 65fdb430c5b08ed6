// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A vertical axis. Without a fixed minimum or maximum the range reaches past the data by the
 * space at top and bottom (percent of the data range), and a zero line can mark y = 0.
 */
public class YAxis extends AxisBase {

    private float spaceTop = 10f;
    private float spaceBottom = 10f;
    private boolean drawZeroLine = false;
    private int zeroLineColor = Color.GRAY;
    private float zeroLineWidth = 1f;

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    public float getSpaceBottom() {
        return spaceBottom;
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    public void setZeroLineColor(int color) {
        zeroLineColor = color;
    }

    public int getZeroLineColor() {
        return zeroLineColor;
    }

    /** Width in dp. */
    public void setZeroLineWidth(float width) {
        zeroLineWidth = width;
    }

    public float getZeroLineWidth() {
        return zeroLineWidth;
    }
}
