package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.WhereCondition;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.model.Note;
import org.selnolin.poultrymgr.model.NoteDetail;
import org.selnolin.poultrymgr.task.PMAsyncTask;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Lists one flock's entries that are not reductions, each row with chick, hen and cock fields for
 * entering how many to reduce. When flockReduction is set, rows instead show a saved reduction
 * read-only.
 */
public class FlockReductionAdapter extends ListAdapter<FlockDetail> {

    private static final String TAG = "FlockDetailAdapter";
    private final long flockId;
    private final FlockDetail flockReduction;
    protected BackgroundListQueryTaskListener backgroundListQueryTaskListener;

    /**
     * flockReduction is null for a new reduction. Otherwise its id selects the matching NoteDetail
     * in each entry's notes.
     */
    public FlockReductionAdapter(Context context, int layoutResource, long flockId, FlockDetail flockReduction) {
        super(context, layoutResource);
        this.flockId = flockId;
        this.flockReduction = flockReduction;
    }

    /**
     * The query runs in the background, and the list is only replaced in onPostExecute.
     */
    public void reloadData() {
        new FlockDetailBackgroundQueryTask().execute();
    }

    public void setBackgroundListQueryTaskListener(BackgroundListQueryTaskListener backgroundListQueryTaskListener) {
        this.backgroundListQueryTaskListener = backgroundListQueryTaskListener;

    }

