package org.selnolin.poultrymgr.activity.reports.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;

/**
 * Shows a generated report PDF, given as the "pdfFileUri" extra, when no other app opens PDFs.
 * Every page is drawn as wide as the screen, one under the other.
 */
public class PDFCustomViewerActivity extends BaseNoButtonsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_custom_viewer);

        Uri pdfFileUri = getIntent().getParcelableExtra("pdfFileUri");
        LinearLayout pages = findViewById(R.id.pdf_pages);
        int width = getResources().getDisplayMetrics().widthPixels;

        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(pdfFileUri, "r");
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            setTitle(pdfFileUri.getLastPathSegment());
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // Pages have no background of their own, so they are drawn on white.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView pageView = new ImageView(this);
                    pageView.setAdjustViewBounds(true);
                    pageView.setImageBitmap(bitmap);
                    pages.addView(pageView);
                }
            }
        } catch (IOException | RuntimeException e) {
            Toasty.error(this, getString(R.string.report_pdf_view_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
