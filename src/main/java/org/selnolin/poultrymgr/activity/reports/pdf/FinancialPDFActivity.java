/*
 * Builds a printable financial statement for one flock or for all flocks over a date range, then
 * hands the finished PDF to a viewer. onCreate copies the intent extras into fields and then calls
 * createPDF, so every field must be set before that call because the overridden header, footer and
 * body builders read them. The body runs one raw SQL query that merges sales and expenses in date
 * order. It walks the cursor to keep a running balance starting from the opening balance. Each
 * transaction becomes a five-column table row built by createTableRow and addTextToCell, which
 * read a "::R" or "::C" alignment suffix from each cell string.
 */
package org.selnolin.poultrymgr.activity.reports.pdf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.tejpratapsingh.pdfcreator.activity.PDFCreatorActivity;
import com.tejpratapsingh.pdfcreator.utils.PDFUtil;
import com.tejpratapsingh.pdfcreator.views.PDFBody;
import com.tejpratapsingh.pdfcreator.views.PDFFooterView;
import com.tejpratapsingh.pdfcreator.views.PDFHeaderView;
import com.tejpratapsingh.pdfcreator.views.PDFTableView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFHorizontalView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFImageView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFLineSeparatorView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFTextView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.SaleDao;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class FinancialPDFActivity extends PDFCreatorActivity {

    /**
     * Intent extra keys a caller sets on the launching intent; PDF_FILENAME must be present
     * because onCreate calls replace on its value directly, which throws NullPointerException when
     * the extra is missing.
     */
    public static final String
            TITLE = "title",
            PDF_FILENAME = "filename",
            SUFFIX_WITH_TIMESTAMP = "suffix_with_timestamp",
            PERIOD = "period",
            FILTER_FLOCK = "filter_flock",
            FILTER_START_DATE = "filter_start_date",
            FILTER_END_DATE = "filter_end_date",
            TOTAL_INCOME = "total_income",
            TOTAL_EXPENSE = "total_expense",
            OPENING_BALANCE = "opening_balance";

    private String pdfTitle, selectedFlock, pdfPeriod;
    private double totalIncome, totalExpense;
    private DecimalFormat decimalFormat;
    /**
     * Range bounds from the intent, defaulting to 0; both are concatenated as numbers into the SQL
     * WHERE clauses, where they are inclusive at each end.
     */
    private Long startDate, endDate;
    /**
     * Boxed so it can be passed to createTableRow's Double parameters; getBodyViews declares a
     * local row variable with the same name, which is why that method reads this field as
     * this.openingBalance.
     */
    private Double openingBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pdfTitle = getIntent().getStringExtra(TITLE);
        // Spaces become underscores, so "Flock report" becomes "Flock_report".
        String fileName = getIntent().getStringExtra(PDF_FILENAME).replace(" ", "_");
        pdfPeriod = getIntent().getStringExtra(PERIOD);
        selectedFlock = getIntent().getStringExtra(FILTER_FLOCK);
        openingBalance = getIntent().getDoubleExtra(OPENING_BALANCE, 0.0);
        totalIncome = getIntent().getDoubleExtra(TOTAL_INCOME, 0.0);
        totalExpense = getIntent().getDoubleExtra(TOTAL_EXPENSE, 0.0);
        startDate = getIntent().getLongExtra(FILTER_START_DATE, 0);
        endDate = getIntent().getLongExtra(FILTER_END_DATE, 0);
        // Defaults to true, so unless a caller opts out, the file name gets an underscore and a
        // timestamp from DateUtils appended.
        boolean suffixWithTimeStamp = getIntent().getBooleanExtra(SUFFIX_WITH_TIMESTAMP, true);

        // The cast assumes the number instance is a DecimalFormat; the pattern then fixes two
        // decimals with comma grouping, so 1234.5 prints as 1,234.50 and -30 as -30.00.
        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        decimalFormat.applyPattern("###,##0.00");

        createPDF(
                suffixWithTimeStamp ? String.format(Locale.getDefault(), "%s_%d", fileName, DateUtils.getFormattedTimeStampAsLong(new Date())) : fileName,
                new PDFUtil.PDFUtilListener() {

                    @Override
                    public void pdfGenerationSuccess(File savedPDFFile) {
                        // Tries an external app for application/pdf first; if startActivity
                        // throws, for example when no app handles that type, the in-app
                        // PDFCustomViewerActivity opens the same file URI passed under the
                        // "pdfFileUri" extra.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.fromFile(savedPDFFile), "application/pdf");
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(i);
                        } catch (Exception e) {
                            Uri path = Uri.fromFile(savedPDFFile);
                            Intent pdfOpenintent = new Intent(FinancialPDFActivity.this, PDFCustomViewerActivity.class);
                            pdfOpenintent.putExtra("pdfFileUri", path);
                            startActivity(pdfOpenintent);
                        }
                        // Runs after either viewer has been started, so this activity closes once
                        // the PDF has been handed off.
                        finish();
                    }

                    @Override
                    public void pdfGenerationFailure(Exception exception) {
                        // Failure only shows an error toast; the activity stays open.
                        Toasty.error(FinancialPDFActivity.this, getString(R.string.generated_file_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onNextClicked(File savedPDFFile) {

    }

    @Override
    protected PDFHeaderView getHeaderView(int pageIndex) {
        // Each page gets a header with the title and logo on one row, then the flock and period
        // lines and a black rule.
        PDFHeaderView headerView = new PDFHeaderView(getApplicationContext());

        PDFHorizontalView pdfHorizontalView = new PDFHorizontalView(getApplicationContext());

        PDFTextView pdfTitleView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.HEADER2);
        SpannableString spannableName = new SpannableString(pdfTitle);
        spannableName.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, spannableName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pdfTitleView.setText(spannableName);
        // Zero width with weight 1 lets the title take all the width left over after the fixed 60
        // by 60 logo.
        pdfTitleView.setLayout(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        pdfTitleView.getView().setGravity(Gravity.CENTER_VERTICAL);
        pdfTitleView.getView().setTypeface(pdfTitleView.getView().getTypeface(), Typeface.BOLD);
        pdfHorizontalView.addView(pdfTitleView);

        PDFImageView pdfLogoView = new PDFImageView(getApplicationContext());

        LinearLayout.LayoutParams logoLayoutParam = new LinearLayout.LayoutParams(60, 60, 0);
        logoLayoutParam.setMargins(0, 0, 10, 0);
        pdfLogoView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
        pdfLogoView.setImageResource(R.drawable.app_icon);
        pdfLogoView.setLayout(logoLayoutParam);

        pdfHorizontalView.addView(pdfLogoView);

        headerView.addView(pdfHorizontalView);

        PDFTextView pdfFlockView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H3);
        // Shows the flock name exactly as received; if that name matches no flock, the body lists
        // all flocks while this line still shows the name.
        pdfFlockView.setText(String.format(Locale.getDefault(), "%1s: %2s", getString(R.string.general_flock), selectedFlock));
        headerView.addView(pdfFlockView);

        PDFTextView pdfPeriodView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H3);
        pdfPeriodView.setText(pdfPeriod);
        headerView.addView(pdfPeriodView);

        headerView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        return headerView;
    }

    @Override
    protected PDFFooterView getFooterView(int pageIndex) {
        PDFFooterView footerView = new PDFFooterView(getApplicationContext());
        PDFTextView pdfTextView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.SMALL);
        // pageIndex is zero-based, so the first page reads Page: 1.
        pdfTextView.setText(String.format(Locale.getDefault(), "Page: %d", (pageIndex + 1)));
        pdfTextView.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
        pdfTextView.getView().setGravity(Gravity.CENTER_HORIZONTAL);
        footerView.addView(pdfTextView);
        return footerView;
    }

    @Override
    protected PDFBody getBodyViews() {
        PDFBody pdfBody = new PDFBody();

        // Relative widths for the SN, date, description, amount and balance columns, summing to
        // 100; each data row supplies five cells to match.
        int[] columnsWidth = {5, 15, 50, 15, 15};

        PDFTextView dateView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        dateView.setText("");
        pdfBody.addView(dateView);

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        // Header cells carry the "::R" suffix directly so the amount and balance headings
        // right-align over their numbers; passing true makes them bold.
        PDFTableView.PDFTableRowView header = createTableRow("SN", getString(R.string.general_date), getString(R.string.description), getString(R.string.header_amount) + "::R", getString(R.string.general_balance) + "::R", true);
        header.getView().setBackgroundColor(Color.LTGRAY);
        // Row 1 shows the opening balance as a positive amount but keeps its sign in the balance
        // column, so an opening of -250 shows 250.00 and -250.00.
        PDFTableView.PDFTableRowView openingBalance = createTableRow(1, DateUtils.getFormattedLongDate(startDate), getString(R.string.report_opening_balance), this.openingBalance >= 0 ? this.openingBalance : this.openingBalance * -1, this.openingBalance);
        PDFTableView pdfTableView = new PDFTableView(getApplicationContext(), header, openingBalance);

        //Populate data
        FlockHeaderDao headerDao = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao();
        // Looks up the flock by name; the result is null when none matches, and then neither half
        // of the query adds a flock filter.
        @SuppressLint("DefaultLocale") FlockHeader selectedFlockHeader = headerDao.queryBuilder()
                .where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock))
                .limit(1).unique();

        // Starts at 2 because the opening balance row took number 1.
        int rowNumber = 2;

        // Both halves select the same four columns in the same order (trans_type, trans_date,
        // item, amount), which the cursor below reads by index 0 to 3.
        String saleScript = "SELECT * FROM (SELECT 's' as trans_type, s.SALE_DATE as trans_date, 'Sale of ' || i.ITEM_NAME as item, s.SALE_AMOUNT as amount FROM SALE s " +
                "INNER JOIN ITEM i ON i._id = s.SALE_ITEM " +
                "WHERE s.SALE_DATE >=" + startDate + " AND s.SALE_DATE <= " + endDate;
        if (selectedFlockHeader != null) {
            saleScript += " AND " + SaleDao.Properties.Flock.columnName + "=" + selectedFlockHeader.getId();
        }

        // UNION ALL merges sales and expenses and keeps rows equal in type, date, item and amount,
        // so each transaction counts in the running balance.
        saleScript += " UNION ALL SELECT 'e' as trans_type, e.EXP_DATE as trans_date, 'Purchase of ' || i.ITEM_NAME as item, e.EXP_AMOUNT as amount FROM EXPENSE e " +
                "INNER JOIN ITEM i ON i._id = e.EXP_ITEM " +
                "WHERE e.EXP_DATE >=" + startDate + " AND e.EXP_DATE <= " + endDate;
        if (selectedFlockHeader != null) {
            saleScript += " AND " + ExpenseDao.Properties.Flock.columnName + "=" + selectedFlockHeader.getId();
        }

        // Wrapping the union in a subquery lets a single ORDER BY sort sales and expenses together
        // by date, so the running balance follows date order.
        saleScript += ") as trans ORDER BY trans_date";

        // The running balance is seeded from the opening balance: with an opening of 100, a sale
        // of 50 and then an expense of 30 give balances of 150 and 120.
        double amountBalance = this.openingBalance;

        Cursor c = ((PoultryManagerApplication) getApplicationContext()).getDatabase().rawQuery(saleScript, null);
        // moveToFirst returns false on an empty result, leaving the table with only the opening
        // and closing rows.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String transType = c.getString(0);

                double amount = c.getDouble(3);
                // Type "s" adds to the balance; any other type, which the query only produces as
                // "e", subtracts.
                if (StringUtils.equalsIgnoreCase(transType, "s")) {
                    amountBalance += amount;
                } else {
                    amountBalance -= amount;
                }

                // Expenses are shown negated in the amount column, so the 30 expense above appears
                // as -30.00 next to a balance of 120.00.
                pdfTableView.addRow(createTableRow(rowNumber, DateUtils.getFormattedLongDate(c.getLong(1)), c.getString(2), StringUtils.equalsIgnoreCase(transType, "s") ? amount : amount * -1, amountBalance));

                c.moveToNext();
                rowNumber += 1;
            }
        }

        pdfTableView.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
        // This row holds only two cells, the label and the amount, unlike the five-cell data rows.
        PDFTableView.PDFTableRowView totalBalance = new PDFTableView.PDFTableRowView(getApplicationContext());
        totalBalance.getView().setBackgroundColor(Color.LTGRAY);

        PDFTextView totalBalanceLabel = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        totalBalanceLabel.setText(getString(R.string.report_closing_balance));
        totalBalanceLabel.getView().setTypeface(null, Typeface.BOLD);
        totalBalance.addToRow(totalBalanceLabel);

        PDFTextView totalBalanceAmount = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // The closing figure comes from the intent totals as opening plus income minus expense,
        // not from amountBalance, so it equals the last running balance only when the caller's
        // totals match the queried rows.
        totalBalanceAmount.setText(decimalFormat.format(this.openingBalance + this.totalIncome - this.totalExpense));
        totalBalanceAmount.getView().setTypeface(null, Typeface.BOLD);
        totalBalanceAmount.getView().setGravity(Gravity.END);
        totalBalance.addToRow(totalBalanceAmount);

        pdfTableView.addRow(totalBalance);


        pdfTableView.setColumnWidth(columnsWidth);
        pdfBody.addView(pdfTableView);

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
        PDFTextView dateGen = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        String dateGenFormat = "dd-MMM-yyyy HH:mm";
        // The generation stamp uses the device locale: day, short month name, four-digit year and
        // 24-hour time.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(dateGenFormat, Locale.getDefault());
        dateGen.setText(String.format(Locale.getDefault(), "%1s: %2s", getString(R.string.report_generated_on), sdf.format(new Date())));
        pdfBody.addView(dateGen);

        PDFTextView link = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Builds the product-of line with the company name as an HTML anchor pointing at the
        // website string resource, and sets the resulting Spanned on the underlying view.
        Spanned html = HtmlCompat.fromHtml(getString(R.string.general_product_of) + " <a href='" + getString(R.string.website_url) + "'>" + getString(R.string.company_name) + " </a>", HtmlCompat.FROM_HTML_MODE_LEGACY);
        link.getView().setText(html);
        pdfBody.addView(link);

        return pdfBody;
    }

    /**
     * Formats both amounts with decimalFormat and tags them "::R" so addTextToCell right-aligns
     * them; the row number becomes the SN cell, and header is false, so the cells stay at normal
     * weight.
     */
    private PDFTableView.PDFTableRowView createTableRow(int rowId, String col1Value, String col2Value, Double col3Value, Double col4Value) {
        return createTableRow(String.valueOf(rowId), col1Value, col2Value, decimalFormat.format(col3Value) + "::R", decimalFormat.format(col4Value) + "::R", false);
    }

    /**
     * Adds the five cells left to right in column order; addTextToCell returns the row each time,
     * so the reassignment keeps building the same row.
     */
    private PDFTableView.PDFTableRowView createTableRow(String col0Value, String col1Value, String col2Value, String col3Value, String col4Value, boolean header) {
        PDFTableView.PDFTableRowView row = new PDFTableView.PDFTableRowView(getApplicationContext());
        row = addTextToCell(row, col0Value, header);
        row = addTextToCell(row, col1Value, header);
        row = addTextToCell(row, col2Value, header);
        row = addTextToCell(row, col3Value, header);
        row = addTextToCell(row, col4Value, header);
        return row;
    }

    private PDFTableView.PDFTableRowView addTextToCell(PDFTableView.PDFTableRowView rowView, String cellValue, boolean header) {
        PDFTextView txtValue = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // A cell value may carry an alignment suffix: "::R" (right) or "::C" (center)
        String[] parsedCellValue = cellValue.split("::");
        // Alignment applies only when the value splits into exactly two parts; a value without
        // "::" keeps the default gravity, and the text shown is the part before the first "::".
        if (parsedCellValue.length == 2) {
            if (StringUtils.equalsIgnoreCase(parsedCellValue[1], "R")) {
                txtValue.getView().setGravity(Gravity.END);
            }
            if (StringUtils.equalsIgnoreCase(parsedCellValue[1], "C")) {
                txtValue.getView().setGravity(Gravity.CENTER);
            }
        }
        txtValue.setText(parsedCellValue[0]);
        // Header cells are made bold after the text is set; data cells keep the default typeface.
        if (header) {
            txtValue.getView().setTypeface(null, Typeface.BOLD);
        }
        return rowView.addToRow(txtValue);
    }
}
