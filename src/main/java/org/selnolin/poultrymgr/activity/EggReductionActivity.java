/*
 * Creates, edits and deletes egg reductions, kept as EggCollection rows whose good, bad and total
 * counts are negative. onCreate binds the views and attaches the text watchers before displayRedux
 * loads any record named by the "egg_reduction" extra, fills the form and runs loadFlock.
 * loadFlock sums egg_collection rows to find how many good and spoilt eggs can still be removed,
 * and save checks the entered counts against those figures. Changing the flock text looks the
 * flock up again and recomputes the maxima; choosing the sold reason on a new record offers to
 * switch to SaleActivity. Images for an unsaved record live in an id-0 folder that save renames to
 * the record's id and onDestroy removes otherwise.
 */
package org.selnolin.poultrymgr.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.database.Database;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseActivity;
import org.selnolin.poultrymgr.activity.custom.ImageViewerActivity;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.fragment.support.DatePickerFragment;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Activity used to manage {@link org.selnolin.poultrymgr.database.EggCollection} records that
 * record reductions in the egg collections
 */
public class EggReductionActivity
        extends BaseActivity
        implements DatePickerFragment.DateDialogListener {

    private PoultryManagerApplication app;

    /**
     * Null stands for the entire farm; save writes it as flock 0 and loadFlock then sums every
     * row.
     */
    private FlockHeader flock;
    /**
     * Remaining good eggs computed by loadFlock; save rejects any larger good reduction.
     */
    private int totalGood;
    /**
     * Remaining spoilt eggs computed by loadFlock; save rejects any larger spoilt reduction.
     */
    private int totalSpoilt;

    private AutoCompleteTextView tvFlockView;
    private AutoCompleteTextView tvReduxReason;
    private TextInputEditText vGoodRedux;
    private TextInputEditText vSpoiltRedux;
    private TextInputEditText vReduxNotes;

    /**
     * Intent extra key holding the record id, also used by EggCollectionListActivity when opening
     * a reduction.
     */
    public static final String EGG_REDUCTION = "egg_reduction";
    /**
     * Identifies this screen's date picker; onDateSet ignores results carrying any other id.
     */
    public static final int REDUCTION_DATE = 1;
    /**
     * Path segment under the images directory; each reduction's images sit in a folder named by
     * its record id, and an unsaved record uses id 0.
     */
    public static final String LOC_IMAGE_TYPE = "/ER/";
    private EggCollection eggReduction;
    private EggCollectionDao eggCollectionDao;
    private FlockHeaderDao flockHeaderDao;

    /**
     * overridden to:
     * 1. initialize the view used to display the activity
     * 2. setup the required on-change listeners
     * 3. initialize the drop-downs used in the view
     *
     * @param savedInstanceState an instance of the Bundle class
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_egg_reduction);
        loadCommonButtons();

        // application instance used for database access
        app = (PoultryManagerApplication) getApplicationContext();

        tvFlockView = findViewById(R.id.flock_name);
        tvReduxReason = findViewById(R.id.redux_reason);
        vGoodRedux = findViewById(R.id.good_reduced);
        vSpoiltRedux = findViewById(R.id.spoilt_reduced);
        vReduxNotes = findViewById(R.id.reduction_notes);
        // Watchers are attached before displayRedux, so setting the flock text there fires the
        // flock watcher, which looks the flock up again by name and runs loadFlock.
        setupListeners();
        displayRedux();
    }

    /**
     * checks if the activity has been launched to display an existing
     * {@link org.selnolin.poultrymgr.database.EggCollection} holding an egg reduction
     */
    private void displayRedux() {
        Intent intent = getIntent();
        long eggReductionId = intent.getLongExtra(EGG_REDUCTION, 0L);
        eggCollectionDao = app
                .getEggCollectionDao();
        flockHeaderDao = app.getFlockHeaderDao();
        // With the default id of 0 and no such row, eggReduction is null and the screen works as a
        // new entry with Delete hidden.
        eggReduction = eggCollectionDao.load(eggReductionId);
        TextInputLayout helper = findViewById(R.id.notes_comments_layout);
        helper.setEndIconOnClickListener(
                v -> {
                    Intent imageIntent = new Intent(
                            EggReductionActivity.this,
                            ImageViewerActivity.class);
                    imageIntent.putExtra("image_type", LOC_IMAGE_TYPE);
                    // An unsaved record passes 0, matching the id-0 folder that save renames after
                    // the first insert and onDestroy deletes.
                    imageIntent.putExtra(
                            "image_entity",
                            eggReduction != null && eggReduction.getId() != null
                                    ? eggReduction.getId() : 0L);
                    startActivityForResult(ImageViewerActivity.REQUEST_IMAGE, imageIntent);
                }
        );

        if (eggReduction != null) {
            flock = flockHeaderDao.load(eggReduction.getFlock());
            if (flock != null) tvFlockView.setText(flock.getFlockName());
            else tvFlockView.setText(getString(R.string.general_entire_farm));
            // This fires the reason watcher, but because eggReduction is already set the sale
            // dialog is not shown for an existing record.
            tvReduxReason.setText(eggReduction.getTransType());
            vReduxNotes.setText(eggReduction.getComment());

            File reductionImageFolder = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR +
                    LOC_IMAGE_TYPE + eggReduction.getId());
            // The helper hint only appears when a folder for this record's images exists.
            if (reductionImageFolder.exists() && reductionImageFolder.isDirectory())
                helper.setHelperText(getString(R.string.general_view_image_hint));
        } else {
            btnDelete.setVisibility(View.GONE);
        }
        // Choosing the sold entry on a new record triggers the reason watcher's dialog.
        List<String> reductionReasons = Arrays.asList(
                getString(R.string.spoilt_eggs),
                getString(R.string.general_consumed),
                getString(R.string.general_gift_out),
                getString(R.string.general_brood),
                getString(R.string.general_lost),
                getString(R.string.general_sold));
        ArrayAdapter<String> reduceAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, reductionReasons);
        tvReduxReason.clearListSelection();
        // Suggestions drop down after a single typed character.
        tvReduxReason.setThreshold(1);
        tvReduxReason.setAdapter(reduceAdapter);
        // The date field starts at the stored date, or at today for a new record.
        tvDateView.setText(DateUtils.parseDBToUI(
                eggReduction != null ? eggReduction.getCollectionDate() : DateUtils.getFormattedDateAsLong(new Date()),
                false));

        // Runs after the record and flock are known so the maxima can add back the record's own
        // counts.
        loadFlock();
        loadFlocks();
    }

    /**
     * loads the drop-down that displays the list of active
     * {@link FlockHeader}s
     */
    private void loadFlocks() {
        // Active flocks only, listed after the entire-farm entry; the flock watcher maps the
        // chosen name back to a FlockHeader.
        List<FlockHeader> flockHeaders = flockHeaderDao.queryBuilder()
                .where(FlockHeaderDao.Properties.FlockRetired.notEq(true)).list();

        List<String> flockNames = new ArrayList<>();
        flockNames.add(getString(R.string.general_entire_farm));
        for (FlockHeader header : flockHeaders) flockNames.add(header.getFlockName());

        ArrayAdapter<String> flockAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, flockNames);

        tvFlockView.clearListSelection();
        tvFlockView.setThreshold(1);
        tvFlockView.setAdapter(flockAdapter);
    }

    /**
     * method used to load the {@link FlockHeader} who's eggs are to be reduced. The method also
     * displays the maximum number of eggs that can be reduced
     */
    private void loadFlock() {
        // Sums every matching row, including reductions stored as negatives, so the result is the
        // net remaining count: 50 good collected and a reduction of -10 give 40.
        totalSpoilt = 0; totalGood = 0;
        String sql = "SELECT SUM(good_eggs), SUM(bad_eggs) FROM egg_collection" +
                (flock != null ? " WHERE flock=?;" : ";");

        Database database = app.getDatabase();
        // The flock id is bound only when the query has a WHERE clause; without a flock the sums
        // cover the whole farm.
        Cursor cursor = database.rawQuery(
                sql,
                flock != null ? new String[] {String.valueOf(flock.getId())} : null);
        cursor.moveToFirst();
        totalGood = cursor.getInt(0);
        totalSpoilt = cursor.getInt(1);

        // When editing, the record's own negative counts are added back so its current amount
        // stays allowed: a net total of 40 with this record at -10 gives a maximum of 50.
        if (eggReduction != null) {
            totalGood += eggReduction.getGoodEggs() * -1;
            totalSpoilt += eggReduction.getBadEggs() * -1;

            // Stored negatives are shown as positive numbers in the form.
            vGoodRedux.setText(String.format(Locale.getDefault(), "%d",
                    eggReduction.getGoodEggs() * -1));

            vSpoiltRedux.setText(String.format(Locale.getDefault(), "%d",
                    eggReduction.getBadEggs() * -1));
        }

        TextInputLayout reducedGood = findViewById(R.id.good_reduced_parent);
        reducedGood.setHint(String.format(Locale.getDefault(),
                "%s (Max= %d)",
                getString(R.string.good_eggs_reduction),
                totalGood));
        // A category with nothing left to reduce is hidden entirely.
        reducedGood.setVisibility(totalGood == 0 ? View.GONE : View.VISIBLE);

        TextInputLayout reducedSpoilt = findViewById(R.id.spoilt_reduced_parent);
        reducedSpoilt.setHint(String.format(Locale.getDefault(),
                "%s (Max= %d)",
                getString(R.string.spoilt_eggs_reduction),
                totalSpoilt));
        reducedSpoilt.setVisibility(totalSpoilt == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * overridden to display a {@link DatePickerFragment} dialog
     */
    @Override
    protected void showDateView() {
        // The picked date returns through onDateSet under REDUCTION_DATE.
        new DatePickerFragment(REDUCTION_DATE, new Date(), null)
                .show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * overridden to exit this activity to the calling activity/fragment
     */
    @Override
    protected void cancel() {
        finish();
    }

    /**
     * this method overrides the {@link BaseActivity}'s delete method. It displays a
     * confirmation dialog to the user
     * requesting a confirmation of whether they want to delete the item currently being
     * viewed or not.
     * <p>
     * If the user chooses to delete, the associated {@link EggCollection} Record
     * is deleted together with its images and the activity closed
     */
    @Override
    protected void delete() {
        AlertDialog deleteDialog = new AlertDialog.Builder(this).create();
        deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes), (dialogInterface, i) -> {
            // The image folder path uses the id, which is still read from the deleted entity on
            // the next line.
            eggCollectionDao.delete(eggReduction);
            FileUtils.deleteFile(
                    FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + eggReduction.getId())
            );
            Toasty.success(this,
                    getString(R.string.action_result,
                            getString(R.string.reduction),
                            getString(R.string.action_deleted)),
                    Toast.LENGTH_SHORT,
                    true).show();
            dialogInterface.dismiss();
            finish();
        });
        // A null listener means No only closes the dialog without deleting.
        deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        deleteDialog.setTitle(R.string.confirm_action);
        deleteDialog.setMessage(getString(R.string.confirm_action_delete,
                getString(R.string.reduction)));
        deleteDialog.show();
    }

    /**
     * overridden to:
     * 1. check that all the required fields are provided
     * 2. save the data into the database using the {@link #eggCollectionDao}
     */
    @Override
    protected void save() {
        // The user check comes before any field is validated.
        if (!app.isAppUserValid()) {
            CustomUtils.subscriptionAlertDialog(this);
            return;
        }
        // Validation stops at the first missing field: flock, then date, then reason, and only
        // then the counts.
        if (tvFlockView.getText() != null && StringUtils.isEmpty(tvFlockView.getText().toString())) {
            Toasty.warning(this,
                    getString(R.string.validate_required, getString(R.string.general_flock)),
                    Toast.LENGTH_SHORT,
                    true).show();
            tvFlockView.requestFocus();
        } else if (tvDateView.getText() == null || StringUtils.isEmpty(tvDateView.getText().toString())) {
            Toasty.warning(this,
                    getString(R.string.validate_required,
                            getString(R.string.reduction_date)),
                    Toast.LENGTH_SHORT,
                    true).show();
            tvReduxReason.requestFocus();
        } else if (StringUtils.isEmpty(tvReduxReason.getText().toString())) {
            Toasty.warning(this,
                    getString(R.string.validate_required,
                            getString(R.string.reduction_reason)),
                    Toast.LENGTH_SHORT,
                    true).show();
            tvReduxReason.requestFocus();
        } else {
            // Blank count fields are read as 0, so one of the two may be left empty.
            int good = vGoodRedux.getText() == null || StringUtils.isEmpty(vGoodRedux.getText().toString()) ?
                    0 : Integer.parseInt(vGoodRedux.getText().toString());
            int spoilt = vSpoiltRedux.getText() == null || StringUtils.isEmpty(vSpoiltRedux.getText().toString()) ?
                    0 : Integer.parseInt(vSpoiltRedux.getText().toString());

            // At least one count must be non-zero; a good reduction of 45 against a maximum of 40
            // is rejected with a warning showing 40.
            if (good == 0 && spoilt == 0) {
                Toasty.warning(this,
                        getString(R.string.no_reductions),
                        Toast.LENGTH_SHORT,
                        true).show();
            } else if (good > totalGood) {
                Toasty.warning(this,
                        getString(R.string.error_max_reduce,
                                totalGood,
                                getString(R.string.good_eggs)),
                        Toast.LENGTH_SHORT,
                        true).show();
            } else if (spoilt > totalSpoilt) {
                Toasty.warning(this,
                        getString(R.string.error_max_reduce,
                                totalSpoilt,
                                getString(R.string.spoilt_eggs)),
                        Toast.LENGTH_SHORT,
                        true).show();
            } else {
                // Counts are stored negated: 3 good and 2 spoilt become good -3, bad -2 and total
                // -5, which makes the sums in loadFlock net out and lets the list route the row
                // here.
                if (eggReduction == null) eggReduction = new EggCollection();
                eggReduction.setFlock(flock == null ? 0L : flock.getId());
                eggReduction.setCollectionDate(
                        DateUtils.parseUIToDB(tvDateView.getText().toString())
                );
                eggReduction.setBadEggs(spoilt * -1);
                eggReduction.setGoodEggs(good * -1);
                eggReduction.setTotalCollected((good + spoilt) * -1);
                eggReduction.setTransType(tvReduxReason.getText().toString());
                // Notes are written only when non-empty.
                if (vReduxNotes.getText() != null && StringUtils.notIsEmpty(vReduxNotes.getText().toString()))
                    eggReduction.setComment(vReduxNotes.getText().toString());

                // save the egg collection data into the database
                Long result = eggCollectionDao.insertOrReplace(eggReduction);
                // insertOrReplace returns the row id, and -1 is treated as a failed write.
                if (result == -1) {
                    CustomUtils.showCustomAlert(
                            this,
                            getString(R.string.reductions),
                            getString(R.string.error_saving,
                                    getString(R.string.reduction)),
                            Constants.ACTION_ERROR
                    );
                } else {
                    // reload application summaries
                    app.getTotalEggs(true);

                    // Images added before the first save sit in the id-0 folder; it is renamed to
                    // this record's id, but only when that folder does not exist yet.
                    File reductionImageFolder = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR +
                            LOC_IMAGE_TYPE + eggReduction.getId());
                    if (!reductionImageFolder.exists()) {
                        File temp = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0);
                        if (temp.exists()) temp.renameTo(reductionImageFolder);
                    }
                    Toasty.success(this,
                            getString(
                                    R.string.action_result,
                                    getString(R.string.reduction),
                                    getString(R.string.action_saved)),
                            Toast.LENGTH_SHORT,
                            true).show();
                    finish();
                }
            }
        }
    }

    /**
     * this method sets up the View's that need on-change listeners attached to them to manage
     * the display of the entire view
     */
    private void setupListeners() {
        // Re-resolves flock on every change of the flock text and recomputes the maxima.
        tvFlockView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (tvFlockView.getText() != null &&
                        StringUtils.notEquals(
                                tvFlockView.getText().toString(),
                                getApplicationContext().getString(R.string.general_entire_farm)
                        )
                ) {
                    // The first flock with exactly this name is used; a name with no match returns
                    // null, so the totals fall back to the whole farm.
                    flock = flockHeaderDao.queryBuilder()
                            .where(FlockHeaderDao.Properties.FlockName
                                    .eq(tvFlockView.getText().toString()))
                            .limit(1).unique();
                } else
                    flock = null;
                loadFlock();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }
        });

        tvReduxReason.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The sale prompt only appears for new records, since sales go through
                // SaleActivity instead.
                if (tvReduxReason.getText() != null &&
                        StringUtils.equals(
                                tvReduxReason.getText().toString(),
                                getApplicationContext().getString(R.string.general_sold)
                        )) {
                    if (eggReduction == null) {
                        AlertDialog dialog = new AlertDialog.Builder(EggReductionActivity.this).create();
                        dialog.setIcon(
                                ContextCompat.getDrawable(
                                        EggReductionActivity.this,
                                        R.drawable.baseline_info_24));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes).toUpperCase(),
                                (dialogInterface, i) -> {
                                    // The current flock id, or 0 for the entire farm, is carried
                                    // over and this screen closes.
                                    Intent intent = new Intent(EggReductionActivity.this, SaleActivity.class);
                                    intent.putExtra(
                                            "Flock_Header",
                                            flock != null ? flock.getId() : 0L);
                                    startActivity(intent);
                                    finish();
                                });
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now),
                                (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    // Clearing the reason fires this watcher again, but the empty
                                    // text does not match sold, so no dialog follows.
                                    tvReduxReason.setText("");
                                });
                        dialog.setTitle(getString(R.string.reduction));
                        dialog.setMessage(getString(R.string.reduction_sale_warning));
                        // Touching outside the dialog does not close it, so the user must pick an
                        // answer and the reason is either cleared or the sale screen opens.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }
        });
    }

    /**
     * method is overridden to process a selected date
     *
     * @param which  - identifies the date picker used to select the date
     * @param result - the date selected using the date picker
     */
    @Override
    public void onDateSet(int which, String result) {
        // An empty result leaves the current date in place.
        if (which == REDUCTION_DATE && StringUtils.notIsEmpty(result))
            tvDateView.setText(result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temporary id-0 image folder, so images attached to a reduction that was
        // never saved are discarded. A successful save has already moved them. A recreation for a
        // configuration change keeps them.
        if (!isChangingConfigurations()) {
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0));
        }
    }
}
