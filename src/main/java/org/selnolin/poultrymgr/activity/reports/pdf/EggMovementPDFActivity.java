/*
 * Builds a PDF report of egg movements for one flock over a date range and opens it once it is
 * saved. The calling screen passes the title, file name, period label, flock name, numeric date
 * bounds and summary counts in the launch intent, and onCreate stores them in fields. The PDF base
 * class then calls back for per-page headers and footers and for the body. The body is built from
 * a summary table, which uses intent counts plus SQL totals, and a detailed table. The detailed
 * table groups collections, sales and purchases by year, month or day, depending on how long the
 * range is.
 */
package org.selnolin.poultrymgr.activity.reports.pdf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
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
import com.tejpratapsingh.pdfcreator.views.basic.PDFTextView.PDF_TEXT_SIZE;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Intent extra keys the caller fills in for the summary table; all three default to zero when
 * absent.
 */
public class EggMovementPDFActivity extends PDFCreatorActivity {
    public static final String COLLECTED_EGGS = "collected_eggs";
    public static final String BOUGHT_EGGS = "bought_eggs";
    public static final String EXPENSE_AMOUNT = "expense_amount";

    /**
     * Set once in onCreate and read later by the header and table builders, so createPDF must run
     * only after they are assigned.
     */
    private String pdfTitle;
    private String pdfPeriod;
    private String selectedFlock;
    /**
     * Numeric date bounds compared directly with the date columns in SQL; both are inclusive and
     * default to 0 when the extra is missing.
     */
    private Long startDate;
    private Long endDate;

    private DecimalFormat decimalFormat;
    private PoultryManagerApplication app;
    /**
     * Flock row whose name matches the filter; when no row matches it stays null, and every query
     * then skips the flock condition and covers all flocks.
     */
    private FlockHeader flock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pdfTitle = getIntent().getStringExtra("title");
        // Spaces become underscores, so "Egg Movement" is saved as "Egg_Movement", before any
        // timestamp suffix is added.
        String pdfFileName = getIntent().getStringExtra("filename").replace(" ", "_");
        pdfPeriod = getIntent().getStringExtra("period");
        selectedFlock = getIntent().getStringExtra("filter_flock");
        startDate = getIntent().getLongExtra("filter_start_date", 0);
        endDate = getIntent().getLongExtra("filter_end_date", 0);

        // Defaults to true, so each run gets a distinct file name unless the caller opts out.
        boolean suffixWithTimestamp = getIntent().getBooleanExtra("suffix_with_timestamp", true);

        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        decimalFormat.applyPattern("###,##0.00");

        app = (PoultryManagerApplication) getApplicationContext();

        // limit(1) keeps unique() from seeing more than one row when several flocks share a name.
        flock = app.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();

