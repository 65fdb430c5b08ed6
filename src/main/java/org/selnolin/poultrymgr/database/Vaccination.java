/*
 * Plain record of one vaccination: its date, the referenced vaccine and flock ids, a flag for
 * treating the whole flock, optional counts for chicks, hens and cockerels, and a comment. Fields
 * are set through the full constructor or the setters. Nothing checks the flag against the counts,
 * so any combination is accepted.
 */
package org.selnolin.poultrymgr.database;

public class Vaccination {
    /**
     * Boxed so that it can be null before the record has an id.
     */
    private Long id;
    private long vaccinationDate;
    // vaccine id
    private long vaccine;
    // flock id
    private long flock;
    // apply this vaccination to all animals of the referenced flock
    private boolean appliedToAll;

    /**
     * Boxed Integer, so each count may be null, which the class keeps apart from zero.
     */
    private Integer vaccinatedChicks;
    private Integer vaccinatedHens;
    private Integer vaccinatedCockerels;
    private String comment;
    /**
     * Arguments follow the field order, ending with the three counts and the comment.
     */
    public Vaccination(Long id, long vaccinationDate, long vaccine, long flock,
            boolean appliedToAll, Integer vaccinatedChicks, Integer vaccinatedHens,
            Integer vaccinatedCockerels, String comment) {
        this.id = id;
        this.vaccinationDate = vaccinationDate;
        this.vaccine = vaccine;
        this.flock = flock;
        this.appliedToAll = appliedToAll;
        this.vaccinatedChicks = vaccinatedChicks;
        this.vaccinatedHens = vaccinatedHens;
        this.vaccinatedCockerels = vaccinatedCockerels;
        this.comment = comment;
    }
    /**
     * Leaves id, counts and comment null, the ids and date at zero and appliedToAll false.
     */
    public Vaccination() {
    }
    public Long getId() {
        return this.id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public long getVaccinationDate() {
        return this.vaccinationDate;
    }
    public void setVaccinationDate(long vaccinationDate) {
        this.vaccinationDate = vaccinationDate;
    }
    public long getVaccine() {
        return this.vaccine;
    }
    public void setVaccine(long vaccine) {
        this.vaccine = vaccine;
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
    public Integer getVaccinatedChicks() {
        return this.vaccinatedChicks;
    }
    public void setVaccinatedChicks(Integer vaccinatedChicks) {
        this.vaccinatedChicks = vaccinatedChicks;
    }
    public Integer getVaccinatedHens() {
        return this.vaccinatedHens;
    }
    public void setVaccinatedHens(Integer vaccinatedHens) {
        this.vaccinatedHens = vaccinatedHens;
    }
    public Integer getVaccinatedCockerels() {
        return this.vaccinatedCockerels;
    }
    public void setVaccinatedCockerels(Integer vaccinatedCockerels) {
        this.vaccinatedCockerels = vaccinatedCockerels;
    }
    public String getComment() {
        return this.comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
}
