/*
 * Turns an x-axis position into a short day label. It looks the position up as an index into a
 * list of stored date numbers and joins two character slices of that number with a slash.
 */
package org.selnolin.poultrymgr.activity.reports;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

import org.selnolin.poultrymgr.utils.StringUtils;

public class DayAxisValueFormatter extends ValueFormatter
{

    private final ArrayList<Long> datesArray;

    public DayAxisValueFormatter(ArrayList<Long> datesArray) {
        this.datesArray = datesArray;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {

        // With no dates, the raw float is shown, e.g. "2.0".
        if (datesArray.isEmpty()) {
            return String.valueOf(value);
        }
        // Out-of-range positions are clamped past either end and fractions are truncated. With
        // three dates, -1 gives the first value minus 1, 3 gives the last value plus 1, and 1.7
        // reads index 1.
        String resValue = value < 0 ? String.valueOf(datesArray.get(0) - 1)
                : value >= datesArray.size() ? String.valueOf(datesArray.get(this.datesArray.size() - 1) + 1)
                : String.valueOf(datesArray.get((int) value));
        return StringUtils.right(resValue, 2) +
                "/" +
                StringUtils.mid(resValue, 4, 2);
    }
}
