/*
 * Application subclass that, at startup, clears the saved login, gets a timer, opens the database
 * through greenDAO, and records in default shared preferences which older schema generation (1 to
 * 5) the existing tables match by probing for columns. After that it is the shared access point
 * for the rest of the app. DAOs come lazily from a single DaoSession and are cached, and app
 * version details are read from PackageManager and cached. Bird and egg totals are summed with raw
 * SQL into cached fields. initORM must run before any database or DAO accessor, because they all
 * dereference daoMaster or daoSession.
 */
package org.selnolin.poultrymgr;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.greendao.database.Database;
import org.selnolin.poultrymgr.database.AppUser;
import org.selnolin.poultrymgr.database.AppUserDao;
import org.selnolin.poultrymgr.database.DaoMaster;
import org.selnolin.poultrymgr.database.DaoSession;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.FeedTransDao;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.database.MedicationDao;
import org.selnolin.poultrymgr.database.PartyDao;
import org.selnolin.poultrymgr.database.SaleDao;
import org.selnolin.poultrymgr.database.TransOblDao;
import org.selnolin.poultrymgr.database.VaccinationDao;
import org.selnolin.poultrymgr.database.handler.PoultryManagerOpenHelper;
import org.selnolin.poultrymgr.timer.PoultryManagerTimer;
import org.selnolin.poultrymgr.utils.StringUtils;

public class PoultryManagerApplication extends Application {
    private PoultryManagerTimer poultryManagerTimer;
    private String versionName;
    /**
     * Zero means the code has not been read yet; see getAppVersionCode for why values up to 1 are
     * re-read.
     */
    private int versionCode = 0;
    /**
     * Cached sums that are refreshed only by setTotalBirds() and getTotalEggs(true), so they can
     * lag behind the tables.
     */
    private int totalBirds = 0;
    private int totalEggs = 0;

    // Session that hands out the DAOs used throughout the application
    private DaoSession daoSession;
    // greenDAO entry point wrapping the writable database
    private DaoMaster daoMaster;
    private AppUserDao appUserDao;
    private EggCollectionDao eggCollectionDao;
    private ExpenseDao expenseDao;
    private FeedTransDao feedTransDao;
    private FlockDetailDao flockDetailDao;
    private FlockHeaderDao flockHeaderDao;
    private ItemCategoryDao itemCategoryDao;
    private ItemDao itemDao;
    private MedicationDao medicationDao;
    private PartyDao partyDao;
    private SaleDao saleDao;
    private TransOblDao transOblDao;
    private VaccinationDao vaccinationDao;

    @Override
    public void onCreate() {

        // Clearing the PIN and login flag first means every new process starts logged out.
        logOut();
        poultryManagerTimer = PoultryManagerTimer.getTimer(this);
        initORM();
        // Must follow initORM, since the probing queries go through getDatabase() and so through
        // daoMaster.
        determineUnderlyingDatabaseVersion();
        try {
            // A Crashlytics failure is only logged under the tag "PMA" so that startup still
            // completes.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } catch (Exception e) {
            Log.e("PMA", "Error initializing Firebase");
        }
        super.onCreate();
    }

    private void initORM() {
        // Opens or creates the "poultrymanager-db" file with no custom cursor factory.
        PoultryManagerOpenHelper oh = new PoultryManagerOpenHelper(this, "poultrymanager-db", null);
        SQLiteDatabase database = oh.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
    }

