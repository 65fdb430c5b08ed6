// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Pieces one under the other, each as wide as the view.
 */
public class PDFVerticalView extends PDFView {

    public PDFVerticalView(Context context) {
        super(new LinearLayout(context));
    }

    public PDFVerticalView addView(PDFView view) {
        addChild(view);
        return this;
    }
}
