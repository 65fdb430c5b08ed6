// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
package com.tejpratapsingh.pdfcreator.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.tejpratapsingh.pdfcreator.utils.PDFUtil;
import com.tejpratapsingh.pdfcreator.views.PDFBody;
import com.tejpratapsingh.pdfcreator.views.PDFFooterView;
import com.tejpratapsingh.pdfcreator.views.PDFHeaderView;

import java.io.File;

/**
 * A screen that builds a PDF from the header, body and footer its subclass supplies. createPDF
 * writes the file at once (header and footer are asked for again for each page) and reports the
 * saved file or the failure to the listener. No preview is shown here.
 */
public abstract class PDFCreatorActivity extends AppCompatActivity {

    /** Writes "<fileName>.pdf" in the app's files folder (external when there is one). */
    protected void createPDF(String fileName, PDFUtil.PDFUtilListener listener) {
        File folder = getExternalFilesDir(null);
        if (folder == null) {
            folder = getFilesDir();
        }
        File file = new File(folder, fileName + ".pdf");
        try {
            PDFUtil.writePDF(file, getBodyViews(), this::getHeaderView, this::getFooterView);
        } catch (Exception e) {
            listener.pdfGenerationFailure(e);
            return;
        }
        listener.pdfGenerationSuccess(file);
    }

    /** The header of the page with this index (from 0). */
    protected abstract PDFHeaderView getHeaderView(int pageIndex);

    protected abstract PDFBody getBodyViews();

    /** The footer of the page with this index (from 0). */
    protected abstract PDFFooterView getFooterView(int pageIndex);

    /** For going on from a preview of the saved file; with no preview here, nothing calls it. */
    protected abstract void onNextClicked(File savedPDFFile);
}
