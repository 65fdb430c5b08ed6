package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.selnolin.poultrymgr.activity.EggCollectionActivity;
import org.selnolin.poultrymgr.activity.EggCollectionListActivity;
import org.selnolin.poultrymgr.activity.EggReductionActivity;
import org.selnolin.poultrymgr.activity.ExpenseActivity;
import org.selnolin.poultrymgr.activity.FeedingActivity;
import org.selnolin.poultrymgr.activity.FeedingListActivity;
import org.selnolin.poultrymgr.activity.FlockCreateEditActivity;
import org.selnolin.poultrymgr.activity.FlockReductionActivity;
import org.selnolin.poultrymgr.activity.HomeActivity;
import org.selnolin.poultrymgr.activity.MedicationActivity;
import org.selnolin.poultrymgr.activity.SaleActivity;
import org.selnolin.poultrymgr.activity.VaccinationActivity;
import org.selnolin.poultrymgr.activity.VetRoomActivity;
import org.selnolin.poultrymgr.activity.list.ItemActivity;
import org.selnolin.poultrymgr.adapter.EggCollectionListAdapter;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.Expense;
import org.selnolin.poultrymgr.database.FeedTrans;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.database.Medication;
import org.selnolin.poultrymgr.database.Sale;
import org.selnolin.poultrymgr.database.Vaccination;
import org.selnolin.poultrymgr.fragment.MedicationListFragment;
import org.selnolin.poultrymgr.fragment.VaccinationListFragment;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Daily records: feeding, egg collection and reduction, vet room. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyRecordsJobsTest {

    private PoultryManagerApplication app;
    private FlockHeader flockA;
    private FlockHeader flockB;

    @Before
    public void loggedInWithTwoFlocks() throws Exception {
        TestSupport.firstLaunch().findViewById(R.id.lets_go).performClick();
        app = TestSupport.app();
        flockA = flock("Layers A", 10);
        flockB = flock("Layers B", 6);
        app.setTotalBirds();
    }

    private FlockHeader flock(String name, int hens) {
        FlockHeader header = new FlockHeader(null, name, null, "farm", 20240101L, hens, null, false, 0L, null);
        app.getFlockHeaderDao().insert(header);
        app.getFlockDetailDao().insert(new FlockDetail(null, header.getId(), 20240101L, "acquired", 0, hens, 0,
                null, false, 0L, 0L));
        return header;
    }

    // ---- shared steps of the tests (also used by ListsJobsTest) ----

    static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        TestSupport.settle(300);
        layout(activity);
        return activity;
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lays the window out, as a frame would, so that list rows exist. */
    static void layout(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Builds the screen's options menu as the action bar does and picks the filter entry titled so. */
    static void chooseFilter(Activity activity, String title) throws InterruptedException {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SubMenu filter = menu.findItem(R.id.action_filter).getSubMenu();
        for (int i = 0; i < filter.size(); i++) {
            MenuItem item = filter.getItem(i);
            if (title.equals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                TestSupport.settle(300);
                layout(activity);
                return;
            }
        }
        throw new AssertionError("no filter entry " + title);
    }

    static MenuItem menuItem(Activity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Toasty marks its toasts with a sign before the text. */
    static void assertToast(String expected) {
        String shown = ShadowToast.getTextOfLatestToast();
        assertTrue("toast was: " + shown, shown != null && shown.endsWith(expected));
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View yes = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts of the given view id in the rows of a list. */
    static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        collect(list, id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts);
            }
        }
    }

    private static void text(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> cls) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The list row (the view whose parent is a RecyclerView) that shows the given text. */
    static View rowWithText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no row " + text, found);
        while (!(found.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- jobs ----

    @Test
    public void feedingIsRecordedListedFilteredEditedAndDeleted() throws Exception {
        // From the home tile, with the item picker choosing the feed type.
        HomeActivity home = start(HomeActivity.class, null);
        TestSupport.settle(500);
        home.findViewById(R.id.daily_feeding_relative_layout).performClick();
        FeedingActivity feeding = start(FeedingActivity.class, nextStarted(home, FeedingActivity.class));
        text(feeding, R.id.flock_name, "Layers A");
        feeding.findViewById(R.id.btn_feed_type).performClick();
        Intent pick = nextStarted(feeding, ItemActivity.class);
        assertTrue(pick.getBooleanExtra(ItemActivity.CHOOSE_ITEM, false));
        ItemActivity picker = start(ItemActivity.class, pick);
        String feed = app.getString(R.string.expense_l_mash);
        rowWithText(picker, feed).performClick();
        assertEquals(ItemActivity.ITEM, shadowOf(picker).getResultCode());
        assertEquals(feed, shadowOf(picker).getResultIntent().getStringExtra("selectedItem"));
        shadowOf(feeding).receiveResult(pick, ItemActivity.ITEM, shadowOf(picker).getResultIntent());
        assertEquals(feed, ((TextView) feeding.findViewById(R.id.item_type)).getText().toString());

        feeding.findViewById(R.id.btn_save).performClick();
        assertToast(app.getString(R.string.validate_required, app.getString(R.string.general_quantity)));
        assertEquals(0, app.getFeedTransDao().count());
        text(feeding, R.id.quantity, "12.5");
        feeding.findViewById(R.id.btn_save).performClick();
        assertTrue(feeding.isFinishing());

        // From the list's add button, for the other flock.
        FeedingListActivity list = start(FeedingListActivity.class, null);
        list.findViewById(R.id.fab_add_item).performClick();
        feeding = start(FeedingActivity.class, nextStarted(list, FeedingActivity.class));
        text(feeding, R.id.flock_name, "Layers B");
        text(feeding, R.id.item_type, app.getString(R.string.expense_g_mash));
        text(feeding, R.id.quantity, "4");
        feeding.findViewById(R.id.btn_save).performClick();
        assertEquals(2, app.getFeedTransDao().count());

        list = start(FeedingListActivity.class, null);
        ListView rows = list.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        chooseFilter(list, "Layers A");
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals((long) flockA.getId(), ((FeedTrans) rows.getAdapter().getItem(0)).getFlock());
        chooseFilter(list, app.getString(R.string.general_entire_farm));
        assertEquals(2, rows.getAdapter().getCount());

        // Edit the first row, delete the second.
        FeedTrans first = (FeedTrans) rows.getAdapter().getItem(0);
        shadowOf(rows).performItemClick(0);
        feeding = start(FeedingActivity.class, nextStarted(list, FeedingActivity.class));
        text(feeding, R.id.quantity, "20");
        feeding.findViewById(R.id.btn_save).performClick();
        assertEquals(20.0, app.getFeedTransDao().load(first.getId()).getFeedQuantity(), 0.001);

        FeedTrans second = (FeedTrans) rows.getAdapter().getItem(1);
        shadowOf(rows).performItemClick(1);
        feeding = start(FeedingActivity.class, nextStarted(list, FeedingActivity.class));
        feeding.findViewById(R.id.btn_delete).performClick();
        confirmDialog();
        assertNull(app.getFeedTransDao().load(second.getId()));
        assertEquals(1, app.getFeedTransDao().count());
    }

    @Test
    public void eggCollectionsAreRecordedListedFilteredEditedAndDeleted() throws Exception {
        EggCollectionListActivity list = start(EggCollectionListActivity.class, null);
        list.findViewById(R.id.fab_add_item).performClick();
        EggCollectionActivity eggs = start(EggCollectionActivity.class, nextStarted(list, EggCollectionActivity.class));
        text(eggs, R.id.flock_name, "Layers A");
        eggs.findViewById(R.id.btn_save).performClick();
        assertToast(app.getString(R.string.validate_number_collected_required));
        assertEquals(0, app.getEggCollectionDao().count());
        text(eggs, R.id.number_of_good_eggs, "28");
        text(eggs, R.id.number_of_spoilt_eggs, "2");
        assertEquals("30", ((TextView) eggs.findViewById(R.id.number_of_eggs)).getText().toString());
        eggs.findViewById(R.id.btn_save).performClick();

        list.findViewById(R.id.fab_add_item).performClick();
        eggs = start(EggCollectionActivity.class, nextStarted(list, EggCollectionActivity.class));
        text(eggs, R.id.flock_name, "Layers B");
        text(eggs, R.id.number_of_good_eggs, "12");
        eggs.findViewById(R.id.btn_save).performClick();

        list = start(EggCollectionListActivity.class, null);
        ListView rows = list.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        chooseFilter(list, "Layers B");
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(12, ((EggCollection) rows.getAdapter().getItem(0)).getTotalCollected());
        chooseFilter(list, app.getString(R.string.general_entire_farm));
        assertEquals(2, rows.getAdapter().getCount());

        EggCollection flockB = (EggCollection) rows.getAdapter().getItem(0);
        assertEquals((long) this.flockB.getId(), flockB.getFlock());
        shadowOf(rows).performItemClick(0);
        eggs = start(EggCollectionActivity.class, nextStarted(list, EggCollectionActivity.class));
        text(eggs, R.id.number_of_good_eggs, "15");
        eggs.findViewById(R.id.btn_save).performClick();
        assertEquals(15, app.getEggCollectionDao().load(flockB.getId()).getTotalCollected());

        EggCollection flockA = (EggCollection) rows.getAdapter().getItem(1);
        shadowOf(rows).performItemClick(1);
        eggs = start(EggCollectionActivity.class, nextStarted(list, EggCollectionActivity.class));
        eggs.findViewById(R.id.btn_delete).performClick();
        confirmDialog();
        assertNull(app.getEggCollectionDao().load(flockA.getId()));
        assertEquals(1, app.getEggCollectionDao().count());
    }

    /** Reloads the egg list grouped or not for one day, and waits until its row count changes. */
    private static void reload(EggCollectionListAdapter adapter, boolean grouped, long day) throws InterruptedException {
        int before = adapter.getCount();
        adapter.setFilterParams(grouped, day, day);
        adapter.reloadData();
        for (int i = 0; i < 100 && adapter.getCount() == before; i++) {
            TestSupport.settle(100);
        }
    }

    @Test
    public void eggListGroupsNetCountsAndShowsTheSplitAgainUngrouped() throws Exception {
        long today = DateUtils.getFormattedDateAsLong(new Date());
        Item eggs = app.getItemDao().queryBuilder().where(ItemDao.Properties.ItemName.eq(app.getString(R.string.general_eggs)))
                .limit(1).unique();
        // 12 collected, 12 bought and 5 sold today; a purchase and a sale also write their egg rows.
        app.getEggCollectionDao().insert(new EggCollection(null, today, 12, 11, 1, null, null, flockA.getId(), 0L, 0L));
        long bought = app.getExpenseDao().insert(new Expense(null, flockA.getId(), today, 300, eggs.getCategoryId(), eggs.getId(), 12, "", 0L, 0L,
                "", "", null, null, null));
        app.getEggCollectionDao().insert(new EggCollection(null, today, 12, 12, 0, "Bought", null, flockA.getId(), 0L, bought));
        long sold = app.getSaleDao().insert(new Sale(null, flockA.getId(), today, 150, eggs.getId(), 5, "", 0L, 0L, "", "", null));
        app.getEggCollectionDao().insert(new EggCollection(null, today, -5, -5, 0, "Sold", null, flockA.getId(), sold, 0L));

        EggCollectionListActivity list = start(EggCollectionListActivity.class, null);
        ListView rows = list.findViewById(R.id.list);
        EggCollectionListAdapter adapter = (EggCollectionListAdapter) rows.getAdapter();
        // Grouped as the egg movement report lists it: the day's net count.
        reload(adapter, true, today);
        layout(list);
        assertEquals(1, adapter.getCount());
        assertEquals(19, adapter.getItem(0).getTotalCollected());

        // Ungrouped again, the reused row shows its strip and good and bad eggs.
        reload(adapter, false, today);
        layout(list);
        assertEquals(3, adapter.getCount());
        View row = rows.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lead_color_strip).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.collection_good).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.collection_bad).getVisibility());
    }

    @Test
    public void eggReductionIsRefusedUnpaidSavedPaidAndSendsSalesOn() throws Exception {
        app.getEggCollectionDao().insert(new EggCollection(null, 20240301L, 20, 18, 2, null, null,
                flockB.getId(), 0L, 0L));
        app.getTotalEggs(true);
        EggCollectionListActivity list = start(EggCollectionListActivity.class, null);
        list.onOptionsItemSelected(menuItem(list, R.id.reduce_item));
        EggReductionActivity redux = start(EggReductionActivity.class, nextStarted(list, EggReductionActivity.class));
        text(redux, R.id.flock_name, "Layers B");
        text(redux, R.id.redux_reason, app.getString(R.string.general_consumed));
        text(redux, R.id.good_reduced, "3");
        redux.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.general_not_subscribed), dialogMessage());
        assertEquals(1, app.getEggCollectionDao().count());

        TestSupport.markUserPaid();
        text(redux, R.id.redux_reason, "");
        redux.findViewById(R.id.btn_save).performClick();
        assertToast(app.getString(R.string.validate_required, app.getString(R.string.reduction_reason)));
        text(redux, R.id.redux_reason, app.getString(R.string.general_consumed));
        redux.findViewById(R.id.btn_save).performClick();
        assertTrue(redux.isFinishing());

        // Listed as a reduction; its row opens the reduction screen for editing.
        list = start(EggCollectionListActivity.class, null);
        ListView rows = list.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        EggCollection reduction = (EggCollection) rows.getAdapter().getItem(0);
        assertEquals(-3, reduction.getTotalCollected());
        assertEquals((long) flockB.getId(), reduction.getFlock());
        reduction.setCollectionDate(20250602L);
        app.getEggCollectionDao().update(reduction);
        shadowOf(rows).performItemClick(0);
        Intent edit = nextStarted(list, EggReductionActivity.class);
        assertEquals((long) reduction.getId(), edit.getLongExtra(EggReductionActivity.EGG_REDUCTION, 0));
        redux = start(EggReductionActivity.class, edit);
        // An edited reduction shows and keeps its own date.
        assertEquals("02-Jun-2025", ((TextView) redux.findViewById(R.id.input_date)).getText().toString());
        text(redux, R.id.good_reduced, "5");
        redux.findViewById(R.id.btn_save).performClick();
        app.getEggCollectionDao().detachAll();
        assertEquals(-5, app.getEggCollectionDao().load(reduction.getId()).getGoodEggs());
        assertEquals(20250602L, app.getEggCollectionDao().load(reduction.getId()).getCollectionDate());

        // "Sold" on a new reduction sends the user on to the sale screen.
        redux = start(EggReductionActivity.class, new Intent());
        text(redux, R.id.flock_name, "Layers B");
        text(redux, R.id.redux_reason, app.getString(R.string.general_sold));
        confirmDialog();
        Intent sale = nextStarted(redux, SaleActivity.class);
        assertEquals((long) flockB.getId(), sale.getLongExtra("Flock_Header", 0));
        assertEquals(2, app.getEggCollectionDao().count());
    }

    @Test
    public void vetRoomRecordsMedicationsAndVaccinations() throws Exception {
        VetRoomActivity vet = start(VetRoomActivity.class, null);
        MedicationListFragment meds = fragment(vet, MedicationListFragment.class);
        for (String[] entry : new String[][] {{"Layers A", app.getString(R.string.default_medication)},
                {"Layers B", app.getString(R.string.medication_piperazine)}}) {
            meds.getView().findViewById(R.id.fab_add_item).performClick();
            MedicationActivity medication = start(MedicationActivity.class, nextStarted(vet, MedicationActivity.class));
            text(medication, R.id.flock_name, entry[0]);
            medication.findViewById(R.id.apply_to_all_hens).performClick();
            medication.findViewById(R.id.btn_save).performClick();
            assertToast(app.getString(R.string.validate_required, app.getString(R.string.general_medication)));
            text(medication, R.id.medication, entry[1]);
            medication.findViewById(R.id.btn_save).performClick();
            assertTrue(medication.isFinishing());
        }
        assertEquals(2, app.getMedicationDao().count());

        vet = start(VetRoomActivity.class, null);
        ListView rows = fragment(vet, MedicationListFragment.class).getView().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        chooseFilter(vet, "Layers A");
        rows = fragment(vet, MedicationListFragment.class).getView().findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        Medication layersA = (Medication) rows.getAdapter().getItem(0);
        assertEquals(10, (int) layersA.getMedicatedHens());

        shadowOf(rows).performItemClick(0);
        MedicationActivity medication = start(MedicationActivity.class, nextStarted(vet, MedicationActivity.class));
        text(medication, R.id.medication, app.getString(R.string.medication_levamisole));
        medication.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.medication_levamisole), app.getItemDao()
                .load(app.getMedicationDao().load(layersA.getId()).getMedication()).getItemName());

        // The vaccine tab: add, list, delete.
        vet = start(VetRoomActivity.class, new Intent().putExtra(VetRoomActivity.VIEW_VACCINE_TAB, true));
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) vet.findViewById(R.id.viewPager)).getCurrentItem());
        VaccinationListFragment vaccines = fragment(vet, VaccinationListFragment.class);
        vaccines.getView().findViewById(R.id.fab_add_item).performClick();
        VaccinationActivity vaccination = start(VaccinationActivity.class, nextStarted(vet, VaccinationActivity.class));
        text(vaccination, R.id.flock_name, "Layers B");
        text(vaccination, R.id.vaccine, app.getString(R.string.vaccine_ncd));
        vaccination.findViewById(R.id.btn_save).performClick();
        assertToast(app.getString(R.string.bird_to_vaccine));
        vaccination.findViewById(R.id.apply_to_all_hens).performClick();
        vaccination.findViewById(R.id.btn_save).performClick();
        assertEquals(1, app.getVaccinationDao().count());

        vet = start(VetRoomActivity.class, new Intent().putExtra(VetRoomActivity.VIEW_VACCINE_TAB, true));
        rows = fragment(vet, VaccinationListFragment.class).getView().findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(6, (int) ((Vaccination) rows.getAdapter().getItem(0)).getVaccinatedHens());
        shadowOf(rows).performItemClick(0);
        vaccination = start(VaccinationActivity.class, nextStarted(vet, VaccinationActivity.class));
        vaccination.findViewById(R.id.btn_delete).performClick();
        confirmDialog();
        assertEquals(0, app.getVaccinationDao().count());
    }

    @Test
    public void vetRecordOfOneCheckedGroupIsNotAppliedToAll() throws Exception {
        app.getFlockDetailDao().insert(new FlockDetail(null, flockA.getId(), 20240201L, "acquired", 5, 0, 0,
                null, false, 0L, 0L));
        MedicationActivity medication = start(MedicationActivity.class, new Intent());
        text(medication, R.id.flock_name, "Layers A");
        text(medication, R.id.medication, app.getString(R.string.default_medication));
        medication.findViewById(R.id.apply_to_all_hens).performClick();
        medication.findViewById(R.id.btn_save).performClick();
        Medication savedMedication = app.getMedicationDao().loadAll().get(0);
        assertEquals(0, (int) savedMedication.getMedicatedChicks());
        assertFalse(savedMedication.getAppliedToAll());

        VaccinationActivity vaccination = start(VaccinationActivity.class, new Intent());
        text(vaccination, R.id.flock_name, "Layers A");
        text(vaccination, R.id.vaccine, app.getString(R.string.vaccine_ncd));
        vaccination.findViewById(R.id.apply_to_all_hens).performClick();
        vaccination.findViewById(R.id.btn_save).performClick();
        assertFalse(app.getVaccinationDao().loadAll().get(0).getAppliedToAll());
    }

    @Test
    public void imagesOfAnUnsavedRecordOutliveARotation() throws Exception {
        Object[][] screens = {{FeedingActivity.class, FeedingActivity.LOC_IMAGE_TYPE},
                {MedicationActivity.class, MedicationActivity.LOC_IMAGE_TYPE},
                {VaccinationActivity.class, VaccinationActivity.LOC_IMAGE_TYPE},
                {EggReductionActivity.class, EggReductionActivity.LOC_IMAGE_TYPE},
                {FlockReductionActivity.class, FlockReductionActivity.LOC_IMAGE_TYPE},
                {EggCollectionActivity.class, EggCollectionActivity.LOC_IMAGE_TYPE},
                {ExpenseActivity.class, ExpenseActivity.LOC_IMAGE_TYPE},
                {SaleActivity.class, SaleActivity.LOC_IMAGE_TYPE},
                {FlockCreateEditActivity.class, FlockCreateEditActivity.LOC_IMAGE_TYPE}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) screen[0], new Intent()).setup();
            File folder = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + screen[1] + 0);
            folder.mkdirs();
            assertTrue(new File(folder, "1.jpg").createNewFile());
            controller.recreate();
            assertTrue("rotated " + screen[0], new File(folder, "1.jpg").exists());
            controller.pause().stop().destroy();
            assertFalse("left " + screen[0], folder.exists());
        }
    }
}
