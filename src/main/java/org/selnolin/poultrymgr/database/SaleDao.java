/*
 * Maps Sale objects to rows of the SQLite table SALE through greenDAO's AbstractDao. The
 * Properties ordinals, the column order in createTable, the statement positions in bindValues and
 * the cursor offsets in readEntity all describe the same twelve columns, so they must change
 * together. On a write, bindValues binds the entity's fields, and after an insert
 * updateKeyAfterInsert copies the new row id back into the entity. On a read, a cursor row becomes
 * either a new Sale or a refilled existing one.
 */
package org.selnolin.poultrymgr.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class SaleDao extends AbstractDao<Sale, Long> {

    public static final String TABLENAME = "SALE";

    /**
     * Properties of entity Sale.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's ordinal, which is also its cursor offset. Statement
         * positions are one higher because SQLite parameters count from 1, so SaleDate is read at
         * offset + 2 and bound at position 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Flock = new Property(1, long.class, "flock", false, "FLOCK");
        public final static Property SaleDate = new Property(2, long.class, "saleDate", false, "SALE_DATE");
        public final static Property SaleAmount = new Property(3, double.class, "saleAmount", false, "SALE_AMOUNT");
        public final static Property SaleItem = new Property(4, Long.class, "saleItem", false, "SALE_ITEM");
        public final static Property NumOfItems = new Property(5, double.class, "numOfItems", false, "NUM_OF_ITEMS");
        public final static Property ItemUnits = new Property(6, String.class, "itemUnits", false, "ITEM_UNITS");
        public final static Property CustomerId = new Property(7, Long.class, "customerId", false, "CUSTOMER_ID");
        public final static Property PaymentMethod = new Property(8, Long.class, "paymentMethod", false, "PAYMENT_METHOD");
        public final static Property PaymentStatus = new Property(9, String.class, "paymentStatus", false, "PAYMENT_STATUS");
        public final static Property SaleDesc = new Property(10, String.class, "saleDesc", false, "SALE_DESC");
        public final static Property SaleDescPicUrl = new Property(11, String.class, "saleDescPicUrl", false, "SALE_DESC_PIC_URL");
    }


    public SaleDao(DaoConfig config) {
        super(config);
    }

    public SaleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set the statement reads CREATE TABLE IF NOT EXISTS "SALE", so running
        // it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id and SALE_DESC_PIC_URL accept NULL; AUTOINCREMENT stops SQLite from reusing the
        // ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"SALE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FLOCK\" INTEGER NOT NULL ," + // 1: flock
                "\"SALE_DATE\" INTEGER NOT NULL ," + // 2: saleDate
                "\"SALE_AMOUNT\" REAL NOT NULL ," + // 3: saleAmount
                "\"SALE_ITEM\" INTEGER NOT NULL ," + // 4: saleItem
                "\"NUM_OF_ITEMS\" REAL NOT NULL ," + // 5: numOfItems
                "\"ITEM_UNITS\" TEXT NOT NULL ," + // 6: itemUnits
                "\"CUSTOMER_ID\" INTEGER NOT NULL ," + // 7: customerId
                "\"PAYMENT_METHOD\" INTEGER NOT NULL ," + // 8: paymentMethod
                "\"PAYMENT_STATUS\" TEXT NOT NULL ," + // 9: paymentStatus
                "\"SALE_DESC\" TEXT NOT NULL ," + // 10: saleDesc
                "\"SALE_DESC_PIC_URL\" TEXT);"); // 11: saleDescPicUrl
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SALE\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Sale entity) {
        // The statement may be reused for several entities, so old values are cleared first;
        // otherwise a null id or picture URL would keep the previous entity's bound value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves position 1 unbound, which binds NULL, and SQLite then assigns the next
        // row id to the INTEGER PRIMARY KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFlock());
        stmt.bindLong(3, entity.getSaleDate());
        stmt.bindDouble(4, entity.getSaleAmount());
        // getSaleItem, getCustomerId and getPaymentMethod return Long and are unboxed here, so a
        // null in any of them throws NullPointerException before the statement runs.
        stmt.bindLong(5, entity.getSaleItem());
        stmt.bindDouble(6, entity.getNumOfItems());
        stmt.bindString(7, entity.getItemUnits());
        stmt.bindLong(8, entity.getCustomerId());
        stmt.bindLong(9, entity.getPaymentMethod());
        stmt.bindString(10, entity.getPaymentStatus());
        stmt.bindString(11, entity.getSaleDesc());
 
        String saleDescPicUrl = entity.getSaleDescPicUrl();
        // A null URL stays unbound and is stored as NULL, since this is the one optional column
        // after the key.
        if (saleDescPicUrl != null) {
            stmt.bindString(12, saleDescPicUrl);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Sale entity) {
        // Binds the same values at the same positions for Android's own SQLiteStatement, so both
        // overloads must be kept identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFlock());
        stmt.bindLong(3, entity.getSaleDate());
        stmt.bindDouble(4, entity.getSaleAmount());
        stmt.bindLong(5, entity.getSaleItem());
        stmt.bindDouble(6, entity.getNumOfItems());
        stmt.bindString(7, entity.getItemUnits());
        stmt.bindLong(8, entity.getCustomerId());
        stmt.bindLong(9, entity.getPaymentMethod());
        stmt.bindString(10, entity.getPaymentStatus());
        stmt.bindString(11, entity.getSaleDesc());
 
        String saleDescPicUrl = entity.getSaleDescPicUrl();
        if (saleDescPicUrl != null) {
            stmt.bindString(12, saleDescPicUrl);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of the entity's first column in the cursor; with offset 3 the key
        // comes from column 3 and flock from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * @inheritdoc
     */
    @Override
    public Sale readEntity(Cursor cursor, int offset) {
        // Only the id and picture URL columns are checked for NULL, matching the two nullable
        // columns in the table; the rest are read directly, for example flock from offset + 1.
        Sale entity = new Sale(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // flock
            cursor.getLong(offset + 2), // saleDate
            cursor.getDouble(offset + 3), // saleAmount
            cursor.getLong(offset + 4), // saleItem
            cursor.getDouble(offset + 5), // numOfItems
            cursor.getString(offset + 6), // itemUnits
            cursor.getLong(offset + 7), // customerId
            cursor.getLong(offset + 8), // paymentMethod
            cursor.getString(offset + 9), // paymentStatus
            cursor.getString(offset + 10), // saleDesc
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // saleDescPicUrl
        );
        return entity;
    }
     
    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Sale entity, int offset) {
        // Refills an existing instance from the same offsets instead of allocating a new one,
        // overwriting every field including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFlock(cursor.getLong(offset + 1));
        entity.setSaleDate(cursor.getLong(offset + 2));
        entity.setSaleAmount(cursor.getDouble(offset + 3));
        entity.setSaleItem(cursor.getLong(offset + 4));
        entity.setNumOfItems(cursor.getDouble(offset + 5));
        entity.setItemUnits(cursor.getString(offset + 6));
        entity.setCustomerId(cursor.getLong(offset + 7));
        entity.setPaymentMethod(cursor.getLong(offset + 8));
        entity.setPaymentStatus(cursor.getString(offset + 9));
        entity.setSaleDesc(cursor.getString(offset + 10));
        entity.setSaleDescPicUrl(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(Sale entity, long rowId) {
        // Copying the row id into the entity makes hasKey true afterwards, so later updates and
        // deletes by key address this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Sale entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override    
    public boolean hasKey(Sale entity) {
        // Unlike getKey, this does not accept a null entity; a false result means the entity has
        // no id yet, either because it was never inserted or because none was given.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
