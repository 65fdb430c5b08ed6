/*
 * Renders a stock book report as a PDF through the PDFCreatorActivity base class, then opens the
 * saved file. onCreate reads the title, file name, period, flock filter and date bounds from the
 * launching intent into fields, then starts generation. The base class then calls the page-indexed
 * getHeaderView and getFooterView, and getBodyViews for the content. The body stacks three tables
 * that share the same flock filter: birds per flock, egg collections within the date range, and
 * feed stock in and out from a raw SQL union. Each table is built with its first row, takes the
 * remaining rows while keeping running totals, and ends with a bold totals row.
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

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.database.Database;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * A class for creating stock book reports as PDF.
 *
 */

public class StockBookPDFActivity extends PDFCreatorActivity {
    /**
     * Title text drawn in dark grey bold at the left of the page header, beside the logo.
     */
    private String pdfTitle;
    /**
     * Flock name chosen by the caller, or the entire-farm label. It is matched against flock names
     * to decide filtering in all three tables and is also printed in the header.
     */
    private String selectedFlock;
    /**
     * Free text describing the report period, printed under the flock line in the header. It is
     * never parsed, so the real bounds come only from startDate and endDate.
     */
    private String pdfPeriod;
    /**
     * Inclusive bounds used only by the eggs and feeds tables. The birds table lists flocks
     * regardless of date.
     */
    private Long startDate, endDate;
    /**
     * Application object that supplies the DAOs and the raw database used by every table.
     */
    private PoultryManagerApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request data from the intent
        pdfTitle = getIntent().getStringExtra("title");
        // The filename extra must be present, because replace is called on it directly. Spaces
        // become underscores, so "Stock Book" becomes "Stock_Book".
        String fileName = getIntent().getStringExtra("filename").replace(" ", "_");
        pdfPeriod = getIntent().getStringExtra("period");
        selectedFlock = getIntent().getStringExtra("filter_flock");
        // Missing dates default to 0. These bounds are compared directly with the collection
        // dates of the eggs table and with trans_date in the feeds query.
        startDate = getIntent().getLongExtra("filter_start_date", 0);
        endDate = getIntent().getLongExtra("filter_end_date", 0);
        // Defaults to true, so unless the caller opts out, the saved name becomes the file name,
        // an underscore and a timestamp number.
        boolean addTimeStampSuffix = getIntent().getBooleanExtra(
                "suffix_with_timestamp", true);
        // Create Number Formatter
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat
                .getNumberInstance(new Locale("en", "UK"));
        decimalFormat.applyPattern("###,##0.00");
        // initialize variables
        app = (PoultryManagerApplication) (getApplicationContext());
        // Generation runs in the base class. The listener below is called back with the saved file
        // or with the error.
        createPDF(addTimeStampSuffix ? String.format(Locale.getDefault(),
                "%s_%d", fileName, DateUtils.getFormattedTimeStampAsLong(new Date()))
                : fileName, new PDFUtil.PDFUtilListener() {
            @Override
            public void pdfGenerationSuccess(File savedPDFFile) {
                // An external PDF viewer is tried first. FLAG_ACTIVITY_NO_HISTORY keeps that
                // viewer out of the back stack once the user leaves it.
                try {
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setDataAndType(
                            Uri.fromFile(savedPDFFile), "application/pdf");
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(target);
                } catch (Exception e) {
                    // If the external viewer cannot be launched, for example because no app
                    // handles application/pdf, the in-app viewer is used instead. It receives the
                    // file URI under the pdfFileUri extra.
                    Uri path = Uri.fromFile(savedPDFFile);
                    Intent pdfIntent = new Intent(StockBookPDFActivity.this,
                            PDFCustomViewerActivity.class);
                    pdfIntent.putExtra("pdfFileUri", path);
                    startActivity(pdfIntent);
                }
                // Runs after either viewer has been started, so this activity closes and returning
                // from the viewer does not show it again.
                finish();
            }

            @Override
            public void pdfGenerationFailure(Exception exception) {
                // On failure only a toast is shown, and the activity stays open.
                Toasty.error(StockBookPDFActivity.this, getString(R.string.generated_file_error),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected PDFHeaderView getHeaderView(int pageIndex) {
        PDFHeaderView headerView = new PDFHeaderView(getApplicationContext());

        PDFHorizontalView horizontalView = new PDFHorizontalView(getApplicationContext());
        PDFTextView titleView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.HEADER2);

        // The colour span covers the whole title, from index 0 to its length.
        SpannableString spannableString = new SpannableString(pdfTitle);
        spannableString.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleView.setText(spannableString);
        // Zero width with weight 1 makes the title take all the horizontal space left over after
        // the logo.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        titleView.setLayout(params);
        titleView.getView().setGravity(Gravity.CENTER_VERTICAL);
        // Keeps the current typeface and only adds bold.
        titleView.getView().setTypeface(titleView.getView().getTypeface(), Typeface.BOLD);
        horizontalView.addView(titleView);

        PDFImageView imageViewLogo = new PDFImageView(getApplicationContext());
        // The logo is a fixed 60 by 60 with weight 0, so it never stretches, and it has a 10 unit
        // gap on its right.
        params = new LinearLayout.LayoutParams(60, 60, 0f);
        params.setMargins(0, 0, 10, 0);
        imageViewLogo.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
        imageViewLogo.setImageResource(R.drawable.app_icon);
        imageViewLogo.setLayout(params);
        horizontalView.addView(imageViewLogo);
        headerView.addView(horizontalView);

        PDFTextView pdfTextView = new PDFTextView(getApplicationContext(),
                PDFTextView.PDF_TEXT_SIZE.H3);
        // In %1s and %2s the digits are minimum widths, not argument positions, so longer strings
        // print unchanged. The line reads as the flock label, a colon, then the selected flock.
        pdfTextView.setText(String.format(Locale.getDefault(), "%1s: %2s",
                getString(R.string.general_flock), selectedFlock));
        headerView.addView(pdfTextView);

        pdfTextView = new PDFTextView(getApplicationContext(),
                PDFTextView.PDF_TEXT_SIZE.H3);
        pdfTextView.setText(pdfPeriod);
        headerView.addView(pdfTextView);

        // Black rule separating the header block from the page content.
        headerView.addView(new PDFLineSeparatorView(getApplicationContext())
                .setBackgroundColor(Color.BLACK));

        return headerView;
    }

    @Override
    protected PDFBody getBodyViews() {
        // Tables are added in a fixed order: birds, eggs, then feeds. Each draw method appends its
        // own title, rules and table to this body.
        PDFBody body = new PDFBody();
        /* Draw Birds Table */
        drawFlockTable(body);
        /* Draw Eggs Table */
        drawEggsTable(body);
        /* Draw Feeds Table */
        drawFeedsTable(body);

        body.addView(new PDFLineSeparatorView(getApplicationContext())
                .setBackgroundColor(Color.BLACK));

        PDFTextView ownerText = new PDFTextView(getApplicationContext(),
                PDFTextView.PDF_TEXT_SIZE.P);
        // The pattern gives the day, abbreviated month, four-digit year and 24-hour time, in the
        // device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault());
        ownerText.setText(String.format(Locale.getDefault(), "%1s: %2s", getString(
                R.string.report_generated_on), dateFormat.format(new Date())));
        ownerText.setPadding(0, 5, 0, 0);
        body.addView(ownerText);

        ownerText = new PDFTextView(getApplicationContext(),
                PDFTextView.PDF_TEXT_SIZE.P);
        // The text is assembled as an HTML anchor and converted to a Spanned, so the company name
        // follows the product-of label as link text.
        Spanned spanned = HtmlCompat.fromHtml(getString(R.string.general_product_of) + " <a href='" +
                getString(R.string.website_url) + "'>" + getString(R.string.company_name) + " </a>", HtmlCompat.FROM_HTML_MODE_LEGACY);
        ownerText.getView().setText(spanned);
        body.addView(ownerText);

        return body;
    }

    @Override
    protected PDFFooterView getFooterView(int pageIndex) {
        PDFFooterView footerView = new PDFFooterView(getApplicationContext());

        PDFTextView pdfTextView = new PDFTextView(getApplicationContext(),
                PDFTextView.PDF_TEXT_SIZE.SMALL);
        // pageIndex is zero-based, so the first page prints "Page: 1".
        pdfTextView.setText(String.format(Locale.getDefault(), "Page: %d", pageIndex + 1));

        // A full-width cell lets the horizontal centre gravity place the page number in the middle
        // of the footer.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0f);
        pdfTextView.setLayout(params);
        pdfTextView.getView().setGravity(Gravity.CENTER_HORIZONTAL);

        footerView.addView(pdfTextView);
        return footerView;
    }

    @Override
    protected void onNextClicked(File savedPDFFile) {

    }

    /**
     * Draws the birds table: one row per flock with its name, acquisition date,
     * breed, chicks, hens, cocks and total birds, followed by a totals row.
     *
     * @param body the PDF body the table is added to.
     */
    private void drawFlockTable(PDFBody body) {
        PDFTextView titleView = new PDFTextView(getApplicationContext(),
                PDFTextView.PDF_TEXT_SIZE.H2);
        titleView.setPadding(5, 10, 5, 2);
        titleView.setText(getString(R.string.general_birds));
        body.addView(titleView);
        body.addView(new PDFLineSeparatorView(getApplicationContext())
                .setBackgroundColor(Color.BLACK));

        // Seven columns. The four count headers carry ::R, so addTextToCell right-aligns them like
        // the numbers beneath them.
        PDFTableView.PDFTableRowView tableHeader = createTableRow(getString(R.string.general_flock),
                getString(R.string.general_date), getString(R.string.general_breed), getString(R.string.chicks) + "::R",
                getString(R.string.hens) + "::R", getString(R.string.cocks) + "::R", getString(R.string.header_total) + "::R", true);
        tableHeader.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.LightSkyBlue));
        tableHeader.setPadding(5, 2, 5, 2);

        int totalChicks = 0, totalHens = 0, totalCocks = 0, totalBirds = 0;
        PDFTableView.PDFTableRowView tableRowView;
        PDFTableView flockTable;
        // For the entire-farm label, every flock is listed, newest acquisition first. Otherwise
        // only flocks whose name equals the selection are listed, with no explicit order.
        List<FlockHeader> flocks = StringUtils.equals(selectedFlock, getString(R.string.general_entire_farm)) ?
                app.getFlockHeaderDao().queryBuilder().orderDesc(FlockHeaderDao.Properties.AcquireDate).list() :
                app.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).list();
        // With no flocks the table still needs a first row for its constructor, so it is built
        // from a bold totals row of zeros.
        if (flocks == null || flocks.size() < 1) {
            tableRowView = createTableRow(getString(R.string.general_totals), "", "", "0::R", "0::R", "0::R", "0::R", true);
            flockTable = new PDFTableView(getApplicationContext(), tableHeader, tableRowView);
        } else {
            // The first flock is handled outside the loop because PDFTableView is constructed with
            // its first row. That flock also seeds the running totals.
            FlockHeader flockHeader = flocks.get(0);
            Item flockBreed = app.getItemDao().load(flockHeader.getFlockBreed());
            Database database = app.getDatabase();
            int chicks = flockHeader.getTotalChicks(database);
            int hens = flockHeader.getTotalHens(database);
            int cocks = flockHeader.getTotalCockerels(database);
            // Total birds comes from the flock's own stored count, not from adding chicks, hens
            // and cocks. So the last column need not equal the other three summed.
            int totalNumOfBirds = flockHeader.getFlockNumOfBirds();
            tableRowView = createTableRow(flockHeader.getFlockName(), flockHeader.getAcquireDate(),
                    flockBreed.getItemName(), chicks, hens, cocks, totalNumOfBirds);
            flockTable = new PDFTableView(getApplicationContext(), tableHeader, tableRowView);
            totalChicks = chicks;
            totalHens = hens;
            totalCocks = cocks;
            totalBirds = totalNumOfBirds;
            // The remaining flocks start at index 1. For example, two flocks with 10 and 5 chicks
            // give totalChicks 15 in the totals row.
            for (int i = 1; i < flocks.size(); i++) {
                FlockHeader nextHeader = flocks.get(i);
                int outputChicks = nextHeader.getTotalChicks(database);
                int outputHens = nextHeader.getTotalHens(database);
                int outputCocks = nextHeader.getTotalCockerels(database);
                Item nextBreed = app.getItemDao().load(nextHeader.getFlockBreed());
                tableRowView = createTableRow(nextHeader.getFlockName(), nextHeader.getAcquireDate(),
                        nextBreed.getItemName(), outputChicks, outputHens, outputCocks, nextHeader.getFlockNumOfBirds().intValue());
                totalChicks += outputChicks;
                totalHens += outputHens;
                totalCocks += outputCocks;
                totalBirds += nextHeader.getFlockNumOfBirds();
                flockTable.addRow(tableRowView);
            }

            flockTable.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext())
                    .setBackgroundColor(Color.BLACK));

