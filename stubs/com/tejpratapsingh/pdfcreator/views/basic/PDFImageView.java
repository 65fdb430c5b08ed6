// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.views.basic;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image, drawn in the box its layout gives (width and height in points); CENTER_INSIDE keeps
 * its proportions.
 */
public class PDFImageView extends PDFView {

    public PDFImageView(Context context) {
        super(new ImageView(context));
    }

    public void setImageResource(int resId) {
        getView().setImageResource(resId);
    }

    public void setImageScale(ImageView.ScaleType scaleType) {
        getView().setScaleType(scaleType);
    }

    @Override
    public ImageView getView() {
        return (ImageView) super.getView();
    }
}
