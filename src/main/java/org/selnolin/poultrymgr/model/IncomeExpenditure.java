/*
 * Immutable holder of a description with boxed Double income and expenditure amounts, which may be
 * null. The constructor takes income before expenditure, the reverse of the field order, so
 * callers must pass the arguments in that order.
 */
package org.selnolin.poultrymgr.model;

public class IncomeExpenditure {
    private final String description;
    private final Double expenditure;
    private final Double income;

    public IncomeExpenditure(String description, Double income, Double expenditure) {
        this.description = description;
        this.expenditure = expenditure;
        this.income = income;
    }

    public String getDescription() {
        return description;
    }

    public Double getExpenditure() {
        return expenditure;
    }

    public Double getIncome() {
        return income;
    }
}