            // The totals row is bold, with blank date and breed cells so the counts line up under
            // their seven columns.
            tableRowView = createTableRow(getString(R.string.general_totals), "", "", totalChicks + "::R",
                    totalHens + "::R", totalCocks + "::R", totalBirds + "::R", true);
            flockTable.addRow(tableRowView);
        }
        // Seven widths, one per cell, adding up to 100.
        flockTable.setColumnWidth(20, 20, 20, 10, 10, 10, 10);
        body.addView(flockTable);
        body.addView(new PDFLineSeparatorView(getApplicationContext())
                .setBackgroundColor(Color.BLACK));
    }

    /**
     * Draws the eggs table: one row per egg collection dated between startDate and endDate
     * inclusive, showing flock, formatted collection date, good, spoilt and total eggs, followed
     * by a totals row.
     */
    private void drawEggsTable(PDFBody body) {
        PDFTextView titleView = new PDFTextView(getApplicationContext(),
                PDFTextView.PDF_TEXT_SIZE.H2);
        titleView.setPadding(5, 10, 5, 2);
        titleView.setText((getString(R.string.general_eggs)));
        body.addView(titleView);

        body.addView(new PDFLineSeparatorView(getApplicationContext())
                .setBackgroundColor(Color.BLACK));

        // Five columns, of which the last three are right-aligned counts.
        PDFTableView.PDFTableRowView tableHeader = createTableRow(getString(R.string.general_flock),
                getString(R.string.general_date), getString(R.string.header_good) + "::R",
                getString(R.string.header_spoilt) + "::R", getString(R.string.header_total) + "::R", true);
        tableHeader.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.PeachPuff));
        tableHeader.setPadding(5, 2, 5, 2);
        PDFTableView.PDFTableRowView tableRowView;
        PDFTableView eggsTable;
        int totalGoodEggs = 0, totalBadEggs = 0, totalEggs = 0;
        List<EggCollection> eggCollections;
        FlockHeader flockHeader;
        // Entire farm selects every collection in the date range, newest first. greenDAO between
        // maps to SQL BETWEEN, which includes both end values.
        if (StringUtils.equals(selectedFlock, getString(R.string.general_entire_farm)))
            eggCollections = app.getEggCollectionDao().queryBuilder().where(EggCollectionDao.Properties.CollectionDate.between(startDate, endDate)).orderDesc(EggCollectionDao.Properties.CollectionDate).list();
        else {
            // For a single flock, the first flock with the selected name supplies the id.
            // Collections are filtered by that id together with the date range, and this list has
            // no explicit order.
            flockHeader = app.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();
            eggCollections = app.getEggCollectionDao().queryBuilder().where(EggCollectionDao.Properties.Flock.eq(flockHeader.getId()), EggCollectionDao.Properties.CollectionDate.between(startDate, endDate)).list();
        }

        if (eggCollections == null || eggCollections.size() < 1) {
            tableRowView = createTableRow(getString(R.string.general_totals), "", "0::R", "0::R", "0::R", true);
            eggsTable = new PDFTableView(getApplicationContext(), tableHeader, tableRowView);
        } else {
            EggCollection eggCollection = eggCollections.get(0);
            // Each row looks up its flock by id. When no flock loads, the entire-farm label is
            // printed in the flock column.
            flockHeader = app.getFlockHeaderDao().load(eggCollection.getFlock());
            int goodEggs = eggCollection.getGoodEggs();
            int badEggs = eggCollection.getBadEggs();
            // The total is the stored collected count, not good plus spoilt.
            int totalEggsCollected = eggCollection.getTotalCollected();
            tableRowView = createTableRow((flockHeader != null) ? flockHeader.getFlockName() : getString(R.string.general_entire_farm),
                    DateUtils.getFormattedLongDate(eggCollection.getCollectionDate()),
                    goodEggs + "::R", badEggs + "::R", totalEggsCollected + "::R", false);
            eggsTable = new PDFTableView(getApplicationContext(), tableHeader, tableRowView);

            // The first collection seeds the sums, and the loop adds from index 1. So three
            // collections of 20, 30 and 10 good eggs give totalGoodEggs 60.
            totalGoodEggs = goodEggs;
            totalBadEggs = badEggs;
            totalEggs = totalEggsCollected;

            for (int i = 1; i < eggCollections.size(); i++) {
                EggCollection nextCollection = eggCollections.get(i);
                flockHeader = app.getFlockHeaderDao().load(nextCollection.getFlock());
                tableRowView = createTableRow((flockHeader != null) ? flockHeader.getFlockName() : getString(R.string.general_entire_farm),
                        DateUtils.getFormattedLongDate(nextCollection.getCollectionDate()),
                        nextCollection.getGoodEggs() + "::R", nextCollection.getBadEggs() + "::R",
                        nextCollection.getTotalCollected() + "::R", false);
                totalGoodEggs += nextCollection.getGoodEggs();
                totalBadEggs += nextCollection.getBadEggs();
                totalEggs += nextCollection.getTotalCollected();
                eggsTable.addRow(tableRowView);
            }

            eggsTable.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext())
                    .setBackgroundColor(Color.BLACK));

            tableRowView = createTableRow(getString(R.string.general_totals), "", totalGoodEggs + "::R", totalBadEggs + "::R",
                    totalEggs + "::R", true);
            eggsTable.addRow(tableRowView);
        }

        // Five widths matching the five cells, adding up to 100.
        eggsTable.setColumnWidth(30, 25, 15, 15, 15);
        body.addView(eggsTable);

        body.addView(new PDFLineSeparatorView(getApplicationContext())
                .setBackgroundColor(Color.BLACK));
    }

    /**
     * Draws the feeds table: for each feed item, the quantity brought in, the quantity fed out and
     * their difference within the date range, followed by a totals row.
     */
    private void drawFeedsTable(PDFBody body) {
        PDFTextView titleView = new PDFTextView(getApplicationContext(),
                PDFTextView.PDF_TEXT_SIZE.H2);
        titleView.setPadding(5, 10, 5, 2);
        titleView.setText(getString(R.string.general_feeds));
        body.addView(titleView);

        body.addView(new PDFLineSeparatorView(getApplicationContext())
                .setBackgroundColor(Color.BLACK));

        // The blank second header keeps the table at five columns, so the same widths used by the
        // eggs table fit.
        PDFTableView.PDFTableRowView tableHeader = createTableRow(getString(R.string.header_feed_type), "",
                getString(R.string.general_in) + "::R", getString(R.string.general_out) + "::R", getString(R.string.general_balance) + "::R", true);
        tableHeader.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.YellowGreen));
        tableHeader.setPadding(5, 2, 5, 2);

        PDFTableView stockTable;

        // Feed items are recognised through the item category whose key is "feeds". Without that
        // category, the table shows only a zero totals row.
        ItemCategory feedsCategory = app.getItemCategoryDao().queryBuilder().where(ItemCategoryDao.Properties.Key.eq("feeds")).limit(1).unique();
        if (feedsCategory == null) {
            PDFTableView.PDFTableRowView tableRowViewZeros = createTableRow(getString(R.string.general_totals), "", "0::R", "0::R", "0::R", true);
            stockTable = new PDFTableView(getApplicationContext(), tableHeader, tableRowViewZeros);
        } else {
            PDFTableView.PDFTableRowView tableRowView;

            // Builds one row per feed item. Inside the union, expense rows summed per item, date
            // and flock count as inward stock and feed_trans rows summed per feed type, date and
            // flock count as outward stock.
            // Only items in the feeds category are kept, and trans_date must lie between startDate
            // and endDate inclusive.
            String txSQL = "SELECT i.item_name, sum(trans.inward), sum(trans.outward) FROM (SELECT exp_item AS item_id, SUM(num_of_items)" +
                    " AS inward, 0 AS outward, exp_date as trans_date, flock FROM expense ex GROUP BY exp_item, exp_date, flock UNION SELECT feed_type AS item_id, " +
                    "0 as inward, SUM(feed_quantity) as outward, feeding_date as trans_date, flock FROM feed_trans GROUP BY feed_type, feeding_date, flock) AS trans INNER JOIN " +
                    "item i ON trans.item_id = i._id  WHERE trans.item_id IN (SELECT _id FROM ITEM WHERE category_id = " + feedsCategory.getId() + ") AND " +
                    "trans.trans_date >= " + startDate + " AND trans.trans_date <= " + endDate;
            // The flock clause is added only when a flock with the selected name exists. If none
            // matches, for instance for the entire-farm label, no clause is added and rows from
            // all flocks are summed.
            FlockHeader flock = app.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();
            if (flock != null)
                txSQL += " AND " + ExpenseDao.Properties.Flock.columnName + " = " + flock.getId();
            // Grouping by item gives one cursor row per feed item: column 0 holds the name, column
            // 1 the summed inward quantity and column 2 the summed outward quantity.
            txSQL += " GROUP BY trans.item_id";
            Cursor trans = app.getDatabase().rawQuery(txSQL, null);
            // moveToFirst returns false for an empty result, which leads to the zero totals row in
            // the else branch.
            if (trans.moveToFirst()) {
                double totalIn = trans.getDouble(1);
                double totalOut = trans.getDouble(2);
                // Each row's balance is inward minus outward, so 50 in and 20 out shows 30. The
                // values are doubles, so they print with a decimal part, as in 50.0.
                tableRowView = createTableRow(trans.getString(0), "", trans.getDouble(1) + "::R", trans.getDouble(2) + "::R",
                        trans.getDouble(1) - trans.getDouble(2) + "::R", false);
                stockTable = new PDFTableView(getApplicationContext(), tableHeader, tableRowView);
                // The first cursor row has already gone into the constructor, so the cursor steps
                // past it before the loop starts.
                trans.moveToNext();
                while (!trans.isAfterLast()) {
                    tableRowView = createTableRow(trans.getString(0), "", trans.getDouble(1) + "::R", trans.getDouble(2) + "::R",
                            trans.getDouble(1) - trans.getDouble(2) + "::R", false);
                    stockTable.addRow(tableRowView);
                    // Running totals seeded from the first row. Rows of 50 in and 20 out, and 30
                    // in and 10 out, give totals of 80 in, 30 out and a balance of 50.
                    totalIn += trans.getDouble(1);
                    totalOut += trans.getDouble(2);
                    trans.moveToNext();
                }
                stockTable.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext())
                        .setBackgroundColor(Color.BLACK));
                tableRowView = createTableRow(getString(R.string.general_totals), "",
                        totalIn + "::R", totalOut + "::R", totalIn - totalOut + "::R", true);
                stockTable.addRow(tableRowView);
            } else {
                tableRowView = createTableRow(getString(R.string.general_totals), "", "0::R", "0::R", "0::R", true);
                stockTable = new PDFTableView(getApplicationContext(), tableHeader, tableRowView);
            }
            // The cursor is closed on both the filled and the empty path, once all rows have been
            // read.
            trans.close();
        }
        // Five widths matching the five cells, adding up to 100.
        stockTable.setColumnWidth(30, 25, 15, 15, 15);
        body.addView(stockTable);
    }

    /**
     * Shortcut for flock rows: it formats the acquisition date through DateUtils, right-aligns the
     * four counts and never uses bold.
     */
    private PDFTableView.PDFTableRowView createTableRow(String cell1, long date, String cell3, int cell4, int cell5, int cell6, int cell7) {
        return createTableRow(cell1, DateUtils.getFormattedLongDate(date), cell3, cell4 + "::R",
                cell5 + "::R", cell6 + "::R", cell7 + "::R", false);
    }

    /**
     * Builds a seven-cell row. Cells are added left to right by nesting addTextToCell, which
     * returns the row each time, and the one bold flag applies to every cell.
     */
    private PDFTableView.PDFTableRowView createTableRow(String cell1, String cell2, String cell3, String cell4,
                                                        String cell5, String cell6, String cell7, boolean styleBold) {
        PDFTableView.PDFTableRowView tableRowView = new PDFTableView.PDFTableRowView(getApplicationContext());
        tableRowView.setPadding(5, 0, 5, 0);
        return addTextToCell(addTextToCell(addTextToCell(addTextToCell(addTextToCell(addTextToCell(addTextToCell(tableRowView, cell1, styleBold), cell2, styleBold),
                cell3, styleBold), cell4, styleBold), cell5, styleBold), cell6, styleBold), cell7, styleBold);
    }

    /**
     * Five-cell counterpart used by the eggs and feeds tables, built the same way.
     */
    private PDFTableView.PDFTableRowView createTableRow(String cell1, String cell2, String cell3,
                                                        String cell4, String cell5, boolean styleBold) {
        PDFTableView.PDFTableRowView tableRowView = new PDFTableView.PDFTableRowView(getApplicationContext());
        tableRowView.setPadding(5, 0, 5, 0);
        return addTextToCell(addTextToCell(addTextToCell(addTextToCell(addTextToCell(tableRowView, cell1, styleBold),
                cell2, styleBold), cell3, styleBold), cell4, styleBold), cell5, styleBold);
    }

    /**
     * Adds a text cell to the row. A "::R" or "::C" suffix on the text aligns it right or centered.
     */
    private PDFTableView.PDFTableRowView addTextToCell(PDFTableView.PDFTableRowView rowView, String text, boolean isStyleBold) {
        PDFTextView textView = new PDFTextView(getApplicationContext(),
                PDFTextView.PDF_TEXT_SIZE.P);
        // Splitting on "::" turns "12::R" into the text 12 with END gravity. Text without the
        // marker stays a single token and keeps the default alignment. More than one marker gives
        // over two tokens, so no alignment is set and only the part before the first marker is
        // shown.
        String[] tokens = text.split("::");
        if (tokens.length == 2) {
            if (StringUtils.equalsIgnoreCase(tokens[1], "R"))
                textView.getView().setGravity(Gravity.END);
            if (StringUtils.equalsIgnoreCase(tokens[1], "C"))
                textView.getView().setGravity(Gravity.CENTER);
        }
        textView.setText(tokens[0]);
        if (isStyleBold)
            textView.getView().setTypeface(null, Typeface.BOLD);
        return rowView.addToRow(textView);
    }

}
