// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.views;

import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

import java.util.ArrayList;
import java.util.List;

/**
 * The report's content in order; it flows over as many pages as it needs, and tables break
 * between rows.
 */
public class PDFBody {

    private final List<PDFView> childViews = new ArrayList<>();

    public PDFBody addView(PDFView view) {
        childViews.add(view);
        return this;
    }

    public List<PDFView> getChildViews() {
        return childViews;
    }
}
