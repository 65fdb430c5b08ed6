/*
 * Maps Party objects to rows of PARTY and back for greenDAO's AbstractDao. After the id come four
 * text fields and then four flags. These nine columns keep one order across Properties,
 * createTable, both bindValues overloads and both readEntity overloads, so a column that is moved
 * or added must change in each. Text fields may be null: they are skipped on bind and tested with
 * isNull on read. The flags are NOT NULL and always bound. Inserts end in updateKeyAfterInsert,
 * which copies the new row id into the Party.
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
 * DAO for table "PARTY". PoultryManagerApplication takes an IS_ACTIVE column on PARTY as the sign
 * of a version 5 database.
 */
public class PartyDao extends AbstractDao<Party, Long> {

    public static final String TABLENAME = "PARTY";

    /**
     * Properties of entity Party.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is the column index that readEntity adds to offset; the
         * bind slot is that index plus one, so EmailAddress at 4 binds to slot 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Address = new Property(2, String.class, "address", false, "ADDRESS");
        public final static Property PhoneNumber = new Property(3, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property EmailAddress = new Property(4, String.class, "emailAddress", false, "EMAIL_ADDRESS");
        public final static Property IsCustomer = new Property(5, boolean.class, "isCustomer", false, "IS_CUSTOMER");
        public final static Property IsVendor = new Property(6, boolean.class, "isVendor", false, "IS_VENDOR");
        public final static Property IsActive = new Property(7, boolean.class, "isActive", false, "IS_ACTIVE");
        public final static Property IsFavorite = new Property(8, boolean.class, "isFavorite", false, "IS_FAVORITE");
    }


    public PartyDao(DaoConfig config) {
        super(config);
    }
    
    public PartyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only on request, which lets the call run against a database that
        // already has PARTY.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PARTY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"ADDRESS\" TEXT," + // 2: address
                "\"PHONE_NUMBER\" TEXT," + // 3: phoneNumber
                "\"EMAIL_ADDRESS\" TEXT," + // 4: emailAddress
                "\"IS_CUSTOMER\" INTEGER NOT NULL ," + // 5: isCustomer
                "\"IS_VENDOR\" INTEGER NOT NULL ," + // 6: isVendor
                "\"IS_ACTIVE\" INTEGER NOT NULL ," + // 7: isActive
                "\"IS_FAVORITE\" INTEGER NOT NULL );"); // 8: isFavorite
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PARTY\"";
        db.execSQL(sql);
    }

    /**
     * Same body as the SQLiteStatement overload below; edit both together.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Party entity) {
        // Clearing first makes every skipped slot bind as NULL instead of keeping a value from the
        // previous Party.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 NULL, and on insert SQLite then assigns the next
            // AUTOINCREMENT id.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            // Name, address, phone number and email are each bound only when non-null, so a
            // missing field is stored as NULL.
            stmt.bindString(2, name);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(4, phoneNumber);
        }
 
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(5, emailAddress);
        }
        // The flags become 1 or 0; an active party that is both customer and vendor but not a
        // favourite binds 1, 1, 1, 0 into slots 6 to 9.
        stmt.bindLong(6, entity.isCustomer() ? 1L: 0L);
        stmt.bindLong(7, entity.isVendor() ? 1L: 0L);
        stmt.bindLong(8, entity.isActive() ? 1L: 0L);
        stmt.bindLong(9, entity.isFavorite() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Party entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(4, phoneNumber);
        }
 
        String emailAddress = entity.getEmailAddress();
        if (emailAddress != null) {
            stmt.bindString(5, emailAddress);
        }
        stmt.bindLong(6, entity.isCustomer() ? 1L: 0L);
        stmt.bindLong(7, entity.isVendor() ? 1L: 0L);
        stmt.bindLong(8, entity.isActive() ? 1L: 0L);
        stmt.bindLong(9, entity.isFavorite() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Party readEntity(Cursor cursor, int offset) {
        // With offset 0 the id is column 0 and isFavorite column 8; a nonzero offset shifts every
        // read by the same amount. The text columns go through isNull so NULL stays null, and each
        // flag is true for any nonzero value.
        Party entity = new Party( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // address
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // phoneNumber
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // emailAddress
            cursor.getShort(offset + 5) != 0, // isCustomer
            cursor.getShort(offset + 6) != 0, // isVendor
            cursor.getShort(offset + 7) != 0, // isActive
            cursor.getShort(offset + 8) != 0 // isFavorite
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Party entity, int offset) {
        // Overwrites every field of an existing Party, using the same column mapping as the
        // constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPhoneNumber(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmailAddress(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIsCustomer(cursor.getShort(offset + 5) != 0);
        entity.setIsVendor(cursor.getShort(offset + 6) != 0);
        entity.setIsActive(cursor.getShort(offset + 7) != 0);
        entity.setIsFavorite(cursor.getShort(offset + 8) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Party entity, long rowId) {
        // Copies SQLite's row id into the Party so it can be updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Party entity) {
        if(entity != null) {
            // Returns null for a null entity as well as for one not yet inserted.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Party entity) {
        // A null id marks a Party not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
