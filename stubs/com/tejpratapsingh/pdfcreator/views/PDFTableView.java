// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.tejpratapsingh.pdfcreator.views.basic.PDFLineSeparatorView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFTextView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

/**
 * A table: a header row, then rows and separator lines in the order they were added. Cells take
 * the column widths as weights, like a horizontal LinearLayout: a row with fewer cells than
 * columns shares its width among the first columns' weights.
 */
public class PDFTableView extends PDFView {

    private float[] columnWidths = new float[0];

    public PDFTableView(Context context, PDFTableRowView headerRow, PDFTableRowView firstRow) {
        super(new LinearLayout(context));
        addChild(headerRow);
        addChild(firstRow);
    }

    public PDFTableView addRow(PDFTableRowView row) {
        addChild(row);
        return this;
    }

    public PDFTableView addSeparatorRow(PDFLineSeparatorView separator) {
        addChild(separator);
        return this;
    }

    /** Relative widths of the columns, e.g. 20, 60, 20. */
    public PDFTableView setColumnWidth(int... widths) {
        columnWidths = new float[widths.length];
        for (int i = 0; i < widths.length; i++) {
            columnWidths[i] = widths[i];
        }
        return this;
    }

    public PDFTableView setColumnWidth(float... widths) {
        columnWidths = widths;
        return this;
    }

    public float[] getColumnWidths() {
        return columnWidths;
    }

    /** One row of text cells. */
    public static class PDFTableRowView extends PDFView {

        public PDFTableRowView(Context context) {
            super(new LinearLayout(context));
        }

        public PDFTableRowView addToRow(PDFTextView cell) {
            addChild(cell);
            return this;
        }
    }
}
