/*
 * Builds a schema-1 poultrymanager-db file before the application starts, then opens the login
 * screen so that its upgrade task migrates the file to schema 5, and checks the result.
 * OldInstallApp writes and closes the file and clears the first-launch flag before super.onCreate,
 * so start-up already finds an old install. Each test then works through the shared database file,
 * the stored-version preference and the upgrade backup directory. It waits for the task's toast,
 * then compares the stored version, the backup copy, the table and column sets against the DAOs,
 * and the migrated values read through the app's DaoSession.
 */
package org.selnolin.poultrymgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import org.greenrobot.greendao.AbstractDao;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.selnolin.poultrymgr.activity.LoginActivity;
import org.selnolin.poultrymgr.database.DaoSession;
import org.selnolin.poultrymgr.database.Expense;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.Medication;
import org.selnolin.poultrymgr.database.Party;
import org.selnolin.poultrymgr.database.Sale;
import org.selnolin.poultrymgr.database.Vaccination;
import org.selnolin.poultrymgr.database.handler.DBInit;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A poultrymanager-db left by the first schema (the columns and lookup tables that
 * MigrateV2..V5 and the version probe read) is upgraded to schema 5 when the login screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DatabaseUpgradeTest.OldInstallApp.class)
public class DatabaseUpgradeTest {

    /**
     * Fixed millisecond timestamp used for every dated row, so the migrated dates can be compared
     * exactly.
     */
    private static final long ACQUIRED = 1_600_000_000_000L;

    /** The app as installed over an older version: its database file is already there. */
    public static class OldInstallApp extends PoultryManagerApplication {
        /**
         * Runs in place of the real start-up, so the old-version file exists before the
         * application's own onCreate sees it.
         */
        @Override
        public void onCreate() {
            File file = getDatabasePath(Constants.DATABASE_NAME);
            // A fresh Robolectric app may lack the databases folder, and openOrCreateDatabase does
            // not create parent folders.
            file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            createVersion1(db);
            // Writes 1 into SQLite's user_version header, the version the file reports when
            // opened.
            db.setVersion(1);
            db.close();
            // Clears the first-launch flag so the login screen takes the path of an existing
            // install rather than a first launch.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(LoginActivity.isFirstLaunchKey, false).apply();
            super.onCreate();
        }
    }

