/*
 * Builds a four-row income and expenditure summary from the transaction table and shows it in a
 * list. reloadData starts a background task that sums the debit and credit columns over all rows,
 * then over rows dated on or after the start of the current week, month and year. onPostExecute
 * replaces the adapter contents with those rows in that order. getView formats every amount to two
 * decimals and shows row 0, the all-time balance, as a single net figure. An optional listener is
 * told when a load starts and, on success, when it finishes.
 */
package org.selnolin.poultrymgr.adapter.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.TransObl;
import org.selnolin.poultrymgr.database.TransOblDao;
import org.selnolin.poultrymgr.model.IncomeExpenditure;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.DateUtils;

public class IncomeExpenseAdapter extends ListAdapter<IncomeExpenditure> {
    private static final String TAG = "IncomeExpenseAdapter";
    
    /**
     * Optional. Each callback checks it for null and reads it when the callback runs, so a
     * listener set after reloadData still gets the callbacks that have not run yet.
     */
    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    /* Reload data in the adapter. */
    public void reloadData() {
        // Each call creates a new task. Overlapping calls run independently, and each one replaces
        // the whole list when its onPostExecute runs.
        new IncomeExpenditureBackgroundQueryTask().execute();
    }

    public void setBackgroundListQueryTaskListener(BackgroundListQueryTaskListener backgroundListQueryTaskListener) {
        this.backgroundListQueryTaskListener = backgroundListQueryTaskListener;
    }

