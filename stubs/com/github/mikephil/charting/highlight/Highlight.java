// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.highlight;

/**
 * A highlighted value: its x (for pie charts the slice index), its y and the index of its data
 * set. The chart that made it also keeps where it was drawn.
 */
public class Highlight {

    private final float x;
    private final float y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
