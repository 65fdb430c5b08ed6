// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text in one of the report sizes. Gravity, typeface (bold) and colour set on the TextView are
 * used in the PDF; text wraps at the width it gets.
 */
public class PDFTextView extends PDFView {

    /** Text sizes in PDF points. */
    public enum PDF_TEXT_SIZE {
        SMALL(8f), P(10f), H3(12f), H2(14f), HEADER2(20f);

        private final float points;

        PDF_TEXT_SIZE(float points) {
            this.points = points;
        }

        public float getPoints() {
            return points;
        }
    }

    private final PDF_TEXT_SIZE textSize;

    public PDFTextView(Context context, PDF_TEXT_SIZE textSize) {
        super(new TextView(context));
        this.textSize = textSize;
        getView().setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.getPoints());
        getView().setTextColor(Color.BLACK);
    }

    public void setText(CharSequence text) {
        getView().setText(text);
    }

    public PDF_TEXT_SIZE getTextSize() {
        return textSize;
    }

    @Override
    public TextView getView() {
        return (TextView) super.getView();
    }
}
