// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.data;

/**
 * A candle, of which the app only reads the high (in its chart marker); no chart here draws
 * candles. Its y is the middle of the high and the low.
 */
public class CandleEntry extends Entry {

    private final float high;

    public CandleEntry(float x, float high, float low, Object data) {
        super(x, (high + low) / 2f, data);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
