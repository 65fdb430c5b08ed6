/*
 * Seeds the database with default data: an app user, the item categories listed by Constants,
 * default items filed under those categories, and a default customer and vendor.
 * initializeDefaults runs every loader in a fixed order. The item loaders find their category by
 * its localized name, so they add rows only after loadDefaultItemCategories has stored categories
 * with matching names. The two static DAO fields are shared by all loaders and are filled by
 * initDAOs; the public entry points call it first, and the private loaders rely on that having
 * happened.
 */
package org.selnolin.poultrymgr.database.handler;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.database.Party;
import org.selnolin.poultrymgr.database.PartyDao;
import org.selnolin.poultrymgr.service.SecurityService;
import org.selnolin.poultrymgr.utils.Constants;

public class DBInit {

    /**
     * Set on the first initDAOs call and reused for the rest of the process. They stay null until
     * then, so the private loaders would throw a NullPointerException if run before initDAOs.
     */
    private static ItemCategoryDao itemCategoryDao;
    private static ItemDao itemDao;

    /**
     * Entry point for a fresh database. It calls initDAOs before anything else and loads
     * categories before any item loader, because each item loader returns without inserting when
     * its category is missing.
     */
    public static void initializeDefaults(Context context) {
        initDAOs(context);
        // This load the default user
        loadAppUser(context);

        // This will load default item categories
        loadDefaultItemCategories(context);

        // This will load default bird breeds
        loadDefaultBirdBreeds(context);

        // This will load default bird types
        loadDefaultBirdTypes(context);

        // This will load default feed types
        loadDefaultFeedTypes(context);

        // This will load default medication drugs
        loadDefaultMedicationDrugs(context);

        // This will load default egg and bird items
        loadDefaultOtherItems(context);

        // This will load default parties (customer/ vendor)
        loadDefaultParties(context);

        // This will load default payment categories
        loadDefaultPaymentMethods(context);

        // This will load default vaccine types
        loadDefaultVaccines(context);
    }

    /**
     * Fills each DAO field only while it is still null, so repeated calls cost little. The
     * context's application object must be a PoultryManagerApplication, otherwise the cast throws
     * ClassCastException.
     */
    private static void initDAOs(Context context) {
        if (itemCategoryDao == null) {
            itemCategoryDao = ((PoultryManagerApplication) context.getApplicationContext()).getItemCategoryDao();
        }
        if (itemDao == null) {
            itemDao = ((PoultryManagerApplication) context.getApplicationContext()).getItemDao();
        }
    }

    /**
     * Fetches the app user DAO from the application on each call because it is not cached in a
     * field. The user object comes from SecurityService, built from the fixed argument shown with
     * the other arguments null.
     */
    private static void loadAppUser(Context context) {
        ((PoultryManagerApplication) context.getApplicationContext()).getAppUserDao().insertOrReplace(SecurityService.hydrateAppUserObject(null, "111111", null, null));
    }

