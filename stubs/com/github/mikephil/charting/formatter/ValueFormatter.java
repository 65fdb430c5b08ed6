// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/**
 * Turns chart values into text. Subclasses override what they need; by default a value reads as
 * a number with at most one decimal, e.g. 1234.0 as "1,234".
 */
public abstract class ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("#,##0.#");

    /** Label for an axis position. */
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }

    /** Text for a value drawn on the chart. */
    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
