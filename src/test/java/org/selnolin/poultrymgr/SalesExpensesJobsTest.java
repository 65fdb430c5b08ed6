/*
 * Robolectric tests that drive a flock's sales-and-expenses screen and the sale and expense
 * editors it opens, then check the rows left in the database. setUp finishes the first launch and
 * seeds Flock A with 20 birds and one egg collection. Each test opens IncomeExpenseActivity for
 * that flock. Helpers click an add button or a list row, build the editor from the intent the
 * screen recorded, and answer its item, payment and party pickers. They type into fields and save,
 * and back() then hands a result to the screen so its lists reload. The assertions read sales,
 * expenses, ledger debits and credits, the egg and flock detail rows linked to them, and the
 * flock's bird count.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selnolin.poultrymgr.activity.ExpenseActivity;
import org.selnolin.poultrymgr.activity.FlockManageActivity;
import org.selnolin.poultrymgr.activity.HomeActivity;
import org.selnolin.poultrymgr.activity.IncomeExpenseActivity;
import org.selnolin.poultrymgr.activity.SaleActivity;
import org.selnolin.poultrymgr.activity.list.ItemActivity;
import org.selnolin.poultrymgr.activity.list.PartyActivity;
import org.selnolin.poultrymgr.adapter.base.IncomeExpenseAdapter;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.TransObl;
import org.selnolin.poultrymgr.database.TransOblDao;
import org.selnolin.poultrymgr.fragment.SaleExpenseListFragment;
import org.selnolin.poultrymgr.fragment.support.DatePickerFragment;
import org.selnolin.poultrymgr.model.IncomeExpenditure;
import org.selnolin.poultrymgr.utils.DateUtils;

import java.util.Date;
import java.util.List;

/**
 * Sales and expenses: the flock's income/expense screen, recording, editing and
 * deleting sales and expenses through their screens, and the egg, bird and ledger rows that follow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SalesExpensesJobsTest {

    /**
     * The application, taken once the first launch is finished; every DAO read in the tests comes
     * from it.
     */
    private PoultryManagerApplication app;
    /**
     * The flock that every screen opens on. insert fills in its id, which the intents and queries
     * then use.
     */
    private FlockHeader flock;

    /** A logged-in first launch with one flock of 20 layers and a collection of 28 good, 2 bad eggs. */
    @Before
    public void setUp() throws Exception {
        TestSupport.firstLaunch().findViewById(R.id.lets_go).performClick();
        app = TestSupport.app();
        // The same long date form that sales are stored in, as 20240905 for 5 September 2024.
        long today = DateUtils.getFormattedDateAsLong(new Date());
        flock = new FlockHeader(null, "Flock A", null, "Farm", today, 20, "", false, 0L, null);
        app.getFlockHeaderDao().insert(flock);
        // The single detail row gives the flock its 20 birds. After a sale of 5, getTotalHens
        // reads 15, so these birds count as hens.
        app.getFlockDetailDao().insert(new FlockDetail(null, flock.getId(), today, app.getString(R.string.general_bought),
                0, 20, 0, null, false, 0L, 0L));
        // 28 good eggs are the most an egg sale may take, as the refusal test checks.
        app.getEggCollectionDao().insert(new EggCollection(null, today, 30, 28, 2, null, null, flock.getId(), 0L, 0L));
    }

    // --- steps through the screens ---------------------------------------------------------

    private IncomeExpenseActivity openScreen(Intent intent) throws Exception {
        // The lists load in the background, so the screen is settled before it is used.
        IncomeExpenseActivity screen = Robolectric.buildActivity(IncomeExpenseActivity.class, intent).setup().get();
        TestSupport.settle(200);
        return screen;
    }

    private IncomeExpenseActivity openScreen() throws Exception {
        // Flock_Header carries the flock id, which the screen's title and both add buttons pass
        // on.
        return openScreen(new Intent(app, IncomeExpenseActivity.class).putExtra("Flock_Header", flock.getId()));
    }

    /** The list fragment of a tab: 0 sales, 1 expenses. */
    private static SaleExpenseListFragment tab(IncomeExpenseActivity screen, int position) {
        // Fragments are taken by their place in the fragment manager, so the sales tab must come
        // first and the expenses tab second.
        return (SaleExpenseListFragment) screen.getSupportFragmentManager().getFragments().get(position);
    }

    private static ListView list(IncomeExpenseActivity screen, int position) {
        return tab(screen, position).requireView().findViewById(R.id.list);
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Clicks a picker button and hands back what the picker returns under the given extra. */
    private static Intent pick(Activity activity, int button, String extra, String value) {
        // The click must start ItemActivity, or PartyActivity for the party extra. The picker's
        // answer goes back with result code 1 under the named extra. The picker's intent is
        // returned so callers can check the itemType or party_type it asked for.
        activity.findViewById(button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals((extra.equals("party") ? PartyActivity.class : ItemActivity.class).getName(),
                picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, 1, new Intent().putExtra(extra, value));
        return picker;
    }

    /** Starts the editor the list or its add button asked for. */
    private static <T extends Activity> T editor(IncomeExpenseActivity screen, Class<T> cls, Intent[] asked) {
        // The started intent goes into asked[0], a one-slot holder, so back() can later answer
        // that same request.
        asked[0] = shadowOf(screen).getNextStartedActivity();
        assertEquals(cls.getName(), asked[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, asked[0]).setup().get();
    }

    /** Closes the editor: hands its result to the list, which reloads. */
    private static void back(IncomeExpenseActivity screen, Intent asked) throws Exception {
        // The result is RESULT_CANCELED with no data, yet the screen still reloads its lists on
        // receiving it.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_CANCELED, null);
        TestSupport.settle(200);
    }

    private SaleActivity newSale(IncomeExpenseActivity screen, String item, Intent[] asked) {
        tab(screen, 0).requireView().findViewById(R.id.fab_add_item).performClick();
        SaleActivity sale = editor(screen, SaleActivity.class, asked);
        Intent picker = pick(sale, R.id.btn_add_sale_item, "selectedItem", item);
        // Sales ask the item picker for type 1 and the party picker for type 1. Expenses ask both
        // pickers for type 2.
        assertEquals(1, picker.getIntExtra("itemType", 0));
        pick(sale, R.id.btn_payment_method, "selectedItem", app.getString(R.string.header_cash));
        picker = pick(sale, R.id.btn_sold_to, "party", app.getString(R.string.default_customer));
        assertEquals(1, picker.getIntExtra("party_type", 0));
        type(sale, R.id.payment_status, app.getString(R.string.general_cleared));
        type(sale, R.id.sale_description, "Market day");
        return sale;
    }

    private ExpenseActivity newExpense(IncomeExpenseActivity screen, String item, Intent[] asked) {
        tab(screen, 1).requireView().findViewById(R.id.fab_add_item).performClick();
        ExpenseActivity expense = editor(screen, ExpenseActivity.class, asked);
        Intent picker = pick(expense, R.id.btn_add_item, "selectedItem", item);
        assertEquals(2, picker.getIntExtra("itemType", 0));
        pick(expense, R.id.btn_payment_method, "selectedItem", app.getString(R.string.header_cash));
        picker = pick(expense, R.id.select_vendor, "party", app.getString(R.string.default_vendor));
        assertEquals(2, picker.getIntExtra("party_type", 0));
        type(expense, R.id.payment_status, app.getString(R.string.general_cleared));
        type(expense, R.id.expense_description, "Restock");
        return expense;
    }

    /** Records an egg sale of 10 good eggs for 50 and a sale of 5 layers for 100. */
    private void recordTwoSales(IncomeExpenseActivity screen) throws Exception {
        // One holder is reused: each new editor overwrites asked[0] before back() reads it.
        Intent[] asked = new Intent[1];
        SaleActivity sale = newSale(screen, app.getString(R.string.general_eggs), asked);
        // Egg sales take a count of good eggs; bird sales take a number of items.
        type(sale, R.id.number_of_good_eggs, "10");
        type(sale, R.id.sale_amount, "50");
        sale.findViewById(R.id.btn_save).performClick();
        assertTrue(sale.isFinishing());
        back(screen, asked[0]);

        sale = newSale(screen, app.getString(R.string.layer), asked);
        type(sale, R.id.num_of_items, "5");
        type(sale, R.id.sale_amount, "100");
        sale.findViewById(R.id.btn_save).performClick();
        assertTrue(sale.isFinishing());
        back(screen, asked[0]);
    }

    /** Records a purchase of 12 good eggs for 30 plus 5 other costs and of 10 chicks for 200. */
    private void recordTwoExpenses(IncomeExpenseActivity screen) throws Exception {
        Intent[] asked = new Intent[1];
        ExpenseActivity expense = newExpense(screen, app.getString(R.string.general_eggs), asked);
        type(expense, R.id.number_of_good_eggs, "12");
        type(expense, R.id.expense_amount, "30");
        // Other costs are typed after the optionals header is tapped. The 5 of other costs makes
        // this expense's ledger credit 30 + 5 = 35.
        expense.findViewById(R.id.optionals_header).performClick();
        type(expense, R.id.expense_other_costs, "5");
        type(expense, R.id.oc_expense_description, "Transport");
        expense.findViewById(R.id.btn_save).performClick();
        assertTrue(expense.isFinishing());
        back(screen, asked[0]);

        expense = newExpense(screen, app.getString(R.string.chick), asked);
        type(expense, R.id.num_of_items, "10");
        type(expense, R.id.item_units, "Birds");
        type(expense, R.id.expense_amount, "200");
        expense.findViewById(R.id.btn_save).performClick();
        assertTrue(expense.isFinishing());
        back(screen, asked[0]);
    }

    private int flockBirds() {
        // The flock header's stored bird count, which sales and purchases of birds change.
        return app.getFlockHeaderDao().load(flock.getId()).getFlockNumOfBirds();
    }

    private List<FlockDetail> detailsLinkedToSale(long saleId) {
        // Flock detail rows whose linked sale is the given id. A bird sale writes one such row.
        return app.getFlockDetailDao().queryBuilder().where(FlockDetailDao.Properties.LinkedSale.eq(saleId)).list();
    }

    private TransObl ledger(long ref, boolean debit) {
        for (TransObl obl : app.getTransOblDao().loadAll()) {
            // Scans every ledger row for this reference that has a debit (written by sales) or a
            // credit (written by expenses). Returns the first match, or null when there is none.
            if (obl.getTransRef() == ref && (debit ? obl.getDebit() : obl.getCredit()) != null) return obl;
        }
        return null;
    }

    /** Answers yes in the confirmation dialog. */
    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles with no wait so the confirmed action's work on the main looper runs before the
        // caller checks.
        TestSupport.settle(0);
    }

    private static void assertToast(String message) {
        // Warnings begin with a warning-sign prefix, while the flock errors checked later begin
        // with a cross.
        assertEquals("\u26A0 " + message, ShadowToast.getTextOfLatestToast());
    }

    // --- jobs ------------------------------------------------------------------------------

    @Test
    public void flockManageButtonsOpenTheFlocksSalesAndExpensesTabs() throws Exception {
        FlockManageActivity manage = Robolectric.buildActivity(FlockManageActivity.class,
                new Intent(app, FlockManageActivity.class).putExtra("Flock_Header", flock.getId())).setup().get();

        // The sales button opens the screen on tab 0, with the flock's name in the title.
        manage.findViewById(R.id.flock_sales).performClick();
        IncomeExpenseActivity screen = openScreen(shadowOf(manage).getNextStartedActivity());
        assertEquals(0, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Sales & Expenses (Flock A)", screen.getSupportActionBar().getTitle());
        TestSupport.screenshot(screen, "income_expense.png");

        // The filter's first choice widens the screen to the entire farm.
        Menu menu = new MenuBuilder(screen);
        // The options menu is built onto a MenuBuilder directly, so its filter submenu can be
        // reached without a toolbar.
        screen.onCreateOptionsMenu(menu);
        MenuItem entireFarm = menu.findItem(R.id.action_filter).getSubMenu().getItem(0);
        screen.onOptionsItemSelected(entireFarm);
        assertEquals("Sales & Expenses (Entire Farm)", screen.getSupportActionBar().getTitle());

        // The expenses button opens the same screen on tab 1.
        manage.findViewById(R.id.flock_expenses).performClick();
        screen = openScreen(shadowOf(manage).getNextStartedActivity());
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aTurnedScreenKeepsItsFlockAndItsOpenDatePicker() throws Exception {
        ActivityController<IncomeExpenseActivity> screen = Robolectric.buildActivity(IncomeExpenseActivity.class,
                new Intent(app, IncomeExpenseActivity.class).putExtra("Flock_Header", flock.getId())).setup();
        TestSupport.settle(200);
        // recreate() runs the rebuild of a configuration change. The flock id must survive it,
        // since both add buttons pass it on as Flock_Header.
        screen.recreate();
        TestSupport.settle(200);
        tab(screen.get(), 0).requireView().findViewById(R.id.fab_add_item).performClick();
        Intent asked = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(flock.getId().longValue(), asked.getLongExtra("Flock_Header", -1));
        tab(screen.get(), 1).requireView().findViewById(R.id.fab_add_item).performClick();
        assertEquals(flock.getId().longValue(), shadowOf(screen.get()).getNextStartedActivity().getLongExtra("Flock_Header", -1));

        // The sale editor is built from the intent the sales tab's add button recorded.
        ActivityController<SaleActivity> sale = Robolectric.buildActivity(SaleActivity.class, asked).setup();
        sale.get().findViewById(R.id.input_date).performClick();
        TestSupport.settle(0);
        // The open date picker is recreated with the activity and found again by its datePicker
        // tag.
        sale.recreate();
        ((DatePickerFragment) sale.get().getSupportFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, 2024, 8, 5);
        // onDateSet takes a zero-based month, so 2024, 8, 5 is 5 September 2024, which the field
        // shows as the UI form of 20240905.
        assertEquals(DateUtils.parseDBToUI(20240905L, false),
                ((TextView) sale.get().findViewById(R.id.input_date)).getText().toString());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void aSaleDatedInSeptemberOnABritishDeviceKeepsItsDate() throws Exception {
        // Under the en-rGB locale, the date field shows the British short month "Sept". Saving
        // still has to store 5 September.
        IncomeExpenseActivity screen = openScreen();
        Intent[] asked = new Intent[1];
        SaleActivity sale = newSale(screen, app.getString(R.string.general_eggs), asked);
        type(sale, R.id.number_of_good_eggs, "10");
        type(sale, R.id.sale_amount, "50");
        sale.findViewById(R.id.input_date).performClick();
        TestSupport.settle(0);
        ((DatePickerFragment) sale.getSupportFragmentManager().findFragmentByTag("datePicker"))
                .onDateSet(null, 2024, 8, 5);
        assertEquals("05-Sept-2024", ((TextView) sale.findViewById(R.id.input_date)).getText().toString());
        sale.findViewById(R.id.btn_save).performClick();
        assertTrue(sale.isFinishing());

        // The stored date is the long 20240905.
        assertEquals(20240905L, app.getSaleDao().loadAll().get(0).getSaleDate());
    }

    @Test
    public void twoSalesWriteSaleDebitNegativeEggRowAndBirdReduction() throws Exception {
        IncomeExpenseActivity screen = openScreen();
        recordTwoSales(screen);

        // Both sales are listed. The first sale loaded is taken to be the egg sale and the second
        // the bird sale.
        assertEquals(2, list(screen, 0).getAdapter().getCount());
        long eggSale = app.getSaleDao().loadAll().get(0).getId();
        long birdSale = app.getSaleDao().loadAll().get(1).getId();
        // Each sale writes a ledger debit equal to its amount, 50 and 100.
        assertEquals(50.0, ledger(eggSale, true).getDebit(), 0.001);
        assertEquals(100.0, ledger(birdSale, true).getDebit(), 0.001);

        EggCollection eggs = app.getEggCollectionDao().queryBuilder()
                .where(EggCollectionDao.Properties.LinkedSale.eq(eggSale)).unique();
        // The egg sale's linked collection row takes the 10 eggs away as −10 good and −10 total.
        assertEquals(-10, eggs.getGoodEggs());
        assertEquals(-10, eggs.getTotalCollected());

        List<FlockDetail> sold = detailsLinkedToSale(birdSale);
        assertEquals(1, sold.size());
        // The bird sale writes one linked detail row of −5 hens. Both the counted hens and the
        // header's count drop from 20 to 15.
        assertEquals(-5, sold.get(0).getHenNum());
        assertEquals(15, flock.getTotalHens(app.getDatabase()));
        assertEquals(15, flockBirds());
    }

    @Test
    public void twoExpensesWriteCreditPositiveEggRowAndBoughtBirds() throws Exception {
        IncomeExpenseActivity screen = openScreen();
        recordTwoExpenses(screen);

        assertEquals(2, list(screen, 1).getAdapter().getCount());
        long eggExpense = app.getExpenseDao().loadAll().get(0).getId();
        long birdExpense = app.getExpenseDao().loadAll().get(1).getId();
        // The egg purchase's credit includes its other cost, 30 + 5 = 35; the chicks' credit is
        // 200.
        assertEquals(35.0, ledger(eggExpense, false).getCredit(), 0.001);
        assertEquals(200.0, ledger(birdExpense, false).getCredit(), 0.001);

        EggCollection eggs = app.getEggCollectionDao().queryBuilder()
                .where(EggCollectionDao.Properties.LinkedExpense.eq(eggExpense)).unique();
        assertEquals(12, eggs.getGoodEggs());

        FlockDetail bought = app.getFlockDetailDao().queryBuilder()
                .where(FlockDetailDao.Properties.LinkedExpense.eq(birdExpense)).unique();
        // The 10 bought birds land in a linked detail row as chicks, raising the flock from 20 to
        // 30.
        assertEquals(10, bought.getChickNum());
        assertEquals(30, flockBirds());
    }

    @Test
    public void homeDashboardShowsTheTotals() throws Exception {
        IncomeExpenseActivity screen = openScreen();
        recordTwoSales(screen);
        recordTwoExpenses(screen);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.settle(500);
        TestSupport.screenshot(home, "home_totals.png");
        ListView summary = home.findViewById(R.id.list_income_expenditure);
        IncomeExpenditure balance = (IncomeExpenditure) summary.getAdapter().getItem(0);
        // Income is 50 + 100 = 150 and spending is 35 + 200 = 235.
        assertEquals(150.0, balance.getIncome(), 0.001);
        assertEquals(235.0, balance.getExpenditure(), 0.001);
        PieDataSet pie = ((PieChart) home.findViewById(R.id.pieChart)).getData().getDataSetByIndex(0);
        // The pie splits income of 150, expenses of 30 + 200 = 230 without other costs, and the 5
        // of other costs.
        assertEquals(150f, pie.getEntryForIndex(0).getValue(), 0.001);
        assertEquals(230f, pie.getEntryForIndex(1).getValue(), 0.001);
        assertEquals(5f, pie.getEntryForIndex(2).getValue(), 0.001);

        // The balance row, drawn on a view that showed another row or the other sign, leaves the
        // column it does not use empty.
        IncomeExpenseAdapter adapter = (IncomeExpenseAdapter) summary.getAdapter();
        // Row 1 is drawn first and its view reused for row 0. Row 0 is the balance 150 − 235 =
        // −85, shown in brackets in the second column.
        View row = adapter.getView(0, adapter.getView(1, null, summary), summary);
        assertEquals("", ((TextView) row.findViewById(R.id.collection_good)).getText().toString());
        assertEquals("(85.00)", ((TextView) row.findViewById(R.id.collection_bad)).getText().toString());
        // A lone ledger debit of 100 with reference 0 raises income to 250, which turns the
        // balance into 250 − 235 = 15.
        app.getTransOblDao().insert(new TransObl(null, 0L, DateUtils.getFormattedDateAsLong(new Date()), 100.0, null));
        adapter.reloadData();
        // The reload runs in the background, so the loop waits up to 100 rounds of settling for
        // income to move off 150.
        for (int i = 0; i < 100 && adapter.getItem(0).getIncome() == 150.0; i++) {
            TestSupport.settle(100);
        }
        adapter.getView(0, row, summary);
        assertEquals("15.00", ((TextView) row.findViewById(R.id.collection_good)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.collection_bad)).getText().toString());
    }

    @Test
    public void editingASaleAndAnExpenseMovesTheirRowsWithoutCountingTwice() throws Exception {
        IncomeExpenseActivity screen = openScreen();
        recordTwoSales(screen);
        recordTwoExpenses(screen);
        long birdSale = app.getSaleDao().loadAll().get(1).getId();
        long birdExpense = app.getExpenseDao().loadAll().get(1).getId();
        Intent[] asked = new Intent[1];

        // The list shows the newest first: the bird sale is row 0. Its count stays as shown.
        ListView sales = list(screen, 0);
        sales.performItemClick(null, 0, 0);
        SaleActivity sale = editor(screen, SaleActivity.class, asked);
        // Only the amount changes. The bird sale's single debit is replaced by 120, not joined by
        // a second one.
        type(sale, R.id.sale_amount, "120");
        sale.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), sale.isFinishing());
        back(screen, asked[0]);

        assertEquals(120.0, ledger(birdSale, true).getDebit(), 0.001);
        assertEquals(1, app.getTransOblDao().queryBuilder().where(
                TransOblDao.Properties.TransRef.eq(birdSale),
                TransOblDao.Properties.Debit.isNotNull()).count());
        // The bird sale keeps one detail row of −5, so the flock still has 15 hens.
        assertEquals(1, detailsLinkedToSale(birdSale).size());
        assertEquals(-5, detailsLinkedToSale(birdSale).get(0).getHenNum());
        assertEquals(15, flock.getTotalHens(app.getDatabase()));

        // The chick purchase is the newest expense, so it is row 0.
        list(screen, 1).performItemClick(null, 0, 0);
        ExpenseActivity expense = editor(screen, ExpenseActivity.class, asked);
        type(expense, R.id.expense_amount, "180");
        expense.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), expense.isFinishing());
        back(screen, asked[0]);

        assertEquals(180.0, ledger(birdExpense, false).getCredit(), 0.001);
        assertEquals(1, app.getFlockDetailDao().queryBuilder()
                .where(FlockDetailDao.Properties.LinkedExpense.eq(birdExpense)).count());
        // The purchase's detail row is replaced, not doubled: 20 − 5 sold + 10 bought = 25.
        assertEquals(25, flockBirds());
    }

    @Test
    public void deletingASaleAndAnExpenseReversesTheirRows() throws Exception {
        IncomeExpenseActivity screen = openScreen();
        recordTwoSales(screen);
        recordTwoExpenses(screen);
        long eggSale = app.getSaleDao().loadAll().get(0).getId();
        long birdExpense = app.getExpenseDao().loadAll().get(1).getId();
        Intent[] asked = new Intent[1];

        // Newest first: the egg sale is the second row.
        list(screen, 0).performItemClick(null, 1, 1);
        SaleActivity sale = editor(screen, SaleActivity.class, asked);
        // Delete asks for confirmation before anything is removed.
        sale.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertTrue(sale.isFinishing());
        back(screen, asked[0]);

        // Deleting the egg sale removes the sale, its ledger debit and its linked egg row, leaving
        // one sale listed.
        assertEquals(1, list(screen, 0).getAdapter().getCount());
        assertNull(app.getSaleDao().load(eggSale));
        assertNull(ledger(eggSale, true));
        assertEquals(0, app.getEggCollectionDao().queryBuilder()
                .where(EggCollectionDao.Properties.LinkedSale.eq(eggSale)).count());

        list(screen, 1).performItemClick(null, 0, 0);
        ExpenseActivity expense = editor(screen, ExpenseActivity.class, asked);
        expense.findViewById(R.id.btn_delete).performClick();
        confirm();
        assertTrue(expense.isFinishing());
        back(screen, asked[0]);

        assertEquals(1, list(screen, 1).getAdapter().getCount());
        assertNull(ledger(birdExpense, false));
        assertEquals(0, app.getFlockDetailDao().queryBuilder()
                .where(FlockDetailDao.Properties.LinkedExpense.eq(birdExpense)).count());
        // With the chick purchase gone, only the bird sale still affects the flock: 20 − 5 = 15.
        assertEquals(15, flockBirds());
    }

    @Test
    public void birdSaleNeedsAKnownFlockAndReturnsItsBirdsToTheFlockTheyLeft() throws Exception {
        IncomeExpenseActivity screen = openScreen();
        Intent[] asked = new Intent[1];
        SaleActivity sale = newSale(screen, app.getString(R.string.layer), asked);
        // No flock is named Flock Z, so the bird sale is refused with the cross-marked flock error
        // and nothing is saved.
        type(sale, R.id.flock_name, "Flock Z");
        type(sale, R.id.num_of_items, "5");
        type(sale, R.id.sale_amount, "100");
        sale.findViewById(R.id.btn_save).performClick();
        assertEquals("\u2716 " + app.getString(R.string.error_sale_flock_specific_first), ShadowToast.getTextOfLatestToast());
        assertFalse(sale.isFinishing());
        assertEquals(0, app.getSaleDao().count());

        recordTwoSales(screen);
        // Flock B is a second flock of 10 birds, acquired on Flock A's date.
        FlockHeader other = new FlockHeader(null, "Flock B", null, "Farm", flock.getAcquireDate(), 10, "", false, 0L, null);
        app.getFlockHeaderDao().insert(other);
        app.getFlockDetailDao().insert(new FlockDetail(null, other.getId(), flock.getAcquireDate(),
                app.getString(R.string.general_bought), 0, 10, 0, null, false, 0L, 0L));
        // The 5 layers sold from Flock A are moved to Flock B.
        list(screen, 0).performItemClick(null, 0, 0);
        sale = editor(screen, SaleActivity.class, asked);
        type(sale, R.id.flock_name, "Flock B");
        sale.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), sale.isFinishing());
        back(screen, asked[0]);
        // Moving the sale gives its 5 birds back to Flock A, which returns to 20, and takes them
        // from Flock B, which drops to 10 − 5 = 5.
        assertEquals(20, flockBirds());
        assertEquals(5, app.getFlockHeaderDao().load(other.getId()).getFlockNumOfBirds().intValue());

        // An egg sale whose collection row is gone opens with its whole quantity as good eggs.
        long eggSale = app.getSaleDao().loadAll().get(0).getId();
        // Deletes the egg sale's collection row without detaching the cached entities.
        app.getEggCollectionDao().queryBuilder().where(EggCollectionDao.Properties.LinkedSale.eq(eggSale))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        // The bird sale now lists under Flock B, leaving the egg sale alone in the first row.
        list(screen, 0).performItemClick(null, 0, 0);
        sale = editor(screen, SaleActivity.class, asked);
        assertEquals("10", ((TextView) sale.findViewById(R.id.number_of_good_eggs)).getText().toString());
    }

    @Test
    public void birdPurchaseNeedsAKnownFlockAndTakesAnEmptyCount() throws Exception {
        IncomeExpenseActivity screen = openScreen();
        Intent[] asked = new Intent[1];
        ExpenseActivity expense = newExpense(screen, app.getString(R.string.chick), asked);
        // An unknown flock stops the bird purchase in the same way, with the expense's own flock
        // error.
        type(expense, R.id.flock_name, "Flock Z");
        type(expense, R.id.num_of_items, "10");
        type(expense, R.id.item_units, "Birds");
        type(expense, R.id.expense_amount, "200");
        expense.findViewById(R.id.btn_save).performClick();
        assertEquals("\u2716 " + app.getString(R.string.error_expense_flock_specific_first), ShadowToast.getTextOfLatestToast());
        assertFalse(expense.isFinishing());
        assertEquals(0, app.getExpenseDao().count());

        // Back on Flock A, an empty count is taken as no birds.
        type(expense, R.id.flock_name, "Flock A");
        type(expense, R.id.num_of_items, "");
        expense.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), expense.isFinishing());
        // The saved expense records 0 items.
        assertEquals(0.0, app.getExpenseDao().loadAll().get(0).getNumOfItems(), 0.001);
        // No birds are added, so the flock stays at 20.
        assertEquals(20, flockBirds());
    }

    @Test
    public void editingAnEggExpenseWithoutItsCollectionAndClearingItsOtherCost() throws Exception {
        IncomeExpenseActivity screen = openScreen();
        recordTwoExpenses(screen);
        long eggExpense = app.getExpenseDao().loadAll().get(0).getId();
        // The egg purchase's collection row is removed before the editor opens.
        app.getEggCollectionDao().queryBuilder().where(EggCollectionDao.Properties.LinkedExpense.eq(eggExpense))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        Intent[] asked = new Intent[1];

        // Newest first: the egg purchase is the second row.
        list(screen, 1).performItemClick(null, 1, 1);
        ExpenseActivity expense = editor(screen, ExpenseActivity.class, asked);
        // With the collection row gone, the egg count is still 12.
        assertEquals("12", ((TextView) expense.findViewById(R.id.number_of_good_eggs)).getText().toString());
        // Clearing the other cost stores null and brings the credit down from 35 to 30.
        type(expense, R.id.expense_other_costs, "");
        expense.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), expense.isFinishing());
        back(screen, asked[0]);

        assertNull(app.getExpenseDao().load(eggExpense).getExpOtherExp());
        assertEquals(30.0, ledger(eggExpense, false).getCredit(), 0.001);
    }

    @Test
    public void salesOfMoreThanExistAndEmptyAmountsAreRefused() throws Exception {
        IncomeExpenseActivity screen = openScreen();
        Intent[] asked = new Intent[1];

        SaleActivity sale = newSale(screen, app.getString(R.string.layer), asked);
        // 21 layers is more than the flock's 20, so the warning names 20 as the most that can be
        // sold.
        type(sale, R.id.num_of_items, "21");
        type(sale, R.id.sale_amount, "100");
        sale.findViewById(R.id.btn_save).performClick();
        assertToast(app.getString(R.string.error_max_sell, 20, app.getString(R.string.layer)));
        assertFalse(sale.isFinishing());

        sale = newSale(screen, app.getString(R.string.general_eggs), asked);
        // 29 is more than the 28 good eggs; the 2 bad eggs do not count toward what may be sold.
        type(sale, R.id.number_of_good_eggs, "29");
        type(sale, R.id.sale_amount, "100");
        sale.findViewById(R.id.btn_save).performClick();
        assertToast(app.getString(R.string.error_max_sell, 28, app.getString(R.string.good_eggs)));

        type(sale, R.id.number_of_good_eggs, "28");
        // A count within range but an empty amount is refused as a required field.
        type(sale, R.id.sale_amount, "");
        sale.findViewById(R.id.btn_save).performClick();
        assertToast(app.getString(R.string.validate_required, app.getString(R.string.header_amount)));

        ExpenseActivity expense = newExpense(screen, app.getString(R.string.chick), asked);
        type(expense, R.id.num_of_items, "10");
        type(expense, R.id.item_units, "Birds");
        // An expense with no amount is refused the same way and its editor stays open.
        expense.findViewById(R.id.btn_save).performClick();
        assertToast(app.getString(R.string.validate_required, app.getString(R.string.header_amount)));
        assertFalse(expense.isFinishing());

        // None of the refused saves wrote a sale, expense or ledger row, or changed the flock's
        // birds.
        assertEquals(0, app.getSaleDao().count());
        assertEquals(0, app.getExpenseDao().count());
        assertEquals(0, app.getTransOblDao().count());
        assertEquals(20, flockBirds());
    }
}
