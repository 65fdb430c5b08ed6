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
import org.selnolin.poultrymgr.database.Vaccination;
import org.selnolin.poultrymgr.database.VaccinationDao;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.DateUtils;

/**
 * Vaccination list adapter to enable display of the vaccination list
 * 
 */
public class VaccinationListAdapter extends ListAdapter<Vaccination> {
    /**
     * Adapter for the vaccination list. It can show one flock or all flocks, and in report mode it
     * can limit rows to a date range and use a flatter row style.
     */
    private static final String TAG = "VaccinationListAdapter";

    private final FlockHeader flock;

    private boolean isReport = false;
    /**
     * floor and ceiling are only read when isReport is true. setFilterParams is the only place
     * that sets isReport and it also sets both bounds, so they are never null while isReport is
     * true.
     */
    private Long floor;
    private Long ceiling;

    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    /* Reload data in the adapter. */
    public void reloadData() {
        // Each call starts a new query. The adapter's contents are replaced only when that query
        // finishes.
        new VaccinationListBackgroundQueryTask().execute();
    }

    public void setBackgroundListQueryTaskListener(BackgroundListQueryTaskListener backgroundListQueryTaskListener) {
        this.backgroundListQueryTaskListener = backgroundListQueryTaskListener;
    }

    /**
     * VaccinationListAdapter constructor
     * 
     * @param context Context of the application {@link Context}
     * @param layoutResourceId resource Id of the list layout to be inflated
     * @param flock Flock instance for which vaccinations shall be displayed {@link FlockHeader}
     */
    public VaccinationListAdapter(Context context, int layoutResourceId, FlockHeader flock){
        super(context, layoutResourceId);   
        
        this.flock = flock;
    }

    /**
     * Set filter parameters
     * 
     * @param isReport whether report view is being filtered
     * @param floor start date of the filter period
     * @param ceiling end date of the filter period
     */
    public void setFilterParams(boolean isReport, long floor, long ceiling) {
        this.isReport = isReport;
        this.floor = floor;
        this.ceiling = ceiling;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {       
        ViewHolder viewHolder;
        
        if (convertView == null) {
            // The view holder is stored as the row's tag, so a recycled row reuses its views
            // without looking them up again.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_three_item_list_cardview, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.setVaccinationDate(getItem(position).getVaccinationDate());

        // setFlock must run before setVaccine. In report mode setVaccine reads the flock text that
        // setFlock wrote.
        viewHolder.setFlock(getItem(position).getFlock());

        // The vaccine name is loaded by id for each row. If no item has that id, the name is left
        // empty.
        Item vaccine = ((PoultryManagerApplication) getContext().getApplicationContext()).getItemDao().load(getItem(position).getVaccine());
        viewHolder.setVaccine(vaccine!=null? vaccine.getItemName() : "");

        // The bird count is chicks plus hens plus cockerels, e.g. 10 + 5 + 2 shows 17.
        viewHolder.setBirdsVaccinated(getItem(position).getVaccinatedChicks() + getItem(position).getVaccinatedHens() + getItem(position).getVaccinatedCockerels());

        return convertView;
    }

    /**
     * Asynchronous task for fetching vaccination list to be run in background.
     * 
     * @see VaccinationListAdapter.VaccinationListBackgroundQueryTask
     */
    public class VaccinationListBackgroundQueryTask extends PMAsyncTask<Void, Void, List<Vaccination>> {

        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null)
                backgroundListQueryTaskListener.onQueryTaskStarted();
        }

        @Override
        protected List<Vaccination> doInBackground(Void param) {
            List<Vaccination> vaccinationList = new ArrayList<>();

            try {
                VaccinationDao vaccinationDao = ((PoultryManagerApplication)getContext().getApplicationContext()).getVaccinationDao();
                QueryBuilder<Vaccination> queryBuilder = vaccinationDao.queryBuilder();
                
                // With no flock, vaccinations from every flock are listed.
                if (flock != null)
                    queryBuilder.where(VaccinationDao.Properties.Flock.eq(flock.getId()));

                // Both bounds are inclusive.
                if (isReport) queryBuilder.where(VaccinationDao.Properties.VaccinationDate.ge(floor),
                        VaccinationDao.Properties.VaccinationDate.le(ceiling));
            
                // Newest first. The id breaks ties between rows on the same date, so their order
                // stays stable between reloads.
                vaccinationList = queryBuilder.orderDesc(VaccinationDao.Properties.VaccinationDate, VaccinationDao.Properties.Id).list(); 

                Log.d(TAG, "#Retrieved " + (vaccinationList!=null?vaccinationList.size():0) + " vaccinations from Database.");
            } catch (Exception ex) {
                // On an exception the initial empty list is returned, so the adapter is cleared
                // rather than showing the error toast.
                Log.e(TAG, "Exception occurred while fetching the vaccinations", ex);
            }

            return vaccinationList;
        }

        @Override
        protected void onPostExecute(List<Vaccination> vaccinationList) {
            // On a null result the current rows are kept and the listener is never told the query
            // finished.
            if(vaccinationList == null) {
                Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, 
                        getContext().getString(R.string.general_vaccinations)), Toast.LENGTH_LONG, true).show();
                return;
            }
        
