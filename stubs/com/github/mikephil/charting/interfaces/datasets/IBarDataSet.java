// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.interfaces.datasets;

/**
 * Marks the data sets a bar chart draws; BarDataSet is the only one here.
 */
public interface IBarDataSet {
}
