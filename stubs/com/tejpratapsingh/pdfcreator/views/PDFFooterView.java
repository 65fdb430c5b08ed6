// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.views;

import android.content.Context;

import com.tejpratapsingh.pdfcreator.views.basic.PDFVerticalView;

/**
 * What is written at the bottom of a page.
 */
public class PDFFooterView extends PDFVerticalView {

    public PDFFooterView(Context context) {
        super(context);
    }
}
