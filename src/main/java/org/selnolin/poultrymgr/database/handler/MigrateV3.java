/*
 * Converts older text-valued columns into numeric ids that point at lookup tables, and adds the
 * new columns those ids and links live in. Flock headers, sales and expenses are each loaded
 * through their DAO and walked one row at a time. For each row the old text is read with raw SQL
 * and matched by name in a lookup table. When there is no match, the first row of that table is
 * used; when the table is empty, a default row with id 1 is inserted from a string resource. The
 * payment_method table is then renumbered so that id 1 is Cash, performUpgrade runs over the
 * listed DAOs, and FLOCK_DETAIL.VOIDED is normalized.
 */
package org.selnolin.poultrymgr.database.handler;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import org.greenrobot.greendao.database.StandardDatabase;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.AppUserDao;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.Expense;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.FeedTransDao;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.Sale;
import org.selnolin.poultrymgr.database.SaleDao;
import org.selnolin.poultrymgr.interfaces.Migration;

import java.util.List;

public class MigrateV3 extends DatabaseUpgradeHelper implements Migration {
    /**
     * The steps run in a fixed order on the app's open database: each ALTER comes before the loop
     * that writes its column, and the payment_method renumbering comes after both loops have
     * stored their ids.
     */
    @Override
    public boolean runMigration(PoultryManagerApplication myApplication) {
        // lookupId is shared by the bird type, breed and payment method lookups, so each of them
        // must set it before it is read.
        long lookupId = 0;
        long vendor = 0;
        long cust = 0;
        // Each row's lookups below set these afresh; a NULL name counts as no match (0)
        long saleItem = 0;
        long expItem = 0;

        // Wraps the raw SQLiteDatabase in greenDAO's StandardDatabase, so this one object serves
        // the raw SQL here and is also passed to performUpgrade.
        StandardDatabase database = new StandardDatabase((SQLiteDatabase) myApplication.getDatabase().getRawDatabase());
        // Feed rows with no flock are set to 0 before the flock loop below selects FEED_TRANS rows
        // by FLOCK.
        database.execSQL("UPDATE FEED_TRANS SET FLOCK = 0 WHERE FLOCK IS NULL;");

        // *** New Table columns added
        try {
            // SQLite throws when the column already exists, so a second run logs the error and
            // carries on.
            database.execSQL("ALTER TABLE FLOCK_HEADER ADD BIRD_TYPE INT;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column BIRD_TYPE exists");
        }
        // Migrate Flock Header
        FlockHeaderDao flockHeaderDao = myApplication.getFlockHeaderDao();
        // The bird type comes from whichever FEED_TRANS row for this flock SQLite returns first,
        // since there is no ORDER BY.
        List<FlockHeader> flockHeader = flockHeaderDao.loadAll();
        for (FlockHeader fHdr : flockHeader) {
            String sqlQuery = "SELECT BIRD_TYPE FROM FEED_TRANS WHERE FLOCK = " + fHdr.getId() + " LIMIT 1";
            Cursor feedBirdTypeCursor = database.rawQuery(sqlQuery, null);
            // moveToFirst is false when the flock has no feed rows, and isNull catches a NULL
            // name; both send lookupId to 0 and on to the fallback.
            if (feedBirdTypeCursor.moveToFirst() && !feedBirdTypeCursor.isNull(0)) {
                sqlQuery = "SELECT _id FROM bird_type WHERE bird_name = ? LIMIT 1";
                Cursor matchingBirdTypeCursor = database.rawQuery(sqlQuery, new String[] {feedBirdTypeCursor.getString(0)});
                // Example: a feed row whose BIRD_TYPE is 'A', with bird_type row 4 named 'A',
                // gives lookupId 4; a name with no bird_type row gives 0.
                lookupId = matchingBirdTypeCursor.moveToFirst() ? matchingBirdTypeCursor.getLong(0) : 0;
                matchingBirdTypeCursor.close();
            } else {
                lookupId = 0;
            }
            feedBirdTypeCursor.close();

            // The fallback takes any existing bird_type row. Only an empty table gets the id 1
            // default, and later flocks then find that row through the same SELECT instead of
            // inserting again.
            if (lookupId == 0) {
                sqlQuery = "SELECT _id FROM bird_type LIMIT 1";
                Cursor firstBirdTypeCursor = database.rawQuery(sqlQuery, null);
                if (firstBirdTypeCursor.moveToFirst()){
                    lookupId = firstBirdTypeCursor.getLong(0);
                } else {
                    sqlQuery = "INSERT INTO bird_type (_id, bird_name) VALUES(1, '" +
                            myApplication.getApplicationContext().getString(R.string.general_mixed) + "');";
                    database.execSQL(sqlQuery);
                    lookupId = 1;
                }
                firstBirdTypeCursor.close();
            }
            // The value is only set on the entity here; it reaches the table through
            // insertOrReplace below.
            fHdr.setBirdType(lookupId);

            // The breed name is read with raw SQL because the entity holds FLOCK_BREED as an id.
            // lookupId is reused for this lookup.
            sqlQuery = "SELECT FLOCK_BREED FROM FLOCK_HEADER WHERE _ID = " + fHdr.getId();
            Cursor flockBreedCursor = database.rawQuery(sqlQuery, null);
            if (flockBreedCursor.moveToFirst() && !flockBreedCursor.isNull(0)) {
                sqlQuery = "SELECT _id FROM bird_breed WHERE bird_breed = ? LIMIT 1";
                Cursor matchingBreedCursor = database.rawQuery(sqlQuery, new String[] {flockBreedCursor.getString(0)});
                lookupId = matchingBreedCursor.moveToFirst() ? matchingBreedCursor.getLong(0) : 0;
                matchingBreedCursor.close();
            } else {
                lookupId = 0;
            }
            flockBreedCursor.close();

            // This is the same fallback as for bird type, applied to bird_breed and its default
            // breed name.
            if (lookupId == 0) {
                sqlQuery = "SELECT _id FROM bird_breed LIMIT 1";
                Cursor firstBreedCursor = database.rawQuery(sqlQuery, null);
                if (firstBreedCursor.moveToFirst()){
                    lookupId = firstBreedCursor.getLong(0);
                } else {
                    sqlQuery = "INSERT INTO bird_breed (_id, bird_breed) VALUES(1, '" +
                            myApplication.getApplicationContext().getString(R.string.default_bird_breed) + "');";
                    database.execSQL(sqlQuery);
                    lookupId = 1;
                }
                firstBreedCursor.close();
            }
            fHdr.setFlockBreed(lookupId);

            // insertOrReplace writes the whole entity, including the BIRD_TYPE column added above,
            // so that ALTER must succeed or already exist before this point.
            flockHeaderDao.insertOrReplace(fHdr);
        }

        // *** New Table columns added
        try {
            // With DEFAULT 0, SQLite fills every existing row with 0 in the new link columns.
            database.execSQL("ALTER TABLE FLOCK_DETAIL ADD LINKED_SALE INT DEFAULT 0;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column LINKED_SALE exists in FLOCK_DETAIL");
        }
        try {
            database.execSQL("ALTER TABLE FLOCK_DETAIL ADD LINKED_EXPENSE INT DEFAULT 0;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column LINKED_EXPENSE exists in FLOCK_DETAIL");
        }
        try {
            database.execSQL("ALTER TABLE EGG_COLLECTION ADD LINKED_SALE INT DEFAULT 0;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column LINKED_SALE exists in EGG_COLLECTION");
        }
        try {
            database.execSQL("ALTER TABLE EGG_COLLECTION ADD LINKED_EXPENSE INT DEFAULT 0;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column LINKED_EXPENSE exists in EGG_COLLECTION");
        }

        // *** New Table columns added ***
        try {
            // One try wraps all three ALTERs. An exception from one of them skips the ones after
            // it, and a single log line is written.
            database.execSQL("ALTER TABLE SALE ADD CUSTOMER_ID INT;");
            database.execSQL("ALTER TABLE SALE ADD PAYMENT_METHOD INT;");
            database.execSQL("ALTER TABLE SALE ADD PAYMENT_STATUS TEXT;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column(s) exists in SALE table");
        }
        // Migrate Sale Table
        SaleDao saleDao = myApplication.getSaleDao();
        List<Sale> sales = saleDao.loadAll();
        // Each sale maps four old columns in turn: SALE_ITEM to a sale_item id, SALE_ENTITY to a
        // customer id, SALE_PYMT_TYPE to a payment_method id, and SALE_PYMT_STATUS copied into
        // PAYMENT_STATUS.
        for (Sale s : sales) {
            String sqlQuery = "SELECT SALE_ITEM FROM SALE WHERE _ID = " + s.getId() + " LIMIT 1";
            Cursor saleItemCursor = database.rawQuery(sqlQuery, null);
            // A missing row or a NULL item name gives 0, which selects the fallback below.
            if (saleItemCursor.moveToFirst() && !saleItemCursor.isNull(0)) {
                sqlQuery = "SELECT _id FROM sale_item WHERE item_name = ? LIMIT 1";
                Cursor matchingSaleItemCursor = database.rawQuery(sqlQuery, new String[] {saleItemCursor.getString(0)});
                saleItem = matchingSaleItemCursor.moveToFirst() ? matchingSaleItemCursor.getLong(0) : 0;
                matchingSaleItemCursor.close();
            } else {
                saleItem = 0;
            }
            saleItemCursor.close();

            // When no name matches, the first sale_item row is used; an empty table gets a default
            // item with id 1.
            if (saleItem == 0) {
                sqlQuery = "SELECT _id FROM sale_item LIMIT 1";
                Cursor firstSaleItemCursor = database.rawQuery(sqlQuery, null);
                if (firstSaleItemCursor.moveToFirst()){
                    saleItem = firstSaleItemCursor.getLong(0);
                } else {
                    sqlQuery = "INSERT INTO sale_item (_id, item_name) VALUES(1, '" +
                            myApplication.getApplicationContext().getString(R.string.general_eggs) + "');";
                    database.execSQL(sqlQuery);
                    saleItem = 1;
                }
                firstSaleItemCursor.close();
            }
            s.setSaleItem(saleItem);

            sqlQuery = "SELECT SALE_ENTITY FROM SALE WHERE _ID = " + s.getId() + " LIMIT 1";
            Cursor saleEntityCursor = database.rawQuery(sqlQuery, null);
            if (saleEntityCursor.moveToFirst() && !saleEntityCursor.isNull(0)) {
                // There is no LIMIT here, but moveToFirst still takes the first customer when
                // several share a name.
                sqlQuery = "SELECT _id FROM customer WHERE customer_name = ?";
                Cursor matchingCustomerCursor = database.rawQuery(sqlQuery, new String[] {saleEntityCursor.getString(0)});
                cust = matchingCustomerCursor.moveToFirst() ? matchingCustomerCursor.getLong(0) : 0;
                matchingCustomerCursor.close();
            } else {
                cust = 0;
            }
            saleEntityCursor.close();

            if (cust == 0) {
                sqlQuery = "SELECT _id FROM customer LIMIT 1";
                Cursor firstCustomerCursor = database.rawQuery(sqlQuery, null);
                if (firstCustomerCursor.moveToFirst()){
                    cust = firstCustomerCursor.getLong(0);
                } else {
                    // The default customer is filled from four string resources and always gets id
                    // 1.
                    sqlQuery = "INSERT INTO customer (_id, customer_name, customer_address, customer_phone, customer_email) VALUES(1, '" +
                            myApplication.getApplicationContext().getString(R.string.default_customer) + "', '" +
                            myApplication.getApplicationContext().getString(R.string.default_address) + "', '" +
                            myApplication.getApplicationContext().getString(R.string.default_phone_no) + "', '" +
                            myApplication.getApplicationContext().getString(R.string.general_email_address) + "');";
                    database.execSQL(sqlQuery);
                    cust = 1;
                }
                firstCustomerCursor.close();
            }
            s.setCustomerId(cust);

            sqlQuery = "SELECT SALE_PYMT_TYPE FROM SALE WHERE _ID = " + s.getId() + " LIMIT 1";
            Cursor salePaymentTypeCursor = database.rawQuery(sqlQuery, null);
            if (salePaymentTypeCursor.moveToFirst() && !salePaymentTypeCursor.isNull(0)) {
                sqlQuery = "SELECT _id FROM payment_method WHERE method_name = ? LIMIT 1";
                Cursor matchingPaymentMethodCursor = database.rawQuery(sqlQuery, new String[] {salePaymentTypeCursor.getString(0)});
                lookupId = matchingPaymentMethodCursor.moveToFirst() ? matchingPaymentMethodCursor.getLong(0) : 0;
                matchingPaymentMethodCursor.close();
            } else {
                lookupId = 0;
            }
            salePaymentTypeCursor.close();

            // When there is no match, the first payment_method row is used; an empty table gets
            // the cash string as id 1.
            if (lookupId == 0) {
                sqlQuery = "SELECT _id FROM payment_method LIMIT 1";
                Cursor firstPaymentMethodCursor = database.rawQuery(sqlQuery, null);
                if (firstPaymentMethodCursor.moveToFirst()){
                    lookupId = firstPaymentMethodCursor.getLong(0);
                } else {
                    sqlQuery = "INSERT INTO payment_method (_id, method_name) VALUES(1, '" +
                            myApplication.getApplicationContext().getString(R.string.header_cash) + "');";
                    database.execSQL(sqlQuery);
                    lookupId = 1;
                }
                firstPaymentMethodCursor.close();
            }
            s.setPaymentMethod(lookupId);  // sets payment method

            sqlQuery = "SELECT SALE_PYMT_STATUS FROM SALE WHERE _ID = " + s.getId() + " LIMIT 1";
            Cursor salePaymentStatusCursor = database.rawQuery(sqlQuery, null);
            // "Cleared" is used only when no row comes back. A row whose status is NULL gives
            // null, which is then stored as NULL.
            String pStatus = salePaymentStatusCursor.moveToFirst() ? salePaymentStatusCursor.getString(0) : "Cleared";
            salePaymentStatusCursor.close();
            s.setPaymentStatus(pStatus);

            // The numeric ids are concatenated into the SQL and only the status is bound.
            // SALE_ITEM is overwritten in place with the id, and all other columns keep their
            // values.
            sqlQuery = "UPDATE SALE SET SALE_ITEM=" + s.getSaleItem() +
                    ", CUSTOMER_ID=" + s.getCustomerId() +
                    ", PAYMENT_METHOD=" + s.getPaymentMethod() +
                    ", PAYMENT_STATUS=? WHERE _ID = " + s.getId() + ";";

            database.execSQL(sqlQuery, new Object[] {s.getPaymentStatus()});
        }

        try {
            database.execSQL("ALTER TABLE EXPENSE ADD VENDOR_ID INT;");
            database.execSQL("ALTER TABLE EXPENSE ADD PAYMENT_METHOD INT;");
            database.execSQL("ALTER TABLE EXPENSE ADD PAYMENT_STATUS TEXT;");
        } catch (SQLiteException e) {
            Log.e(TAG, "Column(s) exists in EXPENSE table");
        }
        // Migrate Expense Table
        ExpenseDao expenseDao = myApplication.getExpenseDao();
        List<Expense> expenses = expenseDao.loadAll();
        // Expenses go through the same four mappings as sales, using expense_item, vendor and
        // payment_method.
        for (Expense exp : expenses) {
            String sqlQuery = "SELECT EXP_ITEM FROM EXPENSE WHERE _ID = " + exp.getId() + " LIMIT 1";
            Cursor expItemCursor = database.rawQuery(sqlQuery, null);
            if (expItemCursor.moveToFirst() && !expItemCursor.isNull(0)) {
                sqlQuery = "SELECT _id FROM expense_item WHERE item_name = ? LIMIT 1";
                Cursor matchingExpenseItemCursor = database.rawQuery(sqlQuery, new String[] {expItemCursor.getString(0)});
                expItem = matchingExpenseItemCursor.moveToFirst() ? matchingExpenseItemCursor.getLong(0) : 0;
                matchingExpenseItemCursor.close();
            } else {
                expItem = 0;
            }
            expItemCursor.close();

            if (expItem == 0) {
                sqlQuery = "SELECT _id FROM expense_item LIMIT 1";
                Cursor firstExpenseItemCursor = database.rawQuery(sqlQuery, null);
                if (firstExpenseItemCursor.moveToFirst()){
                    expItem = firstExpenseItemCursor.getLong(0);
                } else {
                    // The default expense item is created with category_id 1 as well as id 1.
                    sqlQuery = "INSERT INTO expense_item (_id, category_id, item_name) VALUES(1, 1, '" +
                            myApplication.getApplicationContext().getString(R.string.default_item) + "');";
                    database.execSQL(sqlQuery);
                    expItem = 1;
                }
                firstExpenseItemCursor.close();
            }
            exp.setExpItem(expItem);

            sqlQuery = "SELECT EXP_ENTITY FROM EXPENSE WHERE _ID = " + exp.getId() + " LIMIT 1";
            Cursor expEntityCursor = database.rawQuery(sqlQuery, null);
            if (expEntityCursor.moveToFirst() && !expEntityCursor.isNull(0)) {
                // With no LIMIT, the first matching vendor row is used when names repeat.
                sqlQuery = "SELECT _id FROM vendor WHERE vendor_name = ?";
                Cursor matchingVendorCursor = database.rawQuery(sqlQuery, new String[] {expEntityCursor.getString(0)});
                vendor = matchingVendorCursor.moveToFirst() ? matchingVendorCursor.getLong(0) : 0;
                matchingVendorCursor.close();
            } else {
                vendor = 0;
            }
            expEntityCursor.close();

            if (vendor == 0) {
                sqlQuery = "SELECT _id FROM vendor LIMIT 1";
                Cursor firstVendorCursor = database.rawQuery(sqlQuery, null);
                if (firstVendorCursor.moveToFirst()){
                    vendor = firstVendorCursor.getLong(0);
                } else {
                    sqlQuery = "INSERT INTO vendor (_id, vendor_name, vendor_address, vendor_phone, vendor_email) VALUES(1, '" +
                            myApplication.getApplicationContext().getString(R.string.default_vendor) + "', '" +
                            myApplication.getApplicationContext().getString(R.string.default_address) + "', '" +
                            myApplication.getApplicationContext().getString(R.string.default_phone_no) + "', '" +
                            myApplication.getApplicationContext().getString(R.string.general_email_address) + "');";
                    database.execSQL(sqlQuery);
                    vendor = 1;
                }
                firstVendorCursor.close();
            }
            exp.setVendorId(vendor);

            sqlQuery = "SELECT EXP_PYMT_TYPE FROM EXPENSE WHERE _ID = " + exp.getId() + " LIMIT 1";
            Cursor expPaymentTypeCursor = database.rawQuery(sqlQuery, null);
            if (expPaymentTypeCursor.moveToFirst() && !expPaymentTypeCursor.isNull(0)) {
                sqlQuery = "SELECT _id FROM payment_method WHERE method_name = ? LIMIT 1";
                Cursor matchingPaymentMethodCursor = database.rawQuery(sqlQuery, new String[] {expPaymentTypeCursor.getString(0)});
                lookupId = matchingPaymentMethodCursor.moveToFirst() ? matchingPaymentMethodCursor.getLong(0) : 0;
                matchingPaymentMethodCursor.close();
            } else {
                lookupId = 0;
            }
            expPaymentTypeCursor.close();

            // This fallback has no insert: if payment_method is empty, the expense keeps payment
            // method 0 until the renumbering below.
            if (lookupId == 0) {
                sqlQuery = "SELECT _id FROM payment_method LIMIT 1";
                Cursor firstPaymentMethodCursor = database.rawQuery(sqlQuery, null);
                if (firstPaymentMethodCursor.moveToFirst()){
                    lookupId = firstPaymentMethodCursor.getLong(0);
                }
                firstPaymentMethodCursor.close();
            }
            exp.setPaymentMethod(lookupId);  // sets payment method

            sqlQuery = "SELECT EXP_PYMT_STATUS FROM EXPENSE WHERE _ID = " + exp.getId() + " LIMIT 1";
            Cursor expPaymentStatusCursor = database.rawQuery(sqlQuery, null);
            // As with sales, "Cleared" applies only when the row is absent, not when the status is
            // NULL.
            String pStatus = expPaymentStatusCursor.moveToFirst() ? expPaymentStatusCursor.getString(0) : "Cleared";
            expPaymentStatusCursor.close();
            exp.setPaymentStatus(pStatus);

            sqlQuery = "UPDATE EXPENSE SET EXP_ITEM=" + exp.getExpItem() +
                    ", VENDOR_ID=" + exp.getVendorId() +
                    ", PAYMENT_METHOD=" + exp.getPaymentMethod() +
                    ", PAYMENT_STATUS=? WHERE _ID = " + exp.getId() + ";";

            // Only EXP_ITEM, VENDOR_ID, PAYMENT_METHOD and PAYMENT_STATUS are rewritten for each
            // expense.
            database.execSQL(sqlQuery, new Object[] {exp.getPaymentStatus()});
        }
        // Make payment_method 1 the 'Payment Method' entry, inserting it if missing
        String sql = "SELECT _id FROM payment_method WHERE _id=1";
        // Row 1 is renamed before the cash search, so the case-insensitive match below can never
        // pick up row 1 and delete it.
        Cursor c = database.rawQuery(sql,null);
        if (c.moveToFirst()) {
            sql = "UPDATE payment_method SET method_name = 'Payment Method' WHERE _id=1;";
            database.execSQL(sql);
        } else {
            sql = "INSERT INTO payment_method (_id, method_name) VALUES(1, 'Payment Method');";
            database.execSQL(sql);
        }

        // Check if Cash payment method exists and set Sale table and Expense table to default payment method
        sql = "SELECT _id FROM payment_method WHERE lower(method_name) = 'cash'";
        c = database.rawQuery(sql,null);
        // Example: if cash is row 3, sales and expenses with PAYMENT_METHOD 3 become 1, row 3 is
        // deleted, and row 1 is then named 'Cash'. With no cash row, only the rename happens.
        if (c.moveToFirst()) {
            int key = c.getInt(0);
            sql = "UPDATE SALE SET PAYMENT_METHOD = 1 WHERE PAYMENT_METHOD = " + key + ";";
            database.execSQL(sql);
            sql = "UPDATE EXPENSE SET PAYMENT_METHOD = 1 WHERE PAYMENT_METHOD = " + key + ";";
            database.execSQL(sql);
            sql = "DELETE FROM payment_method WHERE _ID = " + key + ";";
            database.execSQL(sql);
        }
        // This runs whether or not a cash row was found, so row 1 always ends up named 'Cash'.
        sql = "UPDATE payment_method SET method_name = 'Cash' WHERE _ID=1;";
        database.execSQL(sql);

        // Upgrade the migrated tables
        performUpgrade(database, AppUserDao.class,
                FeedTransDao.class,
                FlockHeaderDao.class,
                FlockDetailDao.class,
                EggCollectionDao.class,
                SaleDao.class,
                ExpenseDao.class);

        // Values other than 1 become 0. Rows where VOIDED is NULL are not matched, because NULL <>
        // 1 is not true in SQL.
        database.execSQL("UPDATE FLOCK_DETAIL SET VOIDED = 0 WHERE VOIDED <> 1;");

        // Returns true whenever execution gets here; a SQLiteException from any statement outside
        // the try blocks propagates to the caller.
        return true;
    }

}
