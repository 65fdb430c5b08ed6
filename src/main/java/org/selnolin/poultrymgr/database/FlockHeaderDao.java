/*
 * Maps FlockHeader entities to FLOCK_HEADER rows for greenDAO, using the same positional layout as
 * the detail DAO. The Properties ordinals, the createTable column order, bind indexes 1 to 10 and
 * cursor offsets 0 to 9 must stay aligned. Null object fields are left unbound and store NULL. The
 * acquire date, bird count, retired flag and retired date are primitives that are always written
 * and are declared NOT NULL. readEntity builds a new header and its overload refills one in place,
 * and updateKeyAfterInsert stores the generated id so the header can query its detail totals,
 * which return 0 while the id is null.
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
 * DAO for table "FLOCK_HEADER".
 */
public class FlockHeaderDao extends AbstractDao<FlockHeader, Long> {

    /**
     * createTable and dropTable spell the name literally, so renaming the table means changing
     * those strings too.
     */
    public static final String TABLENAME = "FLOCK_HEADER";

    /**
     * Properties of entity FlockHeader.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the offset that readKey reads; FlockHeader.sumDetailColumn matches
         * FLOCK_DETAIL.FLOCK_ID against this id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FlockName = new Property(1, String.class, "flockName", false, "FLOCK_NAME");
        /**
         * A boxed Long, so a header with no breed stores NULL and reads back null.
         */
        public final static Property FlockBreed = new Property(2, Long.class, "flockBreed", false, "FLOCK_BREED");
        public final static Property FlockSource = new Property(3, String.class, "flockSource", false, "FLOCK_SOURCE");
        public final static Property AcquireDate = new Property(4, long.class, "acquireDate", false, "ACQUIRE_DATE");
        /**
         * A primitive int, so it is always written; the getter returns a boxed Integer that
         * bindValues unboxes.
         */
        public final static Property FlockNumOfBirds = new Property(5, int.class, "flockNumOfBirds", false, "FLOCK_NUM_OF_BIRDS");
        public final static Property FlockDescription = new Property(6, String.class, "flockDescription", false, "FLOCK_DESCRIPTION");
        /**
         * A primitive boolean stored as INTEGER 1 or 0 and never NULL.
         */
        public final static Property FlockRetired = new Property(7, boolean.class, "flockRetired", false, "FLOCK_RETIRED");
        public final static Property FlockRetiredDate = new Property(8, long.class, "flockRetiredDate", false, "FLOCK_RETIRED_DATE");
        /**
         * Added in schema 3 (MigrateV3 adds it with ALTER TABLE before loading the headers).
         */
        public final static Property BirdType = new Property(9, Long.class, "birdType", false, "BIRD_TYPE");
    }


    /**
     * Takes the DaoConfig that greenDAO prepares for this table; the second form also links the
     * DAO to its DaoSession.
     */
    public FlockHeaderDao(DaoConfig config) {
        super(config);
    }
    
    public FlockHeaderDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS leaves an existing table with whatever columns it already has.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FLOCK_HEADER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FLOCK_NAME\" TEXT," + // 1: flockName
                "\"FLOCK_BREED\" INTEGER," + // 2: flockBreed
                "\"FLOCK_SOURCE\" TEXT," + // 3: flockSource
                "\"ACQUIRE_DATE\" INTEGER NOT NULL ," + // 4: acquireDate
                "\"FLOCK_NUM_OF_BIRDS\" INTEGER NOT NULL ," + // 5: flockNumOfBirds
                "\"FLOCK_DESCRIPTION\" TEXT," + // 6: flockDescription
                "\"FLOCK_RETIRED\" INTEGER NOT NULL ," + // 7: flockRetired
                "\"FLOCK_RETIRED_DATE\" INTEGER NOT NULL ," + // 8: flockRetiredDate
                "\"BIRD_TYPE\" INTEGER);"); // 9: birdType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // When ifExists is false, the statement fails if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FLOCK_HEADER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FlockHeader entity) {
        // The statement is reused, so skipped nullable fields must be cleared to NULL rather than
        // keep the previous header's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves index 1 NULL, so AUTOINCREMENT picks the next id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String flockName = entity.getFlockName();
        if (flockName != null) {
            stmt.bindString(2, flockName);
        }
 
        Long flockBreed = entity.getFlockBreed();
        if (flockBreed != null) {
            stmt.bindLong(3, flockBreed);
        }
 
        String flockSource = entity.getFlockSource();
        if (flockSource != null) {
            stmt.bindString(4, flockSource);
        }
        // Always bound; an unset date stores 0, which satisfies the NOT NULL column.
        stmt.bindLong(5, entity.getAcquireDate());
        // The Integer from the getter is unboxed here; the backing field is an int, so it is never
        // null.
        stmt.bindLong(6, entity.getFlockNumOfBirds());
 
        String flockDescription = entity.getFlockDescription();
        if (flockDescription != null) {
            stmt.bindString(7, flockDescription);
        }
        // The retired flag becomes 1 or 0; readEntity maps any nonzero value back to true.
        stmt.bindLong(8, entity.getFlockRetired() ? 1L: 0L);
        stmt.bindLong(9, entity.getFlockRetiredDate());
 
        Long birdType = entity.getBirdType();
        // With no bird type, BIRD_TYPE stays NULL, and reading it back gives null rather than 0,
        // unlike the detail table's link columns.
        if (birdType != null) {
            stmt.bindLong(10, birdType);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FlockHeader entity) {
        // Same mapping for the plain Android statement; keep both overloads identical so either
        // path writes the same row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String flockName = entity.getFlockName();
        if (flockName != null) {
            stmt.bindString(2, flockName);
        }
 
        Long flockBreed = entity.getFlockBreed();
        if (flockBreed != null) {
            stmt.bindLong(3, flockBreed);
        }
 
        String flockSource = entity.getFlockSource();
        if (flockSource != null) {
            stmt.bindString(4, flockSource);
        }
        stmt.bindLong(5, entity.getAcquireDate());
        stmt.bindLong(6, entity.getFlockNumOfBirds());
 
        String flockDescription = entity.getFlockDescription();
        if (flockDescription != null) {
            stmt.bindString(7, flockDescription);
        }
        stmt.bindLong(8, entity.getFlockRetired() ? 1L: 0L);
        stmt.bindLong(9, entity.getFlockRetiredDate());
 
        Long birdType = entity.getBirdType();
        if (birdType != null) {
            stmt.bindLong(10, birdType);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the given offset; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FlockHeader readEntity(Cursor cursor, int offset) {
        // Before MigrateV3 has run, FLOCK_BREED still holds the breed name, which getLong reads
        // as 0; the migration then stores the breed item id.
        FlockHeader entity = new FlockHeader( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // flockName
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // flockBreed
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // flockSource
            cursor.getLong(offset + 4), // acquireDate
            cursor.getInt(offset + 5), // flockNumOfBirds
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // flockDescription
            cursor.getShort(offset + 7) != 0, // flockRetired
            cursor.getLong(offset + 8), // flockRetiredDate
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // birdType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FlockHeader entity, int offset) {
        // Refills an existing header in place with the same conversions the constructing form
        // uses, so nullable columns reset fields to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFlockName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFlockBreed(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setFlockSource(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAcquireDate(cursor.getLong(offset + 4));
        entity.setFlockNumOfBirds(cursor.getInt(offset + 5));
        entity.setFlockDescription(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // The flag column is NOT NULL, so no null check is needed before getShort.
        entity.setFlockRetired(cursor.getShort(offset + 7) != 0);
        entity.setFlockRetiredDate(cursor.getLong(offset + 8));
        entity.setBirdType(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(FlockHeader entity, long rowId) {
        // rowId is the id SQLite assigned; once it is stored, the header's detail total queries
        // return real sums instead of 0.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FlockHeader entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FlockHeader entity) {
        // False marks a header that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets greenDAO run updates on existing header rows.
        return true;
    }
    
}
