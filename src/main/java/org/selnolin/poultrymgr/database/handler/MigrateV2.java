/*
 * Moves the database from schema version 1 to 2. FLOCK_DETAIL is rebuilt by the generic helper.
 * MEDICATION and VACCINATION are rebuilt by hand so that their FLOCK column, which held a flock
 * name, is filled with the matching FLOCK_HEADER id. Each of those two tables goes through a temp
 * copy, a drop and a create. A FLOCK_ID column is then added to the copy and filled, and the rows
 * are inserted back.
 */
package org.selnolin.poultrymgr.database.handler;

import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.database.StandardDatabase;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.MedicationDao;
import org.selnolin.poultrymgr.database.VaccinationDao;
import org.selnolin.poultrymgr.interfaces.Migration;

public class MigrateV2 extends DatabaseUpgradeHelper implements Migration {

    /**
     * Always returns true; a failing statement throws from execSQL instead of producing false.
     */
    @Override
    public boolean runMigration(PoultryManagerApplication application) {
        // Wraps the application's raw database because the helper methods take a StandardDatabase.
        // The cast requires the raw database to be an Android SQLiteDatabase.
        StandardDatabase mySqliteDb = new StandardDatabase((SQLiteDatabase) application.getDatabase().getRawDatabase());

        // EGG_COLLECTION, EXPENSE, SALE and FEED_TRANS keep their old columns: MigrateV3 reads them
        // and rebuilds these tables itself.
        performUpgrade(mySqliteDb, FlockDetailDao.class);
        // MEDICATION_TEMP and VACCINATION_TEMP stay for the flock name to id copy below.
        generateTempTables(mySqliteDb, MedicationDao.class, VaccinationDao.class);
        dropOldTables(mySqliteDb, MedicationDao.class, VaccinationDao.class);
        createNewTables(mySqliteDb, MedicationDao.class, VaccinationDao.class);

        //Copy the acquire date from the flock header to its flock details
        String UPDATE_SQL = "UPDATE " + "FLOCK_DETAIL" + " SET ACQUIRE_DATE = (SELECT ACQUIRE_DATE FROM " + "FLOCK_HEADER"
                + " WHERE " + "FLOCK_HEADER" + "._ID = " + "FLOCK_DETAIL" + ".FLOCK_ID);";
        // Runs after performUpgrade, so FLOCK_DETAIL already has the new schema's columns. A
        // detail whose FLOCK_ID matches no header gets a null ACQUIRE_DATE.
        mySqliteDb.execSQL(UPDATE_SQL);

        //Update Medication Data
        String ALTER_SQL = "ALTER TABLE " + "MEDICATION_TEMP" + " ADD FLOCK_ID INT;";
        // Only the copy gets the new column; its FLOCK text stays in place for the lookup that
        // follows.
        mySqliteDb.execSQL(ALTER_SQL);
        UPDATE_SQL = "UPDATE " + "MEDICATION_TEMP" + " SET FLOCK_ID = (SELECT _ID FROM " + "FLOCK_HEADER"
                + " WHERE " + "FLOCK_HEADER" + ".FLOCK_NAME = " + "MEDICATION_TEMP" + ".FLOCK);";
        // A name with no matching header leaves FLOCK_ID null. If several headers share a name,
        // SQLite uses the first row the subquery returns.
        mySqliteDb.execSQL(UPDATE_SQL);
        // The old flock name column is replaced by the resolved flock id
        String INSERT_SQL = "INSERT INTO " + "MEDICATION"
                + " (_id, MEDICATION_DATE, MEDICATION, FLOCK, APPLIED_TO_ALL, MEDICATED_CHICKS, MEDICATED_HENS, MEDICATED_COCKERELS)"
                + " SELECT _id, MEDICATION_DATE, MEDICATION, FLOCK_ID, APPLIED_TO_ALL, MEDICATED_CHICKS, MEDICATED_HENS, MEDICATED_COCKERELS FROM "
                + "MEDICATION_TEMP" + ";";
        mySqliteDb.execSQL(INSERT_SQL);
        // The copy is dropped here because restoreData is not used for this table.
        mySqliteDb.execSQL("DROP TABLE " + "MEDICATION_TEMP");


        //Update Vaccination Data
        ALTER_SQL = "ALTER TABLE " + "VACCINATION_TEMP" + " ADD FLOCK_ID INT;";
        // Vaccination goes through the same steps as medication: add the column, resolve the id by
        // name, copy back, drop the copy.
        mySqliteDb.execSQL(ALTER_SQL);
        UPDATE_SQL = "UPDATE " + "VACCINATION_TEMP" + " SET FLOCK_ID = (SELECT _ID FROM " + "FLOCK_HEADER"
                + " WHERE " + "FLOCK_HEADER" + ".FLOCK_NAME = " + "VACCINATION_TEMP" + ".FLOCK);";
        mySqliteDb.execSQL(UPDATE_SQL);
        INSERT_SQL = "INSERT INTO " + "VACCINATION"
                + " (_id, VACCINATION_DATE, VACCINE, FLOCK, APPLIED_TO_ALL, VACCINATED_CHICKS, VACCINATED_HENS, VACCINATED_COCKERELS)"
                + " SELECT _id, VACCINATION_DATE, VACCINE, FLOCK_ID, APPLIED_TO_ALL, VACCINATED_CHICKS, VACCINATED_HENS, VACCINATED_COCKERELS FROM "
                + "VACCINATION_TEMP" + ";";
        mySqliteDb.execSQL(INSERT_SQL);
        mySqliteDb.execSQL("DROP TABLE " + "VACCINATION_TEMP");


        return true;
    }
}
