/*
 * Plain holder for one feed record row, with no logic beyond getters and setters. FeedTransDao
 * builds it from a cursor row and reads it back when binding statements.
 */
package org.selnolin.poultrymgr.database;

/**
 * Entity mapped to table "FEED_TRANS".
 */
public class FeedTrans {

    /**
     * Null until the row is inserted and the generated row id is written back through setId.
     */
    private Long id;
    private long feedingDate;
    private long feedType;
    private long flock;
    private double feedQuantity;
    /**
     * The only field whose column accepts NULL. All the other values are primitives and can never
     * be null.
     */
    private String feedComment;

    public FeedTrans() {
    }

    /**
     * Parameter order must match the column order that FeedTransDao.readEntity passes in.
     */
    public FeedTrans(Long id, long feedingDate, long feedType, long flock, double feedQuantity, String feedComment) {
        this.id = id;
        this.feedingDate = feedingDate;
        this.feedType = feedType;
        this.flock = flock;
        this.feedQuantity = feedQuantity;
        this.feedComment = feedComment;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getFeedingDate() {
        return feedingDate;
    }

    public void setFeedingDate(long feedingDate) {
        this.feedingDate = feedingDate;
    }

    public long getFeedType() {
        return feedType;
    }

    public void setFeedType(long feedType) {
        this.feedType = feedType;
    }

    public long getFlock() {
        return flock;
    }

    public void setFlock(long flock) {
        this.flock = flock;
    }

    public double getFeedQuantity() {
        return feedQuantity;
    }

    public void setFeedQuantity(double feedQuantity) {
        this.feedQuantity = feedQuantity;
    }

    public String getFeedComment() {
        return feedComment;
    }

    public void setFeedComment(String feedComment) {
        this.feedComment = feedComment;
    }

}