    /**
     * Schema 1 as the migrations and the version probe read it: names where later schemas hold
     * ids, the old lookup tables, and none of the later columns (ACQUIRE_DATE and LINKED_* in
     * FLOCK_DETAIL, LINKED_* in EGG_COLLECTION, BIRD_TYPE in FLOCK_HEADER, COMMENT, PORTAL_*) or
     * tables (ITEM, ITEM_CATEGORY, PARTY, TRANS_OBL).
     */
    private static void createVersion1(SQLiteDatabase db) {
        // Column order matters: insert binds values by position, so every seeded row follows the
        // order declared here.
        db.execSQL("CREATE TABLE APP_USER (_id INTEGER PRIMARY KEY AUTOINCREMENT, PIN TEXT, SALT TEXT,"
                + " SECURITY_QUESTION TEXT, SECURITY_ANSWER TEXT)");
        db.execSQL("CREATE TABLE FLOCK_HEADER (_id INTEGER PRIMARY KEY AUTOINCREMENT, FLOCK_NAME TEXT,"
                + " FLOCK_BREED TEXT, FLOCK_SOURCE TEXT, ACQUIRE_DATE INTEGER, FLOCK_NUM_OF_BIRDS INTEGER,"
                + " FLOCK_DESCRIPTION TEXT, FLOCK_RETIRED INTEGER, FLOCK_RETIRED_DATE INTEGER)");
        db.execSQL("CREATE TABLE FLOCK_DETAIL (_id INTEGER PRIMARY KEY AUTOINCREMENT, FLOCK_ID INTEGER,"
                + " TRANS_TYPE TEXT, CHICK_NUM INTEGER, HEN_NUM INTEGER, COCKEREL_NUM INTEGER, NOTES TEXT, VOIDED INTEGER)");
        db.execSQL("CREATE TABLE EGG_COLLECTION (_id INTEGER PRIMARY KEY AUTOINCREMENT, COLLECTION_DATE INTEGER,"
                + " TOTAL_COLLECTED INTEGER, GOOD_EGGS INTEGER, BAD_EGGS INTEGER, TRANS_TYPE TEXT, COMMENT TEXT, FLOCK INTEGER)");
        db.execSQL("CREATE TABLE FEED_TRANS (_id INTEGER PRIMARY KEY AUTOINCREMENT, FEEDING_DATE INTEGER,"
                + " FEED_TYPE TEXT, FLOCK INTEGER, FEED_QUANTITY REAL, FEED_COMMENT TEXT, BIRD_TYPE TEXT)");
        db.execSQL("CREATE TABLE MEDICATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, MEDICATION_DATE INTEGER,"
                + " MEDICATION TEXT, FLOCK TEXT, APPLIED_TO_ALL INTEGER, MEDICATED_CHICKS INTEGER,"
                + " MEDICATED_HENS INTEGER, MEDICATED_COCKERELS INTEGER)");
        db.execSQL("CREATE TABLE VACCINATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, VACCINATION_DATE INTEGER,"
                + " VACCINE TEXT, FLOCK TEXT, APPLIED_TO_ALL INTEGER, VACCINATED_CHICKS INTEGER,"
                + " VACCINATED_HENS INTEGER, VACCINATED_COCKERELS INTEGER)");
        db.execSQL("CREATE TABLE SALE (_id INTEGER PRIMARY KEY AUTOINCREMENT, FLOCK INTEGER, SALE_DATE INTEGER,"
                + " SALE_AMOUNT REAL, SALE_ITEM TEXT, NUM_OF_ITEMS REAL, ITEM_UNITS TEXT, SALE_ENTITY TEXT,"
                + " SALE_PYMT_TYPE TEXT, SALE_PYMT_STATUS TEXT, SALE_DESC TEXT, SALE_DESC_PIC_URL TEXT)");
        db.execSQL("CREATE TABLE EXPENSE (_id INTEGER PRIMARY KEY AUTOINCREMENT, FLOCK INTEGER, EXP_DATE INTEGER,"
                + " EXP_AMOUNT REAL, EXP_CATEGORY INTEGER, EXP_ITEM TEXT, NUM_OF_ITEMS REAL, ITEM_UNITS TEXT,"
                + " EXP_ENTITY TEXT, EXP_PYMT_TYPE TEXT, EXP_PYMT_STATUS TEXT, EXP_DESC TEXT, EXP_DESC_PIC_URL TEXT,"
                + " EXP_OTHER_EXP REAL, EXP_OTHER_EXP_DESC TEXT)");
        // Old lookup tables keyed by _id with a name column; the assertions expect their names as
        // items and the tables themselves removed.
        db.execSQL("CREATE TABLE BIRD_BREED (_id INTEGER PRIMARY KEY, bird_breed TEXT)");
        db.execSQL("CREATE TABLE BIRD_TYPE (_id INTEGER PRIMARY KEY, bird_name TEXT)");
        db.execSQL("CREATE TABLE FEED_TYPE (_id INTEGER PRIMARY KEY, feed_name TEXT)");
        db.execSQL("CREATE TABLE MEDICATION_ITEM (_id INTEGER PRIMARY KEY, medication_name TEXT)");
        db.execSQL("CREATE TABLE VACCINE_ITEM (_id INTEGER PRIMARY KEY, vaccine_name TEXT)");
        db.execSQL("CREATE TABLE PAYMENT_METHOD (_id INTEGER PRIMARY KEY, method_name TEXT)");
        db.execSQL("CREATE TABLE SALE_ITEM (_id INTEGER PRIMARY KEY, item_name TEXT)");
        db.execSQL("CREATE TABLE EXPENSE_CATEGORY (_id INTEGER PRIMARY KEY, cat_name TEXT)");
        db.execSQL("CREATE TABLE EXPENSE_ITEM (_id INTEGER PRIMARY KEY, category_id INTEGER, item_name TEXT)");
        db.execSQL("CREATE TABLE CUSTOMER (_id INTEGER PRIMARY KEY, customer_name TEXT, customer_address TEXT,"
                + " customer_phone TEXT, customer_email TEXT)");
        db.execSQL("CREATE TABLE VENDOR (_id INTEGER PRIMARY KEY, vendor_name TEXT, vendor_address TEXT,"
                + " vendor_phone TEXT, vendor_email TEXT)");

        // Each seeded row lists its values in the declared column order, _id first.
        insert(db, "APP_USER", 1, "pinhash", "salt", "First pet?", "Rex");
        // The breed is stored as the text "Sussex", which matches BIRD_BREED id 2; after the
        // upgrade the flock must point to the Sussex item.
        insert(db, "FLOCK_HEADER", 1, "Layers A", "Sussex", "Market", ACQUIRED, 100, "Front house", 0, 0);
        insert(db, "FLOCK_DETAIL", 1, 1, "ACQUIRED", 10, 80, 10, "first batch", 0);
        // ACQUIRED + 86,400,000 ms puts the collection one day after acquisition.
        insert(db, "EGG_COLLECTION", 1, ACQUIRED + 86_400_000L, 30, 28, 2, "COLLECTED", "morning", 1);
        // "Layer" matches the single BIRD_TYPE row; FLOCK_HEADER has no bird-type column, yet the
        // flock is later expected to hold the Layer item.
        insert(db, "FEED_TRANS", 1, ACQUIRED, "Grower Mash", 1, 25.5, "bag 1", "Layer");
        // FLOCK holds the flock's name, not its id; the test expects it mapped to flock id 1.
        insert(db, "MEDICATION", 1, ACQUIRED, "Amprolium", "Layers A", 1, 10, 80, 10);
        insert(db, "VACCINATION", 1, ACQUIRED, "Newcastle", "Layers A", 1, 10, 80, 10);
        // SALE_ENTITY and SALE_PYMT_TYPE are names matching CUSTOMER 1 and PAYMENT_METHOD 2; the
        // upgrade must turn them into a Party id and an item id.
        insert(db, "SALE", 1, 1, ACQUIRED, 150.0, "Spent hens", 5, "birds", "Mary Buyer", "Cheque", "Cleared", "hens", null);
        // EXP_CATEGORY 1 is "Farm Repairs" and EXP_ENTITY matches VENDOR 1; null fills the picture
        // URL and the other-expense description.
        insert(db, "EXPENSE", 1, 1, ACQUIRED, 80.0, 1, "Fence wire", 2, "rolls", "Farm Supplies Ltd", "Cash",
                "Pending", "wire", null, 0.0, null);
        insert(db, "BIRD_BREED", 1, "Leghorn");
        insert(db, "BIRD_BREED", 2, "Sussex");
        // Enough breeds, and more vendors than customers, that a new id equals a later old id.
        insert(db, "BIRD_BREED", 3, "Kuroiler");
        insert(db, "BIRD_BREED", 4, "ISA Brown");
        insert(db, "BIRD_BREED", 5, "Rhode Island Red");
        insert(db, "BIRD_BREED", 6, "Sasso");
        insert(db, "BIRD_TYPE", 1, "Layer");
        insert(db, "FEED_TYPE", 1, "Grower Mash");
        insert(db, "MEDICATION_ITEM", 1, "Amprolium");
        insert(db, "VACCINE_ITEM", 1, "Newcastle");
        insert(db, "PAYMENT_METHOD", 1, "Cash");
        insert(db, "PAYMENT_METHOD", 2, "Cheque");
        insert(db, "SALE_ITEM", 1, "Spent hens");
        insert(db, "EXPENSE_CATEGORY", 1, "Farm Repairs");
        insert(db, "EXPENSE_ITEM", 1, 1, "Fence wire");
        insert(db, "CUSTOMER", 1, "Mary Buyer", "1 Market Rd", "555-0101", "mary@example.org");
        insert(db, "VENDOR", 1, "Farm Supplies Ltd", "2 Depot Ln", "555-0202", "sales@example.org");
        // A second vendor so that vendors outnumber customers.
        insert(db, "VENDOR", 2, "Kenchic Vet Centre", "3 Clinic Rd", "555-0303", "vet@example.org");
    }