    /**
     * Public so it can be called on its own, which is why it calls initDAOs itself.
     */
    public static void loadDefaultItemCategories(Context context) {
        initDAOs(context);
        Map<String, String> categoriesList = Constants.getDefaultCategoriesList(context);
        List<ItemCategory> itemCategoriesList = new ArrayList<ItemCategory>();
        for (Map.Entry<String, String> entry : categoriesList.entrySet()) {
            // A category is queued only when no row has its key yet, so running this again adds
            // only keys that are new in Constants. Example: if the map has three keys and two
            // already exist, only one category is inserted.
            if (itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq(entry.getKey())).count() <= 0) {
                // A null id lets the database assign the primary key.
                ItemCategory itemCategory = new ItemCategory(null, entry.getKey(), entry.getValue(), false);
                itemCategoriesList.add(itemCategory);
            }
        }
        // Writes the whole batch in one transaction; an empty list inserts nothing.
        itemCategoryDao.insertOrReplaceInTx(itemCategoriesList);
    }

    /**
     * Adds five breed items under the bird breeds category. Unlike loadDefaultItemCategories, it
     * does not check whether these items already exist.
     */
    private static void loadDefaultBirdBreeds(Context context) {
        List<Item> itemList = new ArrayList<Item>(5);
        QueryBuilder<ItemCategory> queryBuilder = itemCategoryDao.queryBuilder();
        // limit(1) stops unique() from throwing when several categories share the name; unique()
        // returns null when none matches.
        ItemCategory itemCategory = queryBuilder.where(ItemCategoryDao.Properties.Name.eq(context.getString(R.string.header_bird_breeds)))
                .limit(1).unique();

        // A missing category skips only this loader; the loaders after it still run.
        if (itemCategory == null) {
            return;
        }
        // The array length must match the number of assignments below. A slot that is never
        // assigned stays null and is added as an item with a null name.
        String[] data = new String[5];
        data[0] = context.getString(R.string.default_bird_breed);
        data[1] = context.getString(R.string.bird_breed_rir);
        data[2] = context.getString(R.string.bird_breed_kuroiler);
        data[3] = context.getString(R.string.bird_breed_kenbro);
        data[4] = context.getString(R.string.bird_breed_kienyeji);
        for (String dataItem : data) {
            // Every breed item takes the category's id. The three flags are false, false, true
            // here; feed, medication and vaccine items use false, true, true, and egg and bird
            // items use true, true, true.
            Item item = new Item(null, dataItem, itemCategory.getId(), false, false, true);
            itemList.add(item);
        }
        itemDao.insertOrReplaceInTx(itemList);
    }

    /**
     * Same lookup-then-insert pattern as loadDefaultBirdBreeds, with four type names and the same
     * flags.
     */
    private static void loadDefaultBirdTypes(Context context) {
        List<Item> itemList = new ArrayList<Item>(4);
        QueryBuilder<ItemCategory> queryBuilder = itemCategoryDao.queryBuilder();
        ItemCategory itemCategory = queryBuilder.where(ItemCategoryDao.Properties.Name.eq(context.getString(R.string.header_bird_types)))
                .limit(1).unique();

        if (itemCategory == null) {
            return;
        }
        String[] data = new String[4];
        data[0] = context.getString(R.string.general_mixed);
        data[1] = context.getString(R.string.default_bird_type);
        data[2] = context.getString(R.string.broilers);
        data[3] = context.getString(R.string.others);
        for (String dataItem : data) {
            Item item = new Item(null, dataItem, itemCategory.getId(), false, false, true);
            itemList.add(item);
        }
        itemDao.insertOrReplaceInTx(itemList);
    }

    /**
     * Six feed items under the feeds category. The second flag is true here, unlike breeds and
     * types.
     */
    private static void loadDefaultFeedTypes(Context context) {
        List<Item> itemList = new ArrayList<Item>(6);
        QueryBuilder<ItemCategory> queryBuilder = itemCategoryDao.queryBuilder();
        ItemCategory itemCategory = queryBuilder.where(ItemCategoryDao.Properties.Name.eq(context.getString(R.string.general_feeds)))
                .limit(1).unique();

        if (itemCategory == null) {
            return;
        }
        String[] data = new String[6];
        data[0] = context.getString(R.string.expense_cnd_mash);
        data[1] = context.getString(R.string.expense_l_mash);
        data[2] = context.getString(R.string.expense_g_mash);
        data[3] = context.getString(R.string.expense_k_mash);
        data[4] = context.getString(R.string.feed_kg_mix);
        data[5] = context.getString(R.string.feed_kl_mix);
        for (String dataItem : data) {
            Item item = new Item(null, dataItem, itemCategory.getId(), false, true, true);
            itemList.add(item);
        }
        itemDao.insertOrReplaceInTx(itemList);
    }

    /**
     * Four medication items under the medications category, with the same flags as feeds.
     */
    private static void loadDefaultMedicationDrugs(Context context) {
        List<Item> itemList = new ArrayList<Item>(4);
        QueryBuilder<ItemCategory> queryBuilder = itemCategoryDao.queryBuilder();
        ItemCategory itemCategory = queryBuilder.where(ItemCategoryDao.Properties.Name.eq(context.getString(R.string.general_medications)))
                .limit(1).unique();

        if (itemCategory == null) {
            return;
        }
        String[] data = new String[4];
        data[0] = context.getString(R.string.default_medication);
        data[1] = context.getString(R.string.medication_piperazine);
        data[2] = context.getString(R.string.medication_levamisole);
        data[3] = context.getString(R.string.medication_tylodoxy);
        for (String dataItem : data) {
            Item item = new Item(null, dataItem, itemCategory.getId(), false, true, true);
            itemList.add(item);
        }
        itemDao.insertOrReplaceInTx(itemList);
    }

    /**
     * Public and calls initDAOs itself. It handles two categories on their own. A missing eggs
     * category skips only the egg item, while a missing birds category ends the method after the
     * egg item has been written.
     */
    public static void loadDefaultOtherItems(Context context) {
        initDAOs(context);

        //Load default eggs
        QueryBuilder<ItemCategory> queryBuilder = itemCategoryDao.queryBuilder();
        ItemCategory itemCategory = queryBuilder.where(ItemCategoryDao.Properties.Name.eq(context.getString(R.string.general_eggs)))
                .limit(1).unique();

        if (itemCategory != null) {
            // The single egg item uses the category's own name as its item name.
            Item item = new Item(null, context.getString(R.string.general_eggs), itemCategory.getId(), true, true, true);
            itemDao.insertOrReplace(item);
        }

        //Load default birds
        List<Item> itemList = new ArrayList<Item>(3);
        queryBuilder = itemCategoryDao.queryBuilder();
        itemCategory = queryBuilder.where(ItemCategoryDao.Properties.Name.eq(context.getString(R.string.general_birds)))
                .limit(1).unique();

        if (itemCategory == null) {
            return;
        }
        String[] data = new String[3];
        data[0] = context.getString(R.string.cock);
        data[1] = context.getString(R.string.layer);
        data[2] = context.getString(R.string.chick);
        for (String dataItem : data) {
            Item item = new Item(null, dataItem, itemCategory.getId(), true, true, true);
            itemList.add(item);
        }
        itemDao.insertOrReplaceInTx(itemList);
    }

    /**
     * Gets a PartyDao from the application on each call rather than using a cached field. It
     * writes one customer and one vendor that share the default address, phone and email strings;
     * the two trailing flags are swapped between them.
     */
    private static void loadDefaultParties(Context context) {
        PartyDao partyDao = ((PoultryManagerApplication) context.getApplicationContext()).getPartyDao();
        Party party = new Party(null, context.getString(R.string.default_customer), context.getString(R.string.default_address),
                context.getString(R.string.default_phone_no), context.getString(R.string.general_email_address), true, false);
        partyDao.insertOrReplace(party);

        party = new Party(null, context.getString(R.string.default_vendor), context.getString(R.string.default_address),
                context.getString(R.string.default_phone_no), context.getString(R.string.general_email_address), false, true);
        partyDao.insertOrReplace(party);
    }

    /**
     * Four payment method items under the payment methods category, with the same flags as bird
     * breeds.
     */
    private static void loadDefaultPaymentMethods(Context context) {
        List<Item> itemList = new ArrayList<Item>(4);
        QueryBuilder<ItemCategory> queryBuilder = itemCategoryDao.queryBuilder();
        ItemCategory itemCategory = queryBuilder.where(ItemCategoryDao.Properties.Name.eq(context.getString(R.string.payment_methods)))
                .limit(1).unique();

        if (itemCategory == null) {
            return;
        }
        String[] data = new String[4];
        data[0] = context.getString(R.string.header_cash);
        data[1] = context.getString(R.string.payment_method_cheque);
        data[2] = context.getString(R.string.payment_method_deposit);
        data[3] = context.getString(R.string.payment_method_eft);
        for (String dataItem : data) {
            Item item = new Item(null, dataItem, itemCategory.getId(), false, false, true);
            itemList.add(item);
        }
        itemDao.insertOrReplaceInTx(itemList);
    }

    /**
     * Seven vaccine items under the vaccines category, with the same flags as feeds and
     * medications. This is the last loader initializeDefaults runs.
     */
    private static void loadDefaultVaccines(Context context) {
        List<Item> itemList = new ArrayList<Item>(7);
        QueryBuilder<ItemCategory> queryBuilder = itemCategoryDao.queryBuilder();
        ItemCategory itemCategory = queryBuilder.where(ItemCategoryDao.Properties.Name.eq(context.getString(R.string.general_vaccines)))
                .limit(1).unique();

        if (itemCategory == null) {
            return;
        }
        String[] data = new String[7];
        data[0] = context.getString(R.string.default_vaccine);
        data[1] = context.getString(R.string.vaccine_f_cholera);
        data[2] = context.getString(R.string.vaccine_f_typhoid);
        data[3] = context.getString(R.string.vaccine_ibd);
        data[4] = context.getString(R.string.vaccine_ncd);
        data[5] = context.getString(R.string.vaccine_mareks);
        data[6] = context.getString(R.string.vaccine_ib);
        for (String dataItem : data) {
            Item item = new Item(null, dataItem, itemCategory.getId(), false, true, true);
            itemList.add(item);
        }
        itemDao.insertOrReplaceInTx(itemList);
    }
}
