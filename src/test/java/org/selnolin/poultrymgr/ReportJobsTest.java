/*
 * Robolectric tests that open each report screen, change its flock and period filters, and compare
 * what the screen and its exported PDF show against rows seeded straight into the database. setUp
 * finishes the first launch and records today and a date a year back, then seed() writes two
 * flocks with their feedings, egg rows, sales, expenses and health records. openReport walks from
 * the home drawer to a report card, and startNext builds whichever activity the previous screen
 * started. choosePeriod and chooseFlock drive the filters and idle the main looper so the screen
 * reloads. The chart, rows and text helpers turn what is on screen into strings, and the export
 * helpers follow the started intents to the PDF file and read its text with PDFBox.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.datepicker.DateSelector;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.navigation.NavigationView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.selnolin.poultrymgr.activity.HomeActivity;
import org.selnolin.poultrymgr.activity.reports.EggMovementReportActivity;
import org.selnolin.poultrymgr.activity.reports.FeedingReportActivity;
import org.selnolin.poultrymgr.activity.reports.FinancialReportActivity;
import org.selnolin.poultrymgr.activity.reports.HealthReportActivity;
import org.selnolin.poultrymgr.activity.reports.StockBookReportActivity;
import org.selnolin.poultrymgr.activity.reports.pdf.PDFCustomViewerActivity;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.Expense;
import org.selnolin.poultrymgr.database.FeedTrans;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.database.Medication;
import org.selnolin.poultrymgr.database.Sale;
import org.selnolin.poultrymgr.database.Vaccination;
import org.selnolin.poultrymgr.utils.DateUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The report screens, opened from the report cards, show the figures of the rows in the
 * database for the chosen period and flock, and export them to a PDF that is then opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportJobsTest {

    /**
     * The application, taken once the first-launch screen's button has been tapped; every DAO used
     * to seed or look up rows comes from it.
     */
    private PoultryManagerApplication app;
    /**
     * Dates in the long form that getFormattedDateAsLong gives and the seeded rows carry. lastYear
     * puts rows outside this month and last month, but inside All Time and Last Year.
     */
    private long today;
    private long lastYear;

    @Before
    public void setUp() throws Exception {
        TestSupport.firstLaunch().findViewById(R.id.lets_go).performClick();
        app = TestSupport.app();
        // Other dates in the document show this form: 5 September 2024 is stored as 20240905.
        today = DateUtils.getFormattedDateAsLong(new Date());
        lastYear = DateUtils.getFormattedDateAsLong(new DateTime().minusYears(1).toDate());
        seed();
    }

    /** Two flocks with feedings, egg movements, sales, expenses and health records. */
    private void seed() {
        // Each item goes under an existing category key and returns its new id, which the rows
        // below refer to.
        long breed = item("Sussex", "bird_breeds");
        long layer = item("Layer Mash", "feeds");
        long grower = item("Grower Pellets", "feeds");
        long starter = item("Starter Crumbs", "feeds");
        long eggs = item("Tray of Eggs", "eggs");
        long drug = item("Amprolium", "medications");
        long vaccine = item("Gumboro Vaccine", "vaccines");

        // Hill Flock is acquired a year back with 45 birds and Barn Flock today with 30. The
        // health rows show these same 45 and 30.
        long hill = app.getFlockHeaderDao().insert(new FlockHeader(null, "Hill Flock", breed, "", lastYear, 45, "", false, 0, null));
        long barn = app.getFlockHeaderDao().insert(new FlockHeader(null, "Barn Flock", breed, "", today, 30, "", false, 0, null));
        // The three counts after the flock id and date become the stacked bars: Hill [0, 40, 5]
        // and Barn [30, 0, 0]. The stock book's bird totals are therefore 30 40 5, and 75 in all.
        app.getFlockDetailDao().insert(new FlockDetail(null, hill, lastYear, null, 0, 40, 5, null, false, 0, 0));
        app.getFlockDetailDao().insert(new FlockDetail(null, barn, today, null, 30, 0, 0, null, false, 0, 0));

        // Feed used: Layer Mash 12.5 and Grower Pellets 7 today, and Starter Crumbs 100 a year
        // back, which is 119.5 in all. Hill Flock's share is 12.5 + 100 = 112.5.
        app.getFeedTransDao().insert(new FeedTrans(null, today, layer, hill, 12.5, null));
        app.getFeedTransDao().insert(new FeedTrans(null, today, grower, barn, 7, null));
        app.getFeedTransDao().insert(new FeedTrans(null, lastYear, starter, hill, 100, null));
        long feedsCategory = category("feeds");
        // Feed bought: 50 kg of Layer Mash today for 2500 and 150 kg of Starter Crumbs a year back
        // for 6000. The feed left is then 50 − 12.5 = 37.5, 150 − 100 = 50 and 0 − 7 = −7, with
        // totals 200.0 bought, 119.5 used and 80.5 left.
        app.getExpenseDao().insert(new Expense(null, hill, today, 2500, feedsCategory, layer, 50, "kg", 0L, 0L, "", "", null, null, null));
        app.getExpenseDao().insert(new Expense(null, hill, lastYear, 6000, feedsCategory, starter, 150, "kg", 0L, 0L, "", "", null, null, null));

        // Egg rows give total, good and spoilt counts. The three collections make 90 collected,
        // and the −4 row (−3 good, −1 spoilt) marked Broken is a reduction. Good eggs end at 28 +
        // 10 + 48 − 3 − 24 − 20 + 12 = 51, and spoilt at 2 + 2 − 1 = 3.
        app.getEggCollectionDao().insert(new EggCollection(null, today, 30, 28, 2, null, null, hill, 0, 0));
        app.getEggCollectionDao().insert(new EggCollection(null, today, 10, 10, 0, null, null, barn, 0, 0));
        app.getEggCollectionDao().insert(new EggCollection(null, lastYear, 50, 48, 2, null, null, hill, 0, 0));
        app.getEggCollectionDao().insert(new EggCollection(null, today, -4, -3, -1, "Broken", null, hill, 0, 0));
        // An egg sale and an egg purchase also write the egg movement they make, as the sale and
        // expense screens do.
        long sale = app.getSaleDao().insert(new Sale(null, hill, today, 600, eggs, 24, "", 0L, 0L, "", "", null));
        // The egg row carries the sale's id in its sale link. Together the two Sold rows make 24 +
        // 20 = 44 in the reductions chart, and the two sales give income of 600 + 500 = 1,100.
        app.getEggCollectionDao().insert(new EggCollection(null, today, -24, -24, 0, "Sold", null, hill, sale, 0));
        sale = app.getSaleDao().insert(new Sale(null, hill, lastYear, 500, eggs, 20, "", 0L, 0L, "", "", null));
        app.getEggCollectionDao().insert(new EggCollection(null, lastYear, -20, -20, 0, "Sold", null, hill, sale, 0));
        // The 300 egg purchase belongs to Barn Flock, so Barn's expenses are 300 and its good eggs
        // 10 + 12 = 22. The Bought row below carries this expense's id.
        long expense = app.getExpenseDao().insert(new Expense(null, barn, today, 300, category("eggs"), eggs, 12, "", 0L, 0L, "", "", null, null, null));
        app.getEggCollectionDao().insert(new EggCollection(null, today, 12, 12, 0, "Bought", null, barn, 0, expense));

        // One medication today for Hill Flock and two vaccinations: Barn today and Hill a year
        // back. The bird counts 0, 40, 5 and 30, 0, 0 match each flock's detail row.
        app.getMedicationDao().insert(new Medication(null, today, drug, hill, true, 0, 40, 5, null));
        app.getVaccinationDao().insert(new Vaccination(null, today, vaccine, barn, true, 30, 0, 0, null));
        app.getVaccinationDao().insert(new Vaccination(null, lastYear, vaccine, hill, true, 0, 40, 5, null));
    }

    private long category(String key) {
        // Finds the category with this key. limit(1) stops unique() from throwing when several
        // rows match. unique() gives null when nothing matches, so a key with no category fails
        // here with a NullPointerException.
        return app.getItemCategoryDao().queryBuilder().where(ItemCategoryDao.Properties.Key.eq(key)).limit(1).unique().getId();
    }

    private long item(String name, String categoryKey) {
        return app.getItemDao().insert(new Item(null, name, category(categoryKey), true, true, true));
    }

    // Steps of the user

    /** Opens the reports destination from the drawer of the home screen and taps a card. */
    private Activity openReport(int cardId) throws Exception {
        // A fresh home screen is built for each report, separate from the first-launch screen used
        // in setUp.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Selects the reports entry as a tap in the drawer would. Idling the main looper lets the
        // navigation finish before the fragment lookup.
        drawer.getMenu().performIdentifierAction(R.id.nav_reports, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The nav host's primary navigation fragment is its current destination, here the reports
        // screen whose card gets clicked.
        Fragment reports = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        reports.requireView().findViewById(cardId).performClick();
        return startNext(home);
    }

    /** Starts the screen that the given one asked for. */
    private Activity startNext(Activity from) throws Exception {
        // getNextStartedActivity takes the next intent off Robolectric's record of started
        // activities, so repeated calls move through them in turn. When nothing was started it
        // returns null, and the next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component. The intent itself is passed on, so the new
        // screen gets every extra the caller put in it.
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Taps the period label and picks a period from the popup menu. */
    private void choosePeriod(Activity report, int itemId) {
        // The click shows a popup, which Robolectric records as the application's latest popup
        // window.
        report.findViewById(R.id.frequency_menu).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The period items sit in a ListView somewhere under the popup's content view, so findList
        // searches the view tree for it.
        ListView list = findList(popup.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by menu id, not by position. If no item has the id, nothing is
            // clicked and the period stays as it was.
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // Runs the work that the choice posted to the main looper before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView found at or under the view, or null when
     * there is none.
     */
    private ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks a flock (or the entire farm) in the action bar's filter menu. */
    private void chooseFlock(Activity report, String title) {
        // The report's action bar is found by the AppCompat action_bar id. Its filter item holds
        // the flock choices as a submenu.
        Toolbar bar = report.findViewById(androidx.appcompat.R.id.action_bar);
        SubMenu flocks = bar.getMenu().findItem(R.id.action_filter).getSubMenu();
        for (int i = 0; i < flocks.size(); i++) {
            // Titles must match exactly. If none does, no flock is chosen and the filter stays as
            // it was.
            if (title.equals(flocks.getItem(i).getTitle().toString())) {
                flocks.performIdentifierAction(flocks.getItem(i).getItemId(), 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean exportEnabled(Activity report) {
        return report.findViewById(R.id.btn_export_to_pdf).isEnabled();
    }

    /** A chart's first data set as "label: [entry=value, ...]"; a stacked bar as "name=[a, b, c]". */
    private String chart(Activity activity, int id) {
        // data is null when the screen gave the chart nothing to show; that case reads as "none".
        ChartData<?> data = ((Chart<?>) activity.findViewById(id)).getData();
        if (data == null) {
            return "none";
        }
        // Only the first data set is described.
        DataSet<?> set = data.getSet(0);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            // Pie entries carry their own label. Stacked bars keep their name in the entry's data
            // and their parts in getYVals, so Hill Flock's bar reads Hill Flock=[0.0, 40.0, 5.0].
            // Any other entry prints its data and its y value.
            if (entry instanceof PieEntry) {
                entries.add(((PieEntry) entry).getLabel() + "=" + ((PieEntry) entry).getValue());
            } else if (entry instanceof BarEntry && ((BarEntry) entry).getYVals() != null) {
                entries.add(entry.getData() + "=" + Arrays.toString(((BarEntry) entry).getYVals()));
            } else {
                entries.add(entry.getData() + "=" + entry.getY());
            }
        }
        // The set's label comes first: a null label reads "null" and an empty one leaves only ":
        // ".
        return set.getLabel() + ": " + entries;
    }

    /** The rows of a health list as "flock (item) birds". */
    private List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh by the adapter with no recycled view, so it shows that
            // position's data whether or not the list has been laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.item_type)).getText() + " "
                    + ((TextView) row.findViewById(R.id.quantity)).getText());
        }
        return rows;
    }

    private String ui(Date date) {
        return DateUtils.getFormattedDate(date);
    }

    /**
     * The label for an open-ended period, as "(Until " followed by today's UI date and ")".
     */
    private String until() {
        return "(Until " + ui(new Date()) + ")";
    }

    @Test
    public void stockBookShowsBirdsEggsAndFeedsInHand() throws Exception {
        // The stock book opens on All Time, labelled only up to today.
        Activity report = openReport(R.id.inventory_card);
        assertEquals("All Time: " + until(), text(report, R.id.tv_period));
        assertEquals("null: [Hill Flock=[0.0, 40.0, 5.0], Barn Flock=[30.0, 0.0, 0.0]]", chart(report, R.id.flock_chart));
        // A pie of the 51 good and 3 spoilt eggs traced in seed().
        assertEquals(": [Good Eggs=51.0, Spoilt Eggs=3.0]", chart(report, R.id.egg_chart));
        assertEquals("Feeds: [Layer Mash=37.5, Grower Pellets=-7.0, Starter Crumbs=50.0]", chart(report, R.id.feeds_chart));

        chooseFlock(report, "Barn Flock");
        assertEquals("null: [Barn Flock=[30.0, 0.0, 0.0]]", chart(report, R.id.flock_chart));
        // Barn Flock has its 10 collected plus 12 bought, giving 22 good eggs and no spoilt ones.
        assertEquals(": [Good Eggs=22.0, Spoilt Eggs=0.0]", chart(report, R.id.egg_chart));
        // A lone feed gets an empty bar beside it.
        assertEquals("Feeds: [Grower Pellets=-7.0, =0.0]", chart(report, R.id.feeds_chart));

        choosePeriod(report, R.id.report_last_month);
        // Last month holds no egg rows, so the egg pie shows a single placeholder slice of 1.0
        // labelled "No Data available", and the feeds chart gets no data at all.
        assertEquals("No Data available: [=1.0]", chart(report, R.id.egg_chart));
        assertEquals("none", chart(report, R.id.feeds_chart));
        // The birds still on hand can be exported.
        assertTrue(exportEnabled(report));
    }

    @Test
    public void financialShowsIncomeExpensesAndBalances() throws Exception {
        Activity report = openReport(R.id.finance_card);
        // All time starts at the first date with money in or out.
        assertEquals("All Time: (" + ui(DateUtils.parseDBToDate(lastYear)) + " - " + ui(new Date()) + ")", text(report, R.id.tv_period));
        // The income entries are the two sales: 500 from a year back, then 600 from today.
        assertEquals("Income: [null=500.0, null=600.0]", chart(report, R.id.financialChart));
        // All Time: opening 0, income 500 + 600 = 1,100, expenses 2,500 + 6,000 + 300 = 8,800, net
        // −7,700 and closing −7,700.
        assertEquals("0.00 1,100.00 8,800.00 -7,700.00 -7,700.00", figures(report));

        choosePeriod(report, R.id.report_this_month);
        assertEquals("This Month: (" + ui(new DateTime().withDayOfMonth(1).toDate()) + " - " + ui(new Date()) + ")", text(report, R.id.tv_period));
        // This month, the year-old sale and feed purchase become the opening balance, 500 − 6,000
        // = −5,500. Then 600 comes in and 2,500 + 300 = 2,800 goes out, for a net of −2,200 and a
        // closing balance of −7,700.
        assertEquals("-5,500.00 600.00 2,800.00 -2,200.00 -7,700.00", figures(report));

        // The opening balance is the chosen flock's own: Barn Flock had nothing before.
        chooseFlock(report, "Barn Flock");
        assertEquals("0.00 0.00 300.00 -300.00 -300.00", figures(report));

        choosePeriod(report, R.id.report_last_month);
        // Barn Flock had no money in or out last month, so every figure is zero, the chart has no
        // data and export stays off.
        assertEquals("0.00 0.00 0.00 0.00 0.00", figures(report));
        assertEquals("none", chart(report, R.id.financialChart));
        assertFalse(exportEnabled(report));
    }

    /** Opening balance, income, expenses, net income and closing balance as shown. */
    private String figures(Activity report) {
        return text(report, R.id.opening_balance) + " " + text(report, R.id.income) + " " + text(report, R.id.expenses)
                + " " + text(report, R.id.net_income) + " " + text(report, R.id.closing_balance);
    }

    @Test
    public void feedingShowsQuantitiesByTypeAndFlock() throws Exception {
        Activity report = openReport(R.id.feeding_card);
        // By type the amounts are 7, 12.5 and 100. By flock, Barn has 7 and Hill 12.5 + 100 =
        // 112.5, which makes 119.5 used.
        assertEquals("By Feed Type: [Grower Pellets=7.0, Layer Mash=12.5, Starter Crumbs=100.0]", chart(report, R.id.by_feed_type_chart));
        assertEquals("By Flock: [Barn Flock=7.0, Hill Flock=112.5]", chart(report, R.id.by_flock_chart));
        assertEquals("119.5", text(report, R.id.total_used));

        chooseFlock(report, "Hill Flock");
        assertEquals("By Feed Type: [Layer Mash=12.5, Starter Crumbs=100.0]", chart(report, R.id.by_feed_type_chart));
        assertEquals("112.5", text(report, R.id.total_used));
        // With a single flock chosen, the by-flock card is hidden.
        assertFalse(shown(report, R.id.by_flock_card));

        choosePeriod(report, R.id.report_last_year);
        DateTime year = new DateTime().minusYears(1);
        // Last Year runs from the first to the last day of the previous calendar year, taken from
        // Joda's day-of-year bounds.
        assertEquals("Last Year: (" + ui(year.dayOfYear().withMinimumValue().toDate()) + " - "
                + ui(year.dayOfYear().withMaximumValue().toDate()) + ")", text(report, R.id.tv_period));
        // Only the Starter Crumbs feeding, dated a year back, falls in that year for Hill Flock.
        assertEquals("By Feed Type: [Starter Crumbs=100.0]", chart(report, R.id.by_feed_type_chart));

        choosePeriod(report, R.id.report_last_month);
        // An empty period gives the placeholder slice and a total of 0.0, and export is turned
        // off.
        assertEquals("No Feeding: [=1.0]", chart(report, R.id.by_feed_type_chart));
        assertEquals("0.0", text(report, R.id.total_used));
        assertFalse(exportEnabled(report));
    }

    @Test
    public void healthListsMedicationsAndVaccinations() throws Exception {
        Activity report = openReport(R.id.health_card);
        // The lists load in the background.
        TestSupport.settle(1000);
        // The medication row shows Hill Flock's 45 birds. The vaccinations list Barn today and
        // Hill a year back.
        assertEquals(Arrays.asList("Flock: Hill Flock (Amprolium) 45"), rows(report, R.id.list_medications));
        assertEquals(Arrays.asList("Flock: Barn Flock (Gumboro Vaccine) 30", "Flock: Hill Flock (Gumboro Vaccine) 45"),
                rows(report, R.id.list_vaccinations));

        chooseFlock(report, "Barn Flock");
        TestSupport.settle(1000);
        // Barn Flock has no medication, so the list is empty and its empty view is shown. Export
        // stays on because Barn still has a vaccination.
        assertEquals(0, rows(report, R.id.list_medications).size());
        assertEquals("No Medications available", text(report, R.id.no_medications_view));
        assertTrue(shown(report, R.id.no_medications_view));
        assertEquals(Arrays.asList("Flock: Barn Flock (Gumboro Vaccine) 30"), rows(report, R.id.list_vaccinations));
        assertTrue(exportEnabled(report));

        choosePeriod(report, R.id.report_last_month);
        TestSupport.settle(1000);
        // Barn had no vaccination last month, so both lists are empty and export is turned off.
        assertEquals(0, rows(report, R.id.list_vaccinations).size());
        assertTrue(shown(report, R.id.no_vaccinations_view));
        assertFalse(exportEnabled(report));
    }

    @Test
    public void eggMovementShowsInwardAndOutwardEggs() throws Exception {
        Activity report = openReport(R.id.egg_movement_card);
        // 90 collected and 12 bought; the egg rows that a sale or purchase writes are not counted
        // twice.
        assertEquals("90|88%", text(report, R.id.collected));
        // 90 of the 102 incoming eggs is about 88.2%, and 12 of 102 about 11.8%; the screen shows
        // 88% and 11%.
        assertEquals("12|11%", text(report, R.id.bought));
        // Sold adds the linked rows, 24 + 20 = 44. Broken is the −4 row, shown as a positive 4.
        assertEquals("Eggs Reductions: [Sold=44.0, Broken=4.0]", chart(report, R.id.reductions_chart));

        chooseFlock(report, "Hill Flock");
        // Hill Flock collected 30 + 50 = 80 and bought none. All the reductions are Hill's, so the
        // chart is unchanged.
        assertEquals("80|100%", text(report, R.id.collected));
        assertEquals("0| 0%", text(report, R.id.bought));
        assertEquals("Eggs Reductions: [Sold=44.0, Broken=4.0]", chart(report, R.id.reductions_chart));

        choosePeriod(report, R.id.report_last_month);
        assertEquals("0| 0%", text(report, R.id.collected));
        assertEquals("No Reductions: [=1.0]", chart(report, R.id.reductions_chart));
        assertFalse(exportEnabled(report));
    }

    /** Taps "Export to PDF" and starts the PDF screen it asks for; returns that screen. */
    private Activity export(Activity report) throws Exception {
        // Export must be enabled. The screen it starts is the PDF screen, which startNext builds
        // from the recorded intent.
        assertTrue(exportEnabled(report));
        report.findViewById(R.id.btn_export_to_pdf).performClick();
        return startNext(report);
    }

    /** The text of the PDF that the PDF screen opened in the in-app viewer. */
    private String pdfShownInViewer(Activity pdf) throws Exception {
        // The PDF screen finishes once it has started something. Here that must be the in-app
        // viewer, which gets the file's Uri as the pdfFileUri extra.
        assertTrue(pdf.isFinishing());
        Intent viewer = shadowOf(pdf).getNextStartedActivity();
        assertEquals(PDFCustomViewerActivity.class.getName(), viewer.getComponent().getClassName());
        return pdfText(viewer.getParcelableExtra("pdfFileUri"));
    }

    private String pdfText(Uri uri) throws Exception {
        // PDFBox loads the file from the Uri's path and strips its text; try-with-resources closes
        // the document afterwards.
        try (PDDocument document = PDDocument.load(new File(uri.getPath()))) {
            return new PDFTextStripper().getText(document);
        }
    }

    /**
     * Checks that each expected piece appears somewhere in the text, and puts the whole text in
     * the failure message.
     */
    private void assertHolds(String text, String... lines) {
        for (String line : lines) {
            assertTrue(line + " missing in:\n" + text, text.contains(line));
        }
    }

    @Test
    public void exportWritesThePdfOfEachReportAndOpensIt() throws Exception {
        String now = ui(new Date());
        // The report screens here are built directly, without the home screen. With no flock or
        // period chosen, they cover the entire farm and All Time.
        Activity report = Robolectric.buildActivity(StockBookReportActivity.class).setup().get();
        Activity pdf = export(report);
        // A PDF app on the device gets the file.
        Intent view = shadowOf(pdf).getNextStartedActivity();
        // Resolution checks are off at this point, so the ACTION_VIEW intent is simply recorded
        // and the PDF is read from its data Uri.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(pdf.isFinishing());
        // The stock book PDF should show Barn Flock's row 30 0 0 30 and bird totals 30 40 5 75. It
        // should show egg totals 51 + 3 = 54, Layer Mash bought 50.0, used 12.5, left 37.5, and
        // feed totals 200.0 119.5 80.5.
        assertHolds(pdfText(view.getData()), "Stock Book", "Flock: Entire Farm", "All Time: (Until " + now + ")",
                "Barn Flock " + now + " Sussex 30 0 0 30", "Totals 30 40 5 75", "Totals 51 3 54",
                "Layer Mash 50.0 12.5 37.5", "Totals 200.0 119.5 80.5");

        // Without a PDF app the in-app viewer shows it.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes Robolectric reject any started intent that no installed
        // activity resolves. So the ACTION_VIEW has no handler for this export or the ones after
        // it.
        report = Robolectric.buildActivity(FinancialReportActivity.class).setup().get();
        choosePeriod(report, R.id.report_this_month);
        pdf = export(report);
        String first = ui(new DateTime().withDayOfMonth(1).toDate());
        // This month's financial PDF starts with a first row carrying the −5,500 opening balance.
        // It then lists the feed purchase as −2,500 and the egg sale as 600, and closes at −7,700.
        assertHolds(pdfShownInViewer(pdf), "Financial Performance", "This Month: (" + first + " - " + now + ")",
                "1 " + first + " Opening Balance 5,500.00 -5,500.00", "Purchase of Layer Mash -2,500.00",
                "Sale of Tray of Eggs 600.00", "Closing Balance -7,700.00");

        report = Robolectric.buildActivity(FeedingReportActivity.class).setup().get();
        chooseFlock(report, "Hill Flock");
        // The feeding PDF for Hill Flock lists Starter Crumbs under the previous year's number,
        // with a total of 12.5 + 100 = 112.50.
        assertHolds(pdfShownInViewer(export(report)), "Feeding", "Flock: Hill Flock", "All Time: (Until " + now + ")",
                "Starter Crumbs " + new DateTime().minusYears(1).getYear() + " 100.00", "Totals 112.50");

        report = Robolectric.buildActivity(HealthReportActivity.class).setup().get();
        TestSupport.settle(1000);
        // The health PDF has today's medication row with 45 birds, a medication total of 45 and a
        // vaccination total of 30 + 45 = 75.
        assertHolds(pdfShownInViewer(export(report)), "Health Report", "Flock: Entire Farm",
                DateUtils.parseDBToUI(today, false) + " Amprolium 45", "Totals 45", "Totals 75");

        report = Robolectric.buildActivity(EggMovementReportActivity.class).setup().get();
        // The egg movement PDF pairs counts with money: collections at 0.00, the 12 bought at
        // 300.00, the 44 sold at 600 + 500 = 1,100.00, and Broken at −4.
        assertHolds(pdfShownInViewer(export(report)), "Egg Movement", "Collected 90 0.00", "Bought 12 300.00", "Sold 44 1,100.00",
                "Broken -4 0.00");
    }

    /** Picks a custom range in the date picker, which gives the UTC midnights of the days, and confirms it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void chooseRange(Activity report, long from, long to) throws Exception {
        // Choosing the custom range opens a MaterialDatePicker among the report's fragments.
        choosePeriod(report, R.id.report_custom_range);
        for (Fragment fragment : ((FragmentActivity) report).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MaterialDatePicker) {
                // dateSelector and confirmButton are private fields of the picker. Reflection
                // reaches them to set the range and press confirm as the user would.
                Field selector = MaterialDatePicker.class.getDeclaredField("dateSelector");
                selector.setAccessible(true);
                ((DateSelector) selector.get(fragment)).setSelection(new Pair<>(from, to));
                Field confirm = MaterialDatePicker.class.getDeclaredField("confirmButton");
                confirm.setAccessible(true);
                ((View) confirm.get(fragment)).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** West of UTC a custom range still covers the days picked. */
    @Test
    public void customRangeCoversThePickedDaysWestOfUtc() throws Exception {
        // Both Java's and Joda's default zones are saved and then switched. The finally block
        // restores them, so later tests in the same JVM run in their usual zone.
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
        try {
            // UTC midnight on 10 March 2024 is 19:00 on 9 March in New York. Read in the local
            // zone, each picked day would land a day early, yet the label must still read
            // 10/03/2024 - 20/03/2024.
            long from = new DateTime(2024, 3, 10, 0, 0, DateTimeZone.UTC).getMillis();
            long to = new DateTime(2024, 3, 20, 0, 0, DateTimeZone.UTC).getMillis();
            // Every report screen is checked the same way, and the simple class name in the
            // message names the one that fails.
            for (Class<? extends Activity> screen : Arrays.asList(EggMovementReportActivity.class, FeedingReportActivity.class,
                    FinancialReportActivity.class, HealthReportActivity.class, StockBookReportActivity.class)) {
                Activity report = Robolectric.buildActivity(screen).setup().get();
                chooseRange(report, from, to);
                assertEquals(screen.getSimpleName(), "Custom Range: (10/03/2024 - 20/03/2024)", text(report, R.id.tv_period));
            }
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    private long flock(String name) {
        return app.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(name)).unique().getId();
    }

    /** Each sale is a row of the financial PDF, even one like another. */
    @Test
    public void financialPdfListsEachOfTwoLikeSales() throws Exception {
        // Adds a second sale with the same flock, date, amount, item and quantity as today's egg
        // sale.
        long eggs = app.getItemDao().queryBuilder().where(ItemDao.Properties.ItemName.eq("Tray of Eggs")).unique().getId();
        long hill = flock("Hill Flock");
        app.getSaleDao().insert(new Sale(null, hill, today, 600, eggs, 24, "", 0L, 0L, "", "", null));
        shadowOf(app).checkActivities(true);
        Activity report = Robolectric.buildActivity(FinancialReportActivity.class).setup().get();
        choosePeriod(report, R.id.report_this_month);
        String pdf = pdfShownInViewer(export(report));
        // The row's text appears twice, so splitting on it gives three pieces, provided some text
        // follows the last copy; split drops trailing empty pieces.
        assertEquals(3, pdf.split("Sale of Tray of Eggs 600.00").length);
    }

    /** The stock book's feeds and eggs hold only the chosen period and flock, on screen and in the PDF. */
    @Test
    public void stockBookFeedsAndEggsKeepToPeriodAndFlock() throws Exception {
        long layer = app.getItemDao().queryBuilder().where(ItemDao.Properties.ItemName.eq("Layer Mash")).unique().getId();
        // Adds a year-old Layer Mash feeding for Hill Flock and one today for Barn Flock. The
        // Hill, this-month view must leave both out.
        app.getFeedTransDao().insert(new FeedTrans(null, lastYear, layer, flock("Hill Flock"), 5, null));
        app.getFeedTransDao().insert(new FeedTrans(null, today, layer, flock("Barn Flock"), 3, null));
        Activity report = Robolectric.buildActivity(StockBookReportActivity.class).setup().get();
        chooseFlock(report, "Hill Flock");
        choosePeriod(report, R.id.report_this_month);
        // Only Hill's 50 bought and 12.5 used this month count, leaving 37.5, and the lone feed
        // gets the empty bar beside it.
        assertEquals("Feeds: [Layer Mash=37.5, =0.0]", chart(report, R.id.feeds_chart));

        Activity pdf = export(report);
        String text = pdfText(shadowOf(pdf).getNextStartedActivity().getData());
        // Hill's egg totals this month: good 28 − 3 − 24 = 1 and spoilt 2 − 1 = 1, so 2 in all.
        assertHolds(text, "Layer Mash 50.0 12.5 37.5", "Totals 50.0 12.5 37.5", "Totals 1 1 2");
    }
}
