/*
 * Immutable, Serializable pairing of a Sale, an Expense and a boxed Double subtotal. No argument
 * is checked, so nulls are stored as given. Java serialization of an instance also needs Sale and
 * Expense to be serializable.
 */
package org.selnolin.poultrymgr.model;

import java.io.Serializable;

import org.selnolin.poultrymgr.database.Expense;
import org.selnolin.poultrymgr.database.Sale;

public class Transaction implements Serializable {
    private final Sale sale;
    private final Expense expense;
    private final Double subTotal;

    public Transaction(Sale sale, Expense expense, Double subTotal) {
        this.sale = sale;
        this.expense = expense;
        this.subTotal = subTotal;
    }

    public Sale getSale() {
        return this.sale;
    }

    public Expense getExpense() { return this.expense; }

    public Double getSubTotal() {
        return subTotal;
    }
}
