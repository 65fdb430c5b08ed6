/*
 * Turns x-axis positions into text labels taken from a list of names, for a chart whose bars sit
 * at whole-number indexes.
 */
package org.selnolin.poultrymgr.activity.reports;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

public class StringXAxisValueFormatter extends ValueFormatter {

    private final ArrayList<String> labelsArray;

    public  StringXAxisValueFormatter(ArrayList<String> labelsArray) {
        this.labelsArray = labelsArray;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {

        String label = "";

        // When labels exist, positions outside 0 to size minus 1 get a blank; with no labels, the
        // raw value is printed, so 2.0 shows as "2.0".
        if((value < 0 && !labelsArray.isEmpty()) || (value >= labelsArray.size() && !labelsArray.isEmpty())) {
            label = "";
        } else if(labelsArray.isEmpty()) {
            label = String.valueOf(value);
        } else {
            // the axis value is truncated to a label index
            label = String.valueOf(labelsArray.get((int) value));
        }

        return label;
    }
}
