// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.data;

/**
 * A bar, either one value or a stack of values drawn on top of each other; a stack's y is the
 * sum of its values.
 */
public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
        this.yVals = null;
    }

    public BarEntry(float x, float[] vals, Object data) {
        super(x, sum(vals), data);
        this.yVals = vals;
    }

    /** The stacked values, or null for a single bar. */
    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] vals) {
        float total = 0f;
        for (float v : vals) {
            total += v;
        }
        return total;
    }
}
