/*
 * Egg movement report for a date range and one flock or the whole farm. Inflow appears as
 * collected and bought counts with progress bars. Outflow appears as a pie chart of eggs sold plus
 * negative collection rows grouped by transaction type, with a filtered collection list below.
 * createViewAndChart computes the range bounds and inflow totals into fields, then calls
 * setEggMovementChartData for the chart and list. The period popup and the flock filter each
 * change startDate/endDate or selectedFlock, clear the chart and rebuild through
 * createViewAndChart. The export button reads those fields at click time.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.activity.reports.pdf.EggMovementPDFActivity;
import org.selnolin.poultrymgr.adapter.EggCollectionListAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.Fonts;
import org.selnolin.poultrymgr.utils.StringUtils;

public class EggMovementReportActivity extends BaseNoButtonsActivity {

    /**
     * Set in createViewAndChart before setEggMovementChartData runs; that method uses it to enable
     * export when there is no outflow.
     */
    private boolean haveInward = false;
    private PieChart emChart;
    /**
     * Null range ends are open: a null start becomes 1900-01-01 and a null end becomes the current
     * time.
     */
    private Date endDate;
    private Date startDate;
    private TextView tvPeriod;
    private TextView tvFrequencyMenu;

    private int collected;
    private int bought = 0;
    private double expenseAmount = 0;
    private PoultryManagerApplication app;
    /**
     * Numeric day bounds from DateUtils, used as query arguments and passed to the PDF export.
     */
    private Long floor, ceiling;
    /**
     * Holds a flock display name or the entire-farm string; queries resolve it to a flock by name.
     */
    private String selectedFlock;
    private Button btnExport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_egg_movement);

        ((TextView) findViewById(R.id.inward_header)).setText(String.format(Locale.getDefault(),
                "%1s/%2s", getString(R.string.general_collected), getString(R.string.general_bought)));
        ((TextView) findViewById(R.id.outward_header)).setText(String.format(Locale.getDefault(),
                "%1s/%2s", getString(R.string.reductions), getString(R.string.general_sold)));

        // Give both text views the same width so they stay aligned
        TextView tvCollected = findViewById(R.id.collected_prompt);
        TextView tvBought = findViewById(R.id.bought_prompt);
        // Measuring with 0 (an unspecified spec) gives each label its natural width before the
        // wider one is applied to both.
        tvCollected.measure(0, 0);
        tvBought.measure(0, 0);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvCollected.getLayoutParams();
        layoutParams.width = Math.max(tvCollected.getMeasuredWidth(), tvBought.getMeasuredWidth());
        tvCollected.setLayoutParams(layoutParams);
        tvBought.setLayoutParams(layoutParams);

        app = (PoultryManagerApplication) getApplicationContext();
        // Must run before createViewAndChart, whose queries depend on selectedFlock; null selects
        // the entire-farm name.
        setFlockName(null);

        ImageView imgFrequencyMenu = findViewById(R.id.img_frequency_menu);
        imgFrequencyMenu.setOnClickListener(v -> showMenu(v, R.menu.context_menu_report));

        tvFrequencyMenu = findViewById(R.id.frequency_menu);
        tvFrequencyMenu.setOnClickListener(v -> showMenu(imgFrequencyMenu, R.menu.context_menu_report));

        tvPeriod = findViewById(R.id.tv_period);
        tvPeriod.setTypeface(Fonts.open_sans_semi_bold(this));

        btnExport = findViewById(R.id.btn_export_to_pdf);
        // The extras are read when the button is clicked, so the export reflects the most recent
        // rebuild of the report.
        btnExport.setOnClickListener(v -> {
            Intent intent = new Intent(EggMovementReportActivity.this, EggMovementPDFActivity.class);
            intent.putExtra("title", getString(R.string.general_egg_movement));
            intent.putExtra("period", tvPeriod.getText());
            intent.putExtra("filename", getString(R.string.general_egg_movement));
            intent.putExtra("filter_start_date", floor);
            intent.putExtra("filter_end_date", ceiling);
            intent.putExtra("filter_flock", selectedFlock);
            intent.putExtra("collected_eggs", collected);
            intent.putExtra("bought_eggs", bought);
            intent.putExtra("expense_amount", expenseAmount);
            startActivity(intent);
        });

        createViewAndChart();
    }

    private void createViewAndChart() {

        // A null start means all time, so the lower bound falls back to a date before any expected
        // record.
        DateTime startPeriod = startDate != null ? new DateTime(startDate) : new DateTime(1900, 1, 1, 0, 0, 0, 0);
        DateTime endPeriod = endDate != null ? new DateTime(endDate) : new DateTime();

        // The start is rounded down to midnight so the whole first day is included; the end keeps
        // its time of day.
        floor = DateUtils.getFormattedDateAsLong(startPeriod.dayOfYear().roundFloorCopy().toDate());
        ceiling = DateUtils.getFormattedDateAsLong(endPeriod.toDate());

        // Only non-negative collection rows with no linked expense count as collected; bought eggs
        // come from the expense table below.
        String queryString = "SELECT sum(total_collected) FROM egg_collection WHERE " +
                "total_collected >= 0 AND collection_date >= ? AND collection_date <= ? AND (linked_expense IS NULL OR linked_expense = 0)";
        String[] selectionArgs = new String[]{String.valueOf(floor), String.valueOf(ceiling)};
        // When no flock has the selected name, as when it is the entire-farm string and no flock
        // is named that, flock stays null and no flock condition is added.
        FlockHeader flock = app.getFlockHeaderDao().queryBuilder()
                .where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();
        if (null != flock) {
            queryString = "SELECT sum(total_collected) FROM egg_collection WHERE " +
                    "total_collected >= 0 AND collection_date >= ? AND collection_date <= ? AND (linked_expense IS NULL OR linked_expense = 0)" +
                    " AND flock = ?;";
            selectionArgs = new String[]{String.valueOf(floor), String.valueOf(ceiling), String.valueOf(flock.getId())};
        }

        // sum() over no rows yields NULL, which getInt reads as 0; any failure also leaves
        // collected at 0.
        try (Cursor cursor = app.getDatabase().rawQuery(queryString, selectionArgs)) {
            cursor.moveToFirst();
            collected = cursor.getInt(0);
        } catch (Exception e) {
            collected = 0;
        }

        // Without a category keyed "eggs" this block is skipped and bought and expenseAmount are
        // not reassigned.
        ItemCategory eggsCategory = app.getItemCategoryDao().queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("eggs")).limit(1).unique();
        if (null != eggsCategory) {
            selectionArgs = new String[]{String.valueOf(floor), String.valueOf(ceiling), String.valueOf(eggsCategory.getId())};
            // Counts items and money from expenses whose item belongs to the eggs category.
            queryString = "SELECT sum(num_of_items), sum(exp_amount) FROM expense WHERE exp_date >= ? AND exp_date <= ? " +
                    "AND exp_item IN (SELECT _id FROM ITEM WHERE category_id = ?)";
            if (null != flock) {
                queryString = "SELECT sum(num_of_items), sum(exp_amount) FROM expense WHERE exp_date >= ? AND exp_date <= ? " +
                        "AND exp_item IN (SELECT _id FROM ITEM WHERE category_id = ?)" +
                        " AND flock = ?;";
                selectionArgs = new String[]{String.valueOf(floor), String.valueOf(ceiling), String.valueOf(eggsCategory.getId()), String.valueOf(flock.getId())};
            }

            try (Cursor cursor = app.getDatabase().rawQuery(queryString, selectionArgs)) {
                cursor.moveToFirst();
                bought = cursor.getInt(0);
                expenseAmount = cursor.getDouble(1);
            }
        }

        ProgressBar pbCollected = findViewById(R.id.pb_collected);
        ProgressBar pbBought = findViewById(R.id.pb_bought);
        // Integer percentages of total inflow, e.g. collected 30 and bought 10 give 3000/40 = 75
        // and 1000/40 = 25. Truncation can leave the pair short of 100 (1 and 2 give 33 and 66).
        // The zero checks keep the divisor from ever being 0.
        int proCollected = (collected == 0 ? 0 : (collected * 100)/(bought + collected));
        int proBought = (bought == 0 ? 0 : (bought * 100)/(collected + bought));
        pbCollected.setProgress(proCollected);
        pbBought.setProgress(proBought);

        // Give both text views the same width so they stay aligned
        TextView tvCollected = findViewById(R.id.collected);
        TextView tvBought = findViewById(R.id.bought);
        // "%1s" is a minimum width of one, not a position, so the text reads e.g. "30|75%".
        tvCollected.setText(String.format(Locale.getDefault(), "%1s|%2s%%", collected, proCollected));
        tvBought.setText(String.format(Locale.getDefault(), "%1s|%2s%%", bought, proBought));
        tvCollected.measure(0, 0);
        tvBought.measure(0, 0);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvCollected.getLayoutParams();
        layoutParams.width = Math.max(tvCollected.getMeasuredWidth(), tvBought.getMeasuredWidth());
        tvCollected.setLayoutParams(layoutParams);
        tvBought.setLayoutParams(layoutParams);

        haveInward = collected > 0 || bought > 0;

        emChart = findViewById(R.id.reductions_chart);
        emChart.setUsePercentValues(false);
        emChart.getDescription().setEnabled(false);
        emChart.setExtraOffsets(5, 10, 5, 5);

        // A coefficient close to 1 makes a flung chart slow down gradually.
        emChart.setDragDecelerationFrictionCoef(0.95f);

        emChart.setCenterTextTypeface(Fonts.open_sans_regular(this));
        emChart.setCenterText(generateCenterSpannableText());

        emChart.setDrawHoleEnabled(true);
        emChart.setHoleColor(Color.WHITE);

        emChart.setTransparentCircleColor(Color.WHITE);
        emChart.setTransparentCircleAlpha(110);

        // The hole covers 54% of the radius and the translucent ring extends to 61%, leaving a 7%
        // band around the hole.
        emChart.setHoleRadius(54f);
        emChart.setTransparentCircleRadius(61f);

        emChart.setDrawCenterText(true);

        emChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        emChart.setRotationEnabled(true);
        emChart.setHighlightPerTapEnabled(true);

        // Data is set before the animation starts so that the animation has slices to draw.
        setEggMovementChartData(eggsCategory);

        emChart.animateY(1400, Easing.EaseInOutQuad);

        Legend l = emChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

        emChart.setEntryLabelColor(Color.WHITE);
        emChart.setEntryLabelTypeface(Fonts.open_sans_regular(this));
        emChart.setEntryLabelTextSize(12f);

        // Produces e.g. "This Month: (start - end)", or "(Until end)" when there is no start date.
        String periodTV = tvFrequencyMenu.getText() + ": (";
        if (startDate == null) {
            periodTV+= getString(R.string.general_Until) + " " + DateUtils.getFormattedDate(endPeriod.toDate()) + ")";
        } else {
            periodTV+= DateUtils.getFormattedDate(startPeriod.toDate()) + " - " + DateUtils.getFormattedDate(endPeriod.toDate()) + ")";
        }
        tvPeriod.setText(periodTV);
    }

    private void setEggMovementChartData(ItemCategory eggsCategory) {
        final ArrayList<PieEntry> entryLabels = new ArrayList<>();
        PieDataSet dataSet;

        int soldCount = 0;

        // Resolves the flock by name again, with the same null meaning of no flock filter.
        FlockHeader header = app.getFlockHeaderDao().queryBuilder()
                .where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();
        String queryString;
        String[] selectionArgs;
        // Eggs sold are counted from sales of items in the eggs category; without that category
        // soldCount stays 0.
        if (null != eggsCategory) {
            queryString = "SELECT sum(num_of_items) FROM sale WHERE sale_date >= ? " +
                    "AND sale_date <= ? AND sale_item IN (SELECT _id FROM ITEM WHERE category_id = ?)";
            selectionArgs = new String[]{String.valueOf(floor), String.valueOf(ceiling), String.valueOf(eggsCategory.getId())};

            if (null != header) {
                queryString = "SELECT sum(num_of_items) FROM sale WHERE sale_date >= ? " +
                        "AND sale_date <= ? AND sale_item IN (SELECT _id FROM ITEM WHERE category_id = ?)" +
                        " AND flock = ?;";
                selectionArgs = new String[]{String.valueOf(floor), String.valueOf(ceiling), String.valueOf(eggsCategory.getId()), String.valueOf(header.getId())};
            }
            try (Cursor cursor = app.getDatabase().rawQuery(queryString, selectionArgs)) {
                cursor.moveToFirst();
                soldCount = cursor.getInt(0);
            }
        }

        // Reductions are the negative collection rows not linked to a sale, summed per transaction
        // type.
        String sql;
        selectionArgs = new String[]{String.valueOf(floor), String.valueOf(ceiling)};
        if (null != header) {
            selectionArgs = new String[]{String.valueOf(floor), String.valueOf(ceiling), String.valueOf(header.getId())};
            sql = "SELECT trans_type, sum(total_collected) FROM egg_collection WHERE " +
                    "total_collected < 0 AND collection_date >= ? AND collection_date <= ? " +
                    "AND (linked_sale IS NULL OR linked_sale = 0) AND flock = ?";
        } else {
            sql = "SELECT trans_type, sum(total_collected) FROM egg_collection WHERE " +
                    "total_collected < 0 AND collection_date >= ? AND collection_date <= ? " +
                    "AND (linked_sale IS NULL OR linked_sale = 0)";
        }
        sql += " GROUP BY trans_type;";

        try (Cursor cursor = app.getDatabase().rawQuery(sql, selectionArgs)) {
            int count = 0;
            // Slices are built when there is at least one reduction group or any sale. On an empty
            // result, moveToFirst leaves the cursor after the last row, so the loop adds nothing.
            if (cursor.moveToFirst() || soldCount > 0) {

                if (soldCount > 0) {
                    entryLabels.add(new PieEntry(soldCount, getString(R.string.general_sold)));
                }
                while (!cursor.isAfterLast()) {
                    // Sums are negative, so they are negated for slice size, e.g. rows of -5 and
                    // -3 of one type give one slice of 8.
                    entryLabels.add(new PieEntry((float) cursor.getInt(1) * -1, cursor.getString(0)));
                    cursor.moveToNext();
                    count++;
                }
                dataSet = new PieDataSet(entryLabels, String.format(Locale.getDefault(), "%1s %2s", getString(R.string.general_eggs), getString(R.string.reductions)));
                dataSet.setValueTextColor(Color.WHITE);
                dataSet.setColors(getRandomColors(count + soldCount));
                btnExport.setEnabled(true);
            } else {
                // Empty Report
                dataSet = new PieDataSet(entryLabels, String.format(Locale.getDefault(), "%1s %2s", getString(R.string.no), getString(R.string.reductions)));
                dataSet.addEntry(new PieEntry(1f, ""));
                dataSet.setColor(ContextCompat.getColor(this, R.color.LightGray));
                dataSet.setValueTextColor(ContextCompat.getColor(this, R.color.LightGray));
                // With no outflow, export stays available only if something was collected or
                // bought.
                btnExport.setEnabled(haveInward);
            }
            dataSet.setDrawIcons(false);

            dataSet.setSliceSpace(3f);
            dataSet.setIconsOffset(new MPPointF(0, 40));
            dataSet.setSelectionShift(5f);
        }

        PieData data = new PieData(dataSet);
        data.setValueTextSize(11f);
        data.setValueTypeface(Fonts.open_sans_light(this));
        emChart.setData(data);
        // undo all highlights
        emChart.highlightValues(null);
        emChart.invalidate();

        // Setup list
        EggCollectionListAdapter adapter = new EggCollectionListAdapter(EggMovementReportActivity.this, R.layout.item_three_item_list_cardview, header);
        ListView eggCollectionList = findViewById(R.id.list);
        eggCollectionList.setAdapter(adapter);
        adapter.setFilterParams(true, floor, ceiling);
        adapter.reloadData();
    }

    private void setFlockName(String flockName) {
        // Null or empty input selects the entire-farm string, which is also shown as the action
        // bar subtitle.
        selectedFlock = StringUtils.isEmpty(flockName) ? getString(R.string.general_entire_farm) : flockName;
        if (null != getSupportActionBar()) getSupportActionBar().setSubtitle(selectedFlock);
    }

    void showMenu(View v, int menuRes) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.getMenuInflater()
                .inflate(menuRes, popup.getMenu());

        popup.setOnMenuItemClickListener(item -> {
            String frequencyValue = (String) item.getTitle();
            // Choosing the preset already shown does nothing. "Custom range" always opens the date
            // picker, and a null label also falls through to the picker.
            if (tvFrequencyMenu.getText() != null && StringUtils.notEquals(frequencyValue, getString(R.string.report_custom_range))) {
                if (StringUtils.notEquals(tvFrequencyMenu.getText().toString(), frequencyValue)) {
                    tvFrequencyMenu.setText(frequencyValue);
                    if (StringUtils.equals(frequencyValue, getString(R.string.report_all_time))) {
                        startDate = null;
                        endDate = null;
                    } else if (StringUtils.equals(frequencyValue, getString(R.string.report_this_month))) {
                        // This month runs from the first of the month at midnight to now.
                        DateTime start = new DateTime();
                        startDate = start.monthOfYear().roundFloorCopy().toDate();
                        endDate = null;
                    } else if (StringUtils.equals(frequencyValue, getString(R.string.report_last_month))) {
                        // Last month runs from midnight on its first day to its last day at the
                        // current time of day.
                        DateTime start = new DateTime().minusMonths(1);
                        startDate = start.monthOfYear().roundFloorCopy().toDate();
                        endDate = start.dayOfMonth().withMaximumValue().toDate();
                    } else if (StringUtils.equals(frequencyValue, getString(R.string.report_this_year))) {
                        // This year starts on its first day, and the floor computation later
                        // rounds that to midnight.
                        DateTime start = new DateTime();
                        startDate = start.dayOfYear().withMinimumValue().toDate();
                        endDate = null;
                    } else {
                        // Any other title is treated as the previous calendar year, ending on its
                        // last day at the current time of day.
                        DateTime start = new DateTime().minusYears(1);
                        startDate = start.dayOfYear().withMinimumValue().toDate();
                        endDate = start.dayOfYear().withMaximumValue().toDate();
                    }

                    // Values are cleared only when data exists; clear() then resets the chart
                    // before the rebuild.
                    if (emChart.getData() != null && emChart.getData().getDataSetCount() > 0) {
                        emChart.clearValues();
                    }
                    emChart.clear();
                    createViewAndChart();
                }
            } else {
                final MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
                final CalendarConstraints constraints = new CalendarConstraints.Builder().build();
                builder.setCalendarConstraints(constraints);
                final MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
                picker.addOnPositiveButtonClickListener(selection -> {
                    // The picker gives UTC midnights; each is taken as that day's local midnight.
                    startDate = new LocalDate(selection.first, DateTimeZone.UTC).toDate();
                    endDate = new LocalDate(selection.second, DateTimeZone.UTC).toDate();
                    // The label changes only on confirmation, so cancelling the picker keeps the
                    // previous period and range.
                    tvFrequencyMenu.setText(frequencyValue);

                    if (null != emChart.getData() && emChart.getData().getDataSetCount() > 0) {
                        emChart.clearValues();
                    }
                    emChart.clear();
                    createViewAndChart();
                });
                picker.show(getSupportFragmentManager(), picker.toString());
            }

            return true;
        });
        popup.show();
    }

    private SpannableString generateCenterSpannableText() {
        // The first 10 characters are "Grouped By"; the rest, from the newline on, gets the second
        // style.
        SpannableString s = new SpannableString("Grouped By\n Reduction Reason");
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

        //Add records to Farm Filter list
        PoultryManagerApplication app = (PoultryManagerApplication) getApplicationContext();
        // Only flocks that are not retired are listed, newest acquisition first, with the flock id
        // as the item id and entire farm as id 0.
        List<FlockHeader> flockHeaders = app.getFlockHeaderDao().queryBuilder()
                .where(FlockHeaderDao.Properties.FlockRetired.eq(false))
                .orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id).list();
        menu.findItem(R.id.action_filter).getSubMenu().add(0, 0, 0, getString(R.string.general_entire_farm));
        for (FlockHeader f : flockHeaders) {
            menu.findItem(R.id.action_filter).getSubMenu().add(0, f.getId().intValue(), 0, f.getFlockName());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every submenu item except the filter parent and Home is handled, and the flock is taken
        // from the item title, not the item id.
        if (StringUtils.notEquals((String) item.getTitle(), getString(R.string.general_filter)) && item.getItemId() != android.R.id.home) {
            setFlockName(item.getTitle().toString());

            if (null != emChart.getData() && emChart.getData().getDataSetCount() > 0) {
                emChart.clearValues();
            }
            emChart.clear();
            createViewAndChart();
        }
        return super.onOptionsItemSelected(item);
    }

    private int[] getRandomColors(int count) {
        final int[] colors = new int[count];

        // A fresh Random on each call means slice colors change on every rebuild.
        Random random = new Random();

        for (int i = 0; i < count; i++) {
            // Generate a random color with alpha 180 for transparency
            colors[i] = Color.argb(180, random.nextInt(256), random.nextInt(256), random.nextInt(256));
        }
        return colors;
    }
}
