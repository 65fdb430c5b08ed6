package org.selnolin.poultrymgr.database;

import android.database.Cursor;

import org.greenrobot.greendao.database.Database;

/**
 * Entity mapped to table "FLOCK_HEADER". flockNumOfBirds is the stored count; the three totals
 * below are computed from the flock's FLOCK_DETAIL rows each time they are asked for.
 */
public class FlockHeader {

    private Long id;
    private String flockName;
    // bird breed item id
    private Long flockBreed;
    private String flockSource;
    private long acquireDate;
    private int flockNumOfBirds;
    private String flockDescription;
    private boolean flockRetired;
    private long flockRetiredDate;
    // bird type item id
    private Long birdType;

    public FlockHeader() {
    }

    /**
     * Parameter order matches the column order that FlockHeaderDao.readEntity reads.
     */
    public FlockHeader(Long id, String flockName, Long flockBreed, String flockSource, long acquireDate,
                       int flockNumOfBirds, String flockDescription, boolean flockRetired,
                       long flockRetiredDate, Long birdType) {
        this.id = id;
        this.flockName = flockName;
        this.flockBreed = flockBreed;
        this.flockSource = flockSource;
        this.acquireDate = acquireDate;
        this.flockNumOfBirds = flockNumOfBirds;
        this.flockDescription = flockDescription;
        this.flockRetired = flockRetired;
        this.flockRetiredDate = flockRetiredDate;
        this.birdType = birdType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFlockName() {
        return flockName;
    }

    public void setFlockName(String flockName) {
        this.flockName = flockName;
    }

    public Long getFlockBreed() {
        return flockBreed;
    }

    public void setFlockBreed(Long flockBreed) {
        this.flockBreed = flockBreed;
    }

    public String getFlockSource() {
        return flockSource;
    }

    public void setFlockSource(String flockSource) {
        this.flockSource = flockSource;
    }

    public long getAcquireDate() {
        return acquireDate;
    }

    public void setAcquireDate(long acquireDate) {
        this.acquireDate = acquireDate;
    }

    public Integer getFlockNumOfBirds() {
        return flockNumOfBirds;
    }

    public void setFlockNumOfBirds(int flockNumOfBirds) {
        this.flockNumOfBirds = flockNumOfBirds;
    }

    public String getFlockDescription() {
        return flockDescription;
    }

    public void setFlockDescription(String flockDescription) {
        this.flockDescription = flockDescription;
    }

    public boolean getFlockRetired() {
        return flockRetired;
    }

    public void setFlockRetired(boolean flockRetired) {
        this.flockRetired = flockRetired;
    }

    public long getFlockRetiredDate() {
        return flockRetiredDate;
    }

    public void setFlockRetiredDate(long flockRetiredDate) {
        this.flockRetiredDate = flockRetiredDate;
    }

    public Long getBirdType() {
        return birdType;
    }

    public void setBirdType(Long birdType) {
        this.birdType = birdType;
    }

    /**
     * Chicks currently held, summed over the flock's stock rows.
     */
    public int getTotalChicks(Database db) {
        return sumDetailColumn(db, FlockDetailDao.Properties.ChickNum.columnName);
    }

    public int getTotalHens(Database db) {
        return sumDetailColumn(db, FlockDetailDao.Properties.HenNum.columnName);
    }

    public int getTotalCockerels(Database db) {
        return sumDetailColumn(db, FlockDetailDao.Properties.CockerelNum.columnName);
    }

    /**
     * Stock rows are the non-voided details whose type has no "*". Sales and reductions subtract
     * from those rows in place and also store a "*" row with negative counts, so adding only the
     * positive counts of stock rows counts each bird once. For example, 10 hens bought and 4 sold
     * leaves a bought row of 6 and a sold row of -4, and the total is 6. An unsaved flock has 0.
     */
    private int sumDetailColumn(Database db, String column) {
        if (id == null || db == null) {
            return 0;
        }
        String sql = "SELECT SUM(CASE WHEN " + column + " > 0 THEN " + column + " ELSE 0 END) FROM "
                + FlockDetailDao.TABLENAME
                + " WHERE " + FlockDetailDao.Properties.FlockId.columnName + " = ?"
                + " AND (" + FlockDetailDao.Properties.Voided.columnName + " IS NULL OR "
                + FlockDetailDao.Properties.Voided.columnName + " = 0)"
                + " AND (" + FlockDetailDao.Properties.TransType.columnName + " IS NULL OR "
                + FlockDetailDao.Properties.TransType.columnName + " NOT LIKE '%*%')";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        try {
            // SUM over no rows is NULL, which getInt reads as 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

}
