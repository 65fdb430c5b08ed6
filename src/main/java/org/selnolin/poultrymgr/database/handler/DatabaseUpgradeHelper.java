/*
 * Runs schema upgrades one version step at a time and supplies the table-rebuild steps the
 * migration subclasses use. Each fromVersion method runs its Migration only when the stored old
 * version equals that step's start and reports success otherwise. performUpgrade rebuilds tables
 * to match their DAO definitions while keeping data. It makes sure each table exists, copies it to
 * a temporary table, drops it and creates it again from the DAO, copies back the columns both
 * versions share, then drops the copy. The create and drop steps call each DAO class's static
 * createTable and dropTable through reflection.
 */
package org.selnolin.poultrymgr.database.handler;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;
import org.selnolin.poultrymgr.PoultryManagerApplication;

public class DatabaseUpgradeHelper {

    protected static final String TAG = "DatabaseUpgrade";


    /**
     * Returns the migration's result when oldVersion is 1. For any other value it logs and returns
     * true without touching the database. Example: with oldVersion 3 this returns true and does no
     * work; only fromVersion3to4 runs a migration.
     */
    public static boolean fromVersion1to2(PoultryManagerApplication application, int oldVersion) {
        boolean upgraded = false;

        if (oldVersion == 1) {
            Log.d(TAG, "Upgrading schema from version 1 to 2");
            upgraded = new MigrateV2().runMigration(application);
        } else {
            Log.d(TAG, "FromVersion1to2. Skipping a newer/same version: " + oldVersion);
            upgraded = true;
        }

        return upgraded;
    }

    /**
     * Same rule as fromVersion1to2, triggered by 2 and running MigrateV3.
     */
    public static boolean fromVersion2to3(PoultryManagerApplication application, int oldVersion) {
        boolean upgraded = false;

        if (oldVersion == 2) {
            Log.d(TAG, "Upgrading schema from version 2 to 3");
            upgraded = new MigrateV3().runMigration(application);
        } else {
            Log.d(TAG, "FromVersion2to3. Skipping a newer/same version: " + oldVersion);
            upgraded = true;
        }

        return upgraded;
    }

    /**
     * Same rule, triggered by 3 and running MigrateV4.
     */
    public static boolean fromVersion3to4(PoultryManagerApplication application, int oldVersion) {
        boolean upgraded = false;

        if (oldVersion == 3) {
            Log.d(TAG, "Upgrading schema from version 3 to 4");
            upgraded = new MigrateV4().runMigration(application);
        } else {
            Log.d(TAG, "FromVersion3to4. Skipping a newer/same version: " + oldVersion);
            upgraded = true;
        }

        return upgraded;
    }

    /**
     * Same rule, triggered by 4 and running MigrateV5.
     */
    public static boolean fromVersion4to5(PoultryManagerApplication application, int oldVersion) {
        boolean upgraded = false;

        if (oldVersion == 4) {
            Log.d(TAG, "Upgrading schema from version 4 to 5");
            upgraded = new MigrateV5().runMigration(application);
        } else {
            Log.d(TAG, "FromVersion4to5. Skipping a newer/same version: " + oldVersion);
            upgraded = true;
        }

        return upgraded;
    }

    /**
     * The order matters. The temp copy needs the old table to exist, the old table must be gone
     * before createTable runs without IF NOT EXISTS, and restoreData needs both the new table and
     * the temp copy.
     */
    @SafeVarargs
    protected static void performUpgrade(final StandardDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        generateNewTablesIfNotExists(db, daoClasses);
        generateTempTables(db, daoClasses);
        dropOldTables(db, daoClasses);
        createNewTables(db, daoClasses);
        restoreData(db, daoClasses);
    }

    @SafeVarargs
    protected static void generateNewTablesIfNotExists(final StandardDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        // true asks createTable for IF NOT EXISTS, so a table the old schema lacked is created
        // empty and the later copy steps have a source.
        reflectMethod(db, "createTable", true, daoClasses);
    }

