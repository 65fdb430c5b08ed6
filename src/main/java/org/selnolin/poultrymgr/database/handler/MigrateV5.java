/*
 * Converts an older poultry database so that the separate lookup tables (breeds, bird types,
 * feeds, medications, vaccines, payment methods, sale items, expense items) become rows of one
 * item table grouped by category, and customers and vendors become rows of one party table.
 * runMigration first requests the new tables and loads the default categories and items. It then
 * runs one try block per old table, creating new rows and rewriting the referencing columns in the
 * flock, feed, medication, vaccination, sale and expense tables. A shared flag records whether any
 * section failed while its old table still existed, and only if none did are the old tables
 * dropped and the linked sale and expense columns added.
 */
package org.selnolin.poultrymgr.database.handler;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import org.greenrobot.greendao.database.StandardDatabase;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.database.Party;
import org.selnolin.poultrymgr.database.PartyDao;
import org.selnolin.poultrymgr.database.TransOblDao;
import org.selnolin.poultrymgr.interfaces.Migration;
import org.selnolin.poultrymgr.utils.Constants;

/**
 * runMigration is the only entry point and keeps no state between calls; the helper methods and
 * TAG it uses are inherited rather than declared here.
 */
public class MigrateV5 extends DatabaseUpgradeHelper implements Migration {

    /**
     * Returns false when the default categories and items cannot be loaded, or when a later
     * section fails while its old table exists; the old tables are then not dropped. A section
     * whose old table is missing is logged and skipped.
     */
    @Override
    public boolean runMigration(PoultryManagerApplication app) {
        // Create the tables needed for the new version
        SQLiteDatabase db = (SQLiteDatabase) app.getDatabase().getRawDatabase();
        // The greenDAO wrapper and the raw SQLiteDatabase refer to the same connection: the
        // wrapper runs the migration SQL, and the raw handle is only passed to oldTableExists.
        StandardDatabase dbh = new StandardDatabase(db);

        // These DAOs insert new rows and look up existing ones by key or name, so the new tables
        // must exist before any section below runs.
        ItemCategoryDao itemCategoryDao = app.getItemCategoryDao();
        ItemDao itemDao = app.getItemDao();
        PartyDao partyDao = app.getPartyDao();
        // New tables are requested before the defaults are loaded, because every section later
        // looks up categories by key and inserts into the item and party tables.
        generateNewTablesIfNotExists(dbh, ItemDao.class, ItemCategoryDao.class, PartyDao.class, TransOblDao.class);

        try {
            // Load the basic categories and items required for our app to function
            DBInit.loadDefaultItemCategories(app.getApplicationContext());
            // Only an SQLiteException aborts here; since no reference has been rewritten yet,
            // returning false leaves the old data exactly as it was.
            DBInit.loadDefaultOtherItems(app.getApplicationContext());
        } catch (SQLiteException e) {
            Log.e(TAG, "Error creating Item Categories and or Sale/Expense Items");
            return false;
        }

        // Migrate the data from old tables, if any
        boolean sectionFailed = false;
        // BIRD BREEDS
        try {
            // Each old row gets a new Item, and the referencing column is rewritten from the old
            // _id to the new id. Every section stores the new ids negated and turns them back after
            // its loop, so a row already moved is not matched again by a later old id equal to its
            // new id. If the old table does not exist, the SQLiteException is caught and this
            // section is skipped.
            Cursor cursor = dbh.rawQuery("SELECT _id, bird_breed FROM bird_breed", null);
            // An empty old table makes moveToFirst false, so no items are created, but the sign
            // flip after the block still runs and changes nothing.
            if (cursor.moveToFirst()) {
                // limit(1) keeps greenDAO's unique() from ever seeing more than one row; it
                // returns null when no category has this key.
                ItemCategory breedCategory = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq(Constants.BIRD_BREEDS)).limit(1).unique();
                // Without the category no breed items are created and the flock references are
                // left unchanged.
                if (breedCategory != null) {
                    do {
                        long itemId = itemDao.insertOrReplace(new Item(null, cursor.getString(1),
                                breedCategory.getId(), false, false, true));
                        // Example: old breed 3 becomes item 7, so its flock rows hold -7; a later
                        // old breed 7 that becomes item 12 matches only rows still holding 7, and
                        // the final flip turns -7 back into 7.
                        dbh.execSQL("UPDATE flock_header set flock_breed = ? WHERE flock_breed " +
                                "= ?", new Object[]{-itemId, cursor.getLong(0)});
                    } while (cursor.moveToNext());
                }
            }
            // Only rows rewritten in this section are negative, so references with no matching old
            // row keep their value.
            dbh.execSQL("UPDATE flock_header SET flock_breed = -flock_breed WHERE flock_breed < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating BIRD BREEDS");
            // The flag is only ORed in, so one failed section does not stop the later ones from
            // running.
            sectionFailed |= oldTableExists(db, "bird_breed");
        }

