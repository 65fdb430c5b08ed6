/*
 * Fills a list view with medication records. reloadData starts a background task that queries the
 * medication table through the application's DAO. The query can be limited to one flock and, in
 * report mode, to the date window set by setFilterParams, and it sorts newest first with the id as
 * tie-breaker. When the task completes, it swaps the adapter's contents and tells an optional
 * listener. getView then binds each record through a ViewHolder that looks up the drug and flock
 * names by id as rows are drawn. The isReport flag is shared by the query and the holder and
 * switches both the filter and the row styling, so setFilterParams should run before reloadData
 * and before rows are created.
 */
package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.chip.Chip;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.Medication;
import org.selnolin.poultrymgr.database.MedicationDao;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.DateUtils;

public class MedicationListAdapter extends ListAdapter<Medication> {

    private static final String TAG = "MedicationListAdapter";

    /**
     * When non-null, the query keeps only medications whose Flock equals this flock's id; null
     * lists medications of every flock.
     */
    private final FlockHeader flock;
    /**
     * Report mode adds the date window to the query and makes rows compact: a transparent date
     * chip, no lead strip, the flock merged into the medication line, and a bare bird count.
     */
    private boolean isReport = false;

    /**
     * Inclusive bounds on MedicationDate, used only when isReport is true; both stay null until
     * setFilterParams runs.
     */
    private Long floor;
    private Long ceiling;

    /**
     * Optional; told when a query begins and again after a non-null result has replaced the list.
     */
    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    public MedicationListAdapter(Context context, int textViewResourceId, FlockHeader flock) {
        super(context, textViewResourceId);
        this.flock = flock;
    }

    /**
     * Each call starts a new task and earlier ones are not cancelled, so whichever task finishes
     * last decides the list shown.
     */
    @Override
    public void reloadData() {
        // Get medications in descending date order
        // Create a new AsyncTask
        new MedicationListAdapter.MedicationListBackgroundQueryTask().execute();
    }

    public void setBackgroundListQueryTaskListener(
            BackgroundListQueryTaskListener backgroundListQueryTaskListener) {
        this.backgroundListQueryTaskListener = backgroundListQueryTaskListener;
    }

    /**
     * Takes effect on the next reloadData, and for row styling only on holders created afterwards.
     */
    public void setFilterParams(boolean isReport, long floor, long ceiling) {
        this.isReport = isReport;
        this.floor = floor;
        this.ceiling = ceiling;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // View recycling
        View v = convertView;
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // is cached in the tag so later rebinds skip findViewById.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.item_three_item_list_cardview, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.setMedicationDate(getItem(position).getMedicationDate());

        // setFlock must run before setMedication, because in report mode setMedication copies the
        // flock text written here and then hides the flock view.
        holder.setFlock(getItem(position).getFlock());

        // The drug name comes from the Item table, keyed by the medication's id field; a missing
        // item shows an empty name instead of failing.
        Item drug;
        if ((drug = ((PoultryManagerApplication) getContext().getApplicationContext())
                .getItemDao()
                .load(getItem(position).getMedication())) != null) {
            holder.setMedication(drug.getItemName());
        } else {
            holder.setMedication("");
        }

        // The row shows the total of the three bird groups; for example, 10 chicks + 5 hens + 2
        // cockerels display 17.
        holder.setBirdsMedicated(getItem(position).getMedicatedChicks() +
                getItem(position).getMedicatedHens() +
                getItem(position).getMedicatedCockerels());

        return v;
    }