    @SafeVarargs
    protected static void generateTempTables(final StandardDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig daoConfig = new DaoConfig(db, daoClass);

            String tableName = daoConfig.tablename;
            String tempTableName = daoConfig.tablename.concat("_TEMP");

            StringBuilder createTableStringBuilder = new StringBuilder();

            // Drops any leftover copy first so the CREATE below cannot fail on an existing temp
            // table.
            db.execSQL("DROP TABLE IF EXISTS ".concat(tempTableName));

            // CREATE TEMP TABLE AS SELECT copies rows and column names but not keys or
            // constraints. The table lives in SQLite's temp schema for this connection.
            createTableStringBuilder.append("CREATE TEMP TABLE ").append(tempTableName).append(" AS ");
            createTableStringBuilder.append("SELECT * FROM ").append(tableName).append(";");

            db.execSQL(createTableStringBuilder.toString());
        }
    }

    @SafeVarargs
    protected static void dropOldTables(final StandardDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        // true makes the drop use IF EXISTS.
        reflectMethod(db, "dropTable", true, daoClasses);
    }

    @SafeVarargs
    protected static void createNewTables(final StandardDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        // false means a plain CREATE TABLE, which succeeds only because dropOldTables has removed
        // the table.
        reflectMethod(db, "createTable", false, daoClasses);
    }

    @SafeVarargs
    protected static void restoreData(final StandardDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig daoConfig = new DaoConfig(db, daoClass);

            String tableName = daoConfig.tablename;
            String tempTableName = daoConfig.tablename.concat("_TEMP");

            // Keeps the columns present in both the copy and the new DAO, in DAO property order.
            // Example: old columns _id, NAME, OLD_COL and new properties _id, NAME, NEW_COL give
            // _id,NAME, and NEW_COL gets its column default.
            List<String> columns = getColumns(db, tempTableName);
            ArrayList<String> properties = new ArrayList<>(columns.size());

            for (int j = 0; j < daoConfig.properties.length; j++) {
                String columnName = daoConfig.properties[j].columnName;

                if (columns.contains(columnName)) {
                    properties.add(columnName);
                }
            }

            // With no shared column the insert is skipped, but the copy is still dropped below.
            if (properties.size() > 0) {
                String columnSet = TextUtils.join(",", properties);

                StringBuilder insertTableStringBuilder = new StringBuilder();

                insertTableStringBuilder.append("INSERT INTO ").append(tableName).append(" (");
                insertTableStringBuilder.append(columnSet);
                insertTableStringBuilder.append(") SELECT ");
                insertTableStringBuilder.append(columnSet);
                insertTableStringBuilder.append(" FROM ").append(tempTableName).append(";");

                db.execSQL(insertTableStringBuilder.toString());
            }
            db.execSQL("DROP TABLE " + tempTableName);
        }
    }

    @SafeVarargs
    private static void reflectMethod(final StandardDatabase db, String methodName, boolean isExists, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        // An empty class list does nothing.
        if (daoClasses.length < 1) {
            return;
        }
        // The try wraps the whole loop. A class without the method, or a method that throws, ends
        // processing of the remaining classes, and the exception is only printed, so the caller
        // does not learn of it.
        try {
            for (Class cls : daoClasses) {
                // Looks up the static createTable or dropTable(Database, boolean) declared on each
                // DAO class; invoke passes null as the receiver because the method is static.
                Method method = cls.getDeclaredMethod(methodName, Database.class, boolean.class);
                method.invoke(null, db, isExists);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns a list, which is empty when the query fails or yields no columns. The list
     * from Arrays.asList is fixed-size.
     */
    private static List<String> getColumns(StandardDatabase db, String tableName) {
        List<String> columns = null;
        Cursor cursor = null;
        try {
            // limit 0 returns no rows but still exposes the table's column names.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " limit 0", null);
            if (null != cursor && cursor.getColumnCount() > 0) {
                columns = Arrays.asList(cursor.getColumnNames());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor)
                cursor.close();
            if (null == columns)
                columns = new ArrayList<>();
        }
        return columns;
    }
}
