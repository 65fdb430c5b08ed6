/*
 * Lists expenses, for one flock or for all flocks, each paired with a running credit balance.
 * reloadData starts a background task that loads the expenses newest first. For each expense it
 * sums the credits of obligation entries dated up to that expense and wraps the expense and the
 * sum in a Transaction. Row drawing is left to TransactionAdapter. When the task ends it replaces
 * the adapter contents and reports to the inherited listener.
 */
package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.base.TransactionAdapter;
import org.selnolin.poultrymgr.database.Expense;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.TransObl;
import org.selnolin.poultrymgr.database.TransOblDao;
import org.selnolin.poultrymgr.model.Transaction;
import org.selnolin.poultrymgr.task.PMAsyncTask;

public class ExpenseListAdapter extends TransactionAdapter {

    private static final String TAG = "ExpenseListAdapter";

    /**
     * Fixed at construction; a null flock loads expenses of every flock.
     */
    private final FlockHeader flock;

    public ExpenseListAdapter(Context context, int resource, FlockHeader flockHeader) {
        super(context, resource, false);

        this.flock = flockHeader;
    }

    @Override
    public void reloadData() {
        new ExpenseListBackgroundQueryTask().execute();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    public class ExpenseListBackgroundQueryTask extends PMAsyncTask<Void, Void, List<Transaction>> {
        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null) backgroundListQueryTaskListener.onQueryTaskStarted();
        }

        @Override
        protected List<Transaction> doInBackground(Void params) {
            List<Transaction> expenses = new ArrayList<>();
            List<Expense> expenseLists;
            List<TransObl> transObls;

            try {
                ExpenseDao expenseDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getExpenseDao();
                TransOblDao transOblDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getTransOblDao();

                expenseLists = (flock == null) ?
                    expenseDao.queryBuilder()
                        .orderDesc(ExpenseDao.Properties.ExpDate, ExpenseDao.Properties.Id)
                        .list()
                :
                    expenseDao.queryBuilder()
                        .where(ExpenseDao.Properties.Flock.eq(flock.getId()))
                            .orderDesc(ExpenseDao.Properties.ExpDate, ExpenseDao.Properties.Id)
                        .list();

                // One obligation query runs per expense, so the work grows with the number of
                // expenses times the matching entries.
                for (Expense expense: expenseLists) {
                    transObls = transOblDao.queryBuilder()
                        .where(TransOblDao.Properties.TransDate.le(expense.getExpDate()),
                                TransOblDao.Properties.Credit.isNotNull()).list();
                    // The sum restarts at zero for each expense, and only entries with a non-null
                    // credit are fetched into it.
                    Double balance = 0d;
                    // Running credit up to this expense; same-day entries recorded after it are skipped
                    for (TransObl obl : transObls) {
                        if (obl.getTransDate() != expense.getExpDate() || obl.getTransRef() <= expense.getId())
                            balance = balance + obl.getCredit();
                    }
                    expenses.add(new Transaction(null, expense, balance));
                }

                Log.d(TAG, "#Retrieved " + expenses.size() + " transactions from Database.");
            } catch (Exception e) {
                // An exception partway through leaves the expenses already handled in the returned
                // list, so a partial list can be shown without an error toast.
                Log.e(TAG, "Exception occurred while fetching the transactions", e);
            }

            return expenses;
        }

        @Override
        protected void onPostExecute(List<Transaction> result) {
            // A null result only shows the toast: the old rows stay and onQueryTaskFinish is not
            // called.
            if (result == null)
                Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.header_expense)), Toasty.LENGTH_SHORT, true).show();
            else {
                clear();
                addAll(result);
                notifyDataSetChanged();

                if (backgroundListQueryTaskListener != null)
                    backgroundListQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, getContext().getString(R.string.header_expense)), Toasty.LENGTH_SHORT, true).show();
        }
    }
}
