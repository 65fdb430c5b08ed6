/*
 * Shows how much feed was used in a chosen period as two pie charts: one sums quantity per feed
 * item, the other per flock. It also hands the same filters to the PDF export screen. The period
 * popup sets startDate and endDate, and the options menu sets selectedFlock. Each change reloads
 * the feed-type chart, whose data load turns those fields into the floor and ceiling bounds, runs
 * a raw SQL query and decides whether the per-flock chart is shown and built. The export button
 * reads floor, ceiling and selectedFlock as the last load left them.
 */
package org.selnolin.poultrymgr.activity.reports;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.activity.reports.pdf.FeedingPDFActivity;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.Fonts;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * The action bar subtitle mirrors selectedFlock whenever an action bar exists.
 */
public class FeedingReportActivity extends BaseNoButtonsActivity {

    /**
     * Holds a flock name or the entire-farm label. The data load looks it up by name, so a name
     * that matches no flock header adds no flock filter.
     */
    private String selectedFlock;
    /**
     * Lower and upper feeding_date bounds in the form DateUtils.getFormattedDateAsLong returns.
     * Every data load recomputes them, and the export screen receives them unchanged.
     */
    private Long floor;
    private Long ceiling;
    /**
     * A null startDate means from 1900-01-01 and a null endDate means up to the moment of each
     * load.
     */
    private Date startDate, endDate;

    private TextView tvFrequencyMenu;
    private TextView tvPeriod;
    private Button btnExport;
    private PoultryManagerApplication app;

