/*
 * Builds a feeding summary PDF from extras in the launching Intent and then opens the written
 * file. onCreate reads the title, file name, period label, flock name and start/end dates into
 * fields, then calls the library's createPDF. The overrides below then supply the header, body and
 * footer views. The body holds two tables built the same way: feed quantity grouped by item, then
 * by flock. Both are limited to the date range and, when the flock name matches a stored flock, to
 * that flock. Each table groups rows by year, month or day depending on the span of the range,
 * ends with a bold totals row, and gets its rows from createTableRow and addTextToCell.
 */
package org.selnolin.poultrymgr.activity.reports.pdf;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Subclass of the library's PDF creator activity; its fields are filled in onCreate before
 * createPDF runs, and the view builders read them afterwards.
 */
public class FeedingPDFActivity extends PDFCreatorActivity {

    /**
     * Report heading shown in every page header; taken from the 'title' extra.
     */
    private String pdfTitle;
    /**
     * Number format shared by every quantity cell, configured in onCreate.
     */
    private DecimalFormat decimalFormat;
    /**
     * Free-form period label printed under the flock line in each header.
     */
    private String pdfPeriod;
    /**
     * Flock name from the 'filter_flock' extra; both tables look it up by name, and a name with no
     * match leaves their queries unfiltered by flock.
     */
    private String selectedFlock;
    private FlockHeader flock;
    /**
     * Application instance whose DAO and database the queries use.
     */
    private PoultryManagerApplication app;
    /**
     * Range bounds in the stored database date form, 0 when the extra is absent; they are compared
     * directly with feeding_date in SQL and converted with DateUtils.parseDBToDate to measure the
     * span.
     */
    private Long startDate;
    private Long endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pdfTitle = getIntent().getStringExtra("title");
        // Spaces become underscores, so 'Feed Report' gives 'Feed_Report'.
        String fileName = getIntent().getStringExtra("filename").replace(" ", "_");
        pdfPeriod = getIntent().getStringExtra("period");
        selectedFlock = getIntent().getStringExtra("filter_flock");
        startDate = getIntent().getLongExtra("filter_start_date", 0L);
        endDate = getIntent().getLongExtra("filter_end_date", 0L);
        // Defaults to true, so without the extra the file name gets a timestamp suffix.
        boolean suffixWithTimeStamp = getIntent().getBooleanExtra("suffix_with_timestamp", true);

        // Pattern ###,##0.00 always shows two decimals and groups thousands, so 1234.5 becomes
        // 1,234.50 and 0 becomes 0.00.
        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        decimalFormat.applyPattern("###,##0.00");

