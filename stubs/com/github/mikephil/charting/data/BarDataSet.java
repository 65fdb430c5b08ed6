// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Bars; stacked bars name their stack parts with stack labels, shown in the legend.
 */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private String[] stackLabels = new String[0];

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    public void setStackLabels(String[] labels) {
        stackLabels = labels != null ? labels : new String[0];
    }

    public String[] getStackLabels() {
        return stackLabels;
    }
}
