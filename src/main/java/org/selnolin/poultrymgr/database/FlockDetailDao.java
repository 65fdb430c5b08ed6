/*
 * Maps FlockDetail entities to FLOCK_DETAIL rows for greenDAO. createTable fixes eleven columns,
 * the bindValues pair writes an entity into a prepared statement at indexes 1 to 11, and the
 * readEntity pair builds or refills an entity from a cursor row starting at a given column offset.
 * The Properties ordinals, the createTable column order, the bind indexes and the cursor offsets
 * are all positional, so they must stay in step. Null object fields are left unbound and store
 * NULL, while the primitive date and link fields are always written. After an insert,
 * updateKeyAfterInsert copies the generated row id back into the entity.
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
 * DAO for table "FLOCK_DETAIL". Acquisitions hold positive counts, which sales and reductions
 * lower in place; the reduction rows themselves hold negative counts and a TRANS_TYPE with "*".
 */
public class FlockDetailDao extends AbstractDao<FlockDetail, Long> {

    /**
     * FlockHeader builds its raw total queries from this constant, so renaming the table changes
     * that SQL too.
     */
    public static final String TABLENAME = "FLOCK_DETAIL";

    /**
     * Properties of entity FlockDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor offset that readEntity reads and is one less than the bind
         * index in bindValues; _id is SQLite's rowid alias.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FlockId = new Property(1, long.class, "flockId", false, "FLOCK_ID");
        public final static Property AcquireDate = new Property(2, long.class, "acquireDate", false, "ACQUIRE_DATE");
        /**
         * FlockHeader.sumDetailColumn counts a row toward flock totals only when this text is NULL
         * or contains no "*", so this value decides whether the row's counts are included.
         */
        public final static Property TransType = new Property(3, String.class, "transType", false, "TRANS_TYPE");
        public final static Property ChickNum = new Property(4, int.class, "chickNum", false, "CHICK_NUM");
        public final static Property HenNum = new Property(5, int.class, "henNum", false, "HEN_NUM");
        public final static Property CockerelNum = new Property(6, int.class, "cockerelNum", false, "COCKEREL_NUM");
        public final static Property Notes = new Property(7, String.class, "notes", false, "NOTES");
        /**
         * Boxed so a row can hold NULL; the flock totals treat NULL the same as 0, meaning not
         * voided.
         */
        public final static Property Voided = new Property(8, Boolean.class, "voided", false, "VOIDED");
        /**
         * Primitive, so an unset link is written as 0, and a NULL read back also becomes 0; after
         * a load the two cases look the same.
         */
        public final static Property LinkedSale = new Property(9, long.class, "linkedSale", false, "LINKED_SALE");
        public final static Property LinkedExpense = new Property(10, long.class, "linkedExpense", false, "LINKED_EXPENSE");
    }


    /**
     * Takes the DaoConfig that greenDAO prepares for this table; the second form also ties the DAO
     * to its DaoSession.
     */
    public FlockDetailDao(DaoConfig config) {
        super(config);
    }
    
    public FlockDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is kept as is, and its columns are not checked
        // against the ones below.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ACQUIRE_DATE, LINKED_SALE and LINKED_EXPENSE came after the first schema, so the copies
        // in MigrateV2 and MigrateV3 restore older rows without them. They stay nullable and
        // readEntity turns a NULL into 0.
        db.execSQL("CREATE TABLE " + constraint + "\"FLOCK_DETAIL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FLOCK_ID\" INTEGER NOT NULL ," + // 1: flockId
                "\"ACQUIRE_DATE\" INTEGER," + // 2: acquireDate
                "\"TRANS_TYPE\" TEXT," + // 3: transType
                "\"CHICK_NUM\" INTEGER NOT NULL ," + // 4: chickNum
                "\"HEN_NUM\" INTEGER NOT NULL ," + // 5: henNum
                "\"COCKEREL_NUM\" INTEGER NOT NULL ," + // 6: cockerelNum
                "\"NOTES\" TEXT," + // 7: notes
                "\"VOIDED\" INTEGER," + // 8: voided
                "\"LINKED_SALE\" INTEGER," + // 9: linkedSale
                "\"LINKED_EXPENSE\" INTEGER);"); // 10: linkedExpense
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, the statement fails if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FLOCK_DETAIL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FlockDetail entity) {
        // The statement is reused, so without this clear a nullable field skipped below would keep
        // the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves index 1 NULL, so AUTOINCREMENT assigns the next id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFlockId());
        // Always bound, so an entity with no date stores 0, not NULL.
        stmt.bindLong(3, entity.getAcquireDate());
 
        String transType = entity.getTransType();
        if (transType != null) {
            stmt.bindString(4, transType);
        }
        stmt.bindLong(5, entity.getChickNum());
        stmt.bindLong(6, entity.getHenNum());
        stmt.bindLong(7, entity.getCockerelNum());
 
        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(8, notes);
        }
 
        Boolean voided = entity.getVoided();
        if (voided != null) {
            // Stored as 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(9, voided ? 1L: 0L);
        }
        stmt.bindLong(10, entity.getLinkedSale());
        stmt.bindLong(11, entity.getLinkedExpense());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FlockDetail entity) {
        // Same mapping for the plain Android statement; change both overloads together so each
        // statement type writes identical rows.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFlockId());
        stmt.bindLong(3, entity.getAcquireDate());
 
        String transType = entity.getTransType();
        if (transType != null) {
            stmt.bindString(4, transType);
        }
        stmt.bindLong(5, entity.getChickNum());
        stmt.bindLong(6, entity.getHenNum());
        stmt.bindLong(7, entity.getCockerelNum());
 
        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(8, notes);
        }
 
        Boolean voided = entity.getVoided();
        if (voided != null) {
            stmt.bindLong(9, voided ? 1L: 0L);
        }
        stmt.bindLong(10, entity.getLinkedSale());
        stmt.bindLong(11, entity.getLinkedExpense());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the given offset; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FlockDetail readEntity(Cursor cursor, int offset) {
        // Arguments follow createTable's column order 0 to 10, shifted by offset so the row can
        // sit inside a wider cursor.
        FlockDetail entity = new FlockDetail( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // flockId
            cursor.isNull(offset + 2) ? 0L : cursor.getLong(offset + 2), // acquireDate
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // transType
            cursor.getInt(offset + 4), // chickNum
            cursor.getInt(offset + 5), // henNum
            cursor.getInt(offset + 6), // cockerelNum
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // notes
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // voided
            cursor.isNull(offset + 9) ? 0L : cursor.getLong(offset + 9), // linkedSale
            cursor.isNull(offset + 10) ? 0L : cursor.getLong(offset + 10) // linkedExpense
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FlockDetail entity, int offset) {
        // Refills an existing entity in place with the same conversions as the form above, so a
        // NULL VOIDED resets the field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFlockId(cursor.getLong(offset + 1));
        entity.setAcquireDate(cursor.isNull(offset + 2) ? 0L : cursor.getLong(offset + 2));
        entity.setTransType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setChickNum(cursor.getInt(offset + 4));
        entity.setHenNum(cursor.getInt(offset + 5));
        entity.setCockerelNum(cursor.getInt(offset + 6));
        entity.setNotes(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setVoided(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setLinkedSale(cursor.isNull(offset + 9) ? 0L : cursor.getLong(offset + 9));
        entity.setLinkedExpense(cursor.isNull(offset + 10) ? 0L : cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(FlockDetail entity, long rowId) {
        // rowId is the id SQLite assigned; storing it lets later updates and deletes find this row
        // through getKey.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FlockDetail entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FlockDetail entity) {
        // False marks an entity that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO update existing detail rows, which lowering acquisition counts in
        // place needs.
        return true;
    }
    
}
