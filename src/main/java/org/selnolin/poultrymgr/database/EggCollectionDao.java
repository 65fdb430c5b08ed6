/*
 * Maps EggCollection objects to the EGG_COLLECTION table for greenDAO. Properties, the table
 * statements, bindValues and readEntity all share one rule: the field with ordinal n is bound at
 * statement index n + 1 and read at cursor offset + n, and CREATE TABLE lists the columns in that
 * order. updateKeyAfterInsert closes the loop by storing the new row id in the entity.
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
 * DAO for table "EGG_COLLECTION".
*/
public class EggCollectionDao extends AbstractDao<EggCollection, Long> {

    public static final String TABLENAME = "EGG_COLLECTION";

    /**
     * Properties of entity EggCollection.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column position used by every other method, e.g. GoodEggs with
         * ordinal 3 is bound at index 4 and read at offset + 3. Renumbering one entry without the
         * others misaligns the columns. Only Id is the primary key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CollectionDate = new Property(1, long.class, "collectionDate", false, "COLLECTION_DATE");
        public final static Property TotalCollected = new Property(2, int.class, "totalCollected", false, "TOTAL_COLLECTED");
        public final static Property GoodEggs = new Property(3, int.class, "goodEggs", false, "GOOD_EGGS");
        public final static Property BadEggs = new Property(4, int.class, "badEggs", false, "BAD_EGGS");
        public final static Property TransType = new Property(5, String.class, "transType", false, "TRANS_TYPE");
        public final static Property Comment = new Property(6, String.class, "comment", false, "COMMENT");
        public final static Property Flock = new Property(7, long.class, "flock", false, "FLOCK");
        public final static Property LinkedSale = new Property(8, long.class, "linkedSale", false, "LINKED_SALE");
        public final static Property LinkedExpense = new Property(9, long.class, "linkedExpense", false, "LINKED_EXPENSE");
    }


    public EggCollectionDao(DaoConfig config) {
        super(config);
    }
    
    public EggCollectionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, the statement does nothing when the table is already there instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields get NOT NULL columns, while the two strings stay nullable.
        // AUTOINCREMENT makes SQLite hand out ids above any ever used, so ids of deleted rows are
        // not reused.
        db.execSQL("CREATE TABLE " + constraint + "\"EGG_COLLECTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"COLLECTION_DATE\" INTEGER NOT NULL ," + // 1: collectionDate
                "\"TOTAL_COLLECTED\" INTEGER NOT NULL ," + // 2: totalCollected
                "\"GOOD_EGGS\" INTEGER NOT NULL ," + // 3: goodEggs
                "\"BAD_EGGS\" INTEGER NOT NULL ," + // 4: badEggs
                "\"TRANS_TYPE\" TEXT," + // 5: transType
                "\"COMMENT\" TEXT," + // 6: comment
                "\"FLOCK\" INTEGER NOT NULL ," + // 7: flock
                "\"LINKED_SALE\" INTEGER NOT NULL ," + // 8: linkedSale
                "\"LINKED_EXPENSE\" INTEGER NOT NULL );"); // 9: linkedExpense
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EGG_COLLECTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EggCollection entity) {
        // The statement is reused across entities, so old bindings are cleared first. A null field
        // then leaves its slot NULL instead of carrying the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves index 1 NULL, so on insert SQLite assigns the next id for the INTEGER
        // PRIMARY KEY.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCollectionDate());
        stmt.bindLong(3, entity.getTotalCollected());
        stmt.bindLong(4, entity.getGoodEggs());
        stmt.bindLong(5, entity.getBadEggs());
 
        String transType = entity.getTransType();
        if (transType != null) {
            stmt.bindString(6, transType);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(7, comment);
        }
        stmt.bindLong(8, entity.getFlock());
        stmt.bindLong(9, entity.getLinkedSale());
        stmt.bindLong(10, entity.getLinkedExpense());
    }

    /**
     * Same bindings for Android's raw SQLiteStatement; the two overloads must stay identical, or
     * the two insert paths would store different columns.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, EggCollection entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCollectionDate());
        stmt.bindLong(3, entity.getTotalCollected());
        stmt.bindLong(4, entity.getGoodEggs());
        stmt.bindLong(5, entity.getBadEggs());
 
        String transType = entity.getTransType();
        if (transType != null) {
            stmt.bindString(6, transType);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(7, comment);
        }
        stmt.bindLong(8, entity.getFlock());
        stmt.bindLong(9, entity.getLinkedSale());
        stmt.bindLong(10, entity.getLinkedExpense());
    }

    /**
     * offset is where this entity's columns start in the cursor, which is nonzero when they follow
     * other columns; the key sits at offset + 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new object from ten consecutive columns passed in constructor order. Nullable
     * columns are tested with isNull, and NOT NULL ones are read directly.
     */
    @Override
    public EggCollection readEntity(Cursor cursor, int offset) {
        EggCollection entity = new EggCollection( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // collectionDate
            cursor.getInt(offset + 2), // totalCollected
            cursor.getInt(offset + 3), // goodEggs
            cursor.getInt(offset + 4), // badEggs
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // transType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // comment
            cursor.getLong(offset + 7), // flock
            cursor.getLong(offset + 8), // linkedSale
            cursor.getLong(offset + 9) // linkedExpense
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing instance from the same columns, so a cached object can
     * be refreshed in place rather than replaced.
     */
    @Override
    public void readEntity(Cursor cursor, EggCollection entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCollectionDate(cursor.getLong(offset + 1));
        entity.setTotalCollected(cursor.getInt(offset + 2));
        entity.setGoodEggs(cursor.getInt(offset + 3));
        entity.setBadEggs(cursor.getInt(offset + 4));
        entity.setTransType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setComment(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFlock(cursor.getLong(offset + 7));
        entity.setLinkedSale(cursor.getLong(offset + 8));
        entity.setLinkedExpense(cursor.getLong(offset + 9));
     }
    
    /**
     * Copies the row id SQLite returned into the entity, e.g. an insert that gets row 42 leaves
     * getId() at 42, so later updates and deletes can find the row.
     */
    @Override
    protected final Long updateKeyAfterInsert(EggCollection entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(EggCollection entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this expects a non-null entity; it reports whether the object already carries
     * an id.
     */
    @Override
    public boolean hasKey(EggCollection entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
