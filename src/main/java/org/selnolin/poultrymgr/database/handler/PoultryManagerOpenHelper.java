package org.selnolin.poultrymgr.database.handler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.preference.PreferenceManager;

import org.selnolin.poultrymgr.database.DaoMaster;

/*
 * Override the standard database upgrade helper
 * Android DB version of the previous release will be added to the SharedPreferences
 * instead of upgrading the schema here
 */

public class PoultryManagerOpenHelper extends DaoMaster.OpenHelper {
    private static final String TAG = "PMDatabaseHelper";

    private final Context context;

    public PoultryManagerOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
        this.context = context;
    }

    /**
     * A fresh install already has the current schema, so it records version 5 and MigrateV5 has
     * nothing to move.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        // This is a new installation, so record the current schema version
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("oldDBVersion", DaoMaster.SCHEMA_VERSION).apply();
    }

    /**
     * The schema is not changed here. The old version is saved to SharedPreferences so the
     * migrations can run later with the full application available.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading schema from version " + oldVersion + " to " + newVersion);

        // Hold on to the version of the old DB
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("oldDBVersion", oldVersion).apply();
    }
}
