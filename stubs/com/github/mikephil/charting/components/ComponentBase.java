// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A part of a chart (legend, axis, description) that can be switched off and has a text style.
 * Text sizes are in dp.
 */
public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
