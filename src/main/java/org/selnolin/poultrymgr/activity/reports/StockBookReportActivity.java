/*
 * Builds a stock-book report screen with three charts: a stacked bar per flock of chicks, hens and
 * cockerels, a half-pie of good versus spoilt eggs, and a bar per feed item showing stock in hand.
 * A flock chosen from the options menu sets selectedFlock, and a period chosen from the frequency
 * popup sets startDate and endDate. resetCharts then clears all three charts and reruns each
 * set…Data method, and those methods read the fields. The egg and feed loaders also store floor
 * and ceiling, the period bounds that the export button passes to the PDF activity. Each loader
 * sets a have flag, and export is enabled when any of them is set.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.activity.reports.pdf.StockBookPDFActivity;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.Fonts;
import org.selnolin.poultrymgr.utils.StringUtils;

public class StockBookReportActivity extends BaseNoButtonsActivity {

    private BarChart flockChart;
    private BarChart feedsChart;
    private PieChart eggsChart;
    private PoultryManagerApplication application;

    /**
     * Holds the current flock filter by name; setFlockName never leaves it empty, substituting the
     * entire-farm string, so the name lookups and the centre-text span lengths can rely on it.
     */
    private String selectedFlock;
    private TextView tvPeriod;
    private TextView tvFrequencyMenu;
    private Button btnExport;
    /**
     * These are the period bounds from the frequency popup; a null start means the loaders use 1
     * January 1900, and a null end means the current moment.
     */
    private Date startDate;
    private Date endDate;
    /**
     * These hold the period bounds in the form returned by DateUtils.getFormattedDateAsLong, are
     * written by both the egg and feed loaders, and are sent as filter extras on export.
     */
    private Long floor;
    private Long ceiling;
    /**
     * Each flag records whether the last load found flocks, egg totals or feed movement; export is
     * enabled when any one of them is true.
     */
    private boolean haveFlocks = false;
    private boolean haveEggs = false;
    private boolean haveFeeds = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_stock_book);

        application = ((PoultryManagerApplication) getApplicationContext());

        // Runs before any chart is built, because every loader and the egg chart's centre text
        // read selectedFlock.
        setFlockName(null);

        final ImageView imgFrequencyMenu = findViewById(R.id.img_frequency_menu);
        imgFrequencyMenu.setOnClickListener(v -> showMenu(v, R.menu.context_menu_report));

        // Must be assigned before createEggsChart, because its loader builds the period label from
        // this view's text.
        tvFrequencyMenu = findViewById(R.id.frequency_menu);
        tvFrequencyMenu.setOnClickListener(v -> showMenu(imgFrequencyMenu, R.menu.context_menu_report));

        tvPeriod = findViewById(R.id.tv_period);
        tvPeriod.setTypeface(Fonts.open_sans_semi_bold(this));

        btnExport = findViewById(R.id.btn_export_to_pdf);
        btnExport.setOnClickListener(v -> {

            Intent intent = new Intent(StockBookReportActivity.this, StockBookPDFActivity.class);
            intent.putExtra("title", getString(R.string.report_stock_book));
            intent.putExtra("period", tvPeriod.getText());
            intent.putExtra("filename", getString(R.string.report_stock_book));
            // floor and ceiling are read when the button is tapped, so they carry the bounds of
            // the most recent load.
            intent.putExtra("filter_start_date", floor);
            intent.putExtra("filter_end_date", ceiling);
            intent.putExtra("filter_flock", selectedFlock);

            startActivity(intent);
        });

        createFlockChart();
        createEggsChart();
        createFeedsChart();

        // Evaluated only after all three loaders have set their flags.
        btnExport.setEnabled(haveFlocks || haveEggs || haveFeeds);
    }

    private void createFlockChart() {

        flockChart = findViewById(R.id.flock_chart);
        flockChart.getDescription().setEnabled(false);

        flockChart.setMaxVisibleValueCount(40);
        flockChart.setPinchZoom(false);
        flockChart.setDrawValueAboveBar(false);
        flockChart.setHighlightFullBarEnabled(true);

        YAxis leftAxis = flockChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = flockChart.getAxisRight();
        rightAxis.setEnabled(false);

        XAxis xAxis = flockChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setEnabled(false); // hide labels
        ChartMarker mv = new ChartMarker(this, R.layout.custom_chart_marker_2);
        mv.setChartView(flockChart); // For bounds control
        flockChart.setMarker(mv); // Set the marker to the chart

        Legend l = flockChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(6f);

        // The styling is set before the data, so a later reload through resetCharts keeps it.
        setFlockChartData();
    }

    private void setFlockChartData() {

        List<BarEntry> yVals1 = new ArrayList<>();
        List<FlockHeader> flocks;

        // Any name other than the entire-farm string narrows the list to flocks with exactly that
        // name; otherwise every flock is loaded, retired or not.
        if (!StringUtils.isEmpty(selectedFlock) && StringUtils.notEquals(selectedFlock, getString(R.string.general_entire_farm))) {
            flocks = application.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).list();
        } else {
            flocks = application.getFlockHeaderDao().loadAll();
        }

        if (!flocks.isEmpty()) {
            haveFlocks = true;

            int i = 0;
            for (FlockHeader flock : flocks) {
                float totalChicks = flock.getTotalChicks(application.getDatabase());
                float totalHens = flock.getTotalHens(application.getDatabase());
                float totalCockerels = flock.getTotalCockerels(application.getDatabase());

                // Adds one stacked bar per flock at x 0, 1, 2 and so on, with segments ordered
                // chicks, hens, cockerels to match the stack labels and colours, and the flock
                // name kept as entry data; for example, 120 chicks, 40 hens and 8 cockerels give a
                // bar 168 high.
                yVals1.add(new BarEntry(i++, new float[]{totalChicks, totalHens, totalCockerels}, flock.getFlockName()));
            }

            // Reuses an attached data set if one exists, replacing only its entries; otherwise a
            // new set is built with its colours and stack labels.
            if (flockChart.getData() != null && flockChart.getData().getDataSetCount() > 0) {
                BarDataSet set1 = (BarDataSet) flockChart.getData().getDataSetByIndex(0);
                set1.setValues(yVals1);

                flockChart.getData().notifyDataChanged();
                flockChart.notifyDataSetChanged();

            } else {

                BarDataSet set1 = new BarDataSet(yVals1, null);
                set1.setColors(getColors());
                set1.setStackLabels(new String[]{getString(R.string.chicks), getString(R.string.hens), getString(R.string.cocks)});

                List<IBarDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1);

                BarData data = new BarData(dataSets);
                data.setValueTextColor(Color.WHITE);
                set1.setValueTextSize(10f);

                flockChart.setData(data);
            }

            flockChart.setFitBars(true);
            flockChart.invalidate();

        } else {
            // The chart is left as it is; only the flag records that no flocks were found.
            haveFlocks = false;
        }
    }

    private int[] getColors() {

        // have as many colors as stack-values per entry
        int[] colors = new int[3];

        // Takes the first three colours of the library's material palette, one per stack segment,
        // in the order chicks, hens, cocks.
        System.arraycopy(ColorTemplate.MATERIAL_COLORS, 0, colors, 0, 3);

        return colors;
    }

    private void createEggsChart() {

        eggsChart = findViewById(R.id.egg_chart);
        eggsChart.setBackgroundColor(Color.WHITE);

        // Shifts the chart so that the undrawn lower half of the ring falls below the layout.
        moveOffScreen();

        eggsChart.getDescription().setEnabled(false);

        eggsChart.setCenterTextTypeface(Fonts.roboto_bold_condensed(this));
        eggsChart.setCenterText(generateCenterSpannableText(getString(R.string.header_egg_collection)));

        eggsChart.setDrawHoleEnabled(true);
        eggsChart.setHoleColor(Color.WHITE);

        eggsChart.setTransparentCircleColor(Color.WHITE);
        eggsChart.setTransparentCircleAlpha(110);

        eggsChart.setHoleRadius(58f);
        eggsChart.setTransparentCircleRadius(61f);

        eggsChart.setDrawCenterText(true);

        eggsChart.setRotationEnabled(false);
        eggsChart.setHighlightPerTapEnabled(true);

        eggsChart.setMaxAngle(180f); // HALF CHART
        // Starting at 180 degrees with a 180-degree sweep draws only the upper half of the ring.
        eggsChart.setRotationAngle(180f);
        eggsChart.setCenterTextOffset(0, -20);

        // Data is loaded before animateY so that the animation has slices to reveal.
        setEggsChartData();

        eggsChart.animateY(1400, Easing.EaseInOutQuad);

        Legend l = eggsChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

        eggsChart.setEntryLabelColor(Color.WHITE);
        eggsChart.setEntryLabelTextSize(12f);
    }

    private void setEggsChartData() {

        DateTime start;

        // A missing start becomes 1 January 1900, so the lower bound covers all stored
        // collections.
        if (startDate != null) {
            start = new DateTime(startDate);
        } else {
            start = new DateTime(1900, 1, 1, 0, 0, 0);
        }

        DateTime end;

        // A missing end becomes the current moment.
        if (endDate != null) {
            end = new DateTime(endDate);
        } else {
            end = new DateTime();
        }

        // The start is floored to midnight of its day before conversion, so 14 March 10:30 becomes
        // 14 March 00:00; the end keeps its time of day.
        floor = DateUtils.getFormattedDateAsLong(start.dayOfYear().roundFloorCopy().toDate());
        ceiling = DateUtils.getFormattedDateAsLong(end.toDate());

        // Sums good and bad eggs over collections whose date lies between floor and ceiling, with
        // both bounds inclusive; the bounds go into the SQL text as numbers.
        String sql = "SELECT SUM(" + EggCollectionDao.Properties.GoodEggs.columnName + "), SUM(" + EggCollectionDao.Properties.BadEggs.columnName + ") "
                + "FROM EGG_COLLECTION "
                + "WHERE " + EggCollectionDao.Properties.CollectionDate.columnName + " >= " + floor + " AND " + EggCollectionDao.Properties.CollectionDate.columnName + " <= " + ceiling;

        // When selectedFlock names no flock, this is null and no flock clause is added, so the
        // totals span every flock.
        FlockHeader flock = application.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();

        if (flock != null) {
            sql += " AND " + EggCollectionDao.Properties.Flock.columnName + " = " + flock.getId();
        }

        Cursor cursor = application.getDatabase().rawQuery(sql, null);
        // An aggregate query without GROUP BY returns exactly one row, so moveToFirst lands on it.
        cursor.moveToFirst();

        PieData data;
        // This placeholder set's label, the no-items text, appears in the legend when there is
        // nothing to chart.
        PieDataSet dataSet = new PieDataSet(null, getString(R.string.no_items_available, getString(R.string.general_data)));

        // If both sums are zero or less, there are no eggs to show; the chart then draws one gray
        // slice of value 1 with gray value text, so the half ring still appears.
        if (cursor.getInt(0) <= 0 && cursor.getInt(1) <= 0) {

            haveEggs = false;

            dataSet.addEntry(new PieEntry(1, ""));
            dataSet.setColor(ContextCompat.getColor(this, R.color.LightGray));
            dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.LightGray));

            data = new PieData(dataSet);
            data.setValueTextSize(12f);
            eggsChart.setData(data);

        } else {

            haveEggs = true;

            ArrayList<PieEntry> entries = new ArrayList<>();
            // Adds two slices, good then spoilt, coloured lime green and red in that order; for
            // example, 90 good and 10 spoilt give slices of 90 and 10.
            entries.add(new PieEntry(cursor.getInt(0), getString(R.string.good_eggs)));
            entries.add(new PieEntry(cursor.getInt(1), getString(R.string.spoilt_eggs)));

            PieDataSet eggsDataSet = new PieDataSet(entries, "");

            eggsDataSet.setColors(new int[]{ContextCompat.getColor(this, R.color.LimeGreen), Color.RED});
            eggsDataSet.setValueTextColor(Color.WHITE);

            data = new PieData(eggsDataSet);
            data.setValueTextSize(12f);

            eggsChart.setData(data);
        }

        // undo all highlights
        eggsChart.highlightValues(null);
        eggsChart.invalidate();

        // Builds the period line from the frequency menu text. With no start date it shows the
        // Until string and the end date; otherwise it shows the start and end dates joined by a
        // dash, using the start before flooring.
        String harvestPeriod = tvFrequencyMenu.getText() + ": (";

        if (startDate == null) {
            harvestPeriod += getString(R.string.general_Until) + " " + DateUtils.getFormattedDate(end.toDate()) + ")";
        } else {
            harvestPeriod += DateUtils.getFormattedDate(start.toDate()) + " - " + DateUtils.getFormattedDate(end.toDate()) + ")";
        }

        tvPeriod.setText(harvestPeriod);
    }

    private void createFeedsChart() {

        feedsChart = findViewById(R.id.feeds_chart);

        feedsChart.setBackgroundColor(Color.WHITE);
        // Removes 30 from the top offset and adds 30 at the bottom, moving the plot area upward
        // inside the view.
        feedsChart.setExtraTopOffset(-30);
        feedsChart.setExtraBottomOffset(30);

        feedsChart.setDrawBarShadow(false);
        feedsChart.setDrawValueAboveBar(true);

        feedsChart.getDescription().setEnabled(false);

        // scaling can now only be done on x- and y-axis separately
        feedsChart.setPinchZoom(false);

        feedsChart.setDrawGridBackground(false);

        ChartMarker mv = new ChartMarker(this, R.layout.custom_chart_marker_2);
        mv.setChartView(feedsChart); // For bounds control
        feedsChart.setMarker(mv); // Set the marker to the chart

        XAxis xAxis = feedsChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setTextColor(Color.LTGRAY);
        xAxis.setTextSize(13);
        // A granularity of 1 gives one x label per whole index, which StringXAxisValueFormatter
        // maps to a feed name.
        xAxis.setGranularity(1f);

        YAxis leftAxis = feedsChart.getAxisLeft();
        // Leaves 25 percent of the range free above the highest bar and below the lowest; the gray
        // zero line shows where stock in hand changes sign.
        leftAxis.setSpaceTop(25f);
        leftAxis.setSpaceBottom(25f);
        leftAxis.setDrawLabels(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setZeroLineColor(Color.GRAY);
        leftAxis.setZeroLineWidth(1f);

        YAxis rightAxis = feedsChart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = feedsChart.getLegend();
        l.setEnabled(false);

        setFeedsChartData();
    }

    private void setFeedsChartData() {

        DateTime start;

        if (startDate != null) {
            start = new DateTime(startDate);
        } else {
            start = new DateTime(1900, 1, 1, 0, 0, 0);
        }

        DateTime end;

        if (endDate != null) {
            end = new DateTime(endDate);
        } else {
            end = new DateTime();
        }

        // Computed the same way as in setEggsChartData; because this runs later, its values are
        // the ones left in floor and ceiling for export.
        floor = DateUtils.getFormattedDateAsLong(start.dayOfYear().roundFloorCopy().toDate());
        ceiling = DateUtils.getFormattedDateAsLong(end.toDate());

        // For data and or labels below 0
        final int BELOW_ZERO_COLOR = Color.rgb(211, 74, 88);
        final int ABOVE_ZERO_COLOR = Color.rgb(110, 190, 102);

        // Only items in the category keyed "feeds" are charted. If that category is missing, the
        // method returns without touching the chart, and haveFeeds keeps its earlier value.
        ItemCategory category = application.getItemCategoryDao().queryBuilder().where(ItemCategoryDao.Properties.Key.eq("feeds")).limit(1).unique();

        if (category == null) {
            return;
        }

        // Inward is the quantity bought (expense rows), outward is the quantity fed (feed_trans
        // rows). Both are summed per item, date and flock, so the period and flock filters apply
        // to each sum, then per item, joined to item for its name.
        String sql = "SELECT i.item_name, sum(trans.inward), sum(trans.outward), flock FROM ("
                + "SELECT exp_item AS item_id, SUM(num_of_items) AS inward, 0 AS outward, exp_date as trans_date, flock FROM expense ex GROUP BY exp_item, exp_date, flock "
                + "UNION "
                + "SELECT feed_type AS item_id, 0 as inward, SUM(feed_quantity) as outward, feeding_date as trans_date, flock FROM feed_trans GROUP BY feed_type, feeding_date, flock"
                + ") AS trans INNER JOIN item i ON trans.item_id = i._id " +
                " WHERE trans.item_id IN (SELECT _id FROM ITEM WHERE category_id = " + category.getId() + ") AND trans.trans_date >= " + floor + " AND trans.trans_date <= " + ceiling;

        FlockHeader flock = application.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();

        if (flock != null) {
            // The outer SELECT exposes the inner rows' flock column, so this clause keeps only
            // rows for the chosen flock before grouping.
            sql += " AND flock = " + flock.getId();
        }

        // Groups by item, so each row holds the item name and its totals bought and fed across all
        // matching dates.
        sql += " GROUP BY trans.item_id";
        Cursor cursor = application.getDatabase().rawQuery(sql, null);

        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        int i = 0;

        // An empty result, or a first row whose bought and fed totals are both zero or less, marks
        // the chart as empty; only the first row is tested.
        if (!cursor.moveToFirst() || (cursor.getDouble(1) <= 0 && cursor.getDouble(2) <= 0)) {
            haveFeeds = false;
        } else {

            haveFeeds = true;

            while (!cursor.isAfterLast()) {

                // Stock in hand is the amount bought minus the amount fed; for example, 50 bought
                // and 62 fed gives -12, drawn in red, while zero or more is drawn in green.
                float feedsInHand = (float) (cursor.getDouble(1) - cursor.getDouble(2));
                String name = cursor.getString(0);
                yVals1.add(new BarEntry(i++, feedsInHand, name));
                colors.add((feedsInHand >= 0.f) ? ABOVE_ZERO_COLOR : BELOW_ZERO_COLOR);

                int firstIndex;

                // The x label is the name up to its first space, so "Layer Mash" becomes "Layer";
                // a name without a space is used whole.
                if ((firstIndex = name.indexOf(" ")) == -1) {
                    firstIndex = name.length();
                }

                labels.add(name.substring(0, firstIndex));

                cursor.moveToNext();
            }

            // With only one item, a zero-height entry with an empty label is added at x 2, so the
            // chart holds two entries; x 1 stays empty, and both positions get blank labels.
            if(i == 1) {
                yVals1.add(new BarEntry(2, 0f, ""));
                colors.add(ABOVE_ZERO_COLOR);
                labels.add("");
            }

            cursor.close();

            BarDataSet set1;

            if (feedsChart.getData() != null && feedsChart.getData().getDataSetCount() > 0) {

                set1 = (BarDataSet) feedsChart.getData().getDataSetByIndex(0);
                set1.setValues(yVals1);
                feedsChart.getData().notifyDataChanged();
                feedsChart.notifyDataSetChanged();

            } else {

                set1 = new BarDataSet(yVals1, getString(R.string.general_feeds));
                set1.setColors(colors);
                // The value text takes the bar colours, so negative amounts print in red.
                set1.setValueTextColors(colors);

                BarData data = new BarData(set1);
                data.setValueTextSize(13f);
                data.setBarWidth(0.8f);

                feedsChart.setData(data);
            }

            // undo all highlights
            feedsChart.highlightValues(null);
            // The formatter is replaced on every load, so the labels follow the current item
            // order.
            feedsChart.getXAxis().setValueFormatter(new StringXAxisValueFormatter(labels));
            feedsChart.invalidate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.filter, menu);

        // Inflate a menu with flocks
        PoultryManagerApplication application = (PoultryManagerApplication) getApplicationContext();

        // Only non-retired flocks are offered, newest acquisition first, with the id breaking
        // ties.
        List<FlockHeader> flocks = application.getFlockHeaderDao().queryBuilder()
                .where(FlockHeaderDao.Properties.FlockRetired.eq(false))
                .orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id)
                .list();

        // The entire-farm entry gets item id 0 and each flock uses its database id; selection is
        // matched by title, not by id.
        menu.findItem(R.id.action_filter).getSubMenu().add(0, 0, 0, getString(R.string.general_entire_farm));

        for (FlockHeader flock : flocks) {
            menu.findItem(R.id.action_filter).getSubMenu().add(0, flock.getId().intValue(), 0, flock.getFlockName());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the filter parent and home is taken as a flock choice by its title,
        // including the entire-farm entry, and all charts reload for it.
        if (StringUtils.notEquals((String) item.getTitle(), getString(R.string.general_filter)) && item.getItemId() != android.R.id.home) {
            setFlockName(item.getTitle().toString());
            resetCharts();
        }
        return super.onOptionsItemSelected(item);
    }

    void showMenu(View v, int menuRes) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());

        popup.setOnMenuItemClickListener(m -> {

            String text = (String) m.getTitle();

            // Choosing the custom range always opens the date-range picker; the dates and menu
            // text change only when the picker is confirmed, so cancelling leaves everything as it
            // was.
            if (tvFrequencyMenu.getText() == null || StringUtils.equals(text, getString(R.string.report_custom_range))) {

                MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
                builder.setCalendarConstraints(new CalendarConstraints.Builder().build());

                final MaterialDatePicker<Pair<Long, Long>> datePicker = builder.build();

                datePicker.addOnPositiveButtonClickListener(dates -> {

                    // The picker gives UTC midnights; each is taken as that day's local midnight.
                    startDate = new LocalDate(dates.first, DateTimeZone.UTC).toDate();
                    endDate = new LocalDate(dates.second, DateTimeZone.UTC).toDate();

                    tvFrequencyMenu.setText(text);
                    resetCharts();
                });

                datePicker.show(getSupportFragmentManager(), datePicker.toString());

            } else {

                // Choosing the period already shown does nothing; otherwise the dates are set and
                // all charts reload.
                if (tvFrequencyMenu.getText() != null && StringUtils.notEquals(tvFrequencyMenu.getText().toString(), text)) {

                    tvFrequencyMenu.setText(text);

                    if (StringUtils.equals(text, getString(R.string.report_all_time))) {

                        // Null dates make the loaders fall back to 1 January 1900 and the current
                        // moment.
                        startDate = null;
                        endDate = null;

                    } else if (StringUtils.equals(text, getString(R.string.report_this_month))) {

                        // This month runs from the first day at midnight up to now.
                        startDate = new DateTime().monthOfYear().roundFloorCopy().toDate();
                        endDate = null;

                    } else if (StringUtils.equals(text, getString(R.string.report_last_month))) {

                        DateTime lastMonth = new DateTime().minusMonths(1);
                        startDate = lastMonth.monthOfYear().roundFloorCopy().toDate();
                        // Last month runs from its first day at midnight to its last day at the
                        // current time of day; on 15 May at 09:00, that is 1 April 00:00 to 30
                        // April 09:00.
                        endDate = lastMonth.dayOfMonth().withMaximumValue().toDate();

                    } else if (StringUtils.equals(text, getString(R.string.report_this_year))) {

                        // withMinimumValue changes only the day, so the start keeps the current
                        // time of day; the loaders later floor it to midnight.
                        startDate = new DateTime().dayOfYear().withMinimumValue().toDate();
                        endDate = null;

                    } else { // LAST YEAR

                        // Any other title is treated as last year, from its first day to its last,
                        // both at the current time of day.
                        DateTime lastYear = new DateTime().minusYears(1);
                        startDate = lastYear.dayOfYear().withMinimumValue().toDate();
                        endDate = lastYear.dayOfYear().withMaximumValue().toDate();
                    }

                    resetCharts();
                }
            }

            return true;
        });
        popup.show();
    }

    private void resetCharts() {

        // clearValues runs only when data with a data set is attached; clear then removes the data
        // from all three charts.
        if (flockChart.getData() != null && flockChart.getData().getDataSetCount() > 0) {
            flockChart.clearValues();
        }

        if (eggsChart.getData() != null && eggsChart.getData().getDataSetCount() > 0) {
            eggsChart.clearValues();
        }

        if (feedsChart.getData() != null && feedsChart.getData().getDataSetCount() > 0) {
            feedsChart.clearValues();
        }

        flockChart.clear();
        eggsChart.clear();
        feedsChart.clear();

        // The centre text is set again so that it names the newly selected flock.
        eggsChart.setCenterText(generateCenterSpannableText(getString(R.string.header_egg_collection)));

        // Reloads in the same order as onCreate, and the export state is checked only after all
        // three flags are fresh.
        setFlockChartData();
        setEggsChartData();
        setFeedsChartData();

        btnExport.setEnabled(haveFlocks || haveEggs || haveFeeds);
    }

    private SpannableString generateCenterSpannableText(String filter) {

        // Produces two lines, the flock name and then the given caption; selectedFlock is never
        // empty after setFlockName, so the first line is selectedFlock and the span bounds below
        // match it.
        String mText = String.format(Locale.getDefault(), "%s \n%s", StringUtils.isEmpty(selectedFlock) ? getString(R.string.general_entire_farm) : selectedFlock, filter);
        SpannableString s = new SpannableString(mText);
        // The name is drawn 1.7 times larger, and everything after it, the line break and the
        // caption, is drawn at normal weight in gray.
        s.setSpan(new RelativeSizeSpan(1.7f), 0, selectedFlock.length(), 0);
        s.setSpan(new StyleSpan(Typeface.NORMAL), selectedFlock.length(), s.length(), 0);
        s.setSpan(new ForegroundColorSpan(Color.GRAY), selectedFlock.length(), s.length(), 0);

        return s;
    }

    private void moveOffScreen() {

        // Calculate the number of pixels of offset required
        int offset = (int) ((int) (300 * getResources().getDisplayMetrics().density) * 0.65);
        // The offset is 65 percent of 300 dp in pixels, so a density of 2 gives 600 px and then
        // 390 px; a negative bottom margin of that size lets the ring's unused lower half extend
        // below the layout, while the 115 side margins are raw pixels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) eggsChart.getLayoutParams();
        params.setMargins(115, 0, 115, -offset);
        eggsChart.setLayoutParams(params);
    }

    private void setFlockName(String flockName) {

        // A null or empty name selects the entire farm, and the action bar subtitle shows the
        // choice when an action bar exists.
        this.selectedFlock = StringUtils.isEmpty(flockName) ? getString(R.string.general_entire_farm) : flockName;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(selectedFlock);
        }
    }
}