    private PieChart btTypeChart;
    private PieChart btFlockChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_feeding);

        ((TextView) findViewById(R.id.by_feed_type_header)).setText(getString(R.string.general_by, getString(R.string.header_feed_type)));
        ((TextView) findViewById(R.id.by_flock_header)).setText(getString(R.string.general_by, getString(R.string.general_flock)));
        ((TextView) findViewById(R.id.total_used_prompt)).setText(String.format(Locale.getDefault(), "%1s %2s", getString(R.string.header_total), getString(R.string.feed_used)));
        app = (PoultryManagerApplication) getApplicationContext();
        setFlockName(null); //start with the entire farm selected
        //frequency popup menu
        ImageView imgFrequencyMenu = findViewById(R.id.img_frequency_menu);
        imgFrequencyMenu.setOnClickListener(v ->
                showMenu(v, R.menu.context_menu_report));
        tvFrequencyMenu = findViewById(R.id.frequency_menu);
        tvFrequencyMenu.setOnClickListener(v ->
                showMenu(imgFrequencyMenu, R.menu.context_menu_report));

        tvPeriod = findViewById(R.id.tv_period);
        tvPeriod.setTypeface(Fonts.open_sans_semi_bold(this));

        // The export reuses floor, ceiling and selectedFlock from the last data load, so the PDF
        // covers the range and flock the charts show; the period text is passed as displayed.
        btnExport = findViewById(R.id.btn_export_to_pdf);
        btnExport.setOnClickListener(view -> {
            Intent intent = new Intent(FeedingReportActivity.this, FeedingPDFActivity.class);
            intent.putExtra("title", getString(R.string.header_feeding));
            intent.putExtra("period", tvPeriod.getText());
            intent.putExtra("filename", getString(R.string.header_feeding));
            intent.putExtra("filter_start_date",  floor);
            intent.putExtra("filter_end_date",   ceiling);
            intent.putExtra("filter_flock", selectedFlock);
            startActivity(intent);
        });
        // Runs last because its data load reads tvFrequencyMenu, tvPeriod and btnExport, which
        // must already be assigned.
        createByTypeChart();
    }

    /**
     * Configures the donut chart from scratch, loads its data, then animates it and sets the
     * legend; a period change calls this again after clearing the chart.
     */
    private void createByTypeChart() {
        btTypeChart = findViewById(R.id.by_feed_type_chart);
        btTypeChart.setUsePercentValues(false);
        btTypeChart.getDescription().setEnabled(false);
        btTypeChart.setExtraOffsets(5, 10, 5, 5);

        btTypeChart.setDragDecelerationFrictionCoef(0.95f);

        btTypeChart.setCenterTextTypeface(Fonts.open_sans_regular(this));
        btTypeChart.setCenterText(generateCenterSpannableText(new SpannableString("Grouped By\n Feed Type")));

        btTypeChart.setDrawHoleEnabled(true);
        btTypeChart.setHoleColor(Color.WHITE);

        btTypeChart.setTransparentCircleColor(Color.WHITE);
        btTypeChart.setTransparentCircleAlpha(110);

        // The transparent ring at 61 percent sits just outside the 54 percent hole, leaving a thin
        // translucent band between hole and slices.
        btTypeChart.setHoleRadius(54f);
        btTypeChart.setTransparentCircleRadius(61f);

        btTypeChart.setDrawCenterText(true);

        btTypeChart.setRotationAngle(0);
        btTypeChart.setRotationEnabled(true);
        btTypeChart.setHighlightPerTapEnabled(true);

        setByTypeChartData();
        btTypeChart.animateY(1400, Easing.EaseInOutQuad);
        Legend l = btTypeChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

        btTypeChart.setEntryLabelColor(Color.WHITE);
        btTypeChart.setEntryLabelTypeface(Fonts.open_sans_regular(this));
        btTypeChart.setEntryLabelTextSize(12f);
    }

    private void setByTypeChartData() {
        // Open ends default to 1900-01-01 and the current moment, so "all time" covers every
        // stored feeding up to now.
        org.joda.time.DateTime start = startDate != null ? new org.joda.time.DateTime(startDate) : new org.joda.time.DateTime(1900, 1, 1, 0, 0, 0);
        org.joda.time.DateTime end = endDate != null ? new org.joda.time.DateTime(endDate) : new org.joda.time.DateTime();

        // roundFloorCopy on dayOfYear moves the start to midnight of its day, e.g. a start of 1
        // Jan 14:25 becomes 1 Jan 00:00; the end keeps its time of day.
        floor = DateUtils.getFormattedDateAsLong(start.dayOfYear().roundFloorCopy().toDate());
        ceiling = DateUtils.getFormattedDateAsLong(end.toDate());

        List<PieEntry> pieEntries = new ArrayList<>();

        PieDataSet dataSet;
        double totalUsed = 0;
        // Sums feed_quantity per item name within the bounds, which are written into the SQL as
        // numbers; rows whose feed_type has no item are dropped by the inner join.
        StringBuilder sql = new StringBuilder("SELECT i.item_name, sum(ft.feed_quantity)" +
                " FROM feed_trans ft" +
                " INNER JOIN item i ON i._id=ft.feed_type" +
                " WHERE ft.feeding_date >= " + floor + " AND " +
                "ft.feeding_date <= " + ceiling);

        // When no flock header has the selected name, no flock condition is appended and feeding
        // of every flock is summed.
        FlockHeader flock = app.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();
        if (flock != null)
            sql.append(" AND flock = ").append(flock.getId());
        sql.append(" GROUP BY i.item_name");

        try (Cursor cursor = app.getDatabase().rawQuery(sql.toString(), null)) {
            if (cursor.moveToFirst()) {
                int i = 0;
                while (!cursor.isAfterLast()) {
                    // Column 1 is the summed quantity and column 0 the item name; i counts rows so
                    // the colour array gets one colour per slice.
                    pieEntries.add(new PieEntry((float) cursor.getDouble(1),cursor.getString(0)));
                    // The total is accumulated from the double value, not from the float stored in
                    // the entry.
                    totalUsed += cursor.getDouble(1);
                    i++;
                    cursor.moveToNext();
                }

                dataSet = new PieDataSet(pieEntries, getString(R.string.general_by, getString(R.string.header_feed_type)));
                dataSet.setValueTextColor(Color.WHITE);
                dataSet.setColors(getRandomColors(i));
                btnExport.setEnabled(true);
            } else {
                // With no rows, a single grey slice of value 1 with an empty label fills the ring,
                // and export is disabled since there is nothing to print.
                dataSet = new PieDataSet(pieEntries, String.format(Locale.getDefault(), "%1s %2s", getString(R.string.no), getString(R.string.header_feeding)));
                dataSet.addEntry(new PieEntry(1f,""));
                dataSet.setColor(ContextCompat.getColor(this, R.color.LightGray));
                dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.LightGray));
                btnExport.setEnabled(false);
            }

            // These settings apply to both the data case and the empty case.
            dataSet.setDrawIcons(false);
            dataSet.setSliceSpace(3f);
            dataSet.setIconsOffset(new MPPointF(0, 40));
            dataSet.setSelectionShift(5f);
        }

        PieData data = new PieData(dataSet);
        data.setValueTextSize(11f);
        data.setValueTypeface(Fonts.open_sans_light(this));
        btTypeChart.setData(data);
        // Drops any slice highlighted under the previous data before redrawing.
        btTypeChart.highlightValues(null);
        btTypeChart.invalidate();

        // E.g. with no start the line reads as the menu label, then ": (", the Until text and the
        // end date; otherwise it shows "start - end" in brackets.
        StringBuilder text = new StringBuilder(tvFrequencyMenu.getText() + ": (");
        if (startDate == null) {
            text.append(getString(R.string.general_Until)).append(" ").append(DateUtils.getFormattedDate(end.toDate())).append(")");
        } else {
            text.append(DateUtils.getFormattedDate(start.toDate())).append(" - ").append(DateUtils.getFormattedDate(end.toDate())).append(")");
        }

        tvPeriod.setText(text.toString());
        ((TextView) findViewById(R.id.total_used)).setText(String.valueOf(totalUsed));

        // The per-flock card is shown and its chart rebuilt only when no flock filter applied and
        // some feed was used; a matched flock or an empty period hides it.
        if (flock == null && totalUsed > 0) {
            findViewById(R.id.by_flock_card).setVisibility(View.VISIBLE);
            createByFlockChart();
        } else
            findViewById(R.id.by_flock_card).setVisibility(View.GONE);
    }

    /**
     * Same visual setup as the feed-type chart; it runs afresh each time the feed-type load
     * decides to show the per-flock card.
     */
    private void createByFlockChart() {
        btFlockChart = findViewById(R.id.by_flock_chart);
        btFlockChart.setUsePercentValues(false);
        btFlockChart.getDescription().setEnabled(false);
        btFlockChart.setExtraOffsets(5, 10, 5, 5);

        btFlockChart.setDragDecelerationFrictionCoef(0.95f);

        btFlockChart.setCenterTextTypeface(Fonts.open_sans_regular(this));
        btFlockChart.setCenterText(generateCenterSpannableText(new SpannableString("Grouped By\n Flock")));

        btFlockChart.setDrawHoleEnabled(true);
        btFlockChart.setHoleColor(Color.WHITE);

        btFlockChart.setTransparentCircleColor(Color.WHITE);
        btFlockChart.setTransparentCircleAlpha(110);

        btFlockChart.setHoleRadius(54f);
        btFlockChart.setTransparentCircleRadius(61f);

        btFlockChart.setDrawCenterText(true);

        btFlockChart.setRotationAngle(0);
        btFlockChart.setRotationEnabled(true);
        btFlockChart.setHighlightPerTapEnabled(true);

        setByFlockChartData();
        btFlockChart.animateY(1400, Easing.EaseInOutQuad);
        Legend l = btFlockChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

        btFlockChart.setEntryLabelColor(Color.WHITE);
        btFlockChart.setEntryLabelTypeface(Fonts.open_sans_regular(this));
        btFlockChart.setEntryLabelTextSize(12f);
    }

    private void setByFlockChartData() {
        // Recomputes the same bounds as the feed-type load, so floor and ceiling come out
        // identical.
        org.joda.time.DateTime start = startDate != null ? new org.joda.time.DateTime(startDate) : new org.joda.time.DateTime(1900, 1, 1, 0, 0, 0);
        org.joda.time.DateTime end = endDate != null ? new org.joda.time.DateTime(endDate) : new org.joda.time.DateTime();

        floor = DateUtils.getFormattedDateAsLong(start.dayOfYear().roundFloorCopy().toDate());
        ceiling = DateUtils.getFormattedDateAsLong(end.toDate());

        List<PieEntry> pieEntries = new ArrayList<>();

        PieDataSet dataSet;

        // feeding without a flock is labelled with the bound "entire farm" name
        StringBuilder sql = new StringBuilder("SELECT IFNULL(fh.flock_name, ?) as flock_name" +
                ", sum(ft.feed_quantity)" +
                " FROM feed_trans ft" +
                " LEFT JOIN flock_header fh ON fh._id=ft.flock" +
                " WHERE ft.feeding_date >= " + floor +
                " AND ft.feeding_date <= " + ceiling +
                " GROUP BY flock_name");

        // The single placeholder is bound to the entire-farm label. This query has no flock filter
        // and spans all flocks in the range.
        try (Cursor cursor = app.getDatabase().rawQuery(sql.toString(), new String[]{getString(R.string.general_entire_farm)})) {
            if (cursor.moveToFirst()) {
                int i = 0;
                while (!cursor.isAfterLast()) {
                    // Column 0 is the flock name or the label, column 1 the summed quantity; i
                    // sizes the colour array.
                    pieEntries.add(new PieEntry((float) cursor.getDouble(1), cursor.getString(0)));
                    i++;
                    cursor.moveToNext();
                }

                dataSet = new PieDataSet(pieEntries, getString(R.string.general_by, getString(R.string.general_flock)));
                dataSet.setValueTextColor(Color.WHITE);
                dataSet.setColors(getRandomColors(i));
                btnExport.setEnabled(true);
            } else {
                dataSet = new PieDataSet(pieEntries, String.format(Locale.getDefault(), "%1s %2s", getString(R.string.no), getString(R.string.header_feeding)));
                dataSet.addEntry(new PieEntry(1f,""));
                dataSet.setColor(ContextCompat.getColor(this, R.color.LightGray));
                dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.LightGray));
                btnExport.setEnabled(false);
            }

            dataSet.setDrawIcons(false);
            dataSet.setSliceSpace(3f);
            dataSet.setIconsOffset(new MPPointF(0, 40));
            dataSet.setSelectionShift(5f);
        }
        PieData data = new PieData(dataSet);
        data.setValueTextSize(11f);
        data.setValueTypeface(Fonts.open_sans_light(this));
        btFlockChart.setData(data);
        btFlockChart.highlightValues(null);
        btFlockChart.invalidate();
    }

    private void setFlockName(String flock) {
        // Null or empty input falls back to the entire-farm label.
        this.selectedFlock = StringUtils.isEmpty(flock) ? getString(R.string.general_entire_farm) : flock;
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(selectedFlock);
    }

    /**
     * Menu titles are compared with string resources to pick the range, so the menu titles and
     * those strings must stay identical.
     */
    void showMenu(View v, int menu) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.getMenuInflater().inflate(menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            String period = (String) item.getTitle();

            if ((tvFrequencyMenu.getText() != null) &&
                    StringUtils.notEquals(period, getString(R.string.report_custom_range))) {

                // Picking the already selected period does nothing; the custom range branch has no
                // such check and always opens the picker.
                if (StringUtils.notEquals(tvFrequencyMenu.getText().toString(), period)) {
                    tvFrequencyMenu.setText(period);

                    if (StringUtils.equals(period, getString(R.string.report_all_time))) {
                        startDate = null;
                        endDate = null;
                    } else if (StringUtils.equals(period, getString(R.string.report_this_month))) {
                        // First day of this month at 00:00; the end stays open at the current
                        // moment.
                        startDate = new org.joda.time.DateTime().monthOfYear().roundFloorCopy().toDate();
                        endDate = null;
                    } else if (StringUtils.equals(period, getString(R.string.report_last_month))) {
                        // E.g. on 15 Mar at 10:30 this gives 1 Feb 00:00 to the last day of
                        // February at 10:30, since withMaximumValue keeps the time of day.
                        org.joda.time.DateTime lastMonth = new org.joda.time.DateTime().minusMonths(1);
                        startDate = lastMonth.monthOfYear().roundFloorCopy().toDate();
                        endDate = lastMonth.dayOfMonth().withMaximumValue().toDate();
                    } else if (StringUtils.equals(period, getString(R.string.report_this_year))) {
                        // withMinimumValue keeps the current time of day; the floor rounding in
                        // the data load brings the start back to midnight.
                        startDate = new org.joda.time.DateTime().dayOfYear().withMinimumValue().toDate();
                        endDate = null;
                    } else {
                        // Any other title lands here: 1 Jan to 31 Dec of the previous year, both
                        // at the current time of day.
                        org.joda.time.DateTime lastYear = new org.joda.time.DateTime().minusYears(1);
                        startDate = lastYear.dayOfYear().withMinimumValue().toDate();
                        endDate = lastYear.dayOfYear().withMaximumValue().toDate();
                    }

                    // Only the feed-type chart is cleared and rebuilt here; its data load rebuilds
                    // or hides the per-flock chart.
                    if (btTypeChart.getData() != null && btTypeChart.getData().getDataSetCount() > 0)
                        btTypeChart.clearValues();
                    btTypeChart.clear();
                    createByTypeChart();
                }
            } else { //custom date range
                // Opens a date-range picker with default constraints; the period stays unchanged
                // unless the user confirms.
                MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
                builder.setCalendarConstraints(new CalendarConstraints.Builder().build());
                MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
                picker.addOnPositiveButtonClickListener(pair -> {
                            // The picker's UTC midnights are taken as the local midnights of the
                            // same days, the new bounds.
                            startDate = new org.joda.time.LocalDate(pair.first, org.joda.time.DateTimeZone.UTC).toDate();
                            endDate = new org.joda.time.LocalDate(pair.second, org.joda.time.DateTimeZone.UTC).toDate();
                            // The menu label becomes the custom-range title, which also starts the
                            // period line.
                            tvFrequencyMenu.setText(period);
                            if (btTypeChart.getData() != null && btTypeChart.getData().getDataSetCount() > 0)
                                btTypeChart.clearValues();
                            btTypeChart.clear();
                            createByTypeChart();
                        }
                );
                picker.show(getSupportFragmentManager(), picker.toString());
            }

            // Returning true marks the click as handled.
            return true;
        });

        popup.show();//showing popup menu
    }

    /**
     * Enlarges and greys the first ten characters, which are exactly "Grouped By" in both callers'
     * texts. The rest, from index 10 (line break and group name), becomes smaller, italic and holo
     * blue. A text shorter than ten characters makes setSpan throw.
     */
    private SpannableString generateCenterSpannableText(SpannableString s) {
        s.setSpan(new RelativeSizeSpan(1.2f), 0, 10, 0);
        s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 10, 0);
        s.setSpan(new RelativeSizeSpan(.9f), 10, s.length(), 0);
        s.setSpan(new StyleSpan(Typeface.ITALIC), 10, s.length(), 0);
        s.setSpan(new ForegroundColorSpan(ColorTemplate.getHoloBlue()), 10, s.length(), 0);
        return s;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.filter, menu);

        // Only flocks that are not retired are offered, newest acquire date first, with ties by
        // descending id.
        List<FlockHeader> flocks = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().queryBuilder()
                .where(FlockHeaderDao.Properties.FlockRetired.eq(false))
                .orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id)
                .list();

        // Entire farm gets item id 0 and each flock its database id as item id; selection later
        // reads only the title.
        menu.findItem(R.id.action_filter).getSubMenu().add(0, 0, 0, getString(R.string.general_entire_farm));

        for (FlockHeader fh : flocks) {
            menu.findItem(R.id.action_filter).getSubMenu().add(0, fh.getId().intValue(), 0, fh.getFlockName());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String flock = (String) item.getTitle();

        // The filter item that opens the submenu and the home button skip the reload and go
        // straight to the base handler.
        if (StringUtils.notEquals(flock, getString(R.string.general_filter)) && (item.getItemId() != android.R.id.home)) {
            // The title is a flock name or the entire-farm label, which setFlockName keeps as is.
            setFlockName(item.getTitle().toString());
            if (btTypeChart.getData() != null && btTypeChart.getData().getDataSetCount() > 0)
                btTypeChart.clearValues();
            // the flock chart only exists once there was feeding to show
            if (btFlockChart != null) {
                if (btFlockChart.getData() != null && btFlockChart.getData().getDataSetCount() > 0)
                    btFlockChart.clearValues();
                btFlockChart.clear();
            }
            // Only data is reloaded, not chart styling, so the current period stays and the new
            // flock filter applies; that load also decides the per-flock card again.
            btTypeChart.clear();
            //reload with the filter applied
            setByTypeChartData();
            setByTypeChartData();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives one colour per slice with alpha 180 of 255 and random RGB; a new Random on each call
     * means slice colours change on every reload, and size 0 yields an empty array.
     */
    private int[] getRandomColors(int size) {
        int[] colors = new int[size];
        Random rand = new Random();

        for (int i = 0; i < size; i++) {
            colors[i] = Color.argb(180,
                    rand.nextInt(256),
                    rand.nextInt(256),
                    rand.nextInt(256));
        }

        return colors;
    }
}
