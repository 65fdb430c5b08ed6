/*
 * Lists sales as Transaction entries, each paired with a balance computed as of that sale's date.
 * reloadData starts a background task that loads the sales newest first, either all of them or
 * only one flock's. For each sale, the task sums the debits of TransObl records dated on or before
 * it. When the task completes, it replaces the adapter's contents. Row rendering and the listener
 * field are inherited from TransactionAdapter, which is constructed here with the flag true.
 */
package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.base.TransactionAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Sale;
import org.selnolin.poultrymgr.database.SaleDao;
import org.selnolin.poultrymgr.database.TransObl;
import org.selnolin.poultrymgr.database.TransOblDao;
import org.selnolin.poultrymgr.model.Transaction;
import org.selnolin.poultrymgr.task.PMAsyncTask;

public class SalesListAdapter extends TransactionAdapter {

    private static final String TAG = "SalesListAdapter";
    /**
     * Null lists sales of every flock; otherwise only sales whose Flock equals this flock's id are
     * kept.
     */
    private final FlockHeader flock;

    public SalesListAdapter(Context context, int textViewResourceId, FlockHeader flock) {
        super(context, textViewResourceId, true);
        this.flock = flock;
    }

    @Override
    public void reloadData() {
        // Get sales in descending date order
        // Create a new AsyncTask
        new SalesListBackgroundQueryTask().execute();
    }

    /**
     * Background task to query the database and return sorted Transactions list
     */
    public class SalesListBackgroundQueryTask extends PMAsyncTask<Void, Void, List<Transaction>> {

        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null) {
                backgroundListQueryTaskListener.onQueryTaskStarted();
            }
        }

        @Override
        protected List<Transaction> doInBackground(Void aVoid) {
            // Get sales in descending date order

            List<Transaction> txnList = new ArrayList<>();

            try {
                SaleDao saleDao = ((PoultryManagerApplication) getContext()
                        .getApplicationContext()).getSaleDao();

                TransOblDao transOblDao = ((PoultryManagerApplication) getContext()
                        .getApplicationContext()).getTransOblDao();

                List<Sale> salesList;
                if (flock == null) {
                    salesList = saleDao.queryBuilder().orderDesc(SaleDao.Properties.SaleDate, SaleDao.Properties.Id).list();
                } else {
                    salesList = saleDao.queryBuilder().where(SaleDao.Properties.Flock.eq(flock.getId())).orderDesc(SaleDao.Properties.SaleDate, SaleDao.Properties.Id).list();
                }

                List<TransObl> transOblList;
                // balanceAsAt is reset for each sale, so every Transaction carries the debit total
                // as of its own date rather than a sum running down the list.
                for (Sale sale: salesList) {
                    double balanceAsAt = 0.0;
                    // Only TransObl rows with a non-null Debit and a TransDate not after the sale
                    // date are fetched.
                    transOblList = transOblDao.queryBuilder()
                            .where(TransOblDao.Properties.TransDate.le(sale.getSaleDate()),
                                    TransOblDao.Properties.Debit.isNotNull()).list();
                    for (TransObl transObl: transOblList) {
                        // Skips rows whose TransDate equals the sale date and whose TransRef is
                        // greater than the sale's id.
                        if(transObl.getTransDate() == sale.getSaleDate() && transObl.getTransRef() > sale.getId()) {
                            continue;
                        }
                        balanceAsAt += transObl.getDebit();
                    }
                    txnList.add(new Transaction(sale, null, balanceAsAt));
                }

                Log.d(TAG, "#Retrieved " + salesList.size() + " transactions from Database.");
            } catch (Exception ex) {
                Log.e(TAG, "Exception occurred while fetching the transactions", ex);
            }
            // An exception partway through is only logged, so the caller gets the transactions
            // built before it, possibly none, rather than null.
            return txnList;
        }

        @Override
        protected void onPostExecute(List<Transaction> result) {
            // Null shows the error toast and keeps the old rows; otherwise the rows are replaced
            // and the listener is told the query finished.
            if (result == null) {
                Toasty.error(getContext(),
                        getContext()
                                .getString(R.string.error_fetch_from_local,
                                        getContext().getString(R.string.general_sale)),
                        Toast.LENGTH_LONG,
                        true)
                        .show();
            } else {
                clear();
                addAll(result);
                notifyDataSetChanged();
                if (backgroundListQueryTaskListener != null) {
                    backgroundListQueryTaskListener.onQueryTaskFinish();
                }
            }
        }

        /**
         * Shows the same toast as a null result, without notifying the listener.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            // An unexpected error occurred while fetching the sales
            Toasty.error(getContext(),
                    getContext()
                            .getString(R.string.error_fetch_from_local,
                                    getContext().getString(R.string.general_sale)),
                    Toast.LENGTH_LONG,
                    true)
                    .show();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
