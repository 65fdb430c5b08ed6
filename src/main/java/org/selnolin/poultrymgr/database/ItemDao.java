/*
 * Maps Item objects to rows of ITEM and back for greenDAO's AbstractDao. Properties, createTable,
 * both bindValues overloads and both readEntity overloads rely on one column order: id, name,
 * category id and three flags. A column that is added or moved must change in each of them. An
 * insert binds the object and leaves the id NULL when it is unset, and updateKeyAfterInsert then
 * writes SQLite's row id into the object.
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
 * DAO for table "ITEM". ItemAdapter also reads ITEM_NAME, CATEGORY_ID and the IS_* flags with raw
 * SQL, so those column names are fixed.
 */
public class ItemDao extends AbstractDao<Item, Long> {

    public static final String TABLENAME = "ITEM";

    /**
     * Properties of entity Item.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ItemName = new Property(1, String.class, "itemName", false, "ITEM_NAME");
        /**
         * CategoryId is a primitive long, so it is never null and an unset value is stored as 0.
         */
        public final static Property CategoryId = new Property(2, long.class, "categoryId", false, "CATEGORY_ID");
        public final static Property IsSale = new Property(3, boolean.class, "isSale", false, "IS_SALE");
        public final static Property IsExpense = new Property(4, boolean.class, "isExpense", false, "IS_EXPENSE");
        public final static Property IsActive = new Property(5, boolean.class, "isActive", false, "IS_ACTIVE");
    }


    public ItemDao(DaoConfig config) {
        super(config);
    }
    
    public ItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only ITEM_NAME may be NULL here; CATEGORY_ID and the three flags are NOT NULL, which is
        // why the bind methods bind them without a null check.
        db.execSQL("CREATE TABLE " + constraint + "\"ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ITEM_NAME\" TEXT," + // 1: itemName
                "\"CATEGORY_ID\" INTEGER NOT NULL ," + // 2: categoryId
                "\"IS_SALE\" INTEGER NOT NULL ," + // 3: isSale
                "\"IS_EXPENSE\" INTEGER NOT NULL ," + // 4: isExpense
                "\"IS_ACTIVE\" INTEGER NOT NULL );"); // 5: isActive
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ITEM\"";
        db.execSQL(sql);
    }

    /**
     * Same body as the SQLiteStatement overload below; keep the two in step.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Item entity) {
        // Clears the previous bindings so that a null id or item name, which is skipped, binds as
        // NULL rather than a stale value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String itemName = entity.getItemName();
        if (itemName != null) {
            stmt.bindString(2, itemName);
        }
        stmt.bindLong(3, entity.getCategoryId());
        // Each flag becomes 1 or 0; for an active item offered only for sale, slots 4, 5 and 6 get
        // 1, 0 and 1.
        stmt.bindLong(4, entity.isSale() ? 1L: 0L);
        stmt.bindLong(5, entity.isExpense() ? 1L: 0L);
        stmt.bindLong(6, entity.isActive() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Item entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String itemName = entity.getItemName();
        if (itemName != null) {
            stmt.bindString(2, itemName);
        }
        stmt.bindLong(3, entity.getCategoryId());
        stmt.bindLong(4, entity.isSale() ? 1L: 0L);
        stmt.bindLong(5, entity.isExpense() ? 1L: 0L);
        stmt.bindLong(6, entity.isActive() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Item readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward; with offset 0, id is column 0 and isActive is
        // column 5. Only id and itemName can be NULL, so only they are tested with isNull, and the
        // flags read any nonzero value as true.
        Item entity = new Item( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // itemName
            cursor.getLong(offset + 2), // categoryId
            cursor.getShort(offset + 3) != 0, // isSale
            cursor.getShort(offset + 4) != 0, // isExpense
            cursor.getShort(offset + 5) != 0 // isActive
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Item entity, int offset) {
        // Refills an existing Item in place, field by field, with the same mapping as the overload
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setItemName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCategoryId(cursor.getLong(offset + 2));
        entity.setIsSale(cursor.getShort(offset + 3) != 0);
        entity.setIsExpense(cursor.getShort(offset + 4) != 0);
        entity.setIsActive(cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Item entity, long rowId) {
        // Stores the row id SQLite assigned so the object can be updated or deleted by key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Item entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Item entity) {
        // A null id marks an Item that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
