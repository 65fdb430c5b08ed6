// Stand-in for MPAndroidChart, which is not served here; only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled series of entries with the colours and value-text style it is drawn with. Colours
 * repeat when there are fewer of them than entries (or stack values).
 */
public abstract class DataSet<T extends Entry> {

    private List<T> values;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private final List<Integer> valueTextColors = new ArrayList<>();
    private float valueTextSize = 10f;
    private Typeface valueTypeface;
    private boolean drawValues = true;

    protected DataSet(List<T> values, String label) {
        // A null list starts an empty series that addEntry fills.
        this.values = values != null ? values : new ArrayList<>();
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
        valueTextColors.add(Color.BLACK);
    }

    public void setValues(List<T> values) {
        this.values = values != null ? values : new ArrayList<>();
    }

    public List<T> getValues() {
        return values;
    }

    public void addEntry(T entry) {
        values.add(entry);
    }

    public int getEntryCount() {
        return values.size();
    }

    public T getEntryForIndex(int index) {
        return values.get(index);
    }

    public String getLabel() {
        return label;
    }

    /** Draws every entry in one colour. */
    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(int... colors) {
        this.colors.clear();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public int getColor(int index) {
        return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }

    public void setValueTextColor(int color) {
        valueTextColors.clear();
        valueTextColors.add(color);
    }

    public void setValueTextColors(List<Integer> colors) {
        valueTextColors.clear();
        valueTextColors.addAll(colors);
    }

    public int getValueTextColor(int index) {
        return valueTextColors.isEmpty() ? Color.BLACK : valueTextColors.get(index % valueTextColors.size());
    }

    /** Size in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
