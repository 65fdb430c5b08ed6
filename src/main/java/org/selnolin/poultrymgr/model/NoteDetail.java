/*
 * Gson-mapped record of chick, hen and cock counts, a long detail value and a date string, with
 * each field bound through @SerializedName to a JSON key of the same name. Keys missing from the
 * JSON leave the counts and detail at zero and the date null.
 */
package org.selnolin.poultrymgr.model;

import com.google.gson.annotations.SerializedName;

public class NoteDetail {
    @SerializedName("chicks")
    private int chicks;

    @SerializedName("detail")
    private long detail;

    @SerializedName("date")
    private String date;

    @SerializedName("hens")
    private int hens;

    @SerializedName("cocks")
    private int cocks;

    public int getChicks() {
        return chicks;
    }

    public void setChicks(int chicks) {
        this.chicks = chicks;
    }

    /**
     * Each with-method sets its field in place and returns this rather than a copy, so calls can
     * be chained, as in new NoteDetail().withHens(10).withCocks(2).
     */
    public NoteDetail withChicks(int chicks) {
        this.chicks = chicks;
        return this;
    }

    public long getDetail() {
        return detail;
    }

    public void setDetail(long detail) {
        this.detail = detail;
    }

    public NoteDetail withDetail(long detail) {
        this.detail = detail;
        return this;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public NoteDetail withDate(String date) {
        this.date = date;
        return this;
    }

    public int getHens() {
        return hens;
    }

    public void setHens(int hens) {
        this.hens = hens;
    }

    public NoteDetail withHens(int hens) {
        this.hens = hens;
        return this;
    }

    public int getCocks() {
        return cocks;
    }

    public void setCocks(int cocks) {
        this.cocks = cocks;
    }

    public NoteDetail withCocks(int cocks) {
        this.cocks = cocks;
        return this;
    }
}
