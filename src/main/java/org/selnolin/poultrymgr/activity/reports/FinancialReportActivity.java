/*
 * Displays a farm's income and expenses over a chosen period as a two-line chart, with the opening
 * balance, totals, net income and closing balance. onCreate sets up the views and chart and then
 * calls setChartData. The flock filter in the options menu and the period popup both change
 * selectedFlock, startDate or endDate, clear the chart and call setChartData again. setChartData
 * reads grouped sums from the SALE and EXPENSE tables, fills the chart and text fields, and sets
 * floor, ceiling, openingBalance and the totals. The export button sends those stored values to
 * the PDF activity, so it always exports whatever the last setChartData call produced.
 */
package org.selnolin.poultrymgr.activity.reports;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.activity.reports.pdf.FinancialPDFActivity;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.SaleDao;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Also acts as the listener for the fill-opacity seek bar, so onProgressChanged runs on every
 * change of its progress.
 */
public class FinancialReportActivity extends BaseNoButtonsActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Chooses the SQL grouping in setChartData: one chart point per stored date, or one per
     * first-six-character prefix of the date column.
     */
    private enum GroupMode {
        DAY, MONTH
    };

    private PoultryManagerApplication application;
    /**
     * Flock name used for filtering; it holds the "entire farm" label when no flock is chosen, and
     * that label matches no flock row, so no flock filter is applied.
     */
    private String selectedFlock;
    /**
     * A null startDate means all time, and a null endDate means up to now; setChartData reads
     * both.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Numeric date bounds from DateUtils, used in the SQL filters and passed to the PDF export;
     * setChartData may later replace floor with the first date that has data.
     */
    private Long floor;
    private Long ceiling;
    /**
     * Sum of sales minus expenses dated before floor; it is only computed when startDate is set,
     * and otherwise stays 0.
     */
    private Double openingBalance;
    private double totalIncome;
    private double totalExpense;
    private GroupMode groupMode;
    private TextView tvFrequencyMenu;
    private TextView tvOpacity;
    private TextView tvOpeningBalance;
    private TextView tvIncome;
    private TextView tvExpenses;
    private TextView tvNetIncome;
    private TextView tvClosingBalance;
    private TextView tvPeriod;
    private LineChart chart;
    private Button btnExport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_financial);

        application = (PoultryManagerApplication) getApplicationContext();

        // Set subtitle
        setFlockName(null);

        // Get chart filter dropdown menu
        ImageView imgFrequencyMenu = findViewById(R.id.img_frequency_menu);
        // The icon and the text label open the same popup, both anchored on the icon.
        imgFrequencyMenu.setOnClickListener(v -> showMenu(v, R.menu.context_menu_report));
        tvFrequencyMenu = findViewById(R.id.frequency_menu);
        tvFrequencyMenu.setOnClickListener(v -> showMenu(imgFrequencyMenu, R.menu.context_menu_report));

        // Set opacity for chart fill
        SeekBar seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        tvOpacity = findViewById(R.id.tv_opacity);

        // Set fields with results
        tvOpeningBalance = findViewById(R.id.opening_balance);
        tvIncome = findViewById(R.id.income);
        tvExpenses = findViewById(R.id.expenses);
        tvNetIncome = findViewById(R.id.net_income);
        tvClosingBalance = findViewById(R.id.closing_balance);
        tvPeriod = findViewById(R.id.tv_period);

        // Set event for PDF export button
        btnExport = findViewById(R.id.btn_export_to_pdf);
        // Sends the values from the last setChartData call, so the PDF matches the figures and
        // period shown on screen.
        btnExport.setOnClickListener(v -> {
            Intent pdfFinReport = new Intent(FinancialReportActivity.this, FinancialPDFActivity.class);
            pdfFinReport.putExtra("title", getString(R.string.report_financial_performance));
            pdfFinReport.putExtra("period", tvPeriod.getText());
            pdfFinReport.putExtra("filename", getString(R.string.report_financial));
            pdfFinReport.putExtra("filter_start_date", floor);
            pdfFinReport.putExtra("filter_end_date", ceiling);
            pdfFinReport.putExtra("filter_flock", selectedFlock);
            pdfFinReport.putExtra("opening_balance", openingBalance);
            pdfFinReport.putExtra("total_income", totalIncome);
            pdfFinReport.putExtra("total_expense", totalExpense);
            startActivity(pdfFinReport);
        });

        chart = findViewById(R.id.financialChart);
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        // enable scaling and dragging
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // Animates the x axis over 1000 ms when the chart first draws.
        chart.animateX(1000);

        // Pop-up on selecting a value
        ChartMarker marker = new ChartMarker(this, R.layout.custom_chart_marker);
        marker.setChartView(chart);
        chart.setMarker(marker);

        // Configure the legend
        Legend legend = chart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextColor(Color.BLACK);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        // Must be set before setChartData, which reads groupMode to build the GROUP BY clause.
        groupMode = GroupMode.DAY;

        setChartData();
    }

    private void setChartData() {

        // With no start date, 1900-01-01 serves as a lower bound that takes in every row; with no
        // end date, the current moment is used.
        DateTime start = null;
        DateTime end = null;
        if (startDate != null) {
            start = new DateTime(startDate);
        } else {
            start = new DateTime(1900, 1, 1, 0, 0, 0);
        }
        if (endDate != null) {
            end = new DateTime(endDate);
        } else {
            end = new DateTime();
        }
        // The start is rounded down to midnight, so a start such as 1 January with the current
        // time of day from "this year" still includes that whole day.
        floor = DateUtils.getFormattedDateAsLong(start.dayOfYear().roundFloorCopy().toDate());
        ceiling = DateUtils.getFormattedDateAsLong(end.toDate());

        // Flock filter to use in report
        FlockHeader flock = application.getFlockHeaderDao().queryBuilder()
                .where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();

        // Initialise query strings
        String querySales = "SELECT " + SaleDao.Properties.SaleDate.columnName
                + ", SUM(" + SaleDao.Properties.SaleAmount.columnName + ") AS amount, SUBSTR("
                + SaleDao.Properties.SaleDate.columnName + ", 1, 6) AS month FROM SALE"
                + " WHERE " + SaleDao.Properties.SaleDate.columnName + ">=" + floor.toString()
                + " AND " + SaleDao.Properties.SaleDate.columnName + "<=" + ceiling.toString();
        // Each query returns, per group, a date from the first column and the summed amount from
        // the second column; the loops below read them by index 0 and 1.
        String queryExpenses = "SELECT " + ExpenseDao.Properties.ExpDate.columnName + ", SUM("
                + ExpenseDao.Properties.ExpAmount.columnName + ") AS amount, SUBSTR("
                + ExpenseDao.Properties.ExpDate.columnName + ", 1, 6) AS month FROM EXPENSE"
                + " WHERE " + ExpenseDao.Properties.ExpDate.columnName + ">=" + floor.toString()
                + " AND " + ExpenseDao.Properties.ExpDate.columnName + "<=" + ceiling.toString();
        // Adds the flock condition only when selectedFlock names an existing flock; for the
        // entire-farm label, flock is null and all flocks are summed.
        if (flock != null) {
            querySales += " AND " + SaleDao.Properties.Flock.columnName + "="
                    + flock.getId().toString();
            queryExpenses += " AND " + ExpenseDao.Properties.Flock.columnName + "="
                    + flock.getId().toString();
        }
        // Results are sorted by date ascending, though the TreeMap built later decides the final
        // order.
        querySales += " GROUP BY "
                + (groupMode.equals(GroupMode.DAY) ?
                SaleDao.Properties.SaleDate.columnName : "month")
                + " ORDER BY " + SaleDao.Properties.SaleDate.columnName + " ASC";
        queryExpenses += " GROUP BY "
                + (groupMode.equals(GroupMode.DAY) ?
                ExpenseDao.Properties.ExpDate.columnName : "month")
                + " ORDER BY " + ExpenseDao.Properties.ExpDate.columnName + " ASC";

        ArrayList<Entry> saleEntries = new ArrayList<>();
        ArrayList<Entry> expenseEntries = new ArrayList<>();
        ArrayList<Long> summaryLabels = new ArrayList<>();
        double maxAmt = 0;
        // Keys are "date:s" for sales and "date:e" for expenses; every date that appears gets both
        // keys, so each date gives exactly one point in each line.
        Map<String, Double> summary = new HashMap<>();
        // Totals are reset on every call because setChartData runs again for each filter change.
        openingBalance = 0d;
        totalIncome = 0d;
        totalExpense = 0d;

        Cursor cursor = application.getDatabase().rawQuery(querySales, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                double saleAmt = cursor.getDouble(1);
                summary.put(cursor.getLong(0) + ":s", saleAmt);
                // Puts a zero expense value in now; the expense loop overwrites it when that date
                // also has expenses.
                summary.put(cursor.getLong(0) + ":e", 0d);
                totalIncome += saleAmt;
                if (saleAmt > maxAmt) {
                    maxAmt = saleAmt;
                }
                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        cursor = application.getDatabase().rawQuery(queryExpenses, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                double expenseAmt = cursor.getDouble(1);
                summary.put(cursor.getLong(0) + ":e", expenseAmt);
                totalExpense += expenseAmt;
                // Adds a zero sale only when the date had none, so that a sale amount already
                // stored is not overwritten.
                if (!summary.containsKey(cursor.getLong(0) + ":s")) {
                    summary.put(cursor.getLong(0) + ":s", 0d);
                }
                // maxAmt tracks the largest single value in either line and later sets the height
                // of the y axis.
                if (expenseAmt > maxAmt) {
                    maxAmt = expenseAmt;
                }
                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // With all time (no startDate), nothing comes before floor, so the opening balance stays
        // 0.
        if (startDate != null) {
            // Determine opening balance
            querySales = "SELECT SUM("
                    + SaleDao.Properties.SaleAmount.columnName
                    + ") AS amount FROM SALE WHERE "
                    + SaleDao.Properties.SaleDate.columnName + "<" + floor.toString();
            // Like the period's totals, the opening balance covers only the chosen flock.
            if (flock != null) {
                querySales += " AND " + SaleDao.Properties.Flock.columnName + "=?";
            }

            // The flock id is bound as a query argument here, instead of being added to the SQL
            // string as in the period queries.
            cursor = application.getDatabase().rawQuery(querySales,
                    flock != null ? new String[]{flock.getId().toString()} : null);
            if (cursor.moveToFirst()) {
                openingBalance = cursor.getDouble(0);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }

            queryExpenses = "SELECT SUM("
                    + ExpenseDao.Properties.ExpAmount.columnName
                    + ") AS amount FROM EXPENSE WHERE "
                    + ExpenseDao.Properties.ExpDate.columnName + "<" + floor.toString();
            if (flock != null) {
                queryExpenses += " AND " + ExpenseDao.Properties.Flock.columnName + "=?";
            }

            cursor = application.getDatabase().rawQuery(queryExpenses,
                    flock != null ? new String[]{flock.getId().toString()} : null);
            if (cursor.moveToFirst()) {
                // Expenses before the period are subtracted from earlier sales, so the opening
                // balance is the net amount carried in.
                openingBalance -= cursor.getDouble(0);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // A single date gets empty neighbours so a line can be drawn
        if (summary.size() == 2) {
            // Either key of the only date will do, because both keys share the same date prefix.
            // For example, 20240105 gains 20240104 and 20240106, each with zero values.
            String key = summary.keySet().toArray()[0].toString();
            String[] labels = key.split(":");
            Date d = DateUtils.parseDBToDate(Long.parseLong(labels[0]));
            DateTime dt = new DateTime(d);
            Long dayBefore = DateUtils.getFormattedDateAsLong(dt.minusDays(1).toDate());
            Long dayAfter = DateUtils.getFormattedDateAsLong(dt.plusDays(1).toDate());
            summary.put(dayBefore + ":s", 0d);
            summary.put(dayBefore + ":e", 0d);
            summary.put(dayAfter + ":s", 0d);
            summary.put(dayAfter + ":e", 0d);
        }
        // The TreeMap sorts keys as strings. For one date, "e" sorts before "s", so the expense
        // key always comes right before the sale key. Dates of equal length sort in time order.
        SortedMap<String, Double> bsMap = new TreeMap<>(summary);
        int idx = 0;
        for (Map.Entry<String, Double> entry : bsMap.entrySet()) {
            String[] lbls = entry.getKey().split(":");
            // Each expense key starts a new x position and records its date label, so
            // summaryLabels.get(x) gives the date for x.
            if (StringUtils.equals(lbls[1], "e")) {
                Entry chartData = new Entry(idx, entry.getValue().floatValue());
                expenseEntries.add(chartData);
                summaryLabels.add(Long.valueOf(lbls[0]));
                idx++;
            } else {
                // The sale key comes right after its date's expense key, which has already
                // advanced idx, so idx - 1 puts it at the same x. For example, keys 20240105:e,
                // 20240105:s, 20240107:e and 20240107:s give x values 0, 0, 1 and 1.
                Entry chartData = new Entry(idx - 1, entry.getValue().floatValue());
                saleEntries.add(chartData);
            }
        }

        // An empty map means no sales or expenses in range, so there is nothing to export or fade.
        if (!bsMap.isEmpty()) {
            // Display seek bar to set opacity of line chart fill colour
            findViewById(R.id.seek_bar_layout).setVisibility(View.VISIBLE);

            // Enable button for exporting charts
            btnExport.setEnabled(true);

            // Reuses the existing data sets, with income at index 0 and expense at index 1. This
            // matches the order used in the LineData constructor below.
            if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                LineDataSet incomeSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
                LineDataSet expenseSet = (LineDataSet) chart.getData().getDataSetByIndex(1);
                incomeSet.setValues(saleEntries);
                expenseSet.setValues(expenseEntries);
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {
                // Income is drawn with green filled circles, and expenses with red circles that
                // have a white hole, so the two lines can be told apart where they overlap.
                LineDataSet saleSet = new LineDataSet(saleEntries, getString(R.string.header_income));
                saleSet.setColor(ContextCompat.getColor(this, R.color.Green));
                saleSet.setLineWidth(2f);
                saleSet.setCircleRadius(3f);
                saleSet.setFillAlpha(50);
                saleSet.setFillColor(ContextCompat.getColor(this, R.color.Green));
                saleSet.setDrawFilled(true);
                saleSet.setHighLightColor(Color.GREEN);
                saleSet.setCircleColor(ContextCompat.getColor(this, R.color.Green));
                saleSet.setDrawCircleHole(false);
                saleSet.setDrawValues(false);
                saleSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

                LineDataSet expenseSet = new LineDataSet(expenseEntries, getString(R.string.header_expense));
                expenseSet.setColor(Color.RED);
                expenseSet.setLineWidth(2f);
                expenseSet.setCircleRadius(3f);
                expenseSet.setFillAlpha(50);
                expenseSet.setFillColor(Color.RED);
                expenseSet.setDrawFilled(true);
                expenseSet.setHighLightColor(Color.RED);
                expenseSet.setCircleColor(Color.RED);
                expenseSet.setDrawCircleHole(true);
                expenseSet.setCircleHoleColor(Color.WHITE);
                expenseSet.setDrawValues(false);
                expenseSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

                // Create a data object with the data sets
                LineData data = new LineData(saleSet, expenseSet);
                chart.setData(data);
            }
        }
        else {
            // Do not display seek bar to set opacity of line chart fill colour
            findViewById(R.id.seek_bar_layout).setVisibility(View.GONE);

            // Disable button for exporting charts
            btnExport.setEnabled(false);
        }

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setGranularityEnabled(true);
        xAxis.setGranularity(1f); // one label per entry
        // Maps each x index back to its entry in summaryLabels, with one label per point because
        // granularity is 1.
        xAxis.setValueFormatter(new DayAxisValueFormatter(summaryLabels));

        YAxis leftAxis = chart.getAxisLeft();
        // Puts the highest value at three quarters of the axis height. For example, a maximum of
        // 300 gives an axis top of 400, which leaves room for the marker.
        leftAxis.setAxisMaximum((float) (maxAmt * 100 / 75));
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);

        chart.invalidate();

        // Populate text fields with data
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        // The fixed UK English locale keeps commas for grouping and a dot for decimals whatever
        // the device locale is. For example, 1234.5 becomes "1,234.50".
        df.applyPattern("###,##0.00");
        tvOpeningBalance.setText(df.format(openingBalance));
        tvIncome.setText(df.format(totalIncome));
        tvExpenses.setText(df.format(totalExpense));
        tvNetIncome.setText(df.format(totalIncome - totalExpense));
        tvClosingBalance.setText(df.format(openingBalance + (totalIncome - totalExpense)));

        // The period label starts with the selected period's name, followed by the date range in
        // brackets.
        String period = tvFrequencyMenu.getText() + ": (";
        // With all time and no data, no first date exists, so the label only shows the end date.
        if ((startDate == null) && (summaryLabels.size() < 1)) {
            period += getString(R.string.general_Until) + " " + DateUtils.getFormattedDate(end.toDate()) + ")";
        }
        else {
            // For all time, the range starts at the first charted date. The yyyyMMdd label is
            // rearranged as day/month/year, so 20240105 becomes 05/01/2024.
            String s = (startDate != null ? DateUtils.getFormattedDate(startDate) :
                    StringUtils.right(String.valueOf(summaryLabels.get(0)), 2) + "/"
                            + StringUtils.mid(String.valueOf(summaryLabels.get(0)), 4, 2) + "/"
                            + StringUtils.left(String.valueOf(summaryLabels.get(0)), 4));
            period += s + " - " + DateUtils.getFormattedDate(end.toDate()) + ")";
            // Turns s back into a yyyyMMdd number, so for all time the exported floor becomes the
            // first date with data instead of 1900-01-01.
            floor = Long.parseLong(StringUtils.right(s, 4)
                    + StringUtils.mid(s, 3, 2) + StringUtils.left(s, 2));
        }
        tvPeriod.setText(period);
    }

    private void setFlockName(String name) {
        // Null or empty input falls back to the entire-farm label, which is also the title of menu
        // item 0.
        selectedFlock = StringUtils.isEmpty(name) ? getString(R.string.general_entire_farm) : name;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(selectedFlock);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu options from the XML file
        getMenuInflater().inflate(R.menu.filter, menu);

        // Add flock to dropdown
        List<FlockHeader> list = application.getFlockHeaderDao().queryBuilder()
                .where(FlockHeaderDao.Properties.FlockRetired.eq(false)).orderDesc(
                        FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id).list();

        // The entire-farm entry uses item id 0, and each flock uses its database id; only flocks
        // not retired are listed, newest acquisition first.
        menu.findItem(R.id.action_filter).getSubMenu().add(0, 0, 0, getString(R.string.general_entire_farm));

        for (FlockHeader entry : list) {
            menu.findItem(R.id.action_filter).getSubMenu().add(0, entry.getId().intValue(), 0, entry.getFlockName());
        }

        // return true so that the menu is displayed
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Catch menu item selected event
        if (StringUtils.notEquals(item.getTitle().toString(), getString(R.string.general_filter))) {
            // Skips the Filter parent item and the home button; any other item's title is taken as
            // a flock name, including the entire-farm entry.
            if (item.getItemId() != android.R.id.home) {
                setFlockName(item.getTitle().toString());

                // The chart is emptied before setChartData, so it builds new data sets and no
                // values are carried over from the previous filter.
                if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                    chart.clearValues();
                }
                chart.clear();

                setChartData();
            }
        }

        // let the default menu processing continue
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fixed periods are applied at once, and "custom range" opens a date-range picker whose result
     * is applied only on confirmation.
     */
    void showMenu(View v, int menuRes) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(menuRes, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            String selected = item.getTitle().toString();
            // Choosing the period already shown does nothing, but "custom range" always opens the
            // picker again.
            if (tvFrequencyMenu.getText() != null && StringUtils.notEquals(selected, getString(R.string.report_custom_range))) {
                if (StringUtils.notEquals(tvFrequencyMenu.getText().toString(), selected)) {
                    // Selection is different
                    tvFrequencyMenu.setText(selected);
                    // Every preset leaves endDate null when the period runs up to today;
                    // setChartData then uses the current moment.
                    if (StringUtils.equals(selected, getString(R.string.report_all_time))) {
                        startDate = null;
                        endDate = null;
                    }
                    else if (StringUtils.equals(selected, getString(R.string.report_this_month))) {
                        startDate = new DateTime().monthOfYear().roundFloorCopy().toDate();
                        endDate = null;
                    }
                    else if (StringUtils.equals(selected, getString(R.string.report_last_month))) {
                        // Last month runs from midnight on the first day to the last day of the
                        // previous month; for example, in March this is February 1 to February 28
                        // or 29.
                        DateTime dt = new DateTime().minusMonths(1);
                        startDate = dt.monthOfYear().roundFloorCopy().toDate();
                        endDate = dt.dayOfMonth().withMaximumValue().toDate();
                    }
                    else if (StringUtils.equals(selected, getString(R.string.report_this_year))) {
                        // Sets January 1 with the current time of day; setChartData rounds it down
                        // to midnight.
                        startDate = new DateTime().dayOfYear().withMinimumValue().toDate();
                        endDate = null;
                    }
                    else {
                        // Any other title reaching this branch is treated as last year, from
                        // January 1 to December 31 of the previous year.
                        DateTime dt = new DateTime().minusYears(1);
                        startDate = dt.dayOfYear().withMinimumValue().toDate();
                        endDate = dt.dayOfYear().withMaximumValue().toDate();
                    }
                    if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                        chart.clearValues();
                    }
                    chart.clear();

                    setChartData();
                }
            }
            else {
                // An empty constraints builder leaves the selectable dates unrestricted.
                MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
                CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();
                builder.setCalendarConstraints(constraintsBuilder.build());
                MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
                picker.addOnPositiveButtonClickListener(
                        selection -> {
                            Long start = selection.first;
                            Long end = selection.second;
                            // The picker gives UTC midnights; each is taken as that day's local
                            // midnight.
                            startDate = new LocalDate(start, DateTimeZone.UTC).toDate();
                            endDate = new LocalDate(end, DateTimeZone.UTC).toDate();

                            // The label is updated only after the user confirms, so cancelling the
                            // picker keeps the previous period and chart.
                            tvFrequencyMenu.setText(selected);

                            if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                                chart.clearValues();
                            }
                            chart.clear();

                            setChartData();
                        });
                picker.show(getSupportFragmentManager(), picker.toString());
            }
            return true;
        });

        popup.show(); //showing popup menu
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The seek bar progress is used directly as the fill alpha of both lines, so it replaces
        // the starting alpha of 50.
        tvOpacity.setText(String.format(Locale.getDefault(), "%d%%", seekBar.getProgress()));

        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            // Lookups by index rely on setChartData creating the income set first and the expense
            // set second.
            LineDataSet incomeSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            LineDataSet expenseSet = (LineDataSet) chart.getData().getDataSetByIndex(1);
            if (incomeSet != null)
                incomeSet.setFillAlpha(seekBar.getProgress());
            if (expenseSet != null)
                expenseSet.setFillAlpha(seekBar.getProgress());
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        }
        chart.invalidate();
    }

    /**
     * Only progress changes matter, so the start and end of touch tracking do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
