/*
 * Defines the greenDAO schema entry point for the thirteen tables. Static methods create or drop
 * every table in one pass, and the nested open helpers run that creation when Android first opens
 * the database file. A DaoMaster instance registers each DAO class so that newSession can hand the
 * collected configs to a DaoSession. The usual call order is helper, then getWritableDb, then new
 * DaoMaster, then newSession, and newDevSession does all four in one step.
 */
package org.selnolin.poultrymgr.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 5): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Shared by the open helpers and the superclass. When a file was written with a lower number,
     * e.g. 4, opening it calls onUpgrade(db, 4, 5), which in DevOpenHelper wipes all data.
     */
    public static final int SCHEMA_VERSION = 5;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AppUserDao.createTable(db, ifNotExists);
        EggCollectionDao.createTable(db, ifNotExists);
        ExpenseDao.createTable(db, ifNotExists);
        FeedTransDao.createTable(db, ifNotExists);
        FlockDetailDao.createTable(db, ifNotExists);
        FlockHeaderDao.createTable(db, ifNotExists);
        ItemDao.createTable(db, ifNotExists);
        ItemCategoryDao.createTable(db, ifNotExists);
        MedicationDao.createTable(db, ifNotExists);
        PartyDao.createTable(db, ifNotExists);
        SaleDao.createTable(db, ifNotExists);
        TransOblDao.createTable(db, ifNotExists);
        VaccinationDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        AppUserDao.dropTable(db, ifExists);
        EggCollectionDao.dropTable(db, ifExists);
        ExpenseDao.dropTable(db, ifExists);
        FeedTransDao.dropTable(db, ifExists);
        FlockDetailDao.dropTable(db, ifExists);
        FlockHeaderDao.dropTable(db, ifExists);
        ItemDao.dropTable(db, ifExists);
        ItemCategoryDao.dropTable(db, ifExists);
        MedicationDao.dropTable(db, ifExists);
        PartyDao.dropTable(db, ifExists);
        SaleDao.dropTable(db, ifExists);
        TransOblDao.dropTable(db, ifExists);
        VaccinationDao.dropTable(db, ifExists);
    }
    
    /**
     * Both constructors fix the version at SCHEMA_VERSION, and onCreate builds the whole schema;
     * upgrade handling comes from subclasses such as DevOpenHelper.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because this runs only for a new database file or right after
            // onUpgrade below has dropped every table, so a plain CREATE TABLE never meets an
            // existing one.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so that a table the older file never had does not abort the drop.
            // onCreate then rebuilds an empty schema, so every stored row is lost.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public static DaoSession newDevSession(Context context, String name) {
        // Builds a fresh helper on each call, so each session returned here works on its own
        // opened database with the drop-on-upgrade behavior.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        return new DaoMaster(db).newSession();
    }
        
    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }
    
    /**
     * registerDaoClass builds and stores one DaoConfig per DAO in daoConfigMap. DaoSession looks
     * up all thirteen, so a DAO left out here makes session construction fail.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AppUserDao.class);
        registerDaoClass(EggCollectionDao.class);
        registerDaoClass(ExpenseDao.class);
        registerDaoClass(FeedTransDao.class);
        registerDaoClass(FlockDetailDao.class);
        registerDaoClass(FlockHeaderDao.class);
        registerDaoClass(ItemDao.class);
        registerDaoClass(ItemCategoryDao.class);
        registerDaoClass(MedicationDao.class);
        registerDaoClass(PartyDao.class);
        registerDaoClass(SaleDao.class);
        registerDaoClass(TransOblDao.class);
        registerDaoClass(VaccinationDao.class);
    }
    
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
