// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Pieces side by side, sized like a horizontal LinearLayout: fixed widths first, the rest shared
 * by weight.
 */
public class PDFHorizontalView extends PDFView {

    public PDFHorizontalView(Context context) {
        super(new LinearLayout(context));
    }

    public PDFHorizontalView addView(PDFView view) {
        addChild(view);
        return this;
    }
}
