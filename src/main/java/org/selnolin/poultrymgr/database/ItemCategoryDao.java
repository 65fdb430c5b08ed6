/*
 * Maps ItemCategory objects to rows of ITEM_CATEGORY and back for greenDAO's AbstractDao. One
 * column order, set by Properties and createTable, is repeated by hand in each bind and read
 * method: bind slot n holds column n-1, and a cursor read takes column offset plus n-1. Writes go
 * through bindValues and then updateKeyAfterInsert, which copies the new row id into the object.
 * Reads rebuild objects through readEntity.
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
 * DAO for table "ITEM_CATEGORY".
 */
public class ItemCategoryDao extends AbstractDao<ItemCategory, Long> {

    public static final String TABLENAME = "ITEM_CATEGORY";

    /**
     * Properties of entity ItemCategory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column index that readEntity adds to offset, and bindValues
         * uses that index plus one as its slot, so a new column needs a matching entry in all of
         * them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property IsFavorite = new Property(3, boolean.class, "isFavorite", false, "IS_FAVORITE");
    }


    public ItemCategoryDao(DaoConfig config) {
        super(config);
    }
    
    public ItemCategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement leaves an existing table alone; without it a second call
        // fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ITEM_CATEGORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT," + // 1: key
                "\"NAME\" TEXT," + // 2: name
                "\"IS_FAVORITE\" INTEGER NOT NULL );"); // 3: isFavorite
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ITEM_CATEGORY\"";
        db.execSQL(sql);
    }

    /**
     * Has the same body as the SQLiteStatement overload below, so a change to one must go into
     * both.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, ItemCategory entity) {
        // Clearing first makes any slot skipped below bind as NULL instead of keeping a value from
        // an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so on insert SQLite assigns the next AUTOINCREMENT id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.isFavorite() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ItemCategory entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.isFavorite() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ItemCategory readEntity(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the row; with offset 4, id is read at 4,
        // key at 5, name at 6 and isFavorite at 7. Nullable columns are tested with isNull so NULL
        // comes back as null, and any nonzero isFavorite counts as true.
        ItemCategory entity = new ItemCategory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.getShort(offset + 3) != 0 // isFavorite
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ItemCategory entity, int offset) {
        // Overwrites every field of an existing object, using the same mapping as the overload
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsFavorite(cursor.getShort(offset + 3) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(ItemCategory entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ItemCategory entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ItemCategory entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