        // The name is either the base name or "base_<timestamp>", built from DateUtils' numeric
        // form of the current time; the listener below runs after the library has written the
        // file.
        createPDF(suffixWithTimestamp ? String.format(Locale.getDefault(), "%s_%d", pdfFileName, DateUtils.getFormattedTimeStampAsLong(new Date())) : pdfFileName, new PDFUtil.PDFUtilListener() {
            @Override
            public void pdfGenerationSuccess(File savedPDFFile) {
                try {
                    // First tries any installed app that handles application/pdf; NO_HISTORY keeps
                    // that viewer out of the back stack once the user leaves it.
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setDataAndType(Uri.fromFile(savedPDFFile), "application/pdf");
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(target);
                } catch (Exception e) {
                    // Any exception from the external launch, such as no app handling the type,
                    // falls back to the in-app viewer, which gets the same file URI.
                    Uri pdfFileUri = Uri.fromFile(savedPDFFile);

                    Intent intent = new Intent(EggMovementPDFActivity.this, PDFCustomViewerActivity.class);
                    intent.putExtra("pdfFileUri", pdfFileUri);
                    startActivity(intent);
                }

                // Reached on both paths, so this activity closes whichever viewer was started.
                finish();
            }

            @Override
            public void pdfGenerationFailure(Exception exception) {
                // On failure only a toast is shown and the activity stays open.
                Toasty.error(EggMovementPDFActivity.this, getString(R.string.generated_file_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected PDFHeaderView getHeaderView(int pageIndex) {
        PDFHeaderView headerView = new PDFHeaderView(getApplicationContext());

        PDFHorizontalView headerTitleView = new PDFHorizontalView(getApplicationContext());

        PDFTextView pdfHeaderTitleTextView = new PDFTextView(getApplicationContext(), PDF_TEXT_SIZE.HEADER2);

        SpannableString str = new SpannableString(pdfTitle);
        str.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pdfHeaderTitleTextView.setText(str);

        // Width 0 with weight 1 lets the title take all space the fixed 60x60 logo does not use,
        // which pushes the logo to the right edge.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        pdfHeaderTitleTextView.setLayout(param);
        pdfHeaderTitleTextView.getView().setGravity(Gravity.CENTER_VERTICAL);
        pdfHeaderTitleTextView.getView().setTypeface(pdfHeaderTitleTextView.getView().getTypeface(), Typeface.BOLD);
        headerTitleView.addView(pdfHeaderTitleTextView);

        PDFImageView companyLogo = new PDFImageView(getApplicationContext());
        LinearLayout.LayoutParams paramImage = new LinearLayout.LayoutParams(60, 60, 0);
        paramImage.setMargins(0, 0, 10, 0);
        companyLogo.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
        companyLogo.setImageResource(R.drawable.app_icon);
        companyLogo.setLayout(paramImage);
        headerTitleView.addView(companyLogo);

        headerView.addView(headerTitleView);

        PDFTextView pdfSubTitleTextView = new PDFTextView(getApplicationContext(), PDF_TEXT_SIZE.H3);

        pdfSubTitleTextView.setText(String.format(Locale.getDefault(), "%1s: %2s", getString(R.string.general_flock), selectedFlock));
        headerView.addView(pdfSubTitleTextView);

        pdfSubTitleTextView = new PDFTextView(getApplicationContext(), PDF_TEXT_SIZE.H3);

        pdfSubTitleTextView.setText(pdfPeriod);
        headerView.addView(pdfSubTitleTextView);

        // Black rule separating the header from page content.
        headerView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
        return headerView;
    }

    @Override
    protected PDFBody getBodyViews() {
        PDFBody pdfBody = new PDFBody();

        drawSummaryTable(pdfBody);
        drawDetailsTable(pdfBody);

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        PDFTextView footerTextView = new PDFTextView(getApplicationContext(), PDF_TEXT_SIZE.P);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault());

        footerTextView.setText(String.format(Locale.getDefault(), "%1s: %2s", getString(R.string.report_generated_on), dateFormat.format(new Date())));
        footerTextView.setPadding(0, 5, 0, 0);
        pdfBody.addView(footerTextView);

        PDFTextView poweredByTextView = new PDFTextView(getApplicationContext(), PDF_TEXT_SIZE.P);

        // The HTML anchor is parsed into a Spanned with a URL span, so the company name appears as
        // link text rather than raw markup.
        Spanned webSite = HtmlCompat.fromHtml(getString(R.string.general_product_of) + " <a href='" + getString(R.string.website_url) + "'>" + getString(R.string.company_name) + " </a>", HtmlCompat.FROM_HTML_MODE_LEGACY);
        poweredByTextView.getView().setText(webSite);

        pdfBody.addView(poweredByTextView);

        return pdfBody;
    }

    @Override
    protected PDFFooterView getFooterView(int pageIndex) {
        PDFFooterView footerView = new PDFFooterView(getApplicationContext());

        PDFTextView pageNumberView = new PDFTextView(getApplicationContext(), PDF_TEXT_SIZE.SMALL);
        pageNumberView.setText(String.format(Locale.getDefault(), "Page: %d", pageIndex + 1));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        pageNumberView.setLayout(param);
        pageNumberView.getView().setGravity(Gravity.CENTER_HORIZONTAL);
        footerView.addView(pageNumberView);

        return footerView;
    }

    private void drawSummaryTable(PDFBody pdfBody) {
        // Summary section rows, in order: the header, collected and bought from intent extras,
        // sold from the sale table, then one row per negative collection type.
        PDFTextView sectionTitleView = new PDFTextView(getApplicationContext(), PDF_TEXT_SIZE.H2);
        sectionTitleView.setPadding(5, 20, 5, 2);
        sectionTitleView.setText(getString(R.string.general_summary));
        pdfBody.addView(sectionTitleView);

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        PDFTableView.PDFTableRowView headerRow = createTableRow(getString(R.string.description), "", getString(R.string.header_total) + "::R", getString(R.string.header_amount) + "::R", true);
        headerRow.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.MediumTurquoise));
        headerRow.setPadding(5, 2, 5, 2);

        // Collected eggs carry no money value here, so their amount cell shows 0.00.
        int collectedEggs = getIntent().getIntExtra(COLLECTED_EGGS, 0);
        double collectedEggsAmount = 0.0;
        PDFTableView.PDFTableRowView collectedRow = createTableRow(getString(R.string.general_collected), "", collectedEggs + "::R", decimalFormat.format(collectedEggsAmount) + "::R", true);
        
        // The table is built with its header and first row; later rows are appended with addRow,
        // each followed by a black separator.
        PDFTableView pdfTableView = new PDFTableView(getApplicationContext(), headerRow, collectedRow);
        pdfTableView.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
        
        int boughtEggs = getIntent().getIntExtra(BOUGHT_EGGS, 0);
        double boughtEggsAmount = getIntent().getDoubleExtra(EXPENSE_AMOUNT, 0);
        PDFTableView.PDFTableRowView row = createTableRow(getString(R.string.general_bought), "", boughtEggs + "::R", decimalFormat.format(boughtEggsAmount) + "::R", true);
        
        pdfTableView.addRow(row);
        pdfTableView.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        PDFTableView.PDFTableRowView soldEggsRow;
        
        // The "eggs" category key limits sales to egg items; if the category is missing, the sold
        // row shows zeros and no query runs.
        ItemCategory categoryEggs = app.getItemCategoryDao().queryBuilder().where(ItemCategoryDao.Properties.Key.eq("eggs")).limit(1).unique();

        if (categoryEggs != null) {
            // An aggregate query without GROUP BY returns one row, which is why a single
            // moveToFirst is enough before reading both sums.
            String sql = "SELECT SUM(num_of_items), SUM(sale_amount) " +
                    " FROM sale " +
                    " WHERE sale_date >= " + startDate +
                    " AND sale_date <= " + endDate +
                    " AND sale_item IN (SELECT _id FROM ITEM WHERE category_id = " + categoryEggs.getId() + ")";

            if (flock != null)
                sql += " AND flock = " + flock.getId();

            // try-with-resources closes the cursor even if building the row throws.
            try (Cursor cursor = ((PoultryManagerApplication) getApplicationContext()).getDatabase().rawQuery(sql, null)) {
                cursor.moveToFirst();
                soldEggsRow = createTableRow(getString(R.string.general_sold), "", cursor.getInt(0) + "::R", decimalFormat.format(cursor.getDouble(1)) + "::R", true);
            }
        } else { // egg item category not found
            soldEggsRow = createTableRow(getString(R.string.general_sold), "", "0::R", "0::R", true);
        }

        pdfTableView.addRow(soldEggsRow);
        pdfTableView.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        // Only rows with negative total_collected are read, one row per trans_type. Their type
        // label becomes the description, the summed count is shown as a negative number, and the
        // amount is 0.00.
        String sql = "SELECT trans_type, sum(total_collected) " +
                " FROM egg_collection " +
                " WHERE total_collected < 0" +
                " AND collection_date >= " + startDate +
                " AND collection_date <= " + endDate;

        if (flock != null)
            sql += " AND flock = " + flock.getId();

        sql += " GROUP BY trans_type";

        try (Cursor cursor = ((PoultryManagerApplication) getApplicationContext()).getDatabase().rawQuery(sql, null)) {
            cursor.moveToFirst();

            // If nothing matches, moveToFirst leaves the cursor after the last row and the loop
            // adds no rows.
            while (!cursor.isAfterLast()) {
                row = createTableRow(cursor.getString(0), "", cursor.getInt(1) + "::R", "0.00::R", true);

                pdfTableView.addRow(row);
                pdfTableView.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

                cursor.moveToNext();
            }
        }

        // Four weights that total 100, one for each cell that createTableRow adds; the summary
        // leaves the second column empty.
        pdfTableView.setColumnWidth(35, 25, 20, 20);
        pdfBody.addView(pdfTableView);
        
        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
    }

    private void drawDetailsTable(PDFBody pdfBody) {
        PDFTextView sectionTitleView = new PDFTextView(getApplicationContext(), PDF_TEXT_SIZE.H2);
        // Larger top padding than the summary title sets the details section apart.
        sectionTitleView.setPadding(5, 40, 5, 2);
        sectionTitleView.setText(getString(R.string.general_detailed));
        pdfBody.addView(sectionTitleView);

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        PDFTableView.PDFTableRowView headerRow = createTableRow(getString(R.string.description), String.format(Locale.getDefault(), "%1s/%2s", getString(R.string.general_period), getString(R.string.general_date)), getString(R.string.header_total) + "::R", getString(R.string.header_amount) + "::R", true);
        headerRow.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.PeachPuff));
        headerRow.setPadding(5, 2, 5, 2);

        // Assigned in both branches below, so it is never null by the time column widths are set.
        PDFTableView pdfTableView = null;

        // Running totals, seeded from the first row and increased for each later row, which end up
        // in the bold Totals row.
        int sumCollected = 0;
        double sumAmount = 0.0;

        ItemCategory categoryEggs = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao().queryBuilder().where(ItemCategoryDao.Properties.Key.eq("eggs")).limit(1).unique();
        DateTime startDT = new DateTime(DateUtils.parseDBToDate(startDate));
        DateTime endDT = new DateTime(DateUtils.parseDBToDate(endDate));

        // Counts both ends of the range: the 1st to the 31st gives 31 days. This count picks the
        // grouping prefix used in every SUBSTR below.
        long daysCount = Days.daysBetween(startDT, endDT).getDays()+1;

        // Group by year, month or day depending on the length of the period
        String sql = "SELECT month, title, SUM(total) AS total, SUM(amount) AS amount FROM " +
                " (SELECT SUBSTR(collection_date, 1, " + (daysCount >= 366 ? 4 : daysCount > 31 ? 6 : 8) + ") AS month, IFNULL(trans_type, '" + getString(R.string.general_collected) + "') AS title, SUM(total_collected) AS total, 0 AS amount " +
                " FROM egg_collection " +
                " WHERE collection_date >= " + startDate +
                " AND collection_date <= " + endDate;

        if (flock != null)
            sql += " AND flock = " + flock.getId();

        sql += " GROUP BY month, title";

        // Sold items are negated so they subtract from the net egg total, and sale_amount counts
        // as money in. For example, collected 500, sold 300 for 600 and bought 100 for 150 gives a
        // total of 300 and an amount of 450.
        sql += " UNION SELECT SUBSTR(sale_date, 1, " + (daysCount >= 366 ? 4 : daysCount > 31 ? 6 : 8) + ") AS month, '" + getString(R.string.general_sold) + "' AS title, SUM(num_of_items * -1) AS total, SUM(sale_amount) AS amount " +
                " FROM sale " +
                " WHERE sale_date >= " + startDate +
                " AND sale_date <= " + endDate;

        if (flock != null)
            sql += " AND flock = " + flock.getId();

        // Unlike the summary, a missing egg category here drops the item filter, so sales of every
        // item in the range are counted.
        if (categoryEggs != null)
            sql += " AND sale_item IN (SELECT _id FROM ITEM WHERE category_id = " + categoryEggs.getId() + ")";

        sql += " GROUP BY month"; // sold eggs month

        // Purchases add to the egg count, while their expense is negated so it subtracts from the
        // amount column.
        sql += " UNION SELECT SUBSTR(exp_date, 1, " + (daysCount >= 366 ? 4 : daysCount > 31 ? 6 : 8) + ") AS month, '" + getString(R.string.general_bought) + "' AS title, SUM(num_of_items) AS total, SUM(exp_amount * -1) AS amount " +
                " FROM expense " +
                " WHERE exp_date >= " + startDate +
                " AND exp_date <= " + endDate;

        if (flock != null)
            sql += " AND flock = " + flock.getId();

        if (categoryEggs != null)
            sql += " AND exp_item IN (SELECT _id FROM ITEM WHERE category_id = " + categoryEggs.getId() + ")";

        // Closes the union as derived table t1; the outer query re-sums by period and title,
        // merging any rows the three parts share.
        sql += " GROUP BY month) AS t1";
        sql += " GROUP BY month, title";

        try (Cursor cursor = ((PoultryManagerApplication) getApplicationContext()).getDatabase().rawQuery(sql, null)) {
            // The first row is read on its own because the table has to be constructed with a
            // header and a first row; the loop below appends the rest.
            if (cursor.moveToFirst()) {
                sumCollected = cursor.getInt(2);
                sumAmount = cursor.getDouble(3);

                // The grouped prefix comes back as text; it is read as a long and turned into a
                // string so its length gives the grouping. Length 4 stays a bare year, and
                // "202401" becomes "2024-01".
                String period = Long.toString(cursor.getLong(0));
                if (period.length() != 4 ) // not a yearly period
                    if (period.length() == 6) // monthly period stored as yyyyMM
                        period = String.format(Locale.getDefault(), "%1s-%2s", period.substring(0, 4), period.substring(4, 6));
                    else
                        period = DateUtils.parseDBToUI(cursor.getLong(0), false);

                // Detail rows are not bold; only the header and totals rows use bold text.
                PDFTableView.PDFTableRowView row = createTableRow(cursor.getString(1), period, cursor.getInt(2) + "::R", decimalFormat.format(cursor.getDouble(3)) + "::R", false);

                pdfTableView = new PDFTableView(getApplicationContext(), headerRow, row);

                cursor.moveToNext();

                // Each later row repeats the period formatting and adds its count and amount to
                // the running totals before it is appended.
                while (!cursor.isAfterLast()) {
                    period = Long.toString(cursor.getLong(0));

                    if (period.length() != 4 ) // not a yearly period
                        if (period.length() == 6) // monthly period stored as yyyyMM
                            period = String.format(Locale.getDefault(), "%1s-%2s", period.substring(0, 4), period.substring(4, 6));
                        else
                            period = DateUtils.parseDBToUI(cursor.getLong(0), false);

                    sumCollected += cursor.getInt(2);
                    sumAmount += cursor.getDouble(3);

                    row = createTableRow(cursor.getString(1), period, cursor.getInt(2) + "::R", decimalFormat.format(cursor.getDouble(3)) + "::R", false);

                    pdfTableView.addRow(row);

                    cursor.moveToNext();
                }
                
                pdfTableView.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

                // Net result over all rows: counts are signed by movement type, and the amount is
                // sales minus purchases.
                row = createTableRow(getString(R.string.general_totals), "", sumCollected + "::R", decimalFormat.format(sumAmount) + "::R", true);

                pdfTableView.addRow(row);

            } else { // record not found
                // With no rows in the range, the table still prints, with only the header and a
                // zero Totals row.
                PDFTableView.PDFTableRowView row = createTableRow(getString(R.string.general_totals), "", "0::R", "0.00::R", true);

                pdfTableView = new PDFTableView(getApplicationContext(), headerRow, row);
            }
        }

        pdfTableView.setColumnWidth(35, 25, 20, 20);
        pdfBody.addView(pdfTableView);
        
        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
    }