            clear();
            addAll(vaccinationList);
            notifyDataSetChanged();
        
            if (backgroundListQueryTaskListener != null)
                backgroundListQueryTaskListener.onQueryTaskFinish();
        }

        @Override
        protected void onBackgroundError(Exception e) {
            Toasty.error(getContext(), getContext().getString(R.string.error_fetch_from_local, 
                    getContext().getString(R.string.general_vaccinations)), Toast.LENGTH_LONG, true).show();
        }
      
    }

    /**
     * Inner class to hold reference to each row of vaccination list and provide easy access
     */
    public class ViewHolder {
        private final Chip tvVaccinationDate;
        private final TextView tvFlock;
        private final TextView tvVaccine;
        private final TextView tvBirdsVaccinated; 

       /**
        * ViewHolder constructor
        * 
        * @param v {@link View} item of the corresponding row
        */
        public ViewHolder(View v) {
            this.tvVaccinationDate = v.findViewById(R.id.trans_date);
            this.tvFlock = v.findViewById(R.id.flock);
            this.tvVaccine = v.findViewById(R.id.item_type);
            this.tvBirdsVaccinated = v.findViewById(R.id.quantity);

            // Report styling is applied once, when the holder is created. Changing isReport later
            // does not restyle rows that already exist.
            if (isReport) {
                tvVaccinationDate.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                        android.R.color.transparent)));
                v.findViewById(R.id.lead_color_strip).setVisibility(View.GONE);
            }
        }
      
        /**
         * Sets the vaccination date
         * 
         * @param vaccinationDate vaccination date to display in the view
         */
        void setVaccinationDate(Long vaccinationDate) {
            this.tvVaccinationDate.setText(DateUtils.parseDBToUI(vaccinationDate, false));
        }

        /**
        * Sets vaccine name
        * 
        * @param vaccine Vaccine name to display in the view
        */
        public void setVaccine(String vaccine) {
            if (isReport) {
                // In report mode the flock text is folded into the vaccine line and the flock line
                // is hidden. For example, "Flock: Layers" and "Gumboro" become "Flock: Layers
                // (Gumboro)". Calling toString drops the bold markup.
                tvVaccine.setText(String.format(Locale.getDefault(), "%1s (%2s)", tvFlock.getText().toString(), vaccine));
                tvFlock.setVisibility(View.GONE);
            } else
                tvVaccine.setText(vaccine);
        }

        /**
         * Sets flock name
         * 
         * @param flockId Id of the Flock to be displayed in view
         */
        void setFlock(Long flockId) {
            // flockId must not be null, because it is unboxed here. Ids below 1 stand for the
            // entire farm.
            if (flockId < 1) {
                this.tvFlock.setText(HtmlCompat.fromHtml("<b>" +
                                getContext().getString(R.string.general_flock) + ":</b> " + getContext().getString(R.string.general_entire_farm), HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                FlockHeader flock = ((PoultryManagerApplication) getContext().getApplicationContext()).getFlockHeaderDao().load(flockId);
                // If no flock has this id, the label is shown with an empty name.
                this.tvFlock.setText(HtmlCompat.fromHtml("<b>" + getContext().getString(R.string.general_flock) + ":</b> " + (flock != null ? flock.getFlockName() : ""), HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        }

       /**
        * Sets number of birds vaccinated
        * 
        * @param birdsVaccinated number of birds vaccinated to display in view
        */
        void setBirdsVaccinated(int birdsVaccinated){
            // Reports show the bare number, while the list uses the formatted bird-count string.
            if (isReport)
                this.tvBirdsVaccinated.setText(String.valueOf(birdsVaccinated));
            else
                this.tvBirdsVaccinated.setText(getContext().getString(R.string.general_bird_number, birdsVaccinated));
        }
    }   
}
