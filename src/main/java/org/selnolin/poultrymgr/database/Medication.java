/*
 * Plain holder for one medication record: the full constructor sets every field at once, while the
 * empty one leaves them at their defaults for the setters to fill in one by one.
 */
package org.selnolin.poultrymgr.database;

/**
 * Record linking a medication item id and a flock id on a date. The id stays null until the
 * record is stored.
 */
public class Medication {
    private Long id;
    private long medicationDate;
    // medication item id
    private long medication;
    // flock id, 0 for the entire farm
    private long flock;
    // apply this medication to all animals of the referenced flock
    private boolean appliedToAll;

    /**
     * The three counts are boxed, so each can be null as well as zero; assigning a null getter
     * result to an int throws NullPointerException.
     */
    private Integer medicatedChicks;
    private Integer medicatedHens;
    private Integer medicatedCockerels;
    private String comment;
    /**
     * Stores each argument as given, with no range or null checks, so negative counts or a 0 date
     * pass through unchanged.
     */
    public Medication(Long id, long medicationDate, long medication, long flock,
            boolean appliedToAll, Integer medicatedChicks, Integer medicatedHens,
            Integer medicatedCockerels, String comment) {
        this.id = id;
        this.medicationDate = medicationDate;
        this.medication = medication;
        this.flock = flock;
        this.appliedToAll = appliedToAll;
        this.medicatedChicks = medicatedChicks;
        this.medicatedHens = medicatedHens;
        this.medicatedCockerels = medicatedCockerels;
        this.comment = comment;
    }
    /**
     * Leaves id, comment and the counts null, the date, medication and flock ids 0 (a flock of 0
     * reads as the entire farm) and appliedToAll false.
     */
    public Medication() {
    }
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public long getMedicationDate() {
        return this.medicationDate;
    }
    public void setMedicationDate(long medicationDate) {
        this.medicationDate = medicationDate;
    }
    public long getMedication() {
        return this.medication;
    }
    public void setMedication(long medication) {
        this.medication = medication;
    }
    public long getFlock() {
        return this.flock;
    }
    public void setFlock(long flock) {
        this.flock = flock;
    }
    public boolean getAppliedToAll() {
        return this.appliedToAll;
    }
    public void setAppliedToAll(boolean appliedToAll) {
        this.appliedToAll = appliedToAll;
    }
    /**
     * Returns null when no chick count was ever set, for example after the empty constructor.
     */
    public Integer getMedicatedChicks() {
        return this.medicatedChicks;
    }
    public void setMedicatedChicks(Integer medicatedChicks) {
        this.medicatedChicks = medicatedChicks;
    }
    public Integer getMedicatedHens() {
        return this.medicatedHens;
    }
    public void setMedicatedHens(Integer medicatedHens) {
        this.medicatedHens = medicatedHens;
    }
    public Integer getMedicatedCockerels() {
        return this.medicatedCockerels;
    }
    public void setMedicatedCockerels(Integer medicatedCockerels) {
        this.medicatedCockerels = medicatedCockerels;
    }
    public String getComment() {
        return this.comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
}