    /**
     * Builds one "?" per value and binds the values positionally, so a call must give exactly as
     * many values as the table has columns; a wrong count makes execSQL throw.
     */
    private static void insert(SQLiteDatabase db, String table, Object... values) {
        String marks = String.join(",", Collections.nCopies(values.length, "?"));
        db.execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", values);
    }

    private PoultryManagerApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.clearStatics(DBInit.class);
        app = TestSupport.app();
        // The upgrade backup lands under FileUtils' external-storage folder, which needs read
        // permission and a mounted state to be listed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns -1 when the key is absent, a value no assertion accepts.
     */
    private int storedVersion() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(LoginActivity.oldDBVersion, -1);
    }

    /** Opens the login screen and waits until the upgrade task has reported. */
    private void openLoginAndWait() throws Exception {
        // setup() runs create, start and resume, which starts the upgrade task.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Polls for up to 30 s, settling 100 ms at a time; if no toast arrives, the later endsWith
        // call fails on null.
        long end = System.currentTimeMillis() + 30000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            TestSupport.settle(100);
        }
    }

    private File upgradeBackup() {
        // Only backups of a version-1 file carry this prefix, and exactly one must exist.
        File[] files = FileUtils.getAPISpecificFile(Constants.UPGRADE_BACKUP_DIR)
                .listFiles((dir, name) -> name.startsWith("poultrymanager-db_V1_"));
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void loginOnVersion1DatabaseUpgradesItToSchema5() throws Exception {
        // The application start-up has recorded version 1 before the login screen opens.
        assertEquals(1, storedVersion());

        openLoginAndWait();

        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.application_update_success)));
        assertEquals(5, storedVersion());
        // The backup holds the data as it was before the upgrade.
        try (SQLiteDatabase backup = SQLiteDatabase.openDatabase(upgradeBackup().getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = backup.rawQuery("SELECT FLOCK FROM MEDICATION", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Layers A", c.getString(0));
        }

        // Schema 5: exactly the tables and columns of the DAOs; the old lookup tables are gone.
        // The app's own session reads the rows, as the screens do after the upgrade.
        DaoSession dao = app.getDaoSession();
        Set<String> tables = new HashSet<>();
        for (AbstractDao<?, ?> table : dao.getAllDaos()) {
            tables.add(table.getTablename());
            // LIMIT 0 returns no rows, but the cursor still reports the table's column names,
            // which must equal the DAO's column set.
            try (Cursor c = app.getDatabase().rawQuery("SELECT * FROM " + table.getTablename() + " LIMIT 0", null)) {
                assertEquals(table.getTablename(), new HashSet<>(Arrays.asList(table.getAllColumns())),
                        new HashSet<>(Arrays.asList(c.getColumnNames())));
            }
        }
        Set<String> found = new HashSet<>();
        // android_metadata and sqlite_sequence are kept by Android and by AUTOINCREMENT, so they
        // are left out of the comparison with the DAO tables.
        try (Cursor c = app.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (c.moveToNext()) {
                found.add(c.getString(0));
            }
        }
        // Equality proves both that every DAO table exists and that no old lookup table is left
        // over.
        assertEquals(tables, found);

        assertEquals("pinhash", dao.getAppUserDao().load(1L).getPin());
        FlockHeader flock = dao.getFlockHeaderDao().load(1L);
        // The breed text "Sussex" has become an item id in the bird-breed category.
        assertEquals("Sussex", itemName(dao, flock.getFlockBreed(), Constants.BIRD_BREEDS));
        assertEquals("Layer", itemName(dao, flock.getBirdType(), Constants.BIRD_TYPES));
        assertEquals(ACQUIRED, dao.getFlockDetailDao().load(1L).getAcquireDate());
        assertEquals(30, dao.getEggCollectionDao().load(1L).getTotalCollected());
        // LINKED_SALE is a column the upgrade adds, so the old row reads 0.
        assertEquals(0, dao.getEggCollectionDao().load(1L).getLinkedSale());
        assertEquals("Grower Mash", itemName(dao, dao.getFeedTransDao().load(1L).getFeedType(), Constants.FEEDS));
        Medication medication = dao.getMedicationDao().load(1L);
        assertEquals(1L, medication.getFlock());
        assertEquals("Amprolium", itemName(dao, medication.getMedication(), Constants.MEDICATIONS));
        Vaccination vaccination = dao.getVaccinationDao().load(1L);
        assertEquals(1L, vaccination.getFlock());
        assertEquals("Newcastle", itemName(dao, vaccination.getVaccine(), Constants.VACCINES));

        Sale sale = dao.getSaleDao().load(1L);
        assertEquals("Spent hens", itemName(dao, sale.getSaleItem(), Constants.MISC));
        assertEquals("Cheque", itemName(dao, sale.getPaymentMethod(), Constants.PAYMENT_METHODS));
        assertEquals("Cleared", sale.getPaymentStatus());
        // The sale's entity name has become the id of a Party row flagged as a customer.
        Party customer = dao.getPartyDao().load(sale.getCustomerId());
        assertEquals("Mary Buyer", customer.getName());
        assertTrue(customer.isCustomer());

        Expense expense = dao.getExpenseDao().load(1L);
        // The expense item sits in the category with key "farm_repairs", derived from the old
        // category "Farm Repairs".
        assertEquals("Fence wire", itemName(dao, expense.getExpItem(), "farm_repairs"));
        assertEquals("Cash", itemName(dao, expense.getPaymentMethod(), Constants.PAYMENT_METHODS));
        assertEquals("Pending", expense.getPaymentStatus());
        Party vendor = dao.getPartyDao().load(expense.getVendorId());
        assertEquals("Farm Supplies Ltd", vendor.getName());
        assertTrue(vendor.isVendor());
    }

    /** The item's name, after checking that it sits in the category with the given key. */
    private static String itemName(DaoSession dao, long id, String categoryKey) {
        // A missing id makes load return null, so the next line fails with a NullPointerException
        // instead of returning a name.
        Item item = dao.getItemDao().load(id);
        assertEquals(categoryKey, dao.getItemCategoryDao().load(item.getCategoryId()).getKey());
        return item.getItemName();
    }

    @Test
    public void rowsWithoutBirdTypeCustomerOrVendorNameTakeTheFirstEntry() throws Exception {
        // Rows go straight into the app's open raw database in the old schema, before the login
        // screen starts the upgrade.
        SQLiteDatabase db = (SQLiteDatabase) app.getDatabase().getRawDatabase();
        // A second flock whose only feed row (260) has a null BIRD_TYPE, so no bird type can be
        // found for it.
        insert(db, "FLOCK_HEADER", 2, "Broilers B", "Sussex", "Market", ACQUIRED, 50, "Back house", 0, 0);
        insert(db, "FEED_TRANS", 2, ACQUIRED, "Grower Mash", 2, 10.0, "bag 2", null);
        // Null SALE_ENTITY: the sale is expected to take the first customer, Mary Buyer.
        insert(db, "SALE", 2, 1, ACQUIRED, 12.0, "Spent hens", 1, "birds", null, "Cash", "Cleared", "walk-in", null);
        // Null EXP_ENTITY: the expense is expected to take the first vendor, Farm Supplies Ltd.
        insert(db, "EXPENSE", 2, 1, ACQUIRED, 5.0, 1, "Fence wire", 1, "rolls", null, "Cash", "Cleared", "cash buy",
                null, 0.0, null);

        openLoginAndWait();

        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.application_update_success)));
        DaoSession dao = app.getDaoSession();
        assertEquals("Layer", itemName(dao, dao.getFlockHeaderDao().load(2L).getBirdType(), Constants.BIRD_TYPES));
        assertEquals("Mary Buyer", dao.getPartyDao().load(dao.getSaleDao().load(2L).getCustomerId()).getName());
        assertEquals("Farm Supplies Ltd", dao.getPartyDao().load(dao.getExpenseDao().load(2L).getVendorId()).getName());
    }

    @Test
    public void failingStepLeavesStoredVersionAndBackup() throws Exception {
        // A vaccination naming a flock that no longer exists: MigrateV2 cannot give it a flock id.
        app.getDatabase().execSQL("INSERT INTO VACCINATION VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{2, ACQUIRED, "Newcastle", "Sold flock", 1, 0, 5, 0});

        openLoginAndWait();

        // The task reports failure, the stored version stays at 1 and the backup taken before the
        // failing step remains non-empty.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.error_updating_application)));
        assertEquals(1, storedVersion());
        assertTrue(upgradeBackup().length() > 0);
    }
}
