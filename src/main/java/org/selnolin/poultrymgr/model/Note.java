package org.selnolin.poultrymgr.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The JSON kept in a flock record's notes: the free-text note and the reductions recorded against
 * it, one NoteDetail each.
 */
public class Note {
    @SerializedName("note")
    private String note;

    @SerializedName("details")
    private List<NoteDetail> details;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Note withNote(String note) {
        this.note = note;
        return this;
    }

    public List<NoteDetail> getDetails() {
        return details;
    }

    public void setDetails(List<NoteDetail> details) {
        this.details = details;
    }

    public Note withDetails(List<NoteDetail> details) {
        this.details = details;
        return this;
    }
}
