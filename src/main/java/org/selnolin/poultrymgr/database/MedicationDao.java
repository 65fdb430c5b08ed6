/*
 * Maps Medication records to rows of MEDICATION and back for greenDAO's AbstractDao. The nine
 * columns keep one order across Properties, createTable, the two bindValues overloads and the two
 * readEntity overloads. Four columns are nullable: the three head counts and the comment. Each
 * write path skips the bind for a null value and each read path tests isNull, so null stays apart
 * from zero. After an insert, updateKeyAfterInsert copies the new row id into the object.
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
 * DAO for table "MEDICATION".
*/
public class MedicationDao extends AbstractDao<Medication, Long> {

    public static final String TABLENAME = "MEDICATION";

    /**
     * Properties of entity Medication.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Date, medication item id and flock id are primitive longs mapped to NOT NULL columns, so
         * each has a value on every row.
         */
        public final static Property MedicationDate = new Property(1, long.class, "medicationDate", false, "MEDICATION_DATE");
        public final static Property Medication = new Property(2, long.class, "medication", false, "MEDICATION");
        public final static Property Flock = new Property(3, long.class, "flock", false, "FLOCK");
        public final static Property AppliedToAll = new Property(4, boolean.class, "appliedToAll", false, "APPLIED_TO_ALL");
        /**
         * The head counts use Integer.class because their columns are nullable; their indices 5 to
         * 7 are the offsets readEntity adds, and plus one they are the bind slots.
         */
        public final static Property MedicatedChicks = new Property(5, Integer.class, "medicatedChicks", false, "MEDICATED_CHICKS");
        public final static Property MedicatedHens = new Property(6, Integer.class, "medicatedHens", false, "MEDICATED_HENS");
        public final static Property MedicatedCockerels = new Property(7, Integer.class, "medicatedCockerels", false, "MEDICATED_COCKERELS");
        public final static Property Comment = new Property(8, String.class, "comment", false, "COMMENT");
    }


    public MedicationDao(DaoConfig config) {
        super(config);
    }
    
    public MedicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Adds IF NOT EXISTS when asked, so a repeat call leaves the existing table and its rows
        // untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // COMMENT is last and nullable: MigrateV2 copies older rows with a column list that leaves
        // it out.
        db.execSQL("CREATE TABLE " + constraint + "\"MEDICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MEDICATION_DATE\" INTEGER NOT NULL ," + // 1: medicationDate
                "\"MEDICATION\" INTEGER NOT NULL ," + // 2: medication
                "\"FLOCK\" INTEGER NOT NULL ," + // 3: flock
                "\"APPLIED_TO_ALL\" INTEGER NOT NULL ," + // 4: appliedToAll
                "\"MEDICATED_CHICKS\" INTEGER," + // 5: medicatedChicks
                "\"MEDICATED_HENS\" INTEGER," + // 6: medicatedHens
                "\"MEDICATED_COCKERELS\" INTEGER," + // 7: medicatedCockerels
                "\"COMMENT\" TEXT);"); // 8: comment
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEDICATION\"";
        db.execSQL(sql);
    }

    /**
     * Same body as the SQLiteStatement overload below; a change to either must go into both.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Medication entity) {
        // Clearing first is needed because nullable values are skipped rather than bound; a
        // skipped slot then holds NULL, not a value from an earlier record.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Left unbound when null so that on insert SQLite assigns a new AUTOINCREMENT id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMedicationDate());
        stmt.bindLong(3, entity.getMedication());
        stmt.bindLong(4, entity.getFlock());
        // appliedToAll becomes 1 or 0 for its INTEGER NOT NULL column.
        stmt.bindLong(5, entity.getAppliedToAll() ? 1L: 0L);
 
        Integer medicatedChicks = entity.getMedicatedChicks();
        if (medicatedChicks != null) {
            // The Integer is widened to long for binding; for 12 chicks and no hen count, slot 6
            // gets 12 and slot 7 stays NULL.
            stmt.bindLong(6, medicatedChicks);
        }
 
        Integer medicatedHens = entity.getMedicatedHens();
        if (medicatedHens != null) {
            stmt.bindLong(7, medicatedHens);
        }
 
        Integer medicatedCockerels = entity.getMedicatedCockerels();
        if (medicatedCockerels != null) {
            stmt.bindLong(8, medicatedCockerels);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            // A null comment leaves slot 9 NULL, and it reads back as null.
            stmt.bindString(9, comment);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Medication entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMedicationDate());
        stmt.bindLong(3, entity.getMedication());
        stmt.bindLong(4, entity.getFlock());
        stmt.bindLong(5, entity.getAppliedToAll() ? 1L: 0L);
 
        Integer medicatedChicks = entity.getMedicatedChicks();
        if (medicatedChicks != null) {
            stmt.bindLong(6, medicatedChicks);
        }
 
        Integer medicatedHens = entity.getMedicatedHens();
        if (medicatedHens != null) {
            stmt.bindLong(7, medicatedHens);
        }
 
        Integer medicatedCockerels = entity.getMedicatedCockerels();
        if (medicatedCockerels != null) {
            stmt.bindLong(8, medicatedCockerels);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(9, comment);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Medication readEntity(Cursor cursor, int offset) {
        // offset marks where MEDICATION's columns begin; if a query puts 3 other columns first,
        // offset is 3, the id is read at 3 and the comment at 11. isNull guards the id, the counts
        // and the comment, so NULL counts come back as null rather than 0.
        Medication entity = new Medication( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // medicationDate
            cursor.getLong(offset + 2), // medication
            cursor.getLong(offset + 3), // flock
            cursor.getShort(offset + 4) != 0, // appliedToAll
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // medicatedChicks
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // medicatedHens
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // medicatedCockerels
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // comment
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Medication entity, int offset) {
        // Refills an existing Medication in place with the same mapping, overwriting every field,
        // and nullable ones are set back to null when their column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMedicationDate(cursor.getLong(offset + 1));
        entity.setMedication(cursor.getLong(offset + 2));
        entity.setFlock(cursor.getLong(offset + 3));
        entity.setAppliedToAll(cursor.getShort(offset + 4) != 0);
        entity.setMedicatedChicks(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setMedicatedHens(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setMedicatedCockerels(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setComment(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Medication entity, long rowId) {
        // Writes SQLite's new row id into the record so later updates and deletes by key reach the
        // right row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Medication entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Medication entity) {
        // A null id means the record has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
