// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of one chart and the range of their values, which notifyDataChanged computes
 * again after entries change.
 */
public abstract class ChartData<T> {

    private final List<T> dataSets;
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    protected ChartData(List<T> dataSets) {
        this.dataSets = dataSets != null ? new ArrayList<>(dataSets) : new ArrayList<>();
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** The set at index as its common base class; every set here is a DataSet. */
    public DataSet<?> getSet(int index) {
        return (DataSet<?>) dataSets.get(index);
    }

    /** Drops every data set. */
    public void clearValues() {
        dataSets.clear();
        notifyDataChanged();
    }

    public int getEntryCount() {
        int count = 0;
        for (int i = 0; i < dataSets.size(); i++) {
            count += getSet(i).getEntryCount();
        }
        return count;
    }

    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (int i = 0; i < dataSets.size(); i++) {
            for (Entry e : getSet(i).getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            xMin = xMax = yMin = yMax = 0f;
        }
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    public void setValueTextColor(int color) {
        for (int i = 0; i < dataSets.size(); i++) {
            getSet(i).setValueTextColor(color);
        }
    }

    public void setValueTextSize(float size) {
        for (int i = 0; i < dataSets.size(); i++) {
            getSet(i).setValueTextSize(size);
        }
    }

    public void setValueTypeface(Typeface typeface) {
        for (int i = 0; i < dataSets.size(); i++) {
            getSet(i).setValueTypeface(typeface);
        }
    }
}