    /**
     * Background task to query the database and return sorted Medication list
     */
    public class MedicationListBackgroundQueryTask extends PMAsyncTask<Void, Void, List<Medication>> {

        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null) {
                backgroundListQueryTaskListener.onQueryTaskStarted();
            }
        }

        @Override
        protected List<Medication> doInBackground(Void aVoid) {
            // Get medications in descending date order
            List<Medication> medications = new ArrayList<>();

            // Any exception is logged, and the still-empty list declared above is returned, which
            // onPostExecute treats as a normal result and shows as an empty list.
            try {
                QueryBuilder<Medication> queryBuilder = ((PoultryManagerApplication) getContext()
                        .getApplicationContext())
                        .getMedicationDao()
                        .queryBuilder();
                if (flock != null) {
                    queryBuilder.where(MedicationDao.Properties.Flock.eq(flock.getId()));
                }
                // Passing two conditions to where ANDs them, and both bounds are inclusive: with
                // floor 100 and ceiling 200, dates 100 and 200 are kept and 201 is dropped.
                if (isReport) {
                    queryBuilder
                            .where(MedicationDao.Properties.MedicationDate.ge(floor),
                                    MedicationDao.Properties.MedicationDate.le(ceiling));
                }
                // The id as second key orders entries with the same date, higher ids first.
                medications = queryBuilder.orderDesc(MedicationDao.Properties.MedicationDate,
                        MedicationDao.Properties.Id)
                        .list();
                Log.d(TAG, "#Retrieved " + (medications != null ? medications.size() : 0) + " medications from Database.");
            } catch (Exception ex) {
                Log.e(TAG, "Exception occurred while fetching the medications", ex);
            }
            return medications;
        }

        @Override
        protected void onPostExecute(List<Medication> result) {
            // A null result leaves the current rows untouched and shows an error toast; the
            // listener's finish callback is not called.
            if (result == null) {
                Toasty.error(getContext(),
                        getContext()
                                .getString(R.string.error_fetch_from_local,
                                        getContext().getString(R.string.general_medications)),
                        Toast.LENGTH_LONG,
                        true)
                        .show();
            } else {
                // The list is replaced rather than appended to, so repeated reloads do not
                // duplicate rows.
                clear();
                addAll(result);
                notifyDataSetChanged();
                if (backgroundListQueryTaskListener != null) {
                    backgroundListQueryTaskListener.onQueryTaskFinish();
                }
            }
        }

        /**
         * Shows the same toast as a null result; the finish callback is skipped here as well.
         */
        @Override
        protected void onBackgroundError(Exception e) {
            // An unexpected error occurred while fetching the medications
            Toasty.error(getContext(),
                    getContext()
                            .getString(R.string.error_fetch_from_local,
                                    getContext().getString(R.string.general_medications)),
                    Toast.LENGTH_LONG,
                    true)
                    .show();
        }
    }

    /**
     * Inner class so it can read the adapter's isReport flag and context; it caches the four views
     * of the shared three-item card layout.
     */
    public class ViewHolder {
        private final Chip tvMedicationDate;
        private final TextView tvFlock;
        private final TextView tvMedication;
        private final TextView tvBirdsMedicated;

        public ViewHolder(View convertView) {
            tvMedicationDate = convertView.findViewById(R.id.trans_date);
            tvFlock = convertView.findViewById(R.id.flock);
            tvMedication = convertView.findViewById(R.id.item_type);
            tvBirdsMedicated = convertView.findViewById(R.id.quantity);
            // Report styling is fixed when the holder is built, so a recycled row keeps the style
            // it was created with even if isReport changes later.
            if (isReport) {
                // Set transparent background for chip
                tvMedicationDate
                        .setChipBackgroundColor(ColorStateList
                                .valueOf(ContextCompat
                                        .getColor(getContext(), android.R.color.transparent)));
                // Hide lead strip
                convertView.findViewById(R.id.lead_color_strip).setVisibility(View.GONE);
            }
        }

        void setMedicationDate(Long medicationDate) {
            tvMedicationDate
                    .setText(DateUtils.parseDBToUI(medicationDate, false));
        }

        void setFlock(Long flockId) {
            // An id below 1, such as 0, marks a farm-wide medication, so the bold flock heading is
            // followed by the entire-farm text instead of a flock name.
            if (flockId < 1) {
                tvFlock.setText(
                        HtmlCompat.fromHtml("<b>" +
                                        getContext().getString(R.string.general_flock) +
                                        ":</b> " +
                                        getContext().getString(R.string.general_entire_farm),
                                HtmlCompat.FROM_HTML_MODE_COMPACT));
            } else {
                // A flock id with no matching row still gets the heading, followed by an empty
                // name.
                FlockHeader flock = ((PoultryManagerApplication) getContext().getApplicationContext())
                        .getFlockHeaderDao().load(flockId);
                tvFlock
                        .setText(
                                HtmlCompat
                                        .fromHtml("<b>" +
                                                        getContext().getString(R.string.general_flock) +
                                                        ":</b> " +
                                                        (flock != null ? flock.getFlockName() : ""),
                                                HtmlCompat.FROM_HTML_MODE_COMPACT));
            }
        }

        public void setMedication(String itemName) {
            // In report mode the flock line is folded into this one: flock text F and item D give
            // "F (D)". The separate flock view is then hidden.
            if (isReport) {
                tvMedication.setText(
                        String.format(Locale.getDefault(), "%1s (%2s)",
                                tvFlock.getText().toString(), itemName));
                tvFlock.setVisibility(View.GONE);

            } else {
                tvMedication.setText(itemName);
            }
        }

        void setBirdsMedicated(int medicatedBirds) {
            // Report rows show just the number; other rows put the count into the
            // general_bird_number string.
            if (isReport) {
                tvBirdsMedicated.setText(String.valueOf(medicatedBirds));
            } else {
                tvBirdsMedicated.setText(getContext().getString(R.string.general_bird_number, medicatedBirds));
            }
        }
    }
}