    public IncomeExpenseAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);        
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        
        if (convertView == null) {
            // Reuses the egg-collection card layout. The ViewHolder maps its date chip and its two
            // count fields to the description, income and expenditure.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_egg_collection_list_cardview, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Built on every call. The pattern gives thousands grouping and exactly two decimals, so
        // 1234.5 shows as "1,234.50" and 0 shows as "0.00".
        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
        decimalFormat.applyPattern("###,##0.00");
        
        viewHolder.setDescription(getItem(position).getDescription());

        // Row 0 is the current balance row and shows only the net value, the other column left
        // empty. A negative net goes in the expenditure column in parentheses, e.g. 500 income and
        // 750 expenditure shows "(250.00)".
        if (position == 0) {
            // Zero counts as non-negative, so a balanced account shows "0.00" in the income column
            // and leaves the expenditure column empty.
            final Double netValue = getItem(position).getIncome() - getItem(position).getExpenditure();

            if (netValue >= 0) {
                viewHolder.setIncome(decimalFormat.format(netValue));
                viewHolder.setExpenditure("");
            } else {
                viewHolder.setIncome("");
                viewHolder.setExpenditure("(" + decimalFormat.format(netValue * -1) + ")");
            }
        } else {
            // Period rows show both totals side by side without netting them.
            viewHolder.setIncome(decimalFormat.format(getItem(position).getIncome()));
            viewHolder.setExpenditure(decimalFormat.format(getItem(position).getExpenditure()));
        }

        return convertView;
    }

    /**
     * Asynchronous task for fetching the income expenditure summary to be run in background.
     *
     * @see IncomeExpenseAdapter.IncomeExpenditureBackgroundQueryTask
     */
    public class IncomeExpenditureBackgroundQueryTask extends PMAsyncTask<Void, Void, List<IncomeExpenditure>> {

        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null)
                backgroundListQueryTaskListener.onQueryTaskStarted();
        }

        @Override
        protected List<IncomeExpenditure> doInBackground(Void param) {
            // Rows are appended in a fixed order: balance, week, month, year. getView relies on
            // the current balance being at index 0.
            List<IncomeExpenditure> transactionList = new ArrayList<>();
            DateTime now = new DateTime();

            // Joda weeks are ISO based, so rounding weekOfWeekyear down gives midnight on this
            // week's Monday. The month floor is midnight on the 1st. Each boundary goes through
            // DateUtils before it is compared with TransDate below.
            Long weekStart = DateUtils.getFormattedDateAsLong(now.weekOfWeekyear().roundFloorCopy().toDate());
            Long monthStart = DateUtils.getFormattedDateAsLong(now.monthOfYear().roundFloorCopy().toDate());
            // Sets the day of the year to 1 and keeps the rest of now, giving January 1 of the
            // current year.
            Long yearStart = DateUtils.getFormattedDateAsLong(now.dayOfYear().withMinimumValue().toDate());

            try {
                TransOblDao transOblDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getTransOblDao();
                Double currentBalDebit = 0.0;

                // Only rows with a debit are fetched, so getDebit never yields null inside the
                // summing loop.
                List<TransObl> currentBalanceDebit = transOblDao.queryBuilder()
                        .where(TransOblDao.Properties.Debit.isNotNull())
                        .list();

                for (TransObl transObl : currentBalanceDebit)
                    currentBalDebit += transObl.getDebit();

                currentBalanceDebit.clear();
                Double currentBalCredit = 0.0;

                List<TransObl> currentBalanceCredit = transOblDao.queryBuilder()
                        .where(TransOblDao.Properties.Credit.isNotNull())
                        .list();

                for (TransObl transObl : currentBalanceCredit)
                    currentBalCredit += transObl.getCredit();

                // The all-time debit and credit totals are passed to the constructor in that
                // order. getView then nets them for this row.
                transactionList.add(new IncomeExpenditure(getContext().getString(R.string.current_balance), currentBalDebit, currentBalCredit));
                currentBalanceCredit.clear();

                Double weeklyBalDebit = 0.0, weeklyBalCredit = 0.0;

                // The period queries have no null filter, so a row may carry only a debit or only
                // a credit. The checks below skip the missing side instead of unboxing null. For
                // example, a row with debit 200 and no credit adds 200 to the debit total and
                // nothing to the credit total.
                List<TransObl> weeklyBalance = transOblDao.queryBuilder()
                        .where(TransOblDao.Properties.TransDate.ge(weekStart))
                        .list();

                for (TransObl transObl : weeklyBalance) {
                    if (transObl.getDebit() != null)
                        weeklyBalDebit += transObl.getDebit();

                    if (transObl.getCredit() != null)
                        weeklyBalCredit += transObl.getCredit();
                }

                transactionList.add(new IncomeExpenditure(getContext().getString(R.string.this_week, ""),
                        weeklyBalDebit, weeklyBalCredit));
                weeklyBalance.clear();

                Double monthlyBalDebit = 0.0, monthlyBalCredit = 0.0;

                // Periods overlap because each filter is only "on or after" its start. A
                // transaction dated today counts in the week, month and year rows alike. The week
                // total can exceed the month total only when the week began in the previous month.
                List<TransObl> monthlyBalance = transOblDao.queryBuilder()
                        .where(TransOblDao.Properties.TransDate.ge(monthStart))
                        .list();

                for (TransObl transObl : monthlyBalance) {
                    if (transObl.getDebit() != null)
                        monthlyBalDebit += transObl.getDebit();

                    if (transObl.getCredit() != null)
                        monthlyBalCredit += transObl.getCredit();
                }

                transactionList.add(new IncomeExpenditure(getContext().getString(R.string.this_month, ""),
                        monthlyBalDebit, monthlyBalCredit));
                monthlyBalance.clear();

                Double yearlyBalDebit = 0.0, yearlyBalCredit = 0.0;

                List<TransObl> yearlyBalance = transOblDao.queryBuilder()
                        .where(TransOblDao.Properties.TransDate.ge(yearStart))
                        .list();

                for (TransObl transObl : yearlyBalance) {
                    if (transObl.getDebit() != null)
                        yearlyBalDebit += transObl.getDebit();

                    if (transObl.getCredit() != null)
                        yearlyBalCredit += transObl.getCredit();
                }

                transactionList.add(new IncomeExpenditure(getContext().getString(R.string.this_year, ""),
                        yearlyBalDebit, yearlyBalCredit));
            } catch (Exception ex) {
                // The exception is caught here, so the rows added before the failure are still
                // returned. The list can then show fewer than four rows, and the current-balance
                // row is still first if it was built.
                Log.e(TAG, "Exception occurred while fetching the income expenditure summary", ex);
            }
            
            return transactionList;
        }

        @Override
        protected void onPostExecute(List<IncomeExpenditure> transactionList) {
            if (transactionList == null) {
                Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local,
                        getContext().getString(R.string.general_data)), Toast.LENGTH_LONG, true).show();
                return;
            }

            // The adapter's contents are swapped in one step, and the listener's finish callback
            // is reached only on this path.
            clear();
            addAll(transactionList);
            notifyDataSetChanged();

            if (backgroundListQueryTaskListener != null)
                backgroundListQueryTaskListener.onQueryTaskFinish();
        }

        @Override
        protected void onBackgroundError(Exception e) {
            // Only an error toast is shown here. The adapter keeps its previous rows, and the
            // listener gets no finish callback.
            Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, 
                    getContext().getString(R.string.general_data)), Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Inner class to hold reference to each row of the income expenditure summary and provide easy access
     */
    public class ViewHolder {
        private final Chip tvDescription;
        private final TextView tvIncome;
        private final TextView tvExpenditure;

       /**
        * ViewHolder constructor
        * 
        * @param v {@link View} item of the corresponding row
        */
        public ViewHolder(View v) {
            // The colour strip is hidden and the description chip is made transparent once per
            // inflated view. Recycled rows keep this look without repeating the work in getView.
            v.findViewById(R.id.lead_color_strip).setVisibility(View.GONE);
            this.tvDescription = v.findViewById(R.id.collection_date);
            tvDescription.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                    android.R.color.transparent)));
            this.tvIncome = v.findViewById(R.id.collection_good);
            this.tvExpenditure = v.findViewById(R.id.collection_bad);
        }
      
        /**
         * Sets the description of the income and expenditure
         * 
         * @param description description to display in the view
         */
        void setDescription(String description) {
            this.tvDescription.setText(description);
        }
      
        /**
         * Sets the income
         *
         * @param income formatted income to display in the view
         */
        void setIncome(String income) {
            this.tvIncome.setText(income);
            // Bold is applied on every bind. Applying it to a typeface that is already bold leaves
            // it bold.
            tvIncome.setTypeface(tvIncome.getTypeface(), Typeface.BOLD);
        }

        /**
         * Sets expenditure
         *
         * @param expenditure formatted expenditure to display in the view
         */
        void setExpenditure(String expenditure) {
            this.tvExpenditure.setText(expenditure);
            tvExpenditure.setTypeface(tvExpenditure.getTypeface(), Typeface.BOLD);
        }
    }   
}