    private void determineUnderlyingDatabaseVersion() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows but still exposes the column names, which is all the probe
            // needs. Only this first query is guarded, so a missing PARTY table falls through to
            // the older checks.
            cursor = getDatabase().rawQuery("SELECT * FROM PARTY LIMIT 0", null);
        } catch (Exception ex) {
            cursor = null;
        }
        // Checks run from the newest marker column to the oldest, and the first match wins. For
        // example, if PARTY lacks IS_ACTIVE but MEDICATION has COMMENT, 4 is stored without
        // looking at APP_USER or FLOCK_DETAIL.
        if (cursor != null && cursor.getColumnIndex("IS_ACTIVE") != -1) {
            //database version is 5
            sharedPreferences.edit().putInt("oldDBVersion", 5).apply();
        } else {
            //check version is 4
            cursor = getDatabase().rawQuery("SELECT * FROM MEDICATION LIMIT 0", null);
            if (cursor.getColumnIndex("COMMENT") != -1) {
                //database version is 4
                sharedPreferences.edit().putInt("oldDBVersion", 4).apply();
            } else {
                //check version is 3
                cursor = getDatabase().rawQuery("SELECT * FROM APP_USER LIMIT 0", null);
                if (cursor.getColumnIndex("PORTAL_USERNAME") != -1) {
                    //database version is 3
                    sharedPreferences.edit().putInt("oldDBVersion", 3).apply();
                } else {
                    //check version is 2
                    cursor = getDatabase().rawQuery("SELECT * FROM FLOCK_DETAIL LIMIT 0", null);
                    if (cursor.getColumnIndex("ACQUIRE_DATE") != -1) {
                        //database version is 2
                        sharedPreferences.edit().putInt("oldDBVersion", 2).apply();
                    } else {
                        //database version is 1
                        sharedPreferences.edit().putInt("oldDBVersion", 1).apply();
                    }
                }
            }
        }
        // Only the cursor from the last probe that ran is closed here.
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    public Database getDatabase() {
        return daoMaster.getDatabase();
    }

    /**
     * Returns the schema version built into DaoMaster, not the probed oldDBVersion saved in
     * preferences.
     */
    public int getDatabaseVersion() {
        return daoMaster.getSchemaVersion();
    }

    public String getAppVersionName() {
        // Once a non-empty name is stored it is reused. The "1.0.0" fallback is non-empty too, so
        // it also sticks.
        if (StringUtils.isEmpty(versionName)) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                this.versionName = String.valueOf(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "1.0.0";
            }
        }
        return versionName;
    }

    public int getAppVersionCode() {
        // A code of 0 (never read) or 1 (the fallback) triggers a fresh lookup, so a real version
        // code of 1 is looked up on every call.
        if(versionCode <= 1) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Reads the long version code through the compat helper and narrows it to int.
                this.versionCode = (int) PackageInfoCompat.getLongVersionCode(pInfo);
            } catch (PackageManager.NameNotFoundException e) {
                versionCode = 1;
            }
        }
        return versionCode;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Each DAO getter here and below fetches its DAO from the shared session on first use and
     * caches it in its field.
     */
    public AppUserDao getAppUserDao() {
        if (this.appUserDao == null) {
            this.appUserDao = daoSession.getAppUserDao();
        }
        return appUserDao;
    }

    public EggCollectionDao getEggCollectionDao() {
        if (this.eggCollectionDao == null) {
            this.eggCollectionDao = daoSession.getEggCollectionDao();
        }
        return eggCollectionDao;
    }

    public ExpenseDao getExpenseDao() {
        if (this.expenseDao == null) {
            this.expenseDao = daoSession.getExpenseDao();
        }
        return expenseDao;
    }

    public FeedTransDao getFeedTransDao() {
        if (this.feedTransDao == null) {
            this.feedTransDao = daoSession.getFeedTransDao();
        }
        return feedTransDao;
    }

    public FlockDetailDao getFlockDetailDao() {
        if (this.flockDetailDao == null) {
            this.flockDetailDao = daoSession.getFlockDetailDao();
        }
        return flockDetailDao;
    }

    public FlockHeaderDao getFlockHeaderDao() {
        if (this.flockHeaderDao == null) {
            this.flockHeaderDao = daoSession.getFlockHeaderDao();
        }
        return flockHeaderDao;
    }

    public ItemCategoryDao getItemCategoryDao() {
        if (this.itemCategoryDao == null) {
            this.itemCategoryDao = daoSession.getItemCategoryDao();
        }
        return itemCategoryDao;
    }

    public ItemDao getItemDao() {
        if (this.itemDao == null) {
            this.itemDao = daoSession.getItemDao();
        }
        return itemDao;
    }

    public MedicationDao getMedicationDao() {
        if (this.medicationDao == null) {
            this.medicationDao = daoSession.getMedicationDao();
        }
        return medicationDao;
    }

    public PartyDao getPartyDao() {
        if (this.partyDao == null) {
            this.partyDao = daoSession.getPartyDao();
        }
        return partyDao;
    }

    public SaleDao getSaleDao() {
        if (this.saleDao == null) {
            this.saleDao = daoSession.getSaleDao();
        }
        return saleDao;
    }

    public TransOblDao getTransOblDao() {
        if (this.transOblDao == null) {
            this.transOblDao = daoSession.getTransOblDao();
        }
        return transOblDao;
    }

    public VaccinationDao getVaccinationDao() {
        if (this.vaccinationDao == null) {
            this.vaccinationDao = daoSession.getVaccinationDao();
        }
        return vaccinationDao;
    }

    public boolean isAppUserValid() {
        // Only the user stored at row id 1 is consulted. A missing row counts as invalid.
        AppUser user = getAppUserDao().loadByRowId(1L);
        return user != null && user.isValidUser();
    }

    /**
     * With checkDb false, returns the value from the last database sum, or 0 if none has run in
     * this process.
     */
    public int getTotalEggs(boolean checkDb) {
        if(checkDb) {
            // The column name comes from the generated DAO properties, so the query follows the
            // mapped column for the collected total.
            Cursor cursor = getDatabase().rawQuery("SELECT SUM(" + EggCollectionDao.Properties.TotalCollected.columnName + ") FROM EGG_COLLECTION", null);
            cursor.moveToFirst();
            totalEggs = cursor.getInt(0);
            cursor.close();
        }
        return totalEggs ;
    }

    /**
     * Sets the cached count directly, without touching the database.
     */
    public void setTotalBirds(int totalBirds) {
        this.totalBirds = totalBirds;
    }

    /**
     * Recomputes the cached count by summing the bird count column across every FLOCK_HEADER row.
     */
    public void setTotalBirds() {
        Cursor cursor = getDatabase().rawQuery("SELECT SUM(" + FlockHeaderDao.Properties.FlockNumOfBirds.columnName + ") FROM FLOCK_HEADER", null);
        cursor.moveToFirst();
        totalBirds = cursor.getInt(0);
        cursor.close();
    }

    /**
     * Returns only the cached value. Call setTotalBirds() first to pick up database changes.
     */
    public int getTotalBirds() {
        return totalBirds;
    }

    public void resetTimer(int timeOutInMinutes) {
        // The field is replaced with whatever resetTimer returns, so later restart and cancel
        // calls act on that instance.
        poultryManagerTimer = poultryManagerTimer.resetTimer(timeOutInMinutes);
    }

    public void restartTimer() {
        poultryManagerTimer.restart();
    }

    public void logOut() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String key = getResources().getString(R.string.preference_pin);
        // The PIN is blanked to an empty string rather than removed, and the login flag is written
        // in a separate edit.
        sharedPreferences.edit().putString(key, "").apply();
        sharedPreferences.edit().putBoolean("isLoggedInKey", false).apply();
    }

    /**
     * Relaunches the app's launcher activity in a fresh task, then ends the process, so onCreate
     * runs again: logout, database open and version probe.
     */
    public void restartMe() {
        Intent i = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        startActivity(Intent.makeRestartActivityTask(i.getComponent()));
        // Exiting the process after queuing the restart also discards all cached DAOs, totals and
        // the timer.
        Runtime.getRuntime().exit(0);
    }

    public void cancelTimer() {
        this.poultryManagerTimer.cancel();
    }

    public boolean isRunningInBackground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // Fills the process info record in place with this process's current state.
        ActivityManager.getMyMemoryState(myProcess);
        // Any importance other than foreground, visible included, counts as background.
        return myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
