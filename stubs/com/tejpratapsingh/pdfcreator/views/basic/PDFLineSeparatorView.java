// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * A horizontal rule across the width it gets, one point high unless its layout says otherwise.
 */
public class PDFLineSeparatorView extends PDFView {

    public PDFLineSeparatorView(Context context) {
        super(new View(context));
        getView().setBackgroundColor(Color.BLACK);
    }

    public PDFLineSeparatorView setBackgroundColor(int color) {
        getView().setBackgroundColor(color);
        return this;
    }
}
