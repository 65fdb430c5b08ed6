/*
 * Builds a health report PDF for one flock over a date range, listing medications and vaccinations
 * with bird counts and totals, then opens the saved file. onCreate reads the intent extras into
 * fields, looks up the flock by name and calls createPDF. The overridden getHeaderView,
 * getBodyViews and getFooterView supply the page content and read those fields, so they must be
 * set before createPDF runs. Both table builders query their DAO by date range, and by flock id
 * when a flock was found. They build rows through createTableRow and addTextToCell, which read a
 * "::R" or "::C" suffix on cell text to set alignment.
 */
package org.selnolin.poultrymgr.activity.reports.pdf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.Medication;
import org.selnolin.poultrymgr.database.MedicationDao;
import org.selnolin.poultrymgr.database.Vaccination;
import org.selnolin.poultrymgr.database.VaccinationDao;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class HealthPDFActivity extends PDFCreatorActivity {
    /**
     * Flock name from the "filter_flock" extra; it is printed in the header even when no stored
     * flock has this name.
     */
    private String selectedFlock;
    private String pdfTitle;
    /**
     * Period text from the "period" extra, printed unchanged under the flock line.
     */
    private String pdfPeriod;
    /**
     * Null when no flock matches selectedFlock; the tables then skip the flock condition and list
     * records from every flock in the date range.
     */
    private FlockHeader flock;
    /**
     * Inclusive date bounds compared against the medication and vaccination dates; both default to
     * 0 when the extra is absent.
     */
    private Long startDate;
    private Long endDate;
    /**
     * Source of every DAO used to query medications, vaccinations, items and flocks.
     */
    private PoultryManagerApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pdfTitle = getIntent().getStringExtra("title");
        // Spaces become underscores, so "Health Report" is saved as "Health_Report".
        String pdfFileName = getIntent().getStringExtra("filename").replace(" ", "_");
        pdfPeriod = getIntent().getStringExtra("period");
        selectedFlock = getIntent().getStringExtra("filter_flock");
        startDate = getIntent().getLongExtra("filter_start_date", 0L);
        endDate = getIntent().getLongExtra("filter_end_date", 0L);
        // Defaults to true, so a timestamp is added unless the caller passes false.
        boolean appendTimeStamp = getIntent().getBooleanExtra("suffix_with_timestamp", true);

        app = (PoultryManagerApplication) getApplicationContext();
        // With limit(1), unique() gives the first flock of that name or null if there is none; a
        // null result widens both tables to all flocks.
        flock = app.getFlockHeaderDao()
                .queryBuilder()
                .where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock))
                .limit(1).unique();

        // When appendTimeStamp is set, the name becomes the base name, an underscore, then the
        // long that DateUtils builds from the current date and time.
        String fileName = appendTimeStamp ? String.format(Locale.getDefault(),"%s_%d", pdfFileName, DateUtils.getFormattedTimeStampAsLong(new Date())) : pdfFileName;

        createPDF(fileName, new PDFUtil.PDFUtilListener() {
            @Override
            public void pdfGenerationSuccess(File savedPDFFile) {
                try {
                    // First tries any installed app that can view a PDF; NO_HISTORY keeps that
                    // viewer out of the back stack.
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setDataAndType(Uri.fromFile(savedPDFFile), "application/pdf");
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(target);
                } catch (Exception ex) {
                    // No external viewer could open the file, fall back to the built-in viewer
                    Uri path = Uri.fromFile(savedPDFFile);
                    Intent pdfOpenIntent = new Intent(HealthPDFActivity.this, PDFCustomViewerActivity.class);
                    pdfOpenIntent.putExtra("pdfFileUri", path);
                    startActivity(pdfOpenIntent);
                }
                // Runs after either viewer has been launched, so returning from the viewer does
                // not land on this blank generator screen.
                finish();
            }

            @Override
            public void pdfGenerationFailure(Exception exception) {
               // On failure only a toast is shown; the activity is not finished.
               Toasty.error(HealthPDFActivity.this, getString(R.string.generated_file_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected PDFHeaderView getHeaderView(int page) {
        // The header is built the same way for every page index: a title row with the logo, the
        // flock line, the period line, then a black rule.
        PDFHeaderView headerView = new PDFHeaderView(getApplicationContext());

        PDFHorizontalView pdfHorizontalView = new PDFHorizontalView(getApplicationContext());
        PDFTextView pdfTextView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.HEADER2);

        SpannableString reportTitle = new SpannableString(pdfTitle);
        reportTitle.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, reportTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pdfTextView.setText(reportTitle);
        // Width 0 with weight 1 lets the title take all the row width left over after the
        // fixed-size logo.
        pdfTextView.setLayout(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        pdfTextView.getView().setGravity(Gravity.CENTER_VERTICAL);
        pdfTextView.getView().setTypeface(pdfTextView.getView().getTypeface(), Typeface.BOLD);
        pdfHorizontalView.addView(pdfTextView);

        PDFImageView pdfLogo= new PDFImageView(getApplicationContext());
        // A fixed 60 by 60 box with weight 0 keeps the logo from stretching; the 10 right margin
        // keeps it off the page edge.
        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(60, 60, 0);
        imageParam.setMargins(0, 0, 10, 0);
        pdfLogo.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
        pdfLogo.setImageResource(R.drawable.app_icon);
        pdfLogo.setLayout(imageParam);
        pdfHorizontalView.addView(pdfLogo);

        headerView.addView(pdfHorizontalView);

        PDFTextView flockView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H3);
        // "%1s" only sets a minimum width of one, so this prints the flock label, a colon, and the
        // name as given.
        flockView.setText(String.format(Locale.getDefault(), "%1s: %2s", getString(R.string.general_flock), selectedFlock));
        headerView.addView(flockView);

        PDFTextView dateTimeView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H3);
        dateTimeView.setText(pdfPeriod);
        headerView.addView(dateTimeView);

        headerView.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        return headerView;
    }

    @Override
    protected PDFBody getBodyViews() {
        // Content order matters: medications table, vaccinations table, a rule, the generation
        // time, then the producer line.
        PDFBody pdfBody = new PDFBody();

        //medications
        drawMedicationsTable(pdfBody);

        //vaccinations
        drawVaccinationsTable(pdfBody);

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        PDFTextView creationInfo = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // The generation time uses the device locale, so month names follow the user's language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.getDefault());
        creationInfo.setText(String.format(Locale.getDefault(), "%1s: %2s", getString(R.string.report_generated_on), sdf.format(new Date())));
        creationInfo.setPadding(0, 5 ,0, 0);
        pdfBody.addView(creationInfo);

        PDFTextView producerInfoView = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        // The producer line is built as an HTML anchor from string resources and parsed into a
        // Spanned.
        Spanned spanned = HtmlCompat.fromHtml(getString(R.string.general_product_of) + " " + "<a href='" + getString(R.string.website_url) + "'>" + getString(R.string.company_name) + " </a>", HtmlCompat.FROM_HTML_MODE_LEGACY);
        // The Spanned is set straight on the underlying view so that its spans go into the text
        // along with the characters.
        producerInfoView.getView().setText(spanned);
        pdfBody.addView(producerInfoView);

        return pdfBody;
    }

    @Override
    protected PDFFooterView getFooterView(int page) {
        PDFFooterView footerView = new PDFFooterView(getApplicationContext());

        PDFTextView pdfPageNumber = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.SMALL);
        // The page index starts at zero, so the first page prints "Page: 1".
        pdfPageNumber.setText(String.format(Locale.getDefault(), "Page: %d", page + 1));
        pdfPageNumber.setLayout(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));
        pdfPageNumber.getView().setGravity(Gravity.CENTER_HORIZONTAL);

        footerView.addView(pdfPageNumber);

        return footerView;
    }

    /**
     * Left empty; nothing happens when this callback fires.
     */
    @Override
    protected void onNextClicked(File savedPDFFile) {
        //For custom implementation
    }

    /**
     * Adds a bold title, a rule, a three-column table of date, item name and bird count, and a
     * closing rule to the body.
     */
    private void drawMedicationsTable(PDFBody pdfBody){
        PDFTextView medications = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H2);
        medications.setText(getString(R.string.general_medications));
        medications.setPadding(2,20,5,2);
        pdfBody.addView(medications);

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        PDFTableView.PDFTableRowView medicationsHeader = createTableRow(getString(R.string.general_date), getString(R.string.general_medication),
                getString(R.string.general_birds)+"::R", true);
        medicationsHeader.getView().setBackgroundColor(ContextCompat.getColor(HealthPDFActivity.this, R.color.MediumAquamarine));
        medicationsHeader.setPadding(5,2,5,2);

        PDFTableView.PDFTableRowView firstRow;
        // ge and le make both ends of the range inclusive; the extra flock condition added below
        // is joined to these with AND.
        QueryBuilder<Medication> medicationQueryBuilder = app.getMedicationDao().queryBuilder().where(MedicationDao.Properties.MedicationDate.ge(startDate),
                MedicationDao.Properties.MedicationDate.le(endDate));
        if(this.flock != null)
            medicationQueryBuilder.where(MedicationDao.Properties.Flock.eq(this.flock.getId()));
        // Newest records come first; records on the same date are ordered by descending Id.
        List<Medication> medicationList = medicationQueryBuilder.orderDesc(MedicationDao.Properties.MedicationDate, MedicationDao.Properties.Id).list();

        Medication medication;
        Item item;
        int totalBirds = 0;
        // PDFTableView takes the header and a first row in its constructor, so row 0 is built here
        // and the loop starts at index 1.
        if(medicationList.size() > 0){
            medication = medicationList.get(0);
            // The medication field holds an item key; if no item has that key, the name cell is
            // left blank instead of failing.
            item = app.getItemDao().load(medication.getMedication());
            // Birds per row are chicks plus hens plus cockerels, e.g. 10 + 5 + 2 gives 17.
            totalBirds = (medication.getMedicatedChicks() + medication.getMedicatedHens() + medication.getMedicatedCockerels());
            firstRow = createTableRow(DateUtils.parseDBToUI(medication.getMedicationDate(), false), item != null ? item.getItemName() : "",
                    totalBirds+"::R", false);
            PDFTableView pdfTable = new PDFTableView(getApplicationContext(), medicationsHeader, firstRow);

            for(int n = 1;n < medicationList.size();n++){
                medication = medicationList.get(n);
                int qty = (medication.getMedicatedChicks() + medication.getMedicatedHens() + medication.getMedicatedCockerels());
                item = app.getItemDao().load(medication.getMedication());
                PDFTableView.PDFTableRowView row = createTableRow(DateUtils.parseDBToUI(medication.getMedicationDate(), false),
                        item != null ? item.getItemName() : "", qty+"::R", false);
                // Running total for the footer: rows of 17 and 8 give a totals row of 25.
                totalBirds += qty;
                pdfTable.addRow(row);
            }

            // A rule separates the data rows from the bold totals row.
            pdfTable.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

            PDFTableView.PDFTableRowView footer = createTableRow(getString(R.string.general_totals), "", totalBirds+"::R", true);
            pdfTable.addRow(footer);

            // Relative widths for date, item name and birds; the same values are used in both
            // branches so the tables line up.
            pdfTable.setColumnWidth(20, 60, 20);
            pdfBody.addView(pdfTable);
        }
        else{
            // With no records, the table holds only the header and a bold totals row showing
            // "0.00", right-aligned.
            firstRow = createTableRow(getString(R.string.general_totals), "", "0.00::R", true);
            PDFTableView pdfTable = new PDFTableView(getApplicationContext(), medicationsHeader, firstRow);
            pdfTable.setColumnWidth(20, 60, 20);
            pdfBody.addView(pdfTable);
        }

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
    }

    /**
     * Same layout and totals logic as the medications table, but reads vaccinations, looks up the
     * vaccine item and uses a turquoise header.
     */
    private void drawVaccinationsTable(PDFBody pdfBody){
        PDFTextView vaccinations = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.H2);
        vaccinations.setText(getString(R.string.general_vaccinations));
        vaccinations.setPadding(2,20,5,2);
        pdfBody.addView(vaccinations);

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

        PDFTableView.PDFTableRowView vaccinationsHeader = createTableRow(getString(R.string.general_date), getString(R.string.general_vaccination),
                getString(R.string.general_birds)+"::R", true);
        vaccinationsHeader.getView().setBackgroundColor(ContextCompat.getColor(HealthPDFActivity.this, R.color.MediumTurquoise));
        vaccinationsHeader.setPadding(5,2,5,2);

        List<Vaccination> vaccinationList;
        PDFTableView.PDFTableRowView firstRow;
        // Inclusive date range, narrowed to the flock's id only when a flock was found in
        // onCreate.
        QueryBuilder<Vaccination> vaccinationQueryBuilder = app.getVaccinationDao().queryBuilder().where(VaccinationDao.Properties.VaccinationDate.ge(startDate),
                VaccinationDao.Properties.VaccinationDate.le(endDate));
        if(this.flock != null)
            vaccinationQueryBuilder.where(VaccinationDao.Properties.Flock.eq(this.flock.getId()));
        vaccinationList = vaccinationQueryBuilder.orderDesc(VaccinationDao.Properties.VaccinationDate, VaccinationDao.Properties.Id).list();

        Vaccination vaccination;
        Item item;
        int totalBirds = 0;
        if(vaccinationList.size() > 0){
            vaccination = vaccinationList.get(0);
            item = app.getItemDao().load(vaccination.getVaccine());
            // Seeds the total with the first row's chicks, hens and cockerels, then the loop adds
            // each later row.
            totalBirds = (vaccination.getVaccinatedChicks() + vaccination.getVaccinatedHens() + vaccination.getVaccinatedCockerels());
            firstRow = createTableRow(DateUtils.parseDBToUI(vaccination.getVaccinationDate(), false), item != null ? item.getItemName() : "",
                    totalBirds+"::R", false);
            PDFTableView pdfTable = new PDFTableView(getApplicationContext(), vaccinationsHeader, firstRow);

            for(int n = 1;n < vaccinationList.size();n++){
                vaccination = vaccinationList.get(n);
                int qty = (vaccination.getVaccinatedChicks() + vaccination.getVaccinatedHens() + vaccination.getVaccinatedCockerels());
                item = app.getItemDao().load(vaccination.getVaccine());
                PDFTableView.PDFTableRowView row = createTableRow(DateUtils.parseDBToUI(vaccination.getVaccinationDate(), false),
                        item != null ? item.getItemName() : "", qty+"::R", false);
                totalBirds += qty;
                pdfTable.addRow(row);
            }

            pdfTable.addSeparatorRow(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));

            PDFTableView.PDFTableRowView footer = createTableRow(getString(R.string.general_totals), "", totalBirds+"::R", true);
            pdfTable.addRow(footer);

            pdfTable.setColumnWidth(20, 60, 20);
            pdfBody.addView(pdfTable);
        }
        else{
            // An empty range still draws the header and a totals row of "0.00", so the section
            // never disappears from the report.
            firstRow = createTableRow(getString(R.string.general_totals), "", "0.00::R", true);
            PDFTableView pdfTable = new PDFTableView(getApplicationContext(), vaccinationsHeader, firstRow);
            pdfTable.setColumnWidth(20, 60, 20);
            pdfBody.addView(pdfTable);
        }

        pdfBody.addView(new PDFLineSeparatorView(getApplicationContext()).setBackgroundColor(Color.BLACK));
    }

    /**
     * Builds one row of three cells in order; bolden applies to all three cells, which is how
     * header and totals rows are made bold.
     */
    private PDFTableView.PDFTableRowView createTableRow(String col1, String col2, String col3, boolean bolden){
        PDFTableView.PDFTableRowView row = new PDFTableView.PDFTableRowView(getApplicationContext());
        // Five units of padding on the left and right keep cell text off the table edges.
        row.setPadding(5, 0, 5, 0);
        row = addTextToCell(row, col1, bolden);
        row = addTextToCell(row, col2, bolden);
        row = addTextToCell(row, col3, bolden);
        return row;
    }

    // Cell text may carry an alignment suffix: "text::R" (right) or "text::C" (centered)
    private PDFTableView.PDFTableRowView addTextToCell(PDFTableView.PDFTableRowView row, String cellText, boolean bolden){
        // Splits on "::"; alignment is applied only when exactly two parts result, e.g. "17::R"
        // shows "17" right-aligned and "::R" gives a blank right-aligned cell.
        PDFTextView cell = new PDFTextView(getApplicationContext(), PDFTextView.PDF_TEXT_SIZE.P);
        String[] rowArray = cellText.split("::");
        if(rowArray.length == 2){
            // The check ignores case, so "::r" also aligns right; any other suffix leaves the
            // default gravity.
            if(StringUtils.equalsIgnoreCase(rowArray[1], "R"))
                cell.getView().setGravity(Gravity.END);
            if(StringUtils.equalsIgnoreCase(rowArray[1], "C"))
                cell.getView().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        // Only the part before the first "::" is shown, so text such as "a::b::R" shows "a" and
        // gets no alignment.
        cell.setText(rowArray[0]);
        if(bolden)
            cell.getView().setTypeface(null, Typeface.BOLD);
        // addToRow hands back the row, which is passed on so the next cell is appended after this
        // one.
        row = row.addToRow(cell);
        return row;
    }
}
