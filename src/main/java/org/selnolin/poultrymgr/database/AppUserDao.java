/*
 * Maps AppUser to the APP_USER table for greenDAO. Properties gives each field an ordinal and a
 * column name. createTable lays the columns out in that same order. bindValues writes them to
 * statement positions 1 to 16, one above each ordinal, and both readEntity overloads read them
 * from the cursor starting at the given offset. A null object field is left unbound and stored as
 * NULL, while primitive fields are always bound, so after a read a NULL number becomes 0 and a
 * NULL flag becomes false. The row id that an insert generates is written back into the entity.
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
 * DAO for table "APP_USER". PoultryManagerApplication takes a PORTAL_USERNAME column as the sign
 * of a version 3 database.
 */
public class AppUserDao extends AbstractDao<AppUser, Long> {

    public static final String TABLENAME = "APP_USER";

    /**
     * Properties of entity AppUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 15 must match the column order in createTable, the binding positions
         * minus one, and the cursor offsets in readEntity. Adding or moving a column means
         * changing all four together. Only Id is flagged as the key, under column "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pin = new Property(1, String.class, "pin", false, "PIN");
        public final static Property Salt = new Property(2, String.class, "salt", false, "SALT");
        public final static Property SecurityQuestion = new Property(3, String.class, "securityQuestion", false, "SECURITY_QUESTION");
        public final static Property SecurityAnswer = new Property(4, String.class, "securityAnswer", false, "SECURITY_ANSWER");
        public final static Property PortalUserId = new Property(5, long.class, "portalUserId", false, "PORTAL_USER_ID");
        public final static Property PortalUsername = new Property(6, String.class, "portalUsername", false, "PORTAL_USERNAME");
        public final static Property ActivationKey = new Property(7, String.class, "activationKey", false, "ACTIVATION_KEY");
        public final static Property EndsAt = new Property(8, java.util.Date.class, "endsAt", false, "ENDS_AT");
        public final static Property PlanSKU = new Property(9, String.class, "planSKU", false, "PLAN_SKU");
        public final static Property OrderId = new Property(10, String.class, "orderId", false, "ORDER_ID");
        public final static Property PurchaseToken = new Property(11, String.class, "purchaseToken", false, "PURCHASE_TOKEN");
        public final static Property PurchaseState = new Property(12, int.class, "purchaseState", false, "PURCHASE_STATE");
        public final static Property PurchaseTime = new Property(13, long.class, "purchaseTime", false, "PURCHASE_TIME");
        public final static Property Acknowledged = new Property(14, boolean.class, "acknowledged", false, "ACKNOWLEDGED");
        public final static Property LastUpdate = new Property(15, java.util.Date.class, "lastUpdate", false, "LAST_UPDATE");
    }


    public AppUserDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * This constructor also receives the session that created the DAO.
     */
    public AppUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, running this on an existing table leaves that table as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column but the key is nullable. The portal and purchase columns came with schema
        // 3, and MigrateV3 copies the existing user row without them. readEntity reads a NULL
        // number as 0 and a NULL flag as false. Dates are stored as epoch milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "\"APP_USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PIN\" TEXT," + // 1: pin
                "\"SALT\" TEXT," + // 2: salt
                "\"SECURITY_QUESTION\" TEXT," + // 3: securityQuestion
                "\"SECURITY_ANSWER\" TEXT," + // 4: securityAnswer
                "\"PORTAL_USER_ID\" INTEGER," + // 5: portalUserId
                "\"PORTAL_USERNAME\" TEXT," + // 6: portalUsername
                "\"ACTIVATION_KEY\" TEXT," + // 7: activationKey
                "\"ENDS_AT\" INTEGER," + // 8: endsAt
                "\"PLAN_SKU\" TEXT," + // 9: planSKU
                "\"ORDER_ID\" TEXT," + // 10: orderId
                "\"PURCHASE_TOKEN\" TEXT," + // 11: purchaseToken
                "\"PURCHASE_STATE\" INTEGER," + // 12: purchaseState
                "\"PURCHASE_TIME\" INTEGER," + // 13: purchaseTime
                "\"ACKNOWLEDGED\" INTEGER," + // 14: acknowledged
                "\"LAST_UPDATE\" INTEGER);"); // 15: lastUpdate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists set, dropping a missing table is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AppUser entity) {
        // The statement can be reused. Clearing it first makes sure a null field here stays NULL
        // instead of keeping the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves the key unbound, so AUTOINCREMENT assigns it and
            // updateKeyAfterInsert copies it back.
            stmt.bindLong(1, id);
        }
 
        String pin = entity.getPin();
        if (pin != null) {
            stmt.bindString(2, pin);
        }
 
        String salt = entity.getSalt();
        if (salt != null) {
            stmt.bindString(3, salt);
        }
 
        String securityQuestion = entity.getSecurityQuestion();
        if (securityQuestion != null) {
            stmt.bindString(4, securityQuestion);
        }
 
        String securityAnswer = entity.getSecurityAnswer();
        if (securityAnswer != null) {
            stmt.bindString(5, securityAnswer);
        }
        // Always bound because it is primitive: an unregistered user is stored as 0, not NULL.
        stmt.bindLong(6, entity.getPortalUserId());
 
        String portalUsername = entity.getPortalUsername();
        if (portalUsername != null) {
            stmt.bindString(7, portalUsername);
        }
 
        String activationKey = entity.getActivationKey();
        if (activationKey != null) {
            stmt.bindString(8, activationKey);
        }
 
        java.util.Date endsAt = entity.getEndsAt();
        if (endsAt != null) {
            // Dates are stored as epoch milliseconds; for example, 1000 ms past the epoch is
            // stored as the integer 1000.
            stmt.bindLong(9, endsAt.getTime());
        }
 
        String planSKU = entity.getPlanSKU();
        if (planSKU != null) {
            stmt.bindString(10, planSKU);
        }
 
        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(11, orderId);
        }
 
        String purchaseToken = entity.getPurchaseToken();
        if (purchaseToken != null) {
            stmt.bindString(12, purchaseToken);
        }
        // Bound as stored, so a cleared purchase is saved as -9 and a stored purchase time of 0 is
        // saved as 0.
        stmt.bindLong(13, entity.getPurchaseState());
        stmt.bindLong(14, entity.getPurchaseTime());
        // The flag is stored as 1 or 0, and readEntity treats any nonzero value as true.
        stmt.bindLong(15, entity.isAcknowledged() ? 1L: 0L);
 
        java.util.Date lastUpdate = entity.getLastUpdate();
        if (lastUpdate != null) {
            stmt.bindLong(16, lastUpdate.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AppUser entity) {
        // Same binding as the DatabaseStatement overload, for a plain SQLiteStatement. The two
        // must stay identical or the two paths would write different rows.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String pin = entity.getPin();
        if (pin != null) {
            stmt.bindString(2, pin);
        }
 
        String salt = entity.getSalt();
        if (salt != null) {
            stmt.bindString(3, salt);
        }
 
        String securityQuestion = entity.getSecurityQuestion();
        if (securityQuestion != null) {
            stmt.bindString(4, securityQuestion);
        }
 
        String securityAnswer = entity.getSecurityAnswer();
        if (securityAnswer != null) {
            stmt.bindString(5, securityAnswer);
        }
        stmt.bindLong(6, entity.getPortalUserId());
 
        String portalUsername = entity.getPortalUsername();
        if (portalUsername != null) {
            stmt.bindString(7, portalUsername);
        }
 
        String activationKey = entity.getActivationKey();
        if (activationKey != null) {
            stmt.bindString(8, activationKey);
        }
 
        java.util.Date endsAt = entity.getEndsAt();
        if (endsAt != null) {
            stmt.bindLong(9, endsAt.getTime());
        }
 
        String planSKU = entity.getPlanSKU();
        if (planSKU != null) {
            stmt.bindString(10, planSKU);
        }
 
        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(11, orderId);
        }
 
        String purchaseToken = entity.getPurchaseToken();
        if (purchaseToken != null) {
            stmt.bindString(12, purchaseToken);
        }
        stmt.bindLong(13, entity.getPurchaseState());
        stmt.bindLong(14, entity.getPurchaseTime());
        stmt.bindLong(15, entity.isAcknowledged() ? 1L: 0L);
 
        java.util.Date lastUpdate = entity.getLastUpdate();
        if (lastUpdate != null) {
            stmt.bindLong(16, lastUpdate.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's range, so it is read at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppUser readEntity(Cursor cursor, int offset) {
        // The offset lets the entity's sixteen columns start anywhere in a wider cursor. With
        // offset 0, lastUpdate is column 15; with offset 3, it is column 18. The arguments follow
        // the order of the AppUser constructor.
        AppUser entity = new AppUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pin
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // salt
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // securityQuestion
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // securityAnswer
            cursor.isNull(offset + 5) ? 0L : cursor.getLong(offset + 5), // portalUserId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // portalUsername
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // activationKey
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // endsAt
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // planSKU
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // orderId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // purchaseToken
            cursor.isNull(offset + 12) ? 0 : cursor.getInt(offset + 12), // purchaseState
            cursor.isNull(offset + 13) ? 0L : cursor.getLong(offset + 13), // purchaseTime
            !cursor.isNull(offset + 14) && cursor.getShort(offset + 14) != 0, // acknowledged
            cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)) // lastUpdate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppUser entity, int offset) {
        // Refills an existing entity with the same column rules as the constructor-based read, so
        // the two methods must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPin(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSalt(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSecurityQuestion(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSecurityAnswer(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPortalUserId(cursor.isNull(offset + 5) ? 0L : cursor.getLong(offset + 5));
        entity.setPortalUsername(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setActivationKey(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setEndsAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setPlanSKU(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setOrderId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPurchaseToken(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // A NULL state reads as 0, which hasPurchased does not count as a completed purchase.
        entity.setPurchaseState(cursor.isNull(offset + 12) ? 0 : cursor.getInt(offset + 12));
        entity.setPurchaseTime(cursor.isNull(offset + 13) ? 0L : cursor.getLong(offset + 13));
        // A NULL flag reads as false, so isValidUser fails until the purchase is stored as
        // acknowledged.
        entity.setAcknowledged(!cursor.isNull(offset + 14) && cursor.getShort(offset + 14) != 0);
        entity.setLastUpdate(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(AppUser entity, long rowId) {
        // Gives the new entity its generated row id; for example, the first insert into an empty
        // table gets 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AppUser entity) {
        // A null entity has no key and gives null instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AppUser entity) {
        // An entity without an id counts as not yet stored. Unlike getKey, this method needs a
        // non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Entities of this DAO can be updated after they are stored.
        return true;
    }
    
}
