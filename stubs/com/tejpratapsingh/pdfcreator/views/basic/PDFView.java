// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.views.basic;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of a PDF page. It wraps an Android view that holds its text, colours, padding and
 * layout parameters; PDFUtil reads them when it writes the page. Containers keep their children
 * in order.
 */
public class PDFView {

    private final View view;
    private final List<PDFView> childViews = new ArrayList<>();

    protected PDFView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /** Width, height, weight and margins of this piece (LinearLayout.LayoutParams). */
    public PDFView setLayout(ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        return this;
    }

    public PDFView setPadding(int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
        return this;
    }

    public List<PDFView> getChildViews() {
        return childViews;
    }

    protected void addChild(PDFView child) {
        childViews.add(child);
    }
}
