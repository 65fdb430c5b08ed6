/*
 * Lets the user record a reduction of birds from one flock, view a saved reduction, or void it.
 * Setting the flock name fires a text watcher that finds the flock and calls loadFlock, which
 * fills the row list through FlockReductionAdapter. save reads the counts typed into each row,
 * subtracts them from the matching flock detail rows and the flock total, and stores the reduction
 * as a FlockDetail with negative counts, all in one transaction. JSON Note entries link the
 * reduction and each reduced detail both ways, and delete follows these links to add the birds
 * back. Images are kept in a folder named by the reduction id, or by 0 while the reduction is
 * unsaved.
 */
package org.selnolin.poultrymgr.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseActivity;
import org.selnolin.poultrymgr.activity.custom.ImageViewerActivity;
import org.selnolin.poultrymgr.adapter.FlockReductionAdapter;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.fragment.support.DatePickerFragment;
import org.selnolin.poultrymgr.model.Note;
import org.selnolin.poultrymgr.model.NoteDetail;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Records a reduction in the number of birds of a flock, spread over the flock's detail entries,
 * and lets an existing reduction be viewed or voided.
 */
public class FlockReductionActivity extends BaseActivity
        implements DatePickerFragment.DateDialogListener, ListAdapter.BackgroundListQueryTaskListener {

    /**
     * Request id given to DatePickerFragment; onDateSet checks it so that only this picker's
     * result fills the date field.
     */
    public static final int REDUCTION_DATE = 1;
    /**
     * Path segment between the images folder and the reduction id; ImageViewerActivity also
     * receives it as the image type.
     */
    public static final String LOC_IMAGE_TYPE = "/FR/";
    private static final String TAG = FlockReductionActivity.class.getSimpleName();
    /**
     * Intent extra key for the id of an existing reduction; when the extra is missing the id is 0.
     */
    public static final String FLOCK_REDUCTION = "flock_reduction";
    /**
     * Flock in use; the flock-name watcher replaces it, and it is null when the typed name matches
     * no flock or is the entire-farm label.
     */
    private FlockHeader flock;
    /**
     * The reduction itself, stored as a FlockDetail row; it stays null for a new reduction until
     * save creates it.
     */
    private FlockDetail flockReduction;
    private FlockHeaderDao flockHeaderDao;
    private FlockDetailDao flockDetailDao;
    /**
     * Serializes and parses the Note objects kept in the notes column of detail rows.
     */
    private final Gson gson = new Gson();
    private FlockReductionAdapter listAdapter;
    private ListView list;
    private AutoCompleteTextView tvFlockView;
    private AutoCompleteTextView tvReduxReason;
    private TextInputEditText vReduxNotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flock_reduction);
        loadCommonButtons();
        tvFlockView = findViewById(R.id.flock_name);
        tvReduxReason = findViewById(R.id.redux_reason);
        vReduxNotes = findViewById(R.id.reduction_notes);

        // Listeners are attached before displayRedux, so the setText calls there fire the flock
        // watcher, which looks up the flock and builds the row list.
        setupListeners();
        displayRedux();
    }

    /**
     * Loads the flock and reduction passed in (if any) and fills the form fields.
     */
    private void displayRedux() {
        //Set flock (if passed in to auto display.
        long flockId = getIntent().getLongExtra("Flock_Header", 0);
        // A missing extra gives id 0; flock may then stay null until the user picks a flock name.
        flockHeaderDao = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao();
        flock = flockHeaderDao.load(flockId);
        //Set Reduction if from edit list. New items do not have an iD yet.
        long reductionID = getIntent().getLongExtra(FLOCK_REDUCTION, 0);
        flockDetailDao = ((PoultryManagerApplication) getApplicationContext()).getFlockDetailDao();
        // A null result means the screen works on a new reduction; a non-null one makes it
        // view-only with delete allowed.
        flockReduction = flockDetailDao.load(reductionID);
        //Attach Listeners to easily view images.
        TextInputLayout notesLayout = findViewById(R.id.notes_comments_layout);
        // An unsaved reduction passes entity id 0, which matches the temporary image folder that
        // save renames and onDestroy removes.
        notesLayout.setEndIconOnClickListener(v -> {
            Intent viewImageIntent = new Intent(this, ImageViewerActivity.class);
            viewImageIntent.putExtra("image_type", LOC_IMAGE_TYPE);
            viewImageIntent.putExtra
            ("image_entity",
                (flockReduction != null && flockReduction.getId() != null)
                    ? flockReduction.getId() : 0L);
            startActivityForResult(ImageViewerActivity.REQUEST_IMAGE, viewImageIntent);
        });

        if (flockReduction != null) {
            // The flock is taken from the reduction's own flock id, replacing whatever the intent
            // passed in.
            flock = flockHeaderDao.load(flockReduction.getFlockId());
            // Existing reductions can only be viewed or voided; hiding save prevents a second
            // write of the same counts.
            btnSave.setVisibility(View.GONE);//Do not save existing reductions
            View v = findViewById(R.id.edit_info_layout);
            v.setVisibility(View.VISIBLE);
            if (flock != null) {
                // This setText fires the flock watcher, and loadFlock then fills the reason, the
                // notes and the row list.
                tvFlockView.setText(flock.getFlockName());
            }
            //Support earlier reductions,notes with no json values.
            if (StringUtils.isEmpty(flockReduction.getNotes())
                    || !(flockReduction.getNotes().startsWith("{"))) {
                // Notes that are empty or do not start with "{" are in the older plain-text format
                // with no per-row breakdown, so only the stored totals, which are negative, can be
                // shown.
                TextView errorInfo = findViewById(R.id.error_info);
                errorInfo.setVisibility(View.VISIBLE);
                errorInfo.setText(getString(R.string.error_old_reduction_details,
                   getString
                   (R.string.flock_summary, flockReduction.getChickNum(),
                    flockReduction.getHenNum(), flockReduction.getCockerelNum())));
            }
            //If there are uploaded view images.
            File f = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE
                + flockReduction.getId());
            // The helper text only tells the user that images exist; the end icon opens the viewer
            // whether or not they do.
            if (f.exists() && f.isDirectory()) {
                notesLayout.setHelperText(getString((R.string.general_view_image_hint)));
            }
        } else {
            //Can not delete a new reduction.
            btnDelete.setVisibility(View.GONE);
        }
        // Choosing the sold entry in this list triggers the prompt, set up in setupListeners, to
        // move to SaleActivity.
        List<String> reductionReasons = Arrays.asList(getString(R.string.general_consumed),
            getString(R.string.general_gift_out), getString(R.string.general_donation_out),
            getString(R.string.general_cull), getString(R.string.general_death),
            getString(R.string.general_lost), getString(R.string.general_sold)
        );
        //Offer the reduction reasons as auto complete suggestions
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
            android.R.layout.simple_list_item_1, reductionReasons);
        tvReduxReason.clearListSelection();
        // Suggestions appear after the first typed character.
        tvReduxReason.setThreshold(1);
        tvReduxReason.setAdapter(adapter);
        //Default the date to today and show the flock if one is known.
        tvDateView.setText(DateUtils.parseDBToUI
           (DateUtils.getFormattedDateAsLong(new Date()),false));
        // Setting the name fires the watcher again; for an existing reduction this repeats the
        // load started above.
        if (flock != null) {
            tvFlockView.setText(flock.getFlockName());
        }
        // Only the suggestions leave out retired flocks; the watcher's lookup by name does not
        // filter on retirement.
        loadFlocks();
    }

    private void loadFlocks() {
        List<FlockHeader> flocks = flockHeaderDao.queryBuilder()
            .where(FlockHeaderDao.Properties.FlockRetired.notEq(true))
            .list();
        //Provide auto complete of the active flock names
        List<String> flockNames = new ArrayList<>();
        for (FlockHeader f : flocks) {
            flockNames.add(f.getFlockName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>
            (this, android.R.layout.simple_list_item_1, flockNames);
        tvFlockView.clearListSelection();
        tvFlockView.setThreshold(1);
        tvFlockView.setAdapter(adapter);
    }

    /**
     * Runs after each change to the flock name: it fills the form for an existing reduction, then
     * rebuilds the rows for the current flock.
     */
    private void loadFlock() {
        if (flock != null) {
            if (flockReduction != null) {
                tvReduxReason.setText(flockReduction.getTransType());
                // Older plain-text notes give no parsed note text, so the raw notes are shown
                // instead.
                Note transNote = Constants
                    .getNoteFromJson(flockReduction.getNotes());
                if (transNote != null && transNote.getNote() != null) {
                    vReduxNotes.setText(transNote.getNote());
                } else {
                    vReduxNotes.setText(flockReduction.getNotes());
                }
            } else {
                // Repeats the rule that a new reduction cannot be deleted.
                btnDelete.setVisibility(View.GONE);
            }
        }
        //No matching flock yet, nothing to list
        if (flock == null) {
            return;
        }
        //Load the flock details
        list = findViewById(R.id.list);
        // A new adapter is built on each call, so picking another flock replaces all rows; the
        // reduction is passed along for the adapter to use.
        listAdapter = new FlockReductionAdapter(this,
            R.layout.item_flock_detail_entry, flock.getId(), flockReduction);
        //Resize the list once its data has been loaded
        listAdapter.setBackgroundListQueryTaskListener(this);
        list.setAdapter(listAdapter);
        // Starts the data load; the height fix runs only in the finish callback.
        listAdapter.reloadData();
    }

    @Override
    protected void showDateView() {
        FragmentManager fm = this.getSupportFragmentManager();
        // The picker opens on today's date, and its result comes back through onDateSet with
        // REDUCTION_DATE.
        DatePickerFragment dateFragment = new DatePickerFragment
            (REDUCTION_DATE, new Date(), null);
        dateFragment.show(fm, "datePicker");
    }

    @Override
    protected void cancel() {
        finish();
    }

    @Override
    protected void delete() {
        // The reduction is voided only from the positive button; the negative button has no
        // listener, so it just closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(FlockReductionActivity.this).create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes),
            (dialog, which) -> {
                // Void first, then confirm and close the screen.
                deleteReductionAndRelatedNotes();
                Toasty.success(FlockReductionActivity.this,
                    getString(R.string.action_result, getString(R.string.flock_detail),
                        getString(R.string.action_deleted)), Toasty.LENGTH_SHORT, true).show();

                dialog.dismiss();
                finish();
            });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
            (DialogInterface.OnClickListener) null);
        alertDialog.setTitle(R.string.confirm_action);
        alertDialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.reduction)));
        alertDialog.show();
    }

    /**
     * Undoes a save. For each entry in the reduction's note it loads the named flock detail, finds
     * the entries in that detail's note that point back to this reduction, adds their counts back
     * to the detail and to the flock total, and keeps every other entry. Example: a reduction took
     * 2 hens from detail 5, whose note holds {detail: reduction id, hens: 2}; voiding raises that
     * detail's hens by 2, raises the flock total by 2, and drops that entry.
     */
    private void deleteReductionAndRelatedNotes() {
        Note note = Constants.getNoteFromJson(flockReduction.getNotes());
        //Older notes are plain text, wrap them in a note without details.
        if (note == null) {
            // A plain-text note gets an empty detail list, so no detail rows are restored for an
            // older reduction.
            note = new Note()
                .withNote(flockReduction.getNotes())
                .withDetails(new ArrayList<>());
        }
        List<NoteDetail> noteDetails = note.getDetails();
        for (NoteDetail n : noteDetails) {
            FlockDetail flockDetail = flockDetailDao.load(n.getDetail());
            if (flockDetail != null) {
                Note fdnote = Constants
                    .getNoteFromJson(flockDetail.getNotes());
                //Older notes are plain text, wrap them in a note without details.
                if (fdnote == null) {
                    fdnote = new Note()
                        .withNote(flockDetail.getNotes())
                        .withDetails(new ArrayList<>());
                }
                List<NoteDetail> updateDetails = fdnote.getDetails();
                List<NoteDetail> purgedDetails = new ArrayList<>();
                //Update relevant field on flock detail
                for (NoteDetail nd : updateDetails) {
                    // Matching entries are the ones whose detail id save rewrote to the reduction
                    // id inside its transaction.
                    if (nd.getDetail() == flockReduction.getId()) {
                        flockDetail.setChickNum(flockDetail.getChickNum() + nd.getChicks());
                        flockDetail.setHenNum(flockDetail.getHenNum() + nd.getHens());
                        flockDetail.setCockerelNum(flockDetail.getCockerelNum() + nd.getCocks());
                        //Update the relevant flock with the new total
                        flock.setFlockNumOfBirds
                            (flock.getFlockNumOfBirds() + (nd.getChicks() + nd.getHens() + nd.getCocks()));
                        // The flock is written once per matched entry, and each write carries the
                        // running total.
                        flockHeaderDao.insertOrReplace(flock);
                    } else {
                        purgedDetails.add(nd);
                    }
                }
                // Entries left by other reductions stay, so voiding them later still works.
                fdnote.setDetails(purgedDetails);
                flockDetail.setNotes(gson.toJson(fdnote));
                flockDetailDao.insertOrReplace(flockDetail);
            }
        }
        // The reduction is marked voided rather than removed; save sets the flag back to false.
        flockReduction.setVoided(true);
        flockDetailDao.insertOrReplace(flockReduction);
        //Delete any attached images if they exist
        FileUtils.deleteFile(FileUtils
            .getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + flockReduction.getId()));
    }

    @Override
    protected void save() {
        //Check for subscription validity
        if (!((PoultryManagerApplication) this.getApplication()).isAppUserValid()) {
            // Stops before any checks or writes when the app user is not valid.
            CustomUtils.subscriptionAlertDialog(this);
            return;
        }
        String selectedFlock = tvFlockView.getText().toString();
        // Text alone is not enough: flock is null when the typed name matched no flock.
        if (StringUtils.isEmpty(selectedFlock) || flock == null) {
            Toasty.warning(this,
                getString(R.string.validate_required, getString(R.string.general_flock)),
                Toasty.LENGTH_SHORT, true).show();
            tvFlockView.requestFocus();
            return;
        }
        if (tvDateView.getText() == null || StringUtils.isEmpty(tvDateView.getText().toString())) {
            Toasty.warning(this,
                getString(R.string.validate_required, getString(R.string.reduction_date)),
                Toasty.LENGTH_SHORT, true).show();
            tvReduxReason.requestFocus();
            return;
        }
        if (StringUtils.isEmpty(tvReduxReason.getText().toString())) {
            Toasty.warning(this,
                getString(R.string.validate_required, getString(R.string.reduction_reason)),
                Toasty.LENGTH_SHORT, true).show();
            tvReduxReason.requestFocus();
            return;
        }
        //Validate, build and save details
        List<NoteDetail> reductionDetails = new ArrayList<>();
        // Detail rows changed in memory here are written only inside the transaction below.
        List<FlockDetail> reducedFlockDetails = new ArrayList<>();
        // One timestamp is shared by every entry of this save; inside the transaction it marks
        // which note entries must receive the new reduction id, which is unknown until the insert.
        String timeStamp = DateUtils.getFormattedTimeStampAsLong(new Date()).toString();
        //Totals removed across all rows.
        int totalChicks = 0, totalHens = 0, totalCockerels = 0;
        // Reads the row views directly: child 0 holds the detail id, and children 3, 4 and 5 hold
        // the chick, hen and cock inputs. Only rows that exist as child views are read, which is
        // why the list height is set to fit every row.
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            TextView detailId = (TextView) row.getChildAt(0);
            TextInputLayout chickLayout = (TextInputLayout) row.getChildAt(3);
            TextInputLayout hensLayout = (TextInputLayout) row.getChildAt(4);
            TextInputLayout cocksLayout = (TextInputLayout) row.getChildAt(5);
            EditText chickTxt = chickLayout.getEditText();
            EditText hensTxt = hensLayout.getEditText();
            EditText cocksTxt = cocksLayout.getEditText();
            String detailIdString = "0";
            if (detailId.getText() != null && (detailId.getText().toString().length() > 0)) {
                detailIdString = detailId.getText().toString();
            }
            // An empty id field becomes 0.
            long detailIdLong = Long.parseLong(detailIdString);
            String chicksString = "0";
            if (chickTxt != null && chickTxt.getText() != null
                && (chickTxt.getText().toString().length() > 0)) {
                chicksString = chickTxt.getText().toString();
            }
            // Empty count fields count as 0; each count is parsed as an int.
            int chicks = Integer.parseInt(chicksString);
            String hensString = "0";
            if (hensTxt != null && hensTxt.getText() != null
                && (hensTxt.getText().toString().length() > 0)) {
                hensString = hensTxt.getText().toString();
            }
            int hens = Integer.parseInt(hensString);
            String cocksString = "0";
            if (cocksTxt != null && cocksTxt.getText() != null
                && (cocksTxt.getText().toString().length() > 0)) {
                cocksString = cocksTxt.getText().toString();
            }
            int cocks = Integer.parseInt(cocksString);
            // Rows with all counts zero, and rows whose id loads no detail, add nothing to the
            // reduction.
            if (chicks != 0 || hens != 0 || cocks != 0) {
                FlockDetail flockDetail = flockDetailDao.load(detailIdLong);
                if (flockDetail != null) {
                    // The same NoteDetail goes into both the reduction's note and the detail's
                    // note; both hold the detail id until the transaction relinks the detail's
                    // copy to the reduction.
                    NoteDetail reductionDetail = new NoteDetail()
                        .withChicks(chicks)
                        .withHens(hens)
                        .withCocks(cocks)
                        .withDetail(detailIdLong)
                        .withDate(timeStamp);
                    reductionDetails.add(reductionDetail);
                    //Record this reduction in the notes of the flock detail.
                    Note flockDetailNote = Constants
                        .getNoteFromJson(flockDetail.getNotes());
                    //Older notes are plain text, wrap them in a note without details.
                    if (flockDetailNote == null) {
                        flockDetailNote = new Note()
                            .withNote(flockDetail.getNotes())
                            .withDetails(new ArrayList<>());
                    }
                    // Existing entries are copied and the new one is appended, so earlier
                    // reductions stay recorded.
                    List<NoteDetail> updatedDetails = new ArrayList<>(flockDetailNote.getDetails());
                    updatedDetails.add(reductionDetail);
                    // The detail's note text is replaced by the reduction label; its entries are
                    // kept.
                    flockDetailNote.setNote(this.getString(R.string.reduction));
                    flockDetailNote.setDetails(updatedDetails);
                    flockDetail.setNotes(gson.toJson(flockDetailNote));
                    //Subtract the reduced birds from the flock detail.
                    flockDetail.setChickNum(flockDetail.getChickNum() - chicks);
                    // Example: a detail with 10 hens and 3 entered becomes 7.
                    flockDetail.setHenNum(flockDetail.getHenNum() - hens);
                    flockDetail.setCockerelNum(flockDetail.getCockerelNum() - cocks);
                    reducedFlockDetails.add(flockDetail);
                    //Add to the totals removed.
                    totalChicks = totalChicks + chicks;
                    totalHens = totalHens + hens;
                    totalCockerels = totalCockerels + cocks;
                }
            }
        }
        // Nothing entered in any row means nothing is written.
        if (reductionDetails.isEmpty()) {
            Toasty.warning(this, R.string.no_reductions, Toasty.LENGTH_SHORT, true).show();
            return;
        }
        //Save reduction
        if (flockReduction == null) {
            // A new reduction gets a fresh FlockDetail row, which is inserted below.
            flockReduction = new FlockDetail();
        }
        //Add the required fields and the details.
        flockReduction.setFlockId(flock.getId());
        // The date field shows UI format and is stored in DB format.
        flockReduction.setAcquireDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));
        //Reductions are stored as negative counts
        flockReduction.setChickNum(totalChicks * -1);
        flockReduction.setHenNum(totalHens * -1);
        flockReduction.setCockerelNum(totalCockerels * -1);
        // The " *" mark tells reductions from stock entries, as SaleActivity stores them.
        flockReduction.setTransType(tvReduxReason.getText().toString() + " *");
        //Revert the deleted value incase it was changed
        flockReduction.setVoided(false);
        //Add the notes and save.
        String note = (vReduxNotes.getText() != null
            && StringUtils.notIsEmpty(vReduxNotes.getText().toString()))
            ? vReduxNotes.getText().toString()
            : getString(R.string.reduction);
        // A blank notes field falls back to the reduction label as the note text.
        Note reductionNote = new Note()
            .withNote(note)
            .withDetails(reductionDetails);
        flockReduction.setNotes(gson.toJson(reductionNote));
        // The raw database wraps the DAO writes so that the reduction, the flock total and the
        // detail notes are committed together or not at all.
        SQLiteDatabase db = (SQLiteDatabase) ((PoultryManagerApplication) getApplicationContext())
            .getDatabase().getRawDatabase();
        //------ Write everything in one transaction
        long flockReductionId = -1;
        try {
            db.beginTransaction();
            // The returned row id is the value written back into the detail notes below.
            flockReductionId = flockDetailDao.insertOrReplace(flockReduction);
            // Example: a flock of 50 with 2 chicks and 3 hens removed becomes 45.
            flock.setFlockNumOfBirds(flock.getFlockNumOfBirds()
                - (totalChicks + totalHens + totalCockerels));
            flockHeaderDao.insertOrReplace(flock);
            //Save the modified flock details, linking their notes to the saved reduction
            for (FlockDetail flockDetail : reducedFlockDetails) {
                List<NoteDetail> nDetails = new ArrayList<>();
                // Parses back the JSON written above; only entries carrying this save's timestamp
                // are relinked, and older entries keep their ids.
                Note modNote = gson.fromJson(flockDetail.getNotes(), Note.class);
                for (NoteDetail n : modNote.getDetails()) {
                    if (StringUtils.equals(n.getDate(), timeStamp)) {
                        n.setDetail(flockReductionId);
                    }
                    nDetails.add(n);
                }
                modNote.setDetails(nDetails);
                flockDetail.setNotes(gson.toJson(modNote));
                flockDetailDao.insertOrReplace(flockDetail);
            }
            // Reached only when every write above succeeded.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error saving reduction: " + e.getMessage());
            // The transaction is rolled back, so the id of the reduction insert no longer stands.
            flockReductionId = -1;
        } finally {
            // Commits only if the transaction was marked successful; otherwise every write is
            // rolled back.
            db.endTransaction();
        }
        //If there is an error, we show the informational alert.
        if (flockReductionId == -1) {
            // On failure the screen stays open, so the user can try again.
            CustomUtils.showCustomAlert(this,
                getString(R.string.reductions),
                getString(R.string.error_saving, getString(R.string.reduction)), Constants.ACTION_ERROR);
        } else {
            //Update the total bird count
            ((PoultryManagerApplication) getApplicationContext()).setTotalBirds();
            //Move temporary images to the saved reduction
            File imageFile = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE
                + flockReduction.getId());
            // Images added before saving sit in the 0 folder; they move to the reduction's folder
            // only if that folder does not yet exist.
            if (!imageFile.exists()) {
                File srcDir = FileUtils
                    .getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + "0");
                if (srcDir.exists()) {
                    srcDir.renameTo(imageFile);
                }
            }
            //Let the user know the action was successful
            Toasty.success(FlockReductionActivity.this,
                getString(R.string.action_result, getString(R.string.reduction),
                    getString(R.string.action_saved)), Toasty.LENGTH_SHORT, true).show();
            // Closing here also triggers the onDestroy cleanup, which finds nothing once the 0
            // folder has been moved.
            finish();
        }
    }

    private void setupListeners() {
        // Each edit of the flock name looks up the flock again; the entire-farm label or a null
        // text clears it.
        tvFlockView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (tvFlockView.getText() != null && StringUtils
                    .notEquals(tvFlockView.getText().toString(),
                        getApplicationContext().getString(R.string.general_entire_farm))) {
                    // Exact name match; if several flocks share a name, only the first returned is
                    // used.
                    flock = flockHeaderDao.queryBuilder()
                        .where(FlockHeaderDao.Properties.FlockName.eq(tvFlockView.getText().toString()))
                        .limit(1)
                        .unique();
                } else {
                    flock = null;
                }
                // Called on every change, including a cleared flock; loadFlock returns early when
                // flock is null.
                loadFlock();
            }
        });
        // Choosing sold offers to switch to SaleActivity, which records sales; declining clears
        // the reason.
        tvReduxReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (tvReduxReason.getText() != null && StringUtils.equals(tvReduxReason.getText().toString(),
                        getApplicationContext().getString(R.string.general_sold))) {
                    AlertDialog alertDialog = new AlertDialog.Builder(FlockReductionActivity.this).create();
                    alertDialog.setIcon(ContextCompat.getDrawable(FlockReductionActivity.this, R.drawable.baseline_info_24));

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes).toUpperCase(),
                            (dialog, which) -> {
                                //Proceed to sales
                                Intent intent = new Intent(FlockReductionActivity.this,
                                        SaleActivity.class);
                                // Passes the current flock id, or 0 when none is chosen, under the
                                // same extra key this screen reads.
                                intent.putExtra("Flock_Header", flock != null
                                        ? flock.getId() : 0L);

                                startActivity(intent);
                                // This screen closes, so the reduction is not recorded here.
                                finish();
                            });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.not_now),
                            (dialog, which) -> {
                                dialog.dismiss();
                                // Clearing fires this watcher again, but an empty text does not
                                // match sold, so no new prompt appears.
                                tvReduxReason.setText("");
                            });

                    alertDialog.setTitle(getString(R.string.reduction));
                    alertDialog.setMessage(getString(R.string.reduction_sale_warning));
                    // The user must pick one of the two buttons.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }
        });
    }

    @Override
    public void onDateSet(int id, String dateString) {
        // Ignores results from other pickers and empty dates, which keeps the current date.
        if (id == REDUCTION_DATE && StringUtils.notIsEmpty(dateString)) {
            tvDateView.setText(dateString);
        }
    }

    /**
     * Fixes Nested ListViews not scrolling with the view.
     */
    private void setListViewHeightBasedOnChildren() {
        // Sums the measured height of every row, plus the dividers between rows and 40 extra
        // pixels. Example: 3 rows of 120 with 2-pixel dividers give 360 + 4 + 40 = 404.
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, so one view is reused for
            // all measurements.
            listItem = listAdapter.getView(i, listItem, list);
            if (i == 0) {
                // The first view gets layout params so it can be measured at the list's width.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = totalHeight
            + (list.getDividerHeight() * (listAdapter.getCount() - 1)) + 40;
        list.setLayoutParams(params);
    }

    @Override
    public void onQueryTaskStarted() {

    }

    @Override
    public void onQueryTaskFinish() {
        // An empty list keeps its current height.
        if (listAdapter.getCount() > 0) {
            setListViewHeightBasedOnChildren();
        }
    }

    /**
     * Remove any temporary images of an unsaved reduction.
     */
    @Override
    protected void onDestroy() {
        // Removes the unsaved images folder; after a successful save it has already been renamed,
        // and during a configuration change it is kept.
        super.onDestroy();
        //Clean up temporary reduction images, unless the screen is only recreated for a configuration change
        if (!isChangingConfigurations()) {
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + "0"));
        }
    }
}
