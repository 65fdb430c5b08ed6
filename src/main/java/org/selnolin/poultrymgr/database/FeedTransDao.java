/*
 * Maps FeedTrans objects to the FEED_TRANS table on top of greenDAO's AbstractDao. It follows the
 * same pattern as the other DAOs: static schema methods, bindValues to write a row's six fields
 * into statement parameters, and readEntity to build or refill an object from a cursor. Properties
 * ordinals, column order, bind indexes (ordinal plus one) and cursor offsets (offset plus ordinal)
 * must stay aligned.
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
 * DAO for table "FEED_TRANS".
 */
public class FeedTransDao extends AbstractDao<FeedTrans, Long> {

    public static final String TABLENAME = "FEED_TRANS";

    /**
     * Properties of entity FeedTrans.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key mapped to _id. FeedComment, at ordinal 5, is the only
         * nullable column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FeedingDate = new Property(1, long.class, "feedingDate", false, "FEEDING_DATE");
        public final static Property FeedType = new Property(2, long.class, "feedType", false, "FEED_TYPE");
        public final static Property Flock = new Property(3, long.class, "flock", false, "FLOCK");
        public final static Property FeedQuantity = new Property(4, double.class, "feedQuantity", false, "FEED_QUANTITY");
        public final static Property FeedComment = new Property(5, String.class, "feedComment", false, "FEED_COMMENT");
    }


    public FeedTransDao(DaoConfig config) {
        super(config);
    }
    
    public FeedTransDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS lets a repeated create run without raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column positions here define the indexes that bindValues and readEntity use.
        db.execSQL("CREATE TABLE " + constraint + "\"FEED_TRANS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FEEDING_DATE\" INTEGER NOT NULL ," + // 1: feedingDate
                "\"FEED_TYPE\" INTEGER NOT NULL ," + // 2: feedType
                "\"FLOCK\" INTEGER NOT NULL ," + // 3: flock
                "\"FEED_QUANTITY\" REAL NOT NULL ," + // 4: feedQuantity
                "\"FEED_COMMENT\" TEXT);"); // 5: feedComment
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FEED_TRANS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FeedTrans entity) {
        // Resets all parameters so that a null id or comment leaves NULL, not a leftover value
        // from the previous entity.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, so SQLite assigns a new row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // For example, feedingDate has ordinal 1 and binds at index 2, and feedQuantity has
        // ordinal 4 and binds at index 5.
        stmt.bindLong(2, entity.getFeedingDate());
        stmt.bindLong(3, entity.getFeedType());
        stmt.bindLong(4, entity.getFlock());
        stmt.bindDouble(5, entity.getFeedQuantity());
 
        // The comment is bound only when present, otherwise its column stays NULL.
        String feedComment = entity.getFeedComment();
        if (feedComment != null) {
            stmt.bindString(6, feedComment);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FeedTrans entity) {
        // Must bind exactly like the DatabaseStatement overload above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getFeedingDate());
        stmt.bindLong(3, entity.getFeedType());
        stmt.bindLong(4, entity.getFlock());
        stmt.bindDouble(5, entity.getFeedQuantity());
 
        String feedComment = entity.getFeedComment();
        if (feedComment != null) {
            stmt.bindString(6, feedComment);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns the key from the column at offset, or null when it is SQL NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FeedTrans readEntity(Cursor cursor, int offset) {
        // With offset 2, feedingDate comes from cursor column 3 and feedComment from column 7.
        // Only id and the comment are checked for NULL.
        FeedTrans entity = new FeedTrans(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // feedingDate
            cursor.getLong(offset + 2), // feedType
            cursor.getLong(offset + 3), // flock
            cursor.getDouble(offset + 4), // feedQuantity
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // feedComment
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FeedTrans entity, int offset) {
        // Replaces every field of the given object with the values from the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFeedingDate(cursor.getLong(offset + 1));
        entity.setFeedType(cursor.getLong(offset + 2));
        entity.setFlock(cursor.getLong(offset + 3));
        entity.setFeedQuantity(cursor.getDouble(offset + 4));
        entity.setFeedComment(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(FeedTrans entity, long rowId) {
        // Writes the generated row id back so the object now refers to its stored row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FeedTrans entity) {
        // Null-safe. It returns null both for a null entity and for one that has not been
        // inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(FeedTrans entity) {
        // Dereferences entity without a check, so the entity must not be null.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
