/*
 * Replaces the names stored in FEED_TRANS.FEED_TYPE, MEDICATION.MEDICATION and VACCINATION.VACCINE
 * with the matching ids from feed_type, MEDICATION_ITEM and VACCINE_ITEM. Each row's name is
 * looked up and its column is rewritten with the id, or with 0 when no name matches. Each table
 * runs in its own try, so a SQLiteException in one is logged and the next table still runs.
 * performUpgrade then runs for the medication and vaccination DAOs.
 */
package org.selnolin.poultrymgr.database.handler;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import org.greenrobot.greendao.database.StandardDatabase;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.database.MedicationDao;
import org.selnolin.poultrymgr.database.VaccinationDao;
import org.selnolin.poultrymgr.interfaces.Migration;

public class MigrateV4 extends DatabaseUpgradeHelper implements Migration {

    @Override
    public boolean runMigration(PoultryManagerApplication application) {

        StandardDatabase database = new StandardDatabase((SQLiteDatabase) application.getDatabase().getRawDatabase());

        // key is reassigned for every row, so a value from a previous row is never carried over.
        int key = 0;
        String sql;
        Cursor feedTransRows;
        Cursor medicationRows;
        Cursor vaccinationRows;

        // Replace feed names with their IDs in the FEED_TRANS table
        try {
            // The outer cursor stays open over FEED_TRANS while each row of that same table is
            // updated by _ID.
            feedTransRows = database.rawQuery("SELECT _ID, FEED_TYPE FROM FEED_TRANS", null);
            // Checking getCount before moveToFirst lets the do-while run exactly once per row and
            // skip an empty table.
            if (feedTransRows.getCount() > 0) {
                feedTransRows.moveToFirst();
                Cursor cursor;
                do {
                    sql = "SELECT _id FROM feed_type WHERE feed_name = ? LIMIT 1";
                    cursor = database.rawQuery(sql, new String[]{ feedTransRows.getString(1) });
                    // Unlike MigrateV3 there is no fallback row: a name with no feed_type match is
                    // stored as 0. For example, a name matching feed_type row 2 stores 2.
                    key = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                    cursor.close();
                    sql = "UPDATE FEED_TRANS SET FEED_TYPE = " + key +
                            " WHERE _ID = " + feedTransRows.getInt(0) + ";";
                    database.execSQL(sql);
                } while (feedTransRows.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating FEED TRANS table");
        }

        // Replace medication names with their IDs in the MEDICATION table
        try {
            medicationRows = database.rawQuery("SELECT _ID, MEDICATION FROM MEDICATION", null);
            if (medicationRows.getCount() > 0) {
                medicationRows.moveToFirst();
                Cursor cursor;
                do {
                    sql = "SELECT _id FROM MEDICATION_ITEM WHERE MEDICATION_NAME = ? LIMIT 1";
                    cursor = database.rawQuery(sql, new String[]{ medicationRows.getString(1) });
                    key = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                    cursor.close();
                    // Medication rows follow the same pattern against MEDICATION_ITEM, storing 0
                    // for names that are not found.
                    sql = "UPDATE MEDICATION SET MEDICATION = " + key +
                            " WHERE _ID = " + medicationRows.getInt(0) + ";";
                    database.execSQL(sql);
                } while (medicationRows.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating MEDICATION table");
        }

        // Replace vaccine names with their IDs in the VACCINATION table
        try {
            vaccinationRows = database.rawQuery("SELECT _ID, VACCINE FROM VACCINATION", null);
            if (vaccinationRows.getCount() > 0) {
                vaccinationRows.moveToFirst();
                Cursor cursor;
                do {
                    sql = "SELECT _id FROM VACCINE_ITEM WHERE VACCINE_NAME = ? LIMIT 1";
                    cursor = database.rawQuery(sql, new String[]{ vaccinationRows.getString(1) });
                    key = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                    cursor.close();
                    // Vaccination rows follow the same pattern against VACCINE_ITEM, storing 0 for
                    // names that are not found.
                    sql = "UPDATE VACCINATION SET VACCINE = " + key +
                            " WHERE _ID = " + vaccinationRows.getInt(0) + ";";
                    database.execSQL(sql);
                } while (vaccinationRows.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating VACCINATION table");
        }

        // Upgrade DB
        performUpgrade(database, MedicationDao.class, VaccinationDao.class);

        // Returns true even when one of the three table blocks logged an error.
        return true;
    }

}