    /**
     * A freshly inflated row is bound in the ViewHolder constructor, and a reused row is bound
     * again to getItem(position).
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FlockReductionAdapter.ViewHolder mainViewHolder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.item_flock_detail_entry, parent, false);
            mainViewHolder = new FlockReductionAdapter.ViewHolder(view, getItem(position));
            view.setTag(mainViewHolder);
        } else {
            mainViewHolder = (FlockReductionAdapter.ViewHolder) view.getTag();
            mainViewHolder.setFlockDetail(getItem(position));
        }
        return view;
    }

    public class ViewHolder {
        private final TextView tvFlockDetailId;
        private final TextView tvDetailName;
        private final TextView tvDetailDate;
        private final TextInputLayout etChickNumLayout;
        private final EditText etChickNum;
        private final TextInputLayout etHenNumLayout;
        private final EditText etHenNum;
        private final TextInputLayout etCockNumLayout;
        private final EditText etCockNum;
        // The entry this row shows; setFlockDetail changes it.
        private FlockDetail flockDetail;

        /**
         * The watchers read flockDetail, so each field is capped at the counts of the entry this
         * row shows.
         */
        public ViewHolder(View view, FlockDetail fd) {
            tvFlockDetailId = view.findViewById(R.id.flock_detail_id);
            tvDetailName = view.findViewById(R.id.detail_name);
            tvDetailDate = view.findViewById(R.id.detail_date);
            etChickNumLayout = view.findViewById(R.id.num_chicks_edit_layout);
            etChickNum = view.findViewById(R.id.num_chicks_edit);
            etHenNumLayout = view.findViewById(R.id.num_hens_layout);
            etHenNum = view.findViewById(R.id.num_hens);
            etCockNumLayout = view.findViewById(R.id.num_cocks_layout);
            etCockNum = view.findViewById(R.id.num_cocks);

            //Hide the read-only chick total and show the editable chick field in its place
            view.findViewById(R.id.num_chicks).setVisibility(View.GONE);
            etChickNumLayout.setVisibility(View.VISIBLE);

            //Notify us when the total assigned to each child category is available or when the maximum
            //has been exceeded for that category
            etChickNum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text counts as 0, so a cleared field resets the helper to 0/total.
                    int newNum = 0;
                    if (etChickNum.getText() != null && !StringUtils.isEmpty(etChickNum.getText().toString())) {
                        newNum = Integer.parseInt(etChickNum.getText().toString().trim());
                    }
                    // Too large a number warns and clears the field. setText("") re-runs this
                    // watcher with 0, which resets the helper. Example: 12 chicks, typing 15 gives
                    // a warning and the helper "0/12".
                    if (newNum > flockDetail.getChickNum()) {
                        Toasty.warning(getContext(), getContext().getString(R.string.error_max_reduce, flockDetail.getChickNum(), getContext().getString(R.string.chicks)), Toast.LENGTH_SHORT, true).show();
                        etChickNum.setText("");
                    } else {
                        // In "%1d/%2d" the digits are minimum widths, not argument positions. With
                        // 3 and 12 the helper reads "3/12".
                        etChickNumLayout.setHelperText(String.format(Locale.getDefault(), "%1d/%2d", newNum, flockDetail.getChickNum()));
                    }
                }
            });
            etHenNum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int newNum = 0;

                    if (etHenNum.getText() != null && !StringUtils.isEmpty(etHenNum.getText().toString())) {
                        newNum = Integer.parseInt(etHenNum.getText().toString());
                    }

                    // Same cap as for chicks, checked against this entry's hen count.
                    if (newNum > flockDetail.getHenNum()) {
                        Toasty.warning(getContext(), getContext().getString(R.string.error_max_reduce, flockDetail.getHenNum(), getContext().getString(R.string.hens)), Toast.LENGTH_SHORT, true).show();
                        etHenNum.setText("");
                    } else {
                        etHenNumLayout.setHelperText(String.format(Locale.getDefault(), "%1d/%2d", newNum, flockDetail.getHenNum()));
                    }
                }
            });
            etCockNum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int newNum = 0;
                    if (etCockNum.getText() != null && !StringUtils.isEmpty(etCockNum.getText().toString())) {
                        newNum = Integer.parseInt(etCockNum.getText().toString());
                    }

                    // Same cap as for chicks, checked against this entry's cockerel count.
                    if (newNum > flockDetail.getCockerelNum()) {
                        Toasty.warning(getContext(), getContext().getString(R.string.error_max_reduce, flockDetail.getCockerelNum(), getContext().getString(R.string.cocks)), Toast.LENGTH_SHORT, true).show();
                        etCockNum.setText("");
                    } else {
                        etCockNumLayout.setHelperText(String.format(Locale.getDefault(), "%1d/%2d", newNum, flockDetail.getCockerelNum()));
                    }
                }
            });

            // Runs after the watchers are attached. On a new row it sets only hints, helper text
            // and enabled state, never text, so it does not trigger them.
            setFlockDetail(fd);
        }

        private void setFlockDetail(FlockDetail flockDetail) {
            // A row reused for another entry clears the numbers typed for the one before.
            if (this.flockDetail != null && !this.flockDetail.getId().equals(flockDetail.getId())) {
                etChickNum.setText("");
                etHenNum.setText("");
                etCockNum.setText("");
            }
            this.flockDetail = flockDetail;
            tvFlockDetailId.setText(String.format(Locale.getDefault(), "%1d", flockDetail.getId()));
            tvDetailName.setText(flockDetail.getTransType());
            tvDetailDate.setText(DateUtils.parseDBToUI(flockDetail.getAcquireDate(), false));

            // We attempt parsing the notes and if they are purely manually entered or missing, parsing fails or yields null
            // so we instantiate a Note instance here
            //for new entries, the get details will be empty so we will return null and the hint will be applied appropriately by the subsequent code
            NoteDetail fNote;
            Note note;
            if (flockReduction != null) {
                try {
                    // Notes are either a JSON Note or plain text. Null or empty notes give null
                    // and non-JSON text throws, and both fall back to a Note wrapping the text
                    // with no details.
                    note = new Gson().fromJson(flockDetail.getNotes(), Note.class);
                    if (note == null) {
                        note = new Note().withNote(flockDetail.getNotes()).withDetails(new ArrayList<>());
                    }
                } catch (Exception e) {
                    note = new Note().withNote(flockDetail.getNotes()).withDetails(new ArrayList<>());
                }
                fNote = null;
                for (NoteDetail noteDetail : note.getDetails()) {
                    // The first detail whose id matches the reduction being viewed wins. With no
                    // match fNote stays null.
                    if (noteDetail.getDetail() == flockReduction.getId()) {
                        fNote = noteDetail;
                        break;
                    }
                }
            } else {
                fNote = null;
            }

            // For edits and saved entries we want to reflect the quantity that was reduced in this instance
            // For new entries, we simply show the total so that the user is aware of what is remaining and how much they can choose from
            if (flockDetail.getChickNum() > 0) {
                etChickNumLayout.setHelperText(String.format(Locale.getDefault(), "0/%1d", flockDetail.getChickNum()));
                etChickNum.setHint(getContext().getString(R.string.general_default_total));
                etChickNum.setEnabled(true);
            } else {
                etChickNum.setHint("—");
                etChickNum.setEnabled(false);
            }
            // For a saved reduction this block overrides the one above. The helper shows the
            // entry's count, and the hint shows the amount taken in this reduction, or the
            // default-total text when no note detail matched. The field is disabled whatever the
            // count.
            if (flockReduction != null) {
                etChickNumLayout.setHelperText(String.format(Locale.getDefault(), "%1d", flockDetail.getChickNum()));
                if (fNote != null) {
                    etChickNum.setHint(String.format(Locale.getDefault(), "%1d", fNote.getChicks()));
                } else {
                    etChickNum.setHint(getContext().getString(R.string.general_default_total));
                }
                etChickNum.setEnabled(false);
            }

            // For edits and saved entries we want to reflect the quantity that was reduced in this instance
            // For new entries, we simply show the total so that the user is aware of what is remaining and how much they can choose from
            if (flockDetail.getHenNum() > 0) {
                etHenNumLayout.setHelperText(String.format(Locale.getDefault(), "0/%1d", flockDetail.getHenNum()));
                etHenNum.setHint(getContext().getString(R.string.general_default_total));
                etHenNum.setEnabled(true);
            } else {
                etHenNum.setHint("—");
                etHenNum.setEnabled(false);
            }
            // Same saved-reduction override as for chicks.
            if (flockReduction != null) {
                etHenNumLayout.setHelperText(String.format(Locale.getDefault(), "%1d", flockDetail.getHenNum()));
                if (fNote != null) {
                    etHenNum.setHint(String.format(Locale.getDefault(), "%1d", fNote.getHens()));
                } else {
                    etHenNum.setHint(getContext().getString(R.string.general_default_total));
                }
                etHenNum.setEnabled(false);
            }

            // For edits and saved entries we want to reflect the quantity that was reduced in this instance
            // For new entries, we simply show the total so that the user is aware of what is remaining and how much they can choose from
            if (flockDetail.getCockerelNum() > 0) {
                etCockNumLayout.setHelperText(String.format(Locale.getDefault(), "0/%1d", flockDetail.getCockerelNum()));
                etCockNum.setHint(getContext().getString(R.string.general_default_total));
                etCockNum.setEnabled(true);
            } else {
                etCockNum.setHint("—");
                etCockNum.setEnabled(false);
            }
            // Same saved-reduction override as for chicks.
            if (flockReduction != null) {
                etCockNumLayout.setHelperText(String.format(Locale.getDefault(), "%1d", flockDetail.getCockerelNum()));
                if (fNote != null) {
                    etCockNum.setHint(String.format(Locale.getDefault(), "%1d", fNote.getCocks()));
                } else {
                    etCockNum.setHint(getContext().getString(R.string.general_default_total));
                }
                etCockNum.setEnabled(false);
            }
        }
    }

    /**
     * Loads this flock's entries that are not voided and not reductions, newest acquire date
     * first, with ties broken by descending id.
     */
    public class FlockDetailBackgroundQueryTask extends PMAsyncTask<Void, Void, List<FlockDetail>> {
        @Override
        protected void onPreExecute() {
            if (backgroundListQueryTaskListener != null) {
                backgroundListQueryTaskListener.onQueryTaskStarted();
            }
        }

        @Override
        protected List<FlockDetail> doInBackground(Void args) {
            List<FlockDetail> flockDetails = new ArrayList<>();
            try {
                FlockDetailDao flockDetailDao = ((PoultryManagerApplication) getContext().getApplicationContext()).getFlockDetailDao();
                flockDetails = flockDetailDao
                        .queryBuilder()
                        .where(FlockDetailDao.Properties.FlockId.eq(flockId))
                        .whereOr(FlockDetailDao.Properties.Voided.eq(false), FlockDetailDao.Properties.Voided.isNull())
                        .where(new WhereCondition.StringCondition("TRANS_TYPE NOT LIKE '%*%'"))
                        .orderDesc(FlockDetailDao.Properties.AcquireDate, FlockDetailDao.Properties.Id)
                        .list();
                Log.d(TAG, "#Retrieved " + flockDetails.size() + " flock details from Database.");
            } catch (Exception e) {
                // On failure the empty list is still returned, so the adapter is cleared rather
                // than left showing old rows.
                Log.e(TAG, "Exception occurred while fetching the flock entries", e);
            }
            return flockDetails;

        }

        @Override
        protected void onPostExecute(List<FlockDetail> result) {
            // A null result keeps the current rows and skips onQueryTaskFinish.
            if (result == null) {
                Toasty.error(getContext(),
                        getContext().getString(
                                R.string.error_fetch_from_local,
                                getContext().getString(R.string.general_data)),
                        Toast.LENGTH_LONG,
                        true).show();
                return;
            }

            // Clear, add and notify must stay in this order, so the list is replaced rather than
            // appended to.
            clear();
            addAll(result);
            notifyDataSetChanged();

            if (backgroundListQueryTaskListener != null) {
                backgroundListQueryTaskListener.onQueryTaskFinish();
            }
        }

        @Override
        protected void onBackgroundError(Exception e) {
            Toasty.error(getContext(),
                    getContext().getString(
                            R.string.error_fetch_from_local,
                            getContext().getString(R.string.general_transactions)),
                    Toast.LENGTH_LONG,
                    true).show();

        }
    }

}