        app = (PoultryManagerApplication) getApplicationContext();
        // First flock whose name equals the filter, or null when none matches.
        flock = app.getFlockHeaderDao()
                .queryBuilder()
                .where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock))
                .limit(1)
                .unique();

        // Create the output file name by appending a timestamp if the flag is true
        @NonNull String outputFileName = suffixWithTimeStamp ? String.format(Locale.getDefault(), "%s_%d", fileName, DateUtils.getFormattedTimeStampAsLong(new Date())) : fileName;

        // Generation starts only after every field above is set, because the header, body and
        // footer builders read those fields while the PDF is laid out.
        createPDF(outputFileName, new PDFUtil.PDFUtilListener() {
            @Override
            public void pdfGenerationSuccess(File savedPDFFile) {
                // Open the generated PDF with a third party app installed in the device, if any
                try {
                    // Asks any installed app that handles application/pdf to show the file;
                    // NO_HISTORY keeps that viewer out of the back stack once the user leaves it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(savedPDFFile), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);

                    // Otherwise fall back to the in-app PDF viewer
                } catch (Exception ex) {
                    // Reached when starting the external viewer throws, for example when no app
                    // handles the intent; the file Uri is handed to the in-app viewer under the
                    // 'pdfFileUri' extra.
                    Uri uri = Uri.fromFile(savedPDFFile);
                    Intent intent = new Intent(FeedingPDFActivity.this, PDFCustomViewerActivity.class);
                    intent.putExtra("pdfFileUri", uri);
                    startActivity(intent);
                }

                // The activity finishes after either viewer is launched, so it is not returned to
                // afterwards.
                finish();
            }

            @Override
            public void pdfGenerationFailure(Exception exception) {
                // On failure only a toast is shown and the activity stays open.
                Toasty.error(FeedingPDFActivity.this, getString(R.string.generated_file_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called per page; pageIndex is not used, so every page gets the same title, logo, flock line
     * and period line.
     */
    @Nullable
    @Override
    protected PDFHeaderView getHeaderView(int pageIndex) {
        final PDFHeaderView headerView = new PDFHeaderView(getApplicationContext());

        // Crete a view that will hold the report title and the logo
        PDFHorizontalView horizontalView = new PDFHorizontalView(getApplicationContext());

        // Create the report title view
        PDFTextView titleCell = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.HEADER2);
        SpannableString content = new SpannableString(pdfTitle);
        // The span runs from 0 to the title length, colouring the whole title dark grey.
        content.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleCell.setText(content);
        // Zero width with weight 1 lets the title take all row width left after the fixed-size
        // logo.
        titleCell.setLayout(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        titleCell.getView().setGravity(Gravity.CENTER_VERTICAL);
        titleCell.getView().setTypeface(titleCell.getView().getTypeface(), Typeface.BOLD);

        horizontalView.addView(titleCell);

        // Create the company logo view
        PDFImageView logoImageView = new PDFImageView(getApplicationContext());
        // The logo is fixed at 60 by 60 with weight 0 and a right margin of 10, so it keeps its
        // size at the end of the row.
        LinearLayout.LayoutParams logoImageViewLayoutParams = new LinearLayout.LayoutParams(60, 60, 0);
        logoImageViewLayoutParams.setMargins(0, 0, 10, 0);
        logoImageView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
        logoImageView.setImageResource(R.drawable.app_icon);
        logoImageView.setLayout(logoImageViewLayoutParams);

        horizontalView.addView(logoImageView);

        headerView.addView(horizontalView);

        // Create the flock filter view
        PDFTextView flockNameCell = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H3);
        // Prints the flock label and the raw filter name, even when that name matched no stored
        // flock.
        flockNameCell.setText(String.format(Locale.getDefault(), "%1s: %2s", getString(R.string.general_flock), selectedFlock));

        headerView.addView(flockNameCell);

        // Create the period filter view
        PDFTextView periodCell = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H3);
        periodCell.setText(pdfPeriod);

        headerView.addView(periodCell);

        // Black rule closing the header above the body.
        headerView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        return headerView;
    }

    /**
     * Body order is fixed: the by-type table, the by-flock table, a rule, the generation time and
     * the product credit line.
     */
    @Override
    protected PDFBody getBodyViews() {
        PDFBody bodyView = new PDFBody();

        drawByTypeTable(bodyView);

        drawByFlockTable(bodyView);

        bodyView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        PDFTextView dateCell = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // Device-locale time stamp: day, abbreviated month, four-digit year, then 24-hour hours
        // and minutes.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault());
        dateCell.setText(String.format(Locale.getDefault(), "%1s: %2s", getString(R.string.report_generated_on), dateTimeFormat.format(new Date())));
        dateCell.setPadding(0,5,0,0);

        bodyView.addView(dateCell);

        PDFTextView companyURLCell = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // An HTML anchor is assembled from string resources and converted to a Spanned, so the
        // company name carries a URL span in the text.
        Spanned spanned = HtmlCompat.fromHtml(getString(R.string.general_product_of)+" <a href='" + getString(R.string.website_url) + "'>" + getString(R.string.company_name) + " </a>", HtmlCompat.FROM_HTML_MODE_LEGACY);
        companyURLCell.getView().setText(spanned);

        bodyView.addView(companyURLCell);

        return bodyView;
    }

    /**
     * pageIndex counts from 0, so the first page's footer reads 'Page: 1'.
     */
    @Nullable
    @Override
    protected PDFFooterView getFooterView(int pageIndex) {
        PDFFooterView footerView = new PDFFooterView(getApplicationContext());

        PDFTextView pdfTextView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.SMALL);
        pdfTextView.setText(String.format(Locale.getDefault(),"Page: %d", pageIndex + 1));
        pdfTextView.setLayout(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
        pdfTextView.getView().setGravity(Gravity.CENTER_HORIZONTAL);

        footerView.addView(pdfTextView);

        return footerView;
    }

    /**
     * Adds a titled table of total feed quantity per item name and period. It measures the filter
     * range, picks how many leading digits of feeding_date form the period key, and runs one
     * grouped SQL query. Each result row becomes a table row while its quantity is added to a
     * running total for the closing totals row. An empty result yields a table with only a totals
     * row of 0.00.
     */
    private void drawByTypeTable(PDFBody bodyView) {
        // Group feed summary by feed type
        PDFTextView titleView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H2);
        titleView.setText(getString(R.string.general_by, getString(R.string.header_feed_type)));
        titleView.setPadding(2, 20, 5, 2);

        bodyView.addView(titleView);

        bodyView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        // Create a header row for the feed summary by type table
        PDFTableView.PDFTableRowView headerRow = createTableRow(getString(R.string.header_feed_type), String.format(Locale.getDefault(), "%1s/%2s", getString(R.string.general_period), getString(R.string.general_date)), getString(R.string.general_quantity) + "::R", true);
        // Header row is tinted so it stands apart from the data rows.
        headerRow.getView().setBackgroundColor(ContextCompat.getColor(FeedingPDFActivity.this, R.color.MediumTurquoise));
        headerRow.setPadding(5,2,5,2);

        // Determine the grouping by month, year, or day
        String monthSubString = "8";
        // Inclusive day count: equal start and end give 0 + 1 = 1.
        long periodDiff = Days.daysBetween(new DateTime(DateUtils.parseDBToDate(this.startDate)), new DateTime(DateUtils.parseDBToDate(this.endDate))).getDays() + 1;
        // A range of 366 days or more groups by the first 4 digits, one of more than 31 days by 6,
        // and anything shorter keeps the default 8; a 90-day range, for example, takes 6.
        if (periodDiff >= 366) {
            monthSubString = "4";
        } else if (periodDiff > 31) {
            monthSubString = "6";
        }

        // Build the query for feed transactions grouped by feed type
        StringBuilder sql = new StringBuilder();
        // SUBSTR keeps only the leading digits of feeding_date as the period key, so with 6 every
        // day of one month falls into the same group.
        sql.append("SELECT i.item_name, sum(ft.feed_quantity), SUBSTR(feeding_date, 1, ").append(monthSubString).append(") AS month FROM ");
        // Inner join keeps only transactions whose feed_type matches an item row.
        sql.append("feed_trans ft INNER JOIN item i ON i._id=ft.feed_type ");
        // Both bounds are inclusive.
        sql.append("WHERE ft.feeding_date >= ").append(startDate).append(" AND ft.feeding_date <= ").append(endDate);

        FlockHeader fh = app.getFlockHeaderDao()
                .queryBuilder()
                .where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock))
                .limit(1)
                .unique();
        // The flock condition is added only when the name matched a stored flock; otherwise all
        // flocks are summed together.
        if (fh != null) sql.append(" AND flock = ").append(fh.getId());

        // One result row per item name and period pair.
        sql.append(" GROUP BY item_name, month");
        PDFTableView feedTable;
        // Execute the query and process the results
        try (Cursor cursor = ((PoultryManagerApplication) getApplicationContext()).getDatabase().rawQuery(sql.toString(), null)) {
            // moveToFirst is false for an empty result, which leads to the zero-totals branch.
            if (cursor.moveToFirst()) {
                // Handle periods returned as yyyy, yyyyMM, or yyyyMMdd
                String period = Long.toString(cursor.getLong(2));
                // A 4-digit key stays as the year, a 6-digit key yyyyMM becomes yyyy-MM, and any
                // other length goes through DateUtils.parseDBToUI as a full date.
                if (period.length() != 4) {
                    if (period.length() == 6) {
                        period = String.format(Locale.getDefault(), "%1s-%2s", period.substring(0, 4), period.substring(4, 6));
                    } else {
                        period = DateUtils.parseDBToUI(cursor.getLong(2), false);
                    }
                }

                PDFTableView.PDFTableRowView row = createTableRow(cursor.getString(0), period, decimalFormat.format(cursor.getDouble(1)) + "::R", false);
                // The first data row goes into the constructor with the header; later rows are
                // appended with addRow.
                feedTable = new PDFTableView(getApplicationContext(), headerRow, row);

                // Get the first row result for total
                double total = 0 + cursor.getDouble(1);

                // Move the cursor to the next row
                cursor.moveToNext();

                // Continues from the second row; each quantity is added to the running total, so
                // rows of 10.00 and 5.50 give a totals row of 15.50.
                while (!cursor.isAfterLast()) {
                    period = Long.toString(cursor.getLong(2));
                    if (period.length() != 4) {
                        if (period.length() == 6) {
                            period = String.format(Locale.getDefault(), "%1s-%2s", period.substring(0, 4), period.substring(4, 6));
                        } else {
                            period = DateUtils.parseDBToUI(cursor.getLong(2), false);
                        }
                    }

                    feedTable.addRow(createTableRow(cursor.getString(0), period, decimalFormat.format(cursor.getDouble(1)) + "::R", false));

                    total = total + cursor.getDouble(1);
                    cursor.moveToNext();
                }

                // Add a separator line and a row for the total summary
                feedTable.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
                // The totals row leaves the period cell empty and is bold like the header.
                PDFTableView.PDFTableRowView totalsRow = createTableRow(getString(R.string.general_totals), "", decimalFormat.format(total) + "::R", true);

                feedTable.addRow(totalsRow);
            } else {
                // No matching feed transactions: the table holds the header and a bold totals row
                // of 0.00.
                PDFTableView.PDFTableRowView row = createTableRow(getString(R.string.general_totals), "", "0.00::R", true);
                feedTable = new PDFTableView(getApplicationContext(), headerRow, row);
            }
        }

        // Set the column widths for the table
        float[] columnsWidth = {35, 35, 30};
        // Widths 35, 35 and 30 line up with the three cells every row gets from createTableRow.
        feedTable.setColumnWidth(columnsWidth);
        bodyView.addView(feedTable);
        bodyView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
    }

    /**
     * Same steps as drawByTypeTable, but grouped by flock name through a left join. Transactions
     * with no matching flock row are still counted and labelled with the entire-farm string.
     */
    private void drawByFlockTable(PDFBody bodyView) {
        // Group feed summary by flock
        PDFTextView titleView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H2);
        titleView.setText(getString(R.string.general_by, getString(R.string.general_flock)));
        titleView.setPadding(2, 20, 5, 2);

        bodyView.addView(titleView);

        bodyView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        // Create a header row for the feed summary by flock table
        PDFTableView.PDFTableRowView headerRow = createTableRow(getString(R.string.general_flock), String.format(Locale.getDefault(), "%1s/%2s", getString(R.string.general_period), getString(R.string.general_date)), getString(R.string.general_quantity) + "::R", true);
        headerRow.getView().setBackgroundColor(ContextCompat.getColor(FeedingPDFActivity.this, R.color.MediumTurquoise));
        headerRow.setPadding(5,2,5,2);

        // Determine the grouping by month, year, or day
        String monthSubString = "8";
        long periodDiff = Days.daysBetween(new DateTime(DateUtils.parseDBToDate(this.startDate)), new DateTime(DateUtils.parseDBToDate(this.endDate))).getDays() + 1;
        if (periodDiff >= 366) {
            monthSubString = "4";
        } else if (periodDiff > 31) {
            monthSubString = "6";
        }

        // Build the query for feed transactions grouped by flock; the entire farm label is bound as a parameter
        StringBuilder sql = new StringBuilder();
        // The ? placeholder is the only bound argument; IFNULL puts it in place of the name when
        // no flock_header row joins.
        sql.append("SELECT IFNULL(fh.flock_name, ?) as flock_name, sum(ft.feed_quantity), SUBSTR(feeding_date, 1, ").append(monthSubString).append(") AS month FROM ");
        // Left join keeps transactions whose flock is null or unknown, unlike the inner join in
        // the by-type query.
        sql.append("feed_trans ft LEFT JOIN flock_header fh ON fh._id=ft.flock ");
        sql.append("WHERE ft.feeding_date >= ").append(startDate).append(" AND ft.feeding_date <= ").append(endDate);

        FlockHeader fh = app.getFlockHeaderDao()
                .queryBuilder()
                .where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock))
                .limit(1)
                .unique();
        // With a matched flock only that flock's rows remain, so the table has one flock name per
        // period.
        if (fh != null) sql.append(" AND flock = ").append(fh.getId());

        // Transactions without a flock row all have a null name, so they share one group per
        // period.
        sql.append(" GROUP BY flock_name, month");
        PDFTableView feedTable;
        // Execute the query and process the results
        try (Cursor cursor = ((PoultryManagerApplication) getApplicationContext()).getDatabase().rawQuery(sql.toString(), new String[]{getString(R.string.general_entire_farm)})) {
            if (cursor.moveToFirst()) {
                // Handle periods returned as yyyy, yyyyMM, or yyyyMMdd
                String period = Long.toString(cursor.getLong(2));
                if (period.length() != 4) {
                    if (period.length() == 6) {
                        period = String.format(Locale.getDefault(), "%1s-%2s", period.substring(0, 4), period.substring(4, 6));
                    } else {
                        period = DateUtils.parseDBToUI(cursor.getLong(2), false);
                    }
                }

                PDFTableView.PDFTableRowView row = createTableRow(cursor.getString(0), period, decimalFormat.format(cursor.getDouble(1)) + "::R", false);
                feedTable = new PDFTableView(getApplicationContext(), headerRow, row);

                // Get the first row result for total
                double total = 0 + cursor.getDouble(1);

                // Move the cursor to the next row
                cursor.moveToNext();

                while (!cursor.isAfterLast()) {
                    period = Long.toString(cursor.getLong(2));
                    if (period.length() != 4) {
                        if (period.length() == 6) {
                            period = String.format(Locale.getDefault(), "%1s-%2s", period.substring(0, 4), period.substring(4, 6));
                        } else {
                            period = DateUtils.parseDBToUI(cursor.getLong(2), false);
                        }
                    }

                    feedTable.addRow(createTableRow(cursor.getString(0), period, decimalFormat.format(cursor.getDouble(1)) + "::R", false));

                    total = total + cursor.getDouble(1);
                    cursor.moveToNext();
                }

                // Add a separator line and a row for the total summary
                feedTable.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
                PDFTableView.PDFTableRowView totalsRow = createTableRow(getString(R.string.general_totals), "", decimalFormat.format(total) + "::R", true);

                feedTable.addRow(totalsRow);
            } else {
                PDFTableView.PDFTableRowView row = createTableRow(getString(R.string.general_totals), "", "0.00::R", true);
                feedTable = new PDFTableView(getApplicationContext(), headerRow, row);
            }
        }

        // Set the column widths for the table
        float[] columnsWidth = {35, 35, 30};
        feedTable.setColumnWidth(columnsWidth);
        bodyView.addView(feedTable);
        bodyView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
    }

    @Override
    protected void onNextClicked(File savedPDFFile) {

    }

    /**
     * Builds a three-cell row; each value may end in '::R' or '::C' to align that cell, and isBold
     * applies to all three cells.
     */
    @NonNull
    private PDFTableView.PDFTableRowView createTableRow(@NonNull String cell1, @NonNull String cell2, @NonNull String cell3, boolean isBold) {
        // Create a new table row
        PDFTableView.PDFTableRowView row = new PDFTableView.PDFTableRowView(getApplicationContext());
        // Padding of 5 left and right and none top and bottom; header rows override it after
        // creation.
        row.setPadding(5, 0, 5, 0);

        // Add cells to the row
        row = addTextToCell(row, cell1, isBold);
        row = addTextToCell(row, cell2, isBold);
        row = addTextToCell(row, cell3, isBold);

        return row;
    }

    /**
     * Appends one text cell and returns the row given back by the library's addToRow, which
     * callers reassign.
     */
    @NonNull
    private PDFTableView.PDFTableRowView addTextToCell(PDFTableView.PDFTableRowView row, @NonNull String cellValue, boolean isBold) {
        // Create a new text cell
        PDFTextView cell = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);

        // Split the cell value into cell name and cell type
        String[] cellArray = cellValue.split("::");

        // If the cell value has a type (e.g., Right, Centre), adjust the cell alignment
        if (cellArray.length == 2) {
            // The suffix is compared case-insensitively: 'R' aligns to the end, 'C' centres,
            // anything else keeps the default. '12.50::R' shows 12.50 right-aligned, a value with
            // no '::' is shown whole, and one with more '::' parts shows only its first part,
            // unaligned.
            if (StringUtils.equalsIgnoreCase(cellArray[1], "R")) {
                cell.getView().setGravity(Gravity.END);
            }

            if (StringUtils.equalsIgnoreCase(cellArray[1], "C")) {
                cell.getView().setGravity(Gravity.CENTER);
            }
        }

        // Set the cell value
        cell.setText(cellArray[0]);

        // Format the cell as bold if necessary
        if (isBold) {
            // Passing null as the typeface keeps the default family and sets only the bold style.
            cell.getView().setTypeface(null, Typeface.BOLD);
        }

        // Add the cell to the row
        return row.addToRow(cell);
    }
}
