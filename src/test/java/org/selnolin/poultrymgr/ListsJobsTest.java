/*
 * Exercises the three lookup screens (item categories, items and parties) through their add
 * dialogs, row popup menus, filters and the party picker. After each step it checks both the rows
 * shown in the list and the rows in the greenDAO tables. Each test begins logged in: the
 * first-launch screen's lets-go button is clicked in the @Before method. The helpers share one
 * pattern. A dialog is taken as the latest one the shadow recorded, a save is followed by a settle
 * and a layout pass so the list reflects it, and popup choices are fed straight to the menu
 * listener. Assertion and navigation helpers come from DailyRecordsJobsTest.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.selnolin.poultrymgr.DailyRecordsJobsTest.assertToast;
import static org.selnolin.poultrymgr.DailyRecordsJobsTest.chooseFilter;
import static org.selnolin.poultrymgr.DailyRecordsJobsTest.confirmDialog;
import static org.selnolin.poultrymgr.DailyRecordsJobsTest.dialogMessage;
import static org.selnolin.poultrymgr.DailyRecordsJobsTest.layout;
import static org.selnolin.poultrymgr.DailyRecordsJobsTest.nextStarted;
import static org.selnolin.poultrymgr.DailyRecordsJobsTest.rowWithText;
import static org.selnolin.poultrymgr.DailyRecordsJobsTest.start;
import static org.selnolin.poultrymgr.DailyRecordsJobsTest.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.selnolin.poultrymgr.activity.SaleActivity;
import org.selnolin.poultrymgr.activity.list.ItemActivity;
import org.selnolin.poultrymgr.activity.list.ItemCategoryActivity;
import org.selnolin.poultrymgr.activity.list.PartyActivity;
import org.selnolin.poultrymgr.database.FeedTrans;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.database.Party;
import org.selnolin.poultrymgr.database.PartyDao;
import org.selnolin.poultrymgr.database.Sale;

/** Lookups: item categories, items and customers/vendors, with their pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsJobsTest {

    private PoultryManagerApplication app;

    @Before
    public void loggedIn() throws Exception {
        // SaleActivity's static state is cleared because the party test opens the sale screen and
        // checks what its picker sets.
        TestSupport.clearStatics(SaleActivity.class);
        TestSupport.firstLaunch().findViewById(R.id.lets_go).performClick();
        app = TestSupport.app();
    }

    /**
     * The add button shows the dialog synchronously, so the latest dialog recorded by the shadow
     * is the one just opened.
     */
    private static Dialog openDialog(Activity activity) {
        activity.findViewById(R.id.fab_add_item).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void text(Dialog dialog, int id, String value) {
        ((TextView) dialog.findViewById(id)).setText(value);
    }

    private void save(Dialog dialog, Activity activity) throws InterruptedException {
        dialog.findViewById(R.id.btn_save).performClick();
        // Saving may finish off the main thread. The settle gives it time, and the layout pass
        // lets the list bind the new rows before names() reads them.
        TestSupport.settle(300);
        layout(activity);
    }

    /** Taps a row's options icon and picks edit or delete in the popup. */
    private void rowMenu(Activity activity, String rowText, int entry) throws InterruptedException {
        rowWithText(activity, rowText).findViewById(R.id.options_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never shown. Its click listener is called directly with the menu entry,
        // which drives the same code a tap would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(entry));
        TestSupport.settle(100);
    }

    private List<String> names(Activity activity, int id) {
        // Collects the text of the given view id from every row inside the main RecyclerView,
        // headers included when they carry that id.
        return texts((ViewGroup) activity.findViewById(R.id.rv_main_holder), id);
    }

    private ItemCategory category(String key) {
        // greenDAO's unique() returns null when no row matches, which is how the tests check that
        // a category was removed or renamed.
        return app.getItemCategoryDao().queryBuilder().where(ItemCategoryDao.Properties.Key.eq(key)).unique();
    }

    private Item item(String name) {
        return app.getItemDao().queryBuilder().where(ItemDao.Properties.ItemName.eq(name)).unique();
    }

    private Party party(String name) {
        return app.getPartyDao().queryBuilder().where(PartyDao.Properties.Name.eq(name)).unique();
    }

    @Test
    public void categoriesAreAddedListedFavouredEditedAndDeleted() throws Exception {
        ItemCategoryActivity categories = start(ItemCategoryActivity.class, null);
        String feeds = app.getString(R.string.general_feeds);
        // The built-in feeds category hides its options icon, so it cannot be edited or deleted
        // from its row.
        assertEquals(View.INVISIBLE, rowWithText(categories, feeds).findViewById(R.id.options_menu).getVisibility());

        Dialog dialog = openDialog(categories);
        // Saving with an empty name only shows the required-name toast. The same dialog stays
        // usable, so the name is typed into it and saved again.
        save(dialog, categories);
        assertToast(app.getString(R.string.validate_required, app.getString(R.string.general_name)));
        text(dialog, R.id.item_category_name, "Grit");
        save(dialog, categories);
        text(openDialog(categories), R.id.item_category_name, "Litter");
        save(ShadowDialog.getLatestDialog(), categories);
        // The key is derived from the name: "Grit" is stored as "grit", and after the edit below
        // "Grit Stones" becomes "grit_stones".
        assertNotNull(category("grit"));
        assertTrue(names(categories, R.id.item_name).contains("Litter"));

        // The star puts a category first.
        rowWithText(categories, "Litter").findViewById(R.id.mark_favorite).performClick();
        TestSupport.settle(300);
        layout(categories);
        assertTrue(category("litter").isFavorite());
        assertEquals("Litter", names(categories, R.id.item_name).get(0));

        rowMenu(categories, "Grit", R.id.menu_edit);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Grit", ((TextView) dialog.findViewById(R.id.item_category_name)).getText().toString());
        text(dialog, R.id.item_category_name, "Grit Stones");
        save(dialog, categories);
        // An edit rewrites the key along with the name, so no row keeps the old key "grit".
        assertNull(category("grit"));
        assertEquals("Grit Stones", category("grit_stones").getName());

        rowMenu(categories, "Litter", R.id.menu_delete);
        // Deleting an unused category asks for confirmation first. The table and the list change
        // only after confirming and settling.
        confirmDialog();
        TestSupport.settle(300);
        layout(categories);
        assertNull(category("litter"));
        assertFalse(names(categories, R.id.item_name).contains("Litter"));

        // A category row opens its items.
        rowWithText(categories, feeds).performClick();
        Intent items = nextStarted(categories, ItemActivity.class);
        // The row click hands the category to the item screen through the "categoryId" and
        // "categoryName" extras.
        assertEquals((long) category("feeds").getId(), items.getLongExtra("categoryId", 0));
        assertEquals(feeds, items.getStringExtra("categoryName"));
    }

    @Test
    public void itemsAreAddedListedFilteredEditedAndDeletedUnlessInUse() throws Exception {
        String feeds = app.getString(R.string.general_feeds);
        String medications = app.getString(R.string.general_medications);
        // With these extras the item screen opens filtered to feeds, and its add dialog starts in
        // that category.
        ItemActivity items = start(ItemActivity.class, new Intent()
                .putExtra("categoryId", category("feeds").getId()).putExtra("categoryName", feeds));

        Dialog dialog = openDialog(items);
        // Opened for a category, the dialog starts in it.
        assertEquals(feeds, ((TextView) dialog.findViewById(R.id.item_category)).getText().toString());
        save(dialog, items);
        assertToast(app.getString(R.string.validate_required, app.getString(R.string.general_name)));
        // The item dialog reuses the view id item_category_name for the item's name field.
        text(dialog, R.id.item_category_name, "Sorghum");
        // Clearing the category field makes the next save fail with the required-category toast
        // instead of the name toast.
        text(dialog, R.id.item_category, "");
        save(dialog, items);
        assertToast(app.getString(R.string.validate_required, app.getString(R.string.header_category)));
        text(dialog, R.id.item_category, feeds);
        save(dialog, items);
        dialog = openDialog(items);
        text(dialog, R.id.item_category_name, "Dewormer Z");
        text(dialog, R.id.item_category, medications);
        save(dialog, items);
        // The category chosen by its display text in the dialog is stored as that category's id.
        assertEquals((long) category("medications").getId(), item("Dewormer Z").getCategoryId());

        assertTrue(names(items, R.id.item_name).contains("Sorghum"));
        // The new medication is saved but hidden, because the list is still filtered to the
        // category passed in the extras.
        assertFalse(names(items, R.id.item_name).contains("Dewormer Z"));
        chooseFilter(items, medications);
        assertTrue(names(items, R.id.item_name).contains("Dewormer Z"));
        assertFalse(names(items, R.id.item_name).contains("Sorghum"));
        // Choosing "All" clears the category filter so both items show together.
        chooseFilter(items, app.getString(R.string.general_all));
        assertTrue(names(items, R.id.item_name).containsAll(Arrays.asList("Sorghum", "Dewormer Z")));
        // "All" is no category: the dialog starts without one.
        dialog = openDialog(items);
        assertEquals("", ((TextView) dialog.findViewById(R.id.item_category)).getText().toString());
        dialog.dismiss();

        // Tapping a section header is no edit of the item whose id equals the section's position.
        Dialog before = ShadowDialog.getLatestDialog();
        rowWithText(items, medications).performClick();
        TestSupport.settle(100);
        // The latest dialog is still the same object, so tapping the header opened no edit dialog.
        assertSame(before, ShadowDialog.getLatestDialog());

        rowMenu(items, "Sorghum", R.id.menu_edit);
        dialog = ShadowDialog.getLatestDialog();
        text(dialog, R.id.item_category_name, "Sorghum Meal");
        save(dialog, items);
        Item sorghum = item("Sorghum Meal");
        assertEquals((long) category("feeds").getId(), sorghum.getCategoryId());

        // In use by a feeding record: refused. Unused: deleted.
        FeedTrans feeding = new FeedTrans();
        // Setting the feed type to the item's id is what puts the item in use.
        feeding.setFeedingDate(20240301L);
        feeding.setFeedType(sorghum.getId());
        feeding.setFeedQuantity(2);
        app.getFeedTransDao().insert(feeding);
        rowMenu(items, "Sorghum Meal", R.id.menu_delete);
        // For an item in use, the refusal message comes up in place of a delete confirmation, and
        // the row stays.
        assertEquals(app.getString(R.string.cant_delete_item_in_use, "Sorghum Meal"), dialogMessage());
        assertNotNull(item("Sorghum Meal"));

        rowMenu(items, "Dewormer Z", R.id.menu_delete);
        confirmDialog();
        TestSupport.settle(300);
        layout(items);
        assertNull(item("Dewormer Z"));
        assertFalse(names(items, R.id.item_name).contains("Dewormer Z"));
    }

    @Test
    public void partiesAreAddedFilteredEditedDeletedUnlessInUseAndPicked() throws Exception {
        PartyActivity parties = start(PartyActivity.class, null);
        Dialog dialog = openDialog(parties);
        save(dialog, parties);
        assertToast(app.getString(R.string.validate_required, app.getString(R.string.general_name)));
        text(dialog, R.id.name, "Mama Mboga");
        ((View) dialog.findViewById(R.id.is_vendor)).performClick();
        save(dialog, parties);
        dialog = openDialog(parties);
        text(dialog, R.id.name, "Agrovet Ltd");
        ((View) dialog.findViewById(R.id.is_customer)).performClick();
        save(dialog, parties);
        assertTrue(party("Mama Mboga").isCustomer() && !party("Mama Mboga").isVendor());
        assertTrue(names(parties, R.id.name).containsAll(Arrays.asList("Mama Mboga", "Agrovet Ltd")));

        // The customers filter shows only parties flagged as customers, and the vendors filter
        // only vendors.
        chooseFilter(parties, app.getString(R.string.header_customers));
        assertTrue(names(parties, R.id.name).contains("Mama Mboga"));
        assertFalse(names(parties, R.id.name).contains("Agrovet Ltd"));
        chooseFilter(parties, app.getString(R.string.header_vendors));
        assertTrue(names(parties, R.id.name).contains("Agrovet Ltd"));
        assertFalse(names(parties, R.id.name).contains("Mama Mboga"));
        chooseFilter(parties, app.getString(R.string.general_all));

        rowMenu(parties, "Mama Mboga", R.id.menu_edit);
        dialog = ShadowDialog.getLatestDialog();
        // The edit dialog loads the stored flags, so the customer box starts checked.
        assertTrue(((Checkable) dialog.findViewById(R.id.is_customer)).isChecked());
        text(dialog, R.id.phone_number, "0700 111 222");
        save(dialog, parties);
        Party mama = party("Mama Mboga");
        assertEquals("0700 111 222", mama.getPhoneNumber());

        // A customer on a sale is kept; the unused vendor goes.
        long eggs = app.getItemDao().loadAll().get(0).getId();
        // Only the party id in the sale matters for this check: it makes that customer in use.
        app.getSaleDao().insert(new Sale(null, 0L, 20240301L, 100.0, eggs, 1.0, "", mama.getId(), eggs,
                "", "", null));
        rowMenu(parties, "Mama Mboga", R.id.menu_delete);
        // For parties the confirmation comes first. The in-use refusal appears only after
        // confirming, and the row is kept.
        confirmDialog();
        assertEquals(app.getString(R.string.cant_delete_item_in_use, "Mama Mboga"), dialogMessage());
        assertNotNull(party("Mama Mboga"));
        rowMenu(parties, "Agrovet Ltd", R.id.menu_delete);
        confirmDialog();
        TestSupport.settle(300);
        layout(parties);
        assertNull(party("Agrovet Ltd"));
        assertFalse(names(parties, R.id.name).contains("Agrovet Ltd"));

        // The sale screen's customer picker gets the chosen row back.
        SaleActivity sale = start(SaleActivity.class, null);
        sale.findViewById(R.id.btn_sold_to).performClick();
        Intent choose = nextStarted(sale, PartyActivity.class);
        // Started with the sale screen's intent, the party screen acts as a picker that finishes
        // with the chosen row.
        PartyActivity picker = start(PartyActivity.class, choose);
        // A tap right after a reload tells the list of new data, before it is laid out again,
        // does nothing.
        ((RecyclerView) picker.findViewById(R.id.rv_main_holder)).getAdapter().notifyDataSetChanged();
        rowWithText(picker, "Mama Mboga").performClick();
        assertFalse(picker.isFinishing());
        layout(picker);
        // After a layout pass the same tap is handled: the picker finishes with PARTY_CHOICE and a
        // result intent.
        rowWithText(picker, "Mama Mboga").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(PartyActivity.PARTY_CHOICE, shadowOf(picker).getResultCode());
        // The picker's result is delivered to the sale screen by hand, which then shows the chosen
        // party.
        shadowOf(sale).receiveResult(choose, PartyActivity.PARTY_CHOICE, shadowOf(picker).getResultIntent());
        assertEquals("Mama Mboga", ((TextView) sale.findViewById(R.id.sold_to)).getText().toString());
    }

    /** A second Save after a duplicate warning, an unknown category, a padded name. */
    @Test
    public void savesRefuseDuplicatesAgainAndUnknownCategories() throws Exception {
        String feeds = app.getString(R.string.general_feeds);
        String duplicateItem = app.getString(R.string.duplicate_item, app.getString(R.string.header_item));
        ItemActivity items = start(ItemActivity.class, null);
        Dialog dialog = openDialog(items);
        text(dialog, R.id.item_category_name, "Sorghum");
        text(dialog, R.id.item_category, feeds);
        save(dialog, items);
        dialog = openDialog(items);
        text(dialog, R.id.item_category_name, "Sorghum");
        text(dialog, R.id.item_category, app.getString(R.string.general_medications));
        save(dialog, items);
        assertToast(duplicateItem);
        save(dialog, items);
        assertToast(duplicateItem);
        assertEquals((long) category("feeds").getId(), item("Sorghum").getCategoryId());
        text(dialog, R.id.item_category_name, "Millet");
        text(dialog, R.id.item_category, "Grains");
        save(dialog, items);
        assertToast(app.getString(R.string.validate_required, app.getString(R.string.header_category)));
        assertNull(item("Millet"));

        ItemCategoryActivity categories = start(ItemCategoryActivity.class, null);
        text(openDialog(categories), R.id.item_category_name, "Grit");
        save(ShadowDialog.getLatestDialog(), categories);
        dialog = openDialog(categories);
        text(dialog, R.id.item_category_name, "grit");
        save(dialog, categories);
        // Saving the same duplicate dialog twice must still leave a single "grit" row.
        save(dialog, categories);
        assertToast(app.getString(R.string.duplicate_item, app.getString(R.string.header_category)));
        assertEquals(1, app.getItemCategoryDao().queryBuilder().where(ItemCategoryDao.Properties.Key.eq("grit")).count());

        PartyActivity parties = start(PartyActivity.class, null);
        text(openDialog(parties), R.id.name, "Mama Mboga");
        save(ShadowDialog.getLatestDialog(), parties);
        text(openDialog(parties), R.id.name, "Mama Mboga ");
        save(ShadowDialog.getLatestDialog(), parties);
        assertToast(app.getString(R.string.duplicate_item, app.getString(R.string.header_party)));
        assertEquals(1, app.getPartyDao().queryBuilder().where(PartyDao.Properties.Name.eq("Mama Mboga")).count());
    }
}
