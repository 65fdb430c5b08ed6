/*
 * Maps TransObl objects to the SQLite table TRANS_OBL through greenDAO's AbstractDao. The table
 * has five columns: the key, a reference, a date and optional debit and credit amounts. The
 * Properties ordinals, the column order in createTable, the bindValues positions and the
 * readEntity offsets must stay aligned. After an insert, updateKeyAfterInsert writes the new row
 * id into the entity.
 */
package org.selnolin.poultrymgr.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class TransOblDao extends AbstractDao<TransObl, Long> {

    public static final String TABLENAME = "TRANS_OBL";

    /**
     * Properties of entity TransObl.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransRef = new Property(1, long.class, "transRef", false, "TRANS_REF");
        public final static Property TransDate = new Property(2, long.class, "transDate", false, "TRANS_DATE");
        /**
         * Debit and Credit use the boxed Double type so that a missing amount travels as null
         * rather than zero.
         */
        public final static Property Debit = new Property(3, Double.class, "debit", false, "DEBIT");
        public final static Property Credit = new Property(4, Double.class, "credit", false, "CREDIT");
    }


    public TransOblDao(DaoConfig config) {
        super(config);
    }

    public TransOblDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TRANS_REF and TRANS_DATE are NOT NULL, while DEBIT and CREDIT accept NULL, so a row can
        // carry either amount, both or neither.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANS_OBL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TRANS_REF\" INTEGER NOT NULL ," + // 1: transRef
                "\"TRANS_DATE\" INTEGER NOT NULL ," + // 2: transDate
                "\"DEBIT\" REAL," + // 3: debit
                "\"CREDIT\" REAL);"); // 4: credit
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANS_OBL\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, TransObl entity) {
        // Clearing first stops a null id, debit or credit from inheriting the previous entity's
        // bound value when the statement is reused.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTransRef());
        stmt.bindLong(3, entity.getTransDate());
 
        Double debit = entity.getDebit();
        // A null debit leaves position 4 unbound, so the column is stored as NULL; credit at
        // position 5 works the same way.
        if (debit != null) {
            stmt.bindDouble(4, debit);
        }
 
        Double credit = entity.getCredit();
        if (credit != null) {
            stmt.bindDouble(5, credit);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TransObl entity) {
        // Uses the same positions as the other overload, for Android's SQLiteStatement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTransRef());
        stmt.bindLong(3, entity.getTransDate());
 
        Double debit = entity.getDebit();
        if (debit != null) {
            stmt.bindDouble(4, debit);
        }
 
        Double credit = entity.getCredit();
        if (credit != null) {
            stmt.bindDouble(5, credit);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the entity's first column; with offset 2 the key is column 2 and
        // credit is column 6.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * @inheritdoc
     */
    @Override
    public TransObl readEntity(Cursor cursor, int offset) {
        // The isNull checks keep NULL amounts as null, so a row with debit 12.5 and a NULL credit
        // gives debit 12.5 and credit null.
        TransObl entity = new TransObl(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // transRef
            cursor.getLong(offset + 2), // transDate
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // debit
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4) // credit
        );
        return entity;
    }
     
    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, TransObl entity, int offset) {
        // Overwrites every field of the given instance, including the id, from the same offsets.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransRef(cursor.getLong(offset + 1));
        entity.setTransDate(cursor.getLong(offset + 2));
        entity.setDebit(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setCredit(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
     }
    
    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(TransObl entity, long rowId) {
        // Stores the generated row id so that hasKey is true afterwards and later updates and
        // deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(TransObl entity) {
        // A null entity gives a null key rather than an exception.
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
    public boolean hasKey(TransObl entity) {
        // Requires a non-null entity; false means the entity has no id yet.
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
