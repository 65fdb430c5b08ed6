/*
 * Maps Vaccination entities to rows of the VACCINATION SQLite table for greenDAO's AbstractDao.
 * The column order in createTable, the Properties indices 0 to 8, the bind indices 1 to 9 and the
 * cursor offsets offset+0 to offset+8 in readKey and readEntity all describe the same column
 * sequence, so changing one means changing all of them. Bind indices run one higher than the
 * property indices because statement parameters are 1-based. The nullable fields (id, the three
 * counts and the comment) are left unbound when null, so they are stored as NULL and read back as
 * null. After an insert, updateKeyAfterInsert writes the new row id back into the entity.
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
 * DAO for table "VACCINATION".
*/
public class VaccinationDao extends AbstractDao<Vaccination, Long> {

    /**
     * The quoted table name in createTable and dropTable is written out literally rather than
     * built from this constant, so a rename has to touch all three.
     */
    public static final String TABLENAME = "VACCINATION";

    /**
     * Properties of entity Vaccination.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only property with the primary-key flag set, and it maps to the "_id" column;
         * it is a boxed Long so that an unsaved entity can have no id yet.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property VaccinationDate = new Property(1, long.class, "vaccinationDate", false, "VACCINATION_DATE");
        public final static Property Vaccine = new Property(2, long.class, "vaccine", false, "VACCINE");
        public final static Property Flock = new Property(3, long.class, "flock", false, "FLOCK");
        /**
         * SQLite has no boolean type, so this is stored as INTEGER: bindValues writes 1 or 0, and
         * readEntity reads any nonzero value as true.
         */
        public final static Property AppliedToAll = new Property(4, boolean.class, "appliedToAll", false, "APPLIED_TO_ALL");
        /**
         * The three counts are boxed Integer so that a missing count stays null in the entity and
         * NULL in the row, which is different from a count of 0.
         */
        public final static Property VaccinatedChicks = new Property(5, Integer.class, "vaccinatedChicks", false, "VACCINATED_CHICKS");
        public final static Property VaccinatedHens = new Property(6, Integer.class, "vaccinatedHens", false, "VACCINATED_HENS");
        public final static Property VaccinatedCockerels = new Property(7, Integer.class, "vaccinatedCockerels", false, "VACCINATED_COCKERELS");
        public final static Property Comment = new Property(8, String.class, "comment", false, "COMMENT");
    }


    public VaccinationDao(DaoConfig config) {
        super(config);
    }
    
    public VaccinationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set the statement starts "CREATE TABLE IF NOT EXISTS "VACCINATION"", so
        // running it against a schema that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"VACCINATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VACCINATION_DATE\" INTEGER NOT NULL ," + // 1: vaccinationDate
                "\"VACCINE\" INTEGER NOT NULL ," + // 2: vaccine
                "\"FLOCK\" INTEGER NOT NULL ," + // 3: flock
                "\"APPLIED_TO_ALL\" INTEGER NOT NULL ," + // 4: appliedToAll
                "\"VACCINATED_CHICKS\" INTEGER," + // 5: vaccinatedChicks
                "\"VACCINATED_HENS\" INTEGER," + // 6: vaccinatedHens
                "\"VACCINATED_COCKERELS\" INTEGER," + // 7: vaccinatedCockerels
                "\"COMMENT\" TEXT);"); // 8: comment
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists set, dropping a table that is not there is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VACCINATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Vaccination entity) {
        // Statements are reused across entities, so clearing first stops a null field from keeping
        // the value bound for the previous entity; an unbound parameter is NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, and SQLite then assigns the next AUTOINCREMENT id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getVaccinationDate());
        stmt.bindLong(3, entity.getVaccine());
        stmt.bindLong(4, entity.getFlock());
        stmt.bindLong(5, entity.getAppliedToAll() ? 1L: 0L);
 
        Integer vaccinatedChicks = entity.getVaccinatedChicks();
        if (vaccinatedChicks != null) {
            stmt.bindLong(6, vaccinatedChicks);
        }
 
        Integer vaccinatedHens = entity.getVaccinatedHens();
        if (vaccinatedHens != null) {
            stmt.bindLong(7, vaccinatedHens);
        }
 
        Integer vaccinatedCockerels = entity.getVaccinatedCockerels();
        if (vaccinatedCockerels != null) {
            stmt.bindLong(8, vaccinatedCockerels);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(9, comment);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, but for Android's SQLiteStatement; the two
     * bodies must stay identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Vaccination entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getVaccinationDate());
        stmt.bindLong(3, entity.getVaccine());
        stmt.bindLong(4, entity.getFlock());
        stmt.bindLong(5, entity.getAppliedToAll() ? 1L: 0L);
 
        Integer vaccinatedChicks = entity.getVaccinatedChicks();
        if (vaccinatedChicks != null) {
            stmt.bindLong(6, vaccinatedChicks);
        }
 
        Integer vaccinatedHens = entity.getVaccinatedHens();
        if (vaccinatedHens != null) {
            stmt.bindLong(7, vaccinatedHens);
        }
 
        Integer vaccinatedCockerels = entity.getVaccinatedCockerels();
        if (vaccinatedCockerels != null) {
            stmt.bindLong(8, vaccinatedCockerels);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(9, comment);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the key is read
        // correctly even when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Vaccination readEntity(Cursor cursor, int offset) {
        // The argument order must match the Vaccination constructor; a boolean is rebuilt from the
        // stored 0 or 1 by testing getShort(offset + 4) against zero.
        Vaccination entity = new Vaccination( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // vaccinationDate
            cursor.getLong(offset + 2), // vaccine
            cursor.getLong(offset + 3), // flock
            cursor.getShort(offset + 4) != 0, // appliedToAll
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // vaccinatedChicks
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // vaccinatedHens
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // vaccinatedCockerels
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // comment
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Vaccination entity, int offset) {
        // Fills an existing entity with the same mapping instead of creating a new one, so both
        // readEntity methods must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVaccinationDate(cursor.getLong(offset + 1));
        entity.setVaccine(cursor.getLong(offset + 2));
        entity.setFlock(cursor.getLong(offset + 3));
        entity.setAppliedToAll(cursor.getShort(offset + 4) != 0);
        entity.setVaccinatedChicks(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setVaccinatedHens(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setVaccinatedCockerels(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setComment(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Vaccination entity, long rowId) {
        // Because "_id" is an INTEGER PRIMARY KEY, it is the same value as SQLite's rowid, so the
        // rowId returned by the insert is the entity's new key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Vaccination entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Vaccination entity) {
        // An entity counts as keyed only when its id is set; a new entity whose id was left null
        // has no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
