/*
 * Maps Expense objects to rows of the SQLite table EXPENSE through the greenDAO AbstractDao base
 * class. The static createTable and dropTable methods manage the schema. The bindValues overloads
 * copy an entity's fields into a statement's parameters for writes, and the readEntity overloads
 * copy a cursor row back into an object for reads. Properties ordinals, column order in
 * createTable, bind indexes and cursor offsets all follow one fixed order, so a change to one of
 * them must be repeated in all the others. After an insert, updateKeyAfterInsert writes the
 * generated row id back into the entity.
 */
package org.selnolin.poultrymgr.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EXPENSE".
 */
public class ExpenseDao extends AbstractDao<Expense, Long> {

    /**
     * Must match the quoted table name in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "EXPENSE";

    /**
     * Properties of entity Expense.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds an ordinal, a Java type, a field name, a primary-key flag and a
         * column name. The ordinal is the column's position: a cursor read uses offset plus
         * ordinal, and a statement bind uses ordinal plus one. Id is the only key and maps to the
         * _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Flock = new Property(1, long.class, "flock", false, "FLOCK");
        public final static Property ExpDate = new Property(2, long.class, "expDate", false, "EXP_DATE");
        public final static Property ExpAmount = new Property(3, double.class, "expAmount", false, "EXP_AMOUNT");
        public final static Property ExpCategory = new Property(4, Long.class, "expCategory", false, "EXP_CATEGORY");
        public final static Property ExpItem = new Property(5, Long.class, "expItem", false, "EXP_ITEM");
        public final static Property NumOfItems = new Property(6, double.class, "numOfItems", false, "NUM_OF_ITEMS");
        public final static Property ItemUnits = new Property(7, String.class, "itemUnits", false, "ITEM_UNITS");
        public final static Property VendorId = new Property(8, Long.class, "vendorId", false, "VENDOR_ID");
        public final static Property PaymentMethod = new Property(9, Long.class, "paymentMethod", false, "PAYMENT_METHOD");
        public final static Property PaymentStatus = new Property(10, String.class, "paymentStatus", false, "PAYMENT_STATUS");
        public final static Property ExpDesc = new Property(11, String.class, "expDesc", false, "EXP_DESC");
        /**
         * Ordinals 12 to 14 are the only columns created without NOT NULL, so they are the only
         * ones that can be bound or read as null.
         */
        public final static Property ExpDescPicUrl = new Property(12, String.class, "expDescPicUrl", false, "EXP_DESC_PIC_URL");
        public final static Property ExpOtherExp = new Property(13, Double.class, "expOtherExp", false, "EXP_OTHER_EXP");
        public final static Property ExpOtherExpDesc = new Property(14, String.class, "expOtherExpDesc", false, "EXP_OTHER_EXP_DESC");
    }


    public ExpenseDao(DaoConfig config) {
        super(config);
    }
    
    public ExpenseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, running createTable on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must follow the Properties ordinals, because bindValues and readEntity
        // address columns by position rather than by name.
        db.execSQL("CREATE TABLE " + constraint + "\"EXPENSE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FLOCK\" INTEGER NOT NULL ," + // 1: flock
                "\"EXP_DATE\" INTEGER NOT NULL ," + // 2: expDate
                "\"EXP_AMOUNT\" REAL NOT NULL ," + // 3: expAmount
                "\"EXP_CATEGORY\" INTEGER NOT NULL ," + // 4: expCategory
                "\"EXP_ITEM\" INTEGER NOT NULL ," + // 5: expItem
                "\"NUM_OF_ITEMS\" REAL NOT NULL ," + // 6: numOfItems
                "\"ITEM_UNITS\" TEXT NOT NULL ," + // 7: itemUnits
                "\"VENDOR_ID\" INTEGER NOT NULL ," + // 8: vendorId
                "\"PAYMENT_METHOD\" INTEGER NOT NULL ," + // 9: paymentMethod
                "\"PAYMENT_STATUS\" TEXT NOT NULL ," + // 10: paymentStatus
                "\"EXP_DESC\" TEXT NOT NULL ," + // 11: expDesc
                "\"EXP_DESC_PIC_URL\" TEXT," + // 12: expDescPicUrl
                "\"EXP_OTHER_EXP\" REAL," + // 13: expOtherExp
                "\"EXP_OTHER_EXP_DESC\" TEXT);"); // 14: expOtherExpDesc
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists set, dropping a table that is missing does nothing instead of failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EXPENSE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Expense entity) {
        // Clears every parameter first, so a nullable field that is skipped below ends up NULL
        // rather than keeping a value bound for an earlier entity.
        stmt.clearBindings();
 
        // When id is null, parameter 1 stays NULL and the INTEGER PRIMARY KEY AUTOINCREMENT column
        // gets a new row id, which updateKeyAfterInsert then stores in the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind index is ordinal plus one: flock has ordinal 1 and binds at index 2, and expDesc
        // has ordinal 11 and binds at index 12.
        stmt.bindLong(2, entity.getFlock());
        stmt.bindLong(3, entity.getExpDate());
        stmt.bindDouble(4, entity.getExpAmount());
        stmt.bindLong(5, entity.getExpCategory());
        stmt.bindLong(6, entity.getExpItem());
        stmt.bindDouble(7, entity.getNumOfItems());
        stmt.bindString(8, entity.getItemUnits());
        stmt.bindLong(9, entity.getVendorId());
        stmt.bindLong(10, entity.getPaymentMethod());
        stmt.bindString(11, entity.getPaymentStatus());
        stmt.bindString(12, entity.getExpDesc());
 
        // The last three fields are bound only when non-null, which matches their nullable
        // columns.
        String expDescPicUrl = entity.getExpDescPicUrl();
        if (expDescPicUrl != null) {
            stmt.bindString(13, expDescPicUrl);
        }
 
        Double expOtherExp = entity.getExpOtherExp();
        if (expOtherExp != null) {
            stmt.bindDouble(14, expOtherExp);
        }
 
        String expOtherExpDesc = entity.getExpOtherExpDesc();
        if (expOtherExpDesc != null) {
            stmt.bindString(15, expOtherExpDesc);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Expense entity) {
        // Same binding as the DatabaseStatement overload, but on Android's SQLiteStatement
        // directly. Both overloads must bind the same indexes in the same way.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFlock());
        stmt.bindLong(3, entity.getExpDate());
        stmt.bindDouble(4, entity.getExpAmount());
        stmt.bindLong(5, entity.getExpCategory());
        stmt.bindLong(6, entity.getExpItem());
        stmt.bindDouble(7, entity.getNumOfItems());
        stmt.bindString(8, entity.getItemUnits());
        stmt.bindLong(9, entity.getVendorId());
        stmt.bindLong(10, entity.getPaymentMethod());
        stmt.bindString(11, entity.getPaymentStatus());
        stmt.bindString(12, entity.getExpDesc());
 
        String expDescPicUrl = entity.getExpDescPicUrl();
        if (expDescPicUrl != null) {
            stmt.bindString(13, expDescPicUrl);
        }
 
        Double expOtherExp = entity.getExpOtherExp();
        if (expOtherExp != null) {
            stmt.bindDouble(14, expOtherExp);
        }
 
        String expOtherExpDesc = entity.getExpOtherExpDesc();
        if (expOtherExpDesc != null) {
            stmt.bindString(15, expOtherExpDesc);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the given offset and returns null if it holds SQL NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Expense readEntity(Cursor cursor, int offset) {
        // Arguments follow the Expense constructor's parameter order. Columns are read from offset
        // onward, so with offset 3, flock comes from cursor column 4 and expOtherExpDesc from
        // column 17. Only id and the last three columns are checked for NULL.
        Expense entity = new Expense(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // flock
            cursor.getLong(offset + 2), // expDate
            cursor.getDouble(offset + 3), // expAmount
            cursor.getLong(offset + 4), // expCategory
            cursor.getLong(offset + 5), // expItem
            cursor.getDouble(offset + 6), // numOfItems
            cursor.getString(offset + 7), // itemUnits
            cursor.getLong(offset + 8), // vendorId
            cursor.getLong(offset + 9), // paymentMethod
            cursor.getString(offset + 10), // paymentStatus
            cursor.getString(offset + 11), // expDesc
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // expDescPicUrl
            cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13), // expOtherExp
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // expOtherExpDesc
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Expense entity, int offset) {
        // Overwrites all fifteen fields of an existing object from the row, so it keeps no values
        // from before the call.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFlock(cursor.getLong(offset + 1));
        entity.setExpDate(cursor.getLong(offset + 2));
        entity.setExpAmount(cursor.getDouble(offset + 3));
        entity.setExpCategory(cursor.getLong(offset + 4));
        entity.setExpItem(cursor.getLong(offset + 5));
        entity.setNumOfItems(cursor.getDouble(offset + 6));
        entity.setItemUnits(cursor.getString(offset + 7));
        entity.setVendorId(cursor.getLong(offset + 8));
        entity.setPaymentMethod(cursor.getLong(offset + 9));
        entity.setPaymentStatus(cursor.getString(offset + 10));
        entity.setExpDesc(cursor.getString(offset + 11));
        entity.setExpDescPicUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setExpOtherExp(cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13));
        entity.setExpOtherExpDesc(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Expense entity, long rowId) {
        // Copies the row id that SQLite generated into the entity so that later updates and
        // deletes can address the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Expense entity) {
        // Returns null for a null entity, and also for an entity that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Expense entity) {
        // True only when an id is set. Unlike getKey, this dereferences entity, so the entity must
        // not be null.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Reports that Expense objects can be changed in place, which the setter-based readEntity
        // and updateKeyAfterInsert here depend on.
        return true;
    }
    
}