        // BIRD TYPE
        try {
            Cursor cursor = dbh.rawQuery("SELECT _id, bird_name FROM bird_type", null);
            if (cursor.moveToFirst()) {
                ItemCategory birdCategory = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq(Constants.BIRD_TYPES)).limit(1).unique();
                if (birdCategory != null) {
                    do {
                        long itemId = itemDao.insertOrReplace(new Item(null, cursor.getString(1), birdCategory.getId(), false, false, true));
                        dbh.execSQL("UPDATE flock_header set bird_type = ? WHERE bird_type " +
                                        "= ?",
                                new Object[]{-itemId, cursor.getLong(0)});
                    } while (cursor.moveToNext());
                }
            }
            dbh.execSQL("UPDATE flock_header SET bird_type = -bird_type WHERE bird_type < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating BIRD TYPES");
            sectionFailed |= oldTableExists(db, "bird_type");
        }
        //FEED TYPE
        try {
            Cursor cursor = dbh.rawQuery("SELECT _id, feed_name FROM feed_type", null);
            if (cursor.moveToFirst()) {
                ItemCategory feedCategory = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq(Constants.FEEDS)).limit(1).unique();
                if (feedCategory != null) {
                    do {
                        // The flag arguments here and in the medication and vaccine sections
                        // differ from those used for breeds and bird types, matching the values
                        // passed for expense items.
                        long itemId = itemDao.insertOrReplace(new Item(null, cursor.getString(1), feedCategory.getId(), false, true, true));
                        dbh.execSQL("UPDATE feed_trans set feed_type = ? WHERE feed_type = ?",
                                new Object[]{-itemId, cursor.getLong(0)});
                    } while (cursor.moveToNext());
                }
            }
            dbh.execSQL("UPDATE feed_trans SET feed_type = -feed_type WHERE feed_type < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating FEED TYPES");
            sectionFailed |= oldTableExists(db, "feed_type");
        }

        //MEDICATION_ITEM
        try {
            Cursor cursor = dbh.rawQuery("SELECT _id, medication_name FROM medication_item", null);
            if (cursor.moveToFirst()) {
                ItemCategory medicationCategory = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq(Constants.MEDICATIONS)).limit(1).unique();
                if (medicationCategory != null) {
                    do {
                        long itemId = itemDao.insertOrReplace(new Item(null, cursor.getString(1), medicationCategory.getId(), false, true, true));
                        dbh.execSQL("UPDATE medication set medication = ? WHERE medication = ?",
                                new Object[]{-itemId, cursor.getLong(0)});
                    } while (cursor.moveToNext());
                }
            }
            dbh.execSQL("UPDATE medication SET medication = -medication WHERE medication < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating MEDICATION ITEMS");
            sectionFailed |= oldTableExists(db, "medication_item");
        }

        //VACCINE_ITEM
        try {
            Cursor cursor = dbh.rawQuery("SELECT _id, vaccine_name FROM vaccine_item", null);
            if (cursor.moveToFirst()) {
                ItemCategory vaccineCategory = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq(Constants.VACCINES)).limit(1).unique();
                if (vaccineCategory != null) {
                    do {
                        long itemId = itemDao.insertOrReplace(new Item(null, cursor.getString(1), vaccineCategory.getId(), false, true, true));
                        dbh.execSQL("UPDATE vaccination set vaccine = ? WHERE vaccine = ?",
                                new Object[]{-itemId, cursor.getLong(0)});
                    } while (cursor.moveToNext());
                }
            }
            dbh.execSQL("UPDATE vaccination SET vaccine = -vaccine WHERE vaccine < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating VACCINATION ITEMS");
            sectionFailed |= oldTableExists(db, "vaccine_item");
        }

        //PAYMENT METHODS
        try {
            Cursor cursor = dbh.rawQuery("SELECT _id, method_name FROM payment_method", null);
            if (cursor.moveToFirst()) {
                // A payment method can be referenced by both sales and expenses, so each old id is
                // rewritten in both tables with the same new item id.
                ItemCategory paymentMethodCategory = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq(Constants.PAYMENT_METHODS)).limit(1).unique();
                if (paymentMethodCategory != null) {
                    do {
                        long itemId = itemDao.insertOrReplace(new Item(null, cursor.getString(1), paymentMethodCategory.getId(), false, false, true));
                        dbh.execSQL("UPDATE sale SET payment_method = ? WHERE payment_method = ?"
                                , new Object[]{-itemId, cursor.getLong(0)});
                        // Both tables are flipped back only after the loop, so ids rewritten in
                        // one iteration cannot be matched again by another.
                        dbh.execSQL("UPDATE expense SET payment_method = ? WHERE payment_method = ?", new Object[]{-itemId, cursor.getLong(0)});
                    } while (cursor.moveToNext());
                }
            }
            dbh.execSQL("UPDATE sale SET payment_method = -payment_method WHERE payment_method < 0");
            dbh.execSQL("UPDATE expense SET payment_method = -payment_method WHERE payment_method < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating PAYMENT METHODS");
            sectionFailed |= oldTableExists(db, "payment_method");
        }
        //SALE_ITEMS
        try {
            // The join reads only sale items that some sale references, once per referencing sale,
            // so an item used by three sales comes back three times.
            Cursor cursor = dbh.rawQuery("SELECT si._id, si.item_name FROM sale s INNER JOIN sale_item si ON s.sale_item=si._id", null);
            if (cursor.moveToFirst()) {
                do {
                    // The lookup is by name alone, across all categories, so a sale item sharing a
                    // name with a default or earlier migrated item reuses that item. It also
                    // absorbs the repeated join rows, because the item inserted on the first
                    // appearance is found by name on later ones.
                    Item existingItem = itemDao.queryBuilder().where(ItemDao.Properties.ItemName.eq(cursor.getString(1))).limit(1).unique();
                    if (existingItem != null) {
                        // On a repeat row the old id no longer appears in the sale table, so this
                        // update changes nothing.
                        dbh.execSQL("UPDATE sale SET sale_item = ? WHERE sale_item = ?", new Object[]{-existingItem.getId(), cursor.getLong(0)});
                    } else {
                        // Sale items with no match by name all go to the MISC category.
                        ItemCategory miscCategory = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq(Constants.MISC)).limit(1).unique();
                        long itemId = itemDao.insertOrReplace(new Item(null, cursor.getString(1), miscCategory.getId(), true, false, true));
                        dbh.execSQL("UPDATE sale SET sale_item = ? WHERE sale_item = ?",
                                new Object[]{-itemId, cursor.getLong(0)});
                    }
                } while (cursor.moveToNext());
            }
            dbh.execSQL("UPDATE sale SET sale_item = -sale_item WHERE sale_item < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating SALE ITEMS");
            sectionFailed |= oldTableExists(db, "sale_item");
        }
        //EXPENSE_ITEMS
        try {
            // category_id is read so that a new item can be placed under a category rebuilt from
            // the old expense category.
            Cursor cursor = dbh.rawQuery("SELECT ei._id, ei.item_name, ei.category_id FROM expense e INNER JOIN expense_item ei ON e.exp_item=ei._id", null);
            if (cursor.moveToFirst()) {
                do {
                    Item existingItem = itemDao.queryBuilder().where(ItemDao.Properties.ItemName.eq(cursor.getString(1))).limit(1).unique();
                    if (existingItem != null) {
                        dbh.execSQL("UPDATE expense SET exp_item = ? WHERE exp_item = ?", new Object[]{-existingItem.getId(), cursor.getLong(0)});
                    } else {
                        // The old category id is passed as a string selection argument, as
                        // rawQuery requires.
                        Cursor ecCursor = dbh.rawQuery("SELECT cat_name FROM expense_category WHERE _id=?", new String[]{String.valueOf(cursor.getLong(2))});
                        long catId;
                        if (ecCursor.moveToFirst()) {
                            // The old category is matched to an existing new category by its
                            // display name exactly as stored, before any trimming.
                            ItemCategory nCategory = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Name.eq(ecCursor.getString(0))).limit(1).unique();
                            if (nCategory == null) {
                                // A missing category is created with a key made from the old name.
                                // For example, "Farm Tools" gives the key "farm_tools" and the
                                // name "Farm Tools"; because the key is derived before trimming,
                                // surrounding spaces become underscores.
                                catId = itemCategoryDao.insertOrReplace(new ItemCategory(null, ecCursor.getString(0).toLowerCase().replace(" ", "_"),
                                        ecCursor.getString(0).trim(), false));
                            } else {
                                catId = nCategory.getId();
                            }
                        } else {
                            // If the old category row is missing, the item is filed under the
                            // UTILITIES category.
                            ItemCategory utilityCategory = itemCategoryDao.queryBuilder().where(ItemCategoryDao.Properties.Key.eq(Constants.UTILITIES)).limit(1).unique();
                            catId = utilityCategory.getId();
                        }
                        // The inner cursor is closed on each pass before the item insert, so at
                        // most one category cursor is open at a time.
                        ecCursor.close();
                        long itemId = itemDao.insertOrReplace(new Item(null, cursor.getString(1), catId, false, true, true));
                        dbh.execSQL("UPDATE expense SET exp_item = ? WHERE exp_item = ?",
                                new Object[]{-itemId, cursor.getLong(0)});
                    }
                } while (cursor.moveToNext());
            }
            dbh.execSQL("UPDATE expense SET exp_item = -exp_item WHERE exp_item < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating EXPENSE ITEMS");
            sectionFailed |= oldTableExists(db, "expense_item");
        }

        //CUSTOMERS
        try {
            // Customers are matched to parties by exact name; a match reuses the existing party
            // and drops the old address, phone and email.
            Cursor cursor = dbh.rawQuery("SELECT _id, customer_name, customer_address, customer_phone, customer_email FROM customer;", null);
            if (cursor.moveToFirst()) {
                do {
                    Party party = partyDao.queryBuilder().where(PartyDao.Properties.Name.eq(cursor.getString(1))).limit(1).unique();
                    if (party != null) {
                        dbh.execSQL("UPDATE sale SET customer_id = ? WHERE customer_id = ?", new Object[]{-party.getId(), cursor.getLong(0)});
                    } else {
                        Party nParty = new Party(null, cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), true, false);
                        // greenDAO returns the new row id here; negating the Long unboxes it for
                        // the parameter array.
                        Long newId = partyDao.insertOrReplace(nParty);
                        dbh.execSQL("UPDATE sale SET customer_id = ? WHERE customer_id = ?", new Object[]{-newId, cursor.getLong(0)});
                    }
                } while (cursor.moveToNext());
            }
            dbh.execSQL("UPDATE sale SET customer_id = -customer_id WHERE customer_id < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating CUSTOMERS to PARTY");
            sectionFailed |= oldTableExists(db, "customer");
        }

        //VENDORS
        try {
            // Because this section runs after the customer section, a vendor with the same name as
            // a migrated customer is linked to that customer's party instead of getting a new one.
            Cursor cursor = dbh.rawQuery("SELECT _id, vendor_name, vendor_address, vendor_phone, vendor_email FROM vendor;", null);
            if (cursor.moveToFirst()) {
                do {
                    Party party = partyDao.queryBuilder().where(PartyDao.Properties.Name.eq(cursor.getString(1))).limit(1).unique();
                    if (party != null) {
                        dbh.execSQL("UPDATE expense SET vendor_id = ? WHERE vendor_id = ?", new Object[]{-party.getId(), cursor.getLong(0)});
                    } else {
                        // The two flags are set the opposite way from the customer section.
                        Party nParty = new Party(null, cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4), false, true);
                        Long newId = partyDao.insertOrReplace(nParty);
                        dbh.execSQL("UPDATE expense SET vendor_id = ? WHERE vendor_id = ?", new Object[]{-newId, cursor.getLong(0)});
                    }
                } while (cursor.moveToNext());
            }
            dbh.execSQL("UPDATE expense SET vendor_id = -vendor_id WHERE vendor_id < 0");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error migrating VENDORS to PARTY");
            sectionFailed |= oldTableExists(db, "vendor");
        }

        // A section that failed with its old table in place left its references half remapped:
        // the old tables are kept and the step reports failure.
        if (sectionFailed) {
            // Returning here also skips the column additions below, so the whole step can be run
            // again over the same old tables.
            return false;
        }

        //Drop the tables that are no longer required
        try {
            // Each drop has its own try, so one failure is logged without keeping the remaining
            // tables. SQLite ignores case in table names, so this drops the lowercase table read
            // above.
            dbh.execSQL("DROP TABLE IF EXISTS BIRD_BREED");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping BIRD_BREED table");
        }
        try {
            dbh.execSQL("DROP TABLE IF EXISTS BIRD_TYPE");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping BIRD_TYPE table");
        }
        try {
            // This table is read only in the expense item section, which has already finished by
            // this point.
            dbh.execSQL("DROP TABLE IF EXISTS EXPENSE_CATEGORY");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping EXPENSE_CATEGORY table");
        }
        try {
            dbh.execSQL("DROP TABLE IF EXISTS EXPENSE_ITEM");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping EXPENSE_ITEM table");
        }
        try {
            dbh.execSQL("DROP TABLE IF EXISTS FEED_TYPE");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping FEED_TYPE table");
        }
        try {
            dbh.execSQL("DROP TABLE IF EXISTS MEDICATION_ITEM");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping MEDICATION_ITEM table");
        }
        try {
            dbh.execSQL("DROP TABLE IF EXISTS PAYMENT_METHOD");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping PAYMENT_METHOD table");
        }
        try {
            dbh.execSQL("DROP TABLE IF EXISTS SALE_ITEM");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping SALE_ITEM table");
        }
        try {
            dbh.execSQL("DROP TABLE IF EXISTS VACCINE_ITEM");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping VACCINE_ITEM table");
        }
        try {
            dbh.execSQL("DROP TABLE IF EXISTS CUSTOMER");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping CUSTOMER table");
        }
        try {
            dbh.execSQL("DROP TABLE IF EXISTS VENDOR");
        } catch (SQLiteException e) {
            Log.e(TAG, "Error dropping VENDOR table");
        }


        //Now upgrade data to any newly added columns or tables
        try {
            // SQLite raises an error if the column already exists. Catching that error lets this
            // step run again over a database that already has the column.
            dbh.execSQL("ALTER TABLE FLOCK_DETAIL ADD LINKED_SALE INT DEFAULT 0;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column LINKED_SALE exists in FLOCK_DETAIL");
        }
        try {
            dbh.execSQL("ALTER TABLE FLOCK_DETAIL ADD LINKED_EXPENSE INT DEFAULT 0;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column LINKED_EXPENSE exists in FLOCK_DETAIL");
        }
        try {
            dbh.execSQL("ALTER TABLE EGG_COLLECTION ADD LINKED_SALE INT DEFAULT 0;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column LINKED_SALE exists in EGG_COLLECTION");
        }
        try {
            dbh.execSQL("ALTER TABLE EGG_COLLECTION ADD LINKED_EXPENSE INT DEFAULT 0;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column LINKED_EXPENSE exists in EGG_COLLECTION");
        }

        // The new columns are added before these two DAO classes are passed to the inherited
        // upgrade helper.
        performUpgrade(dbh, EggCollectionDao.class, FlockDetailDao.class);
        // True is returned even if some drops or column additions failed, since those errors were
        // only logged.
        return true;
    }

    /** Whether the old lookup table is there, so an error in its section came partway through. */
    private static boolean oldTableExists(SQLiteDatabase db, String table) {
        // The old table counts as present when sqlite_master holds a table of that name in any
        // letter case, so "bird_breed" also matches a table created as BIRD_BREED.
        return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name = ? COLLATE NOCASE", new String[]{table}) > 0;
    }
}
