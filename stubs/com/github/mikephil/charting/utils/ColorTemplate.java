// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Ready-made chart colours.
 */
public class ColorTemplate {

    /** Four well separated material tones: green, amber, red, blue. */
    public static final int[] MATERIAL_COLORS = {
            Color.rgb(67, 160, 71), Color.rgb(255, 179, 0), Color.rgb(229, 57, 53), Color.rgb(30, 136, 229)
    };

    /** The light blue of the Holo theme. */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
