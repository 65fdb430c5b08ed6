// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.utils;

import java.text.NumberFormat;

/**
 * Chart helpers.
 */
public class Utils {

    /**
     * Formats a number with the given count of decimals, optionally with thousands separators,
     * e.g. (1234.5f, 0, true) gives "1,235" in an English locale.
     */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(separateThousands);
        format.setMinimumFractionDigits(digitCount);
        format.setMaximumFractionDigits(digitCount);
        return format.format(number);
    }
}
