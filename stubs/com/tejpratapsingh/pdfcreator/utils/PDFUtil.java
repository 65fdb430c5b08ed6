// Stand-in for the pdfcreator library, which is not served here; only what the app calls.
// The pages are written with Apache PDFBox (org.apache.pdfbox:pdfbox 2.0.x).
package com.tejpratapsingh.pdfcreator.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tejpratapsingh.pdfcreator.views.PDFBody;
import com.tejpratapsingh.pdfcreator.views.PDFTableView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFHorizontalView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFImageView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFLineSeparatorView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFTextView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFVerticalView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Lays PDF views out on A4 pages and writes them. All sizes the app gives (padding, layout
 * widths and heights) are taken as points. Each page gets its own header at the top and footer at
 * the bottom; the body fills the space between, a table row or other piece at a time.
 */
public class PDFUtil {

    /** Told when the PDF is written or could not be. */
    public interface PDFUtilListener {
        void pdfGenerationSuccess(File savedPDFFile);

        void pdfGenerationFailure(Exception exception);
    }

    private static final float MARGIN = 24f;
    private static final float LINE_SPACING = 1.2f;
    private static final float DEFAULT_IMAGE_SIZE = 40f;

    private PDFUtil() {
    }

    /** Writes the body over as many pages as it needs, with each page's header and footer. */
    public static void writePDF(File file, PDFBody body, IntFunction<? extends PDFView> header,
                                IntFunction<? extends PDFView> footer) throws IOException {
        PDRectangle size = PDRectangle.A4;
        float width = size.getWidth() - 2 * MARGIN;

        // Tables are split into their rows so that a page can break between them.
        List<PDFView> blocks = new ArrayList<>();
        List<PDFTableView> owners = new ArrayList<>();
        for (PDFView view : body.getChildViews()) {
            if (view instanceof PDFTableView) {
                for (PDFView row : view.getChildViews()) {
                    blocks.add(row);
                    owners.add((PDFTableView) view);
                }
            } else {
                blocks.add(view);
                owners.add(null);
            }
        }

        try (PDDocument document = new PDDocument()) {
            int next = 0;
            int pageIndex = 0;
            do {
                PDPage page = new PDPage(size);
                document.addPage(page);
                PDFView headerView = header.apply(pageIndex);
                PDFView footerView = footer.apply(pageIndex);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    Painter painter = new Painter(document, stream, size.getHeight());
                    float top = MARGIN;
                    if (headerView != null) {
                        float h = height(headerView, width);
                        painter.draw(headerView, MARGIN, top, width, h);
                        top += h;
                    }
                    float bottom = size.getHeight() - MARGIN;
                    if (footerView != null) {
                        float h = height(footerView, width);
                        bottom -= h;
                        painter.draw(footerView, MARGIN, bottom, width, h);
                    }
                    boolean first = true;
                    while (next < blocks.size()) {
                        PDFView block = blocks.get(next);
                        PDFTableView table = owners.get(next);
                        float h = table != null && block instanceof PDFTableView.PDFTableRowView
                                ? rowHeight(block, table, width) : height(block, width);
                        // A piece taller than a whole page still goes on a page of its own.
                        if (top + h > bottom && !first) {
                            break;
                        }
                        if (table != null && block instanceof PDFTableView.PDFTableRowView) {
                            painter.drawRow(block, table, MARGIN, top, width, h);
                        } else {
                            painter.draw(block, MARGIN, top, width, h);
                        }
                        top += h;
                        first = false;
                        next++;
                    }
                }
                pageIndex++;
            } while (next < blocks.size());
            document.save(file);
        }
    }

    // Measuring

    private static float height(PDFView view, float width) throws IOException {
        View v = view.getView();
        float padding = v.getPaddingTop() + v.getPaddingBottom();
        float inner = width - v.getPaddingLeft() - v.getPaddingRight();
        if (view instanceof PDFTextView) {
            PDFTextView text = (PDFTextView) view;
            float size = text.getTextSize().getPoints();
            return padding + Math.max(1, wrap(text, inner).size()) * size * LINE_SPACING;
        }
        if (view instanceof PDFImageView) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            return padding + (params != null && params.height > 0 ? params.height : DEFAULT_IMAGE_SIZE);
        }
        if (view instanceof PDFLineSeparatorView) {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            return padding + (params != null && params.height > 0 ? params.height : 1f);
        }
        if (view instanceof PDFTableView) {
            float h = padding;
            for (PDFView row : view.getChildViews()) {
                h += row instanceof PDFTableView.PDFTableRowView
                        ? rowHeight(row, (PDFTableView) view, inner) : height(row, inner);
            }
            return h;
        }
        if (view instanceof PDFHorizontalView) {
            List<PDFView> children = view.getChildViews();
            float[] widths = slotWidths(children, inner);
            float h = 0f;
            for (int i = 0; i < children.size(); i++) {
                float[] m = margins(children.get(i));
                h = Math.max(h, m[1] + m[3] + height(children.get(i), widths[i] - m[0] - m[2]));
            }
            return padding + h;
        }
        float h = padding;
        for (PDFView child : view.getChildViews()) {
            float[] m = margins(child);
            h += m[1] + m[3] + height(child, inner - m[0] - m[2]);
        }
        return h;
    }

    private static float rowHeight(PDFView row, PDFTableView table, float width) throws IOException {
        View v = row.getView();
        float[] widths = cellWidths(row, table, width - v.getPaddingLeft() - v.getPaddingRight());
        float h = 0f;
        for (int i = 0; i < widths.length; i++) {
            h = Math.max(h, height(row.getChildViews().get(i), widths[i]));
        }
        return v.getPaddingTop() + v.getPaddingBottom() + h;
    }

    /** Cells share the width by the column weights of their columns. */
    private static float[] cellWidths(PDFView row, PDFTableView table, float width) {
        int count = row.getChildViews().size();
        float[] columns = table.getColumnWidths();
        float[] weights = new float[count];
        float sum = 0f;
        for (int i = 0; i < count; i++) {
            weights[i] = i < columns.length ? columns[i] : 1f;
            sum += weights[i];
        }
        float[] widths = new float[count];
        for (int i = 0; i < count; i++) {
            widths[i] = sum > 0f ? width * weights[i] / sum : width / count;
        }
        return widths;
    }

    /** Widths in a horizontal view: fixed ones first, then the rest by weight (match = 1). */
    private static float[] slotWidths(List<PDFView> children, float width) throws IOException {
        float[] widths = new float[children.size()];
        float[] weights = new float[children.size()];
        float used = 0f;
        float weightSum = 0f;
        for (int i = 0; i < children.size(); i++) {
            PDFView child = children.get(i);
            ViewGroup.LayoutParams params = child.getView().getLayoutParams();
            float[] m = margins(child);
            float weight = params instanceof LinearLayout.LayoutParams ? ((LinearLayout.LayoutParams) params).weight : 0f;
            if (weight <= 0f && (params == null || params.width == ViewGroup.LayoutParams.MATCH_PARENT)) {
                weight = 1f;
            }
            if (weight > 0f) {
                weights[i] = weight;
                weightSum += weight;
                widths[i] = m[0] + m[2] + (params != null && params.width > 0 ? params.width : 0f);
            } else if (params.width > 0) {
                widths[i] = m[0] + m[2] + params.width;
            } else {
                widths[i] = m[0] + m[2] + naturalWidth(child);
            }
            used += widths[i];
        }
        float rest = Math.max(0f, width - used);
        for (int i = 0; i < children.size(); i++) {
            if (weights[i] > 0f) {
                widths[i] += rest * weights[i] / weightSum;
            }
        }
        return widths;
    }

    private static float naturalWidth(PDFView view) throws IOException {
        View v = view.getView();
        float padding = v.getPaddingLeft() + v.getPaddingRight();
        if (view instanceof PDFTextView) {
            PDFTextView text = (PDFTextView) view;
            PDFont font = font(text.getView());
            float widest = 0f;
            for (String line : text.getView().getText().toString().split("\n")) {
                widest = Math.max(widest, textWidth(font, text.getTextSize().getPoints(), line));
            }
            return padding + widest;
        }
        return padding + DEFAULT_IMAGE_SIZE;
    }

    /** Left, top, right and bottom margins. */
    private static float[] margins(PDFView view) {
        ViewGroup.LayoutParams params = view.getView().getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
            return new float[]{m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin};
        }
        return new float[4];
    }

    // Text

    private static PDFont font(TextView view) {
        Typeface typeface = view.getTypeface();
        boolean bold = (typeface != null && typeface.isBold()) || view.getPaint().isFakeBoldText();
        // Only Helvetica or Helvetica Bold is used in this stub, so the view's own font family and
        // italics are lost, unlike the library, which draws the Android view as Android renders
        // it.
        return bold ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
    }

    private static float textWidth(PDFont font, float size, String text) throws IOException {
        return font.getStringWidth(printable(font, text)) / 1000f * size;
    }

    /** The text with each character the font cannot write replaced by "?". */
    private static String printable(PDFont font, String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            String character = new String(Character.toChars(codePoint));
            try {
                font.encode(character);
                out.append(character);
            } catch (IOException | IllegalArgumentException e) {
                // A character that the standard Helvetica encoding cannot hold prints as "?" in
                // this stub, where the library keeps the glyph that the view shows on screen.
                out.append('?');
            }
            i += Character.charCount(codePoint);
        }
        return out.toString();
    }

    /** The lines of the text, broken at spaces to fit the width. */
    private static List<String> wrap(PDFTextView view, float width) throws IOException {
        PDFont font = font(view.getView());
        float size = view.getTextSize().getPoints();
        List<String> lines = new ArrayList<>();
        String text = view.getView().getText().toString().replaceAll("\\s+$", "");
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && textWidth(font, size, candidate) > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private static int textColor(TextView view) {
        CharSequence text = view.getText();
        if (text instanceof Spanned) {
            ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
            if (spans.length > 0) {
                // Only the first foreground colour span is used, and it colours the whole text in
                // this stub; other spans and colour changes within the text are dropped, unlike
                // the library, which draws the styled text as the view shows it.
                return spans[0].getForegroundColor();
            }
        }
        return view.getCurrentTextColor();
    }

    private static Integer backgroundColor(View view) {
        Drawable background = view.getBackground();
        // Only a plain colour background is painted in this stub; a shape, image or other drawable
        // background gives no fill, unlike the library, which draws whatever background the view
        // has.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : null;
    }

    /** Draws measured views on one page; y is measured from the top of the page. */
    private static final class Painter {
        private final PDDocument document;
        private final PDPageContentStream stream;
        private final float pageHeight;

        Painter(PDDocument document, PDPageContentStream stream, float pageHeight) {
            this.document = document;
            this.stream = stream;
            this.pageHeight = pageHeight;
        }

        void draw(PDFView view, float x, float top, float width, float height) throws IOException {
            View v = view.getView();
            Integer background = backgroundColor(v);
            if (background != null) {
                fillRect(x, top, width, height, background);
            }
            float innerX = x + v.getPaddingLeft();
            float innerTop = top + v.getPaddingTop();
            float innerWidth = width - v.getPaddingLeft() - v.getPaddingRight();
            float innerHeight = height - v.getPaddingTop() - v.getPaddingBottom();
            if (view instanceof PDFTextView) {
                drawText((PDFTextView) view, innerX, innerTop, innerWidth, innerHeight);
            } else if (view instanceof PDFImageView) {
                drawImage((PDFImageView) view, innerX, innerTop, innerWidth, innerHeight);
            } else if (view instanceof PDFLineSeparatorView) {
                // the rule is its background, already drawn
                return;
            } else if (view instanceof PDFTableView) {
                for (PDFView row : view.getChildViews()) {
                    PDFTableView table = (PDFTableView) view;
                    boolean isRow = row instanceof PDFTableView.PDFTableRowView;
                    float h = isRow ? rowHeight(row, table, innerWidth) : height(row, innerWidth);
                    if (isRow) {
                        drawRow(row, table, innerX, innerTop, innerWidth, h);
                    } else {
                        draw(row, innerX, innerTop, innerWidth, h);
                    }
                    innerTop += h;
                }
            } else if (view instanceof PDFHorizontalView) {
                List<PDFView> children = view.getChildViews();
                float[] widths = slotWidths(children, innerWidth);
                for (int i = 0; i < children.size(); i++) {
                    PDFView child = children.get(i);
                    float[] m = margins(child);
                    float w = widths[i] - m[0] - m[2];
                    ViewGroup.LayoutParams params = child.getView().getLayoutParams();
                    // A child as high as its parent fills the row; others keep their own height.
                    float h = params != null && params.height == ViewGroup.LayoutParams.MATCH_PARENT
                            ? innerHeight - m[1] - m[3] : height(child, w);
                    draw(child, innerX + m[0], innerTop + m[1], w, h);
                    innerX += widths[i];
                }
            } else if (view instanceof PDFVerticalView) {
                for (PDFView child : view.getChildViews()) {
                    float[] m = margins(child);
                    float w = innerWidth - m[0] - m[2];
                    float h = height(child, w);
                    draw(child, innerX + m[0], innerTop + m[1], w, h);
                    innerTop += m[1] + h + m[3];
                }
            }
        }

        void drawRow(PDFView row, PDFTableView table, float x, float top, float width, float height) throws IOException {
            View v = row.getView();
            Integer background = backgroundColor(v);
            if (background != null) {
                fillRect(x, top, width, height, background);
            }
            float innerX = x + v.getPaddingLeft();
            float innerHeight = height - v.getPaddingTop() - v.getPaddingBottom();
            float[] widths = cellWidths(row, table, width - v.getPaddingLeft() - v.getPaddingRight());
            for (int i = 0; i < widths.length; i++) {
                draw(row.getChildViews().get(i), innerX, top + v.getPaddingTop(), widths[i], innerHeight);
                innerX += widths[i];
            }
        }

        private void drawText(PDFTextView view, float x, float top, float width, float height) throws IOException {
            TextView tv = view.getView();
            PDFont font = font(tv);
            float size = view.getTextSize().getPoints();
            List<String> lines = wrap(view, width);
            float lineHeight = size * LINE_SPACING;
            int gravity = Gravity.getAbsoluteGravity(tv.getGravity(), View.LAYOUT_DIRECTION_LTR);
            // Of the vertical gravities, this stub applies only centring; text with bottom gravity
            // still starts at the top of its box, unlike the library, which keeps the view's own
            // placement.
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
                top += Math.max(0f, (height - lines.size() * lineHeight) / 2f);
            }
            setColor(textColor(tv));
            for (String line : lines) {
                String printable = printable(font, line);
                float lineWidth = font.getStringWidth(printable) / 1000f * size;
                int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                float left = horizontal == Gravity.RIGHT ? x + width - lineWidth
                        : horizontal == Gravity.CENTER_HORIZONTAL ? x + (width - lineWidth) / 2f : x;
                // The baseline sits a little above the bottom of the line.
                float baseline = top + lineHeight - (lineHeight - size) / 2f - size * 0.2f;
                if (!printable.isEmpty()) {
                    stream.beginText();
                    stream.setFont(font, size);
                    stream.newLineAtOffset(left, pageHeight - baseline);
                    stream.showText(printable);
                    stream.endText();
                }
                top += lineHeight;
            }
        }

        private void drawImage(PDFImageView view, float x, float top, float width, float height) throws IOException {
            ImageView iv = view.getView();
            Drawable drawable = iv.getDrawable();
            if (drawable == null || width <= 0f || height <= 0f) {
                return;
            }
            float w = width;
            float h = height;
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            if (iv.getScaleType() != ImageView.ScaleType.FIT_XY && intrinsicWidth > 0 && intrinsicHeight > 0) {
                float scale = Math.min(width / intrinsicWidth, height / intrinsicHeight);
                if (iv.getScaleType() == ImageView.ScaleType.CENTER_INSIDE) {
                    scale = Math.min(scale, 1f);
                }
                w = intrinsicWidth * scale;
                h = intrinsicHeight * scale;
            }
            // Rendered at twice the size in points, so it stays sharp when printed.
            int pixelsWide = Math.max(1, Math.round(w * 2f));
            int pixelsHigh = Math.max(1, Math.round(h * 2f));
            Bitmap bitmap = Bitmap.createBitmap(pixelsWide, pixelsHigh, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, pixelsWide, pixelsHigh);
            drawable.draw(new Canvas(bitmap));
            int[] pixels = new int[pixelsWide * pixelsHigh];
            bitmap.getPixels(pixels, 0, pixelsWide, 0, 0, pixelsWide, pixelsHigh);
            bitmap.recycle();
            BufferedImage image = new BufferedImage(pixelsWide, pixelsHigh, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, pixelsWide, pixelsHigh, pixels, 0, pixelsWide);
            PDImageXObject xObject = LosslessFactory.createFromImage(document, image);
            float left = x + (width - w) / 2f;
            float imageTop = top + (height - h) / 2f;
            stream.drawImage(xObject, left, pageHeight - imageTop - h, w, h);
        }

        private void fillRect(float x, float top, float width, float height, int color) throws IOException {
            if (android.graphics.Color.alpha(color) == 0) {
                return;
            }
            setColor(color);
            stream.addRect(x, pageHeight - top - height, width, height);
            stream.fill();
        }

        private void setColor(int color) throws IOException {
            // This sets only red, green and blue, so a partly transparent colour prints fully
            // opaque in this stub; fillRect skips only a colour whose alpha is 0, whereas the
            // library keeps the view's transparency.
            stream.setNonStrokingColor(android.graphics.Color.red(color), android.graphics.Color.green(color),
                    android.graphics.Color.blue(color));
        }
    }
}