    /**
     * Cells are added in a fixed order, so callers must pass description, period, total and
     * amount, which matches the four column widths.
     */
    private PDFTableView.PDFTableRowView createTableRow(String col0, String col1, String col2, String col3, boolean bold) {
        PDFTableView.PDFTableRowView tableRow = new PDFTableView.PDFTableRowView(getApplicationContext());
        tableRow.setPadding(5, 0, 5, 0);
        tableRow = addTextToCell(tableRow, col0, bold);
        tableRow = addTextToCell(tableRow, col1, bold);
        tableRow = addTextToCell(tableRow, col2, bold);
        tableRow = addTextToCell(tableRow, col3, bold);
        return tableRow;
    }

    // A value may carry an alignment suffix: "::R" for right, "::C" for center
    private PDFTableView.PDFTableRowView addTextToCell(PDFTableView.PDFTableRowView tableRow, String value, boolean bold) {
        PDFTextView pdfTextView = new PDFTextView(getApplicationContext(), PDF_TEXT_SIZE.P);

        // "250::R" splits into "250" and "R", giving right-aligned "250". A value without the
        // suffix stays a single part, keeps the default alignment and is printed as given. An
        // empty string yields one empty part, which makes an empty cell.
        String[] parts = value.split("::");
        if (parts.length == 2) {
            if (StringUtils.equalsIgnoreCase(parts[1], "R")) {
                pdfTextView.getView().setGravity(Gravity.END);
            }
            if (StringUtils.equalsIgnoreCase(parts[1], "C")) {
                pdfTextView.getView().setGravity(Gravity.CENTER);
            }
        }

        pdfTextView.setText(parts[0]);

        if (bold) {
            // A null typeface with BOLD uses the default family in bold, so the row's bold flag
            // applies to every cell in it.
            pdfTextView.getView().setTypeface(null, Typeface.BOLD);
        }

        return tableRow.addToRow(pdfTextView);
    }

    @Override
    protected void onNextClicked(File savedPDFFile) {

    }
}
