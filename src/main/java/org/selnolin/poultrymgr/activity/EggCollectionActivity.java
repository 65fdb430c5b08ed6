/*
 * Shows a form to create, edit or delete an egg collection entry that belongs to one flock or to
 * the entire farm. onCreate loads the entry and a flock by the ids in the intent.
 * displayCollection then fills the form, or starts a blank entry dated today, and loadFlocks fills
 * the flock dropdown. A text watcher on the good and bad egg fields keeps the total field equal to
 * their sum. save validates the form, resolves the flock from its typed name, writes the entry,
 * and moves images attached while the entry had no id into the entry's own folder. onDestroy
 * removes that id-0 folder when the screen goes away for good.
 */
package org.selnolin.poultrymgr.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseActivity;
import org.selnolin.poultrymgr.activity.custom.ImageViewerActivity;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.fragment.support.DatePickerFragment;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Activity to add/update/delete egg collection entries
 */
public class EggCollectionActivity extends BaseActivity implements DatePickerFragment.DateDialogListener {

    /**
     * Intent extra key carrying the id of the entry to edit; a missing extra reads as 0.
     */
    public static final String EGG_COLLECTION = "Egg_Collection";
    /**
     * Request code given to the date picker and checked in onDateSet so only this picker's result
     * sets the date.
     */
    public static final int EGG_COLLECTION_DATE = 1;
    /**
     * Path segment between Constants.IMAGES_DIR and the entry id that forms each entry's image
     * folder.
     */
    public static final String LOC_IMAGE_TYPE = "/EC/";

    /**
     * Holds the flock as plain text; save finds the flock by this exact name, and any name without
     * a match, including the entire-farm label, is stored as flock 0.
     */
    private AutoCompleteTextView tvFlock;

    private TextInputEditText tvTotalCollected;
    private TextInputEditText tvGoodEggs;
    private TextInputEditText tvBadEggs;
    private TextInputEditText tvComment;

    private FlockHeaderDao flockHeaderDao;

    /**
     * Never null after displayCollection, because a new entry gets a fresh object there.
     */
    private EggCollection eggCollection;
    private FlockHeader flock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_egg_collection);

        loadCommonButtons();

        Intent intent = getIntent();

        // retrieve the intent objects
        long collectionId = intent.getLongExtra(EGG_COLLECTION, 0);
        // A null result means a new entry, which displayCollection handles in its else branch.
        eggCollection = ((PoultryManagerApplication) getApplicationContext()).getEggCollectionDao().load(collectionId);
        long flockNumber = intent.getLongExtra("Flock_Header", 0);
        flockHeaderDao = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao();
        // This flock only preselects the name for a new entry; for an existing entry it is
        // replaced by the entry's own flock.
        flock = flockHeaderDao.load(flockNumber);

        displayCollection();
    }

    /**
     * Method used to display the Egg collection into the UI
     */
    private void displayCollection() {

        tvFlock = findViewById(R.id.flock_name);

        tvTotalCollected = findViewById(R.id.number_of_eggs);
        tvGoodEggs = findViewById(R.id.number_of_good_eggs);
        tvBadEggs = findViewById(R.id.number_of_spoilt_eggs);
        tvComment = findViewById(R.id.egg_collection_comment);

        TextInputEditText txtType = findViewById(R.id.collection_mode);
        TextInputLayout typeLayout = findViewById(R.id.collection_mode_layout);
        TextInputLayout commentLayout = findViewById(R.id.notes_comments_layout);
        commentLayout.setEndIconOnClickListener(v -> {
            // The viewer gets the image type and entity id; a new entry has no id yet, so its
            // images go under id 0 until save moves them.
            startActivityForResult(ImageViewerActivity.REQUEST_IMAGE, new Intent(this, ImageViewerActivity.class)
                    .putExtra("image_type", LOC_IMAGE_TYPE)
                    .putExtra("image_entity", eggCollection != null && eggCollection.getId() != null ? eggCollection.getId() : 0L));
        });
        // The watchers are attached before the stored values are filled in, so loading an entry
        // recomputes the total as good plus bad and replaces the value set from getTotalCollected.
        tvBadEggs.addTextChangedListener(getTextChangedListener());
        tvGoodEggs.addTextChangedListener(getTextChangedListener());

        if (eggCollection != null) {
            tvDateView.setText(DateUtils.parseDBToUI(eggCollection.getCollectionDate(), false));
            // "%1d" has a minimum width of one, so it prints the same as "%d" here.
            tvTotalCollected.setText(String.format(Locale.getDefault(), "%1d", eggCollection.getTotalCollected()));
            tvGoodEggs.setText(String.format(Locale.getDefault(), "%1d", eggCollection.getGoodEggs()));
            tvBadEggs.setText(String.format(Locale.getDefault(), "%1d", eggCollection.getBadEggs()));
            if(eggCollection.getComment() != null) {
                tvComment.setText(eggCollection.getComment());
            }
            // An entry saved for the entire farm has flock 0; a failed load leaves flock null,
            // which shows the entire-farm label below.
            flock = flockHeaderDao.load(eggCollection.getFlock());
            // The collection type row is only made visible when the entry has a type.
            if(eggCollection.getTransType() != null) {
                txtType.setText(eggCollection.getTransType());
                typeLayout.setVisibility(View.VISIBLE);
            }
            File attachedImagesFolder = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR
                    + LOC_IMAGE_TYPE + eggCollection.getId());
            // The hint tells the user that images exist, and it only appears when the entry's
            // image folder is present.
            if(attachedImagesFolder.exists() && attachedImagesFolder.isDirectory()) {
                commentLayout.setHelperText(getString(R.string.general_view_image_hint));
            }
            tvFlock.setText(flock != null ? flock.getFlockName() : getString(R.string.general_entire_farm));
        } else {
            eggCollection = new EggCollection();
            // A null id makes insertOrReplace create a new row and makes the image viewer use id
            // 0.
            eggCollection.setId(null);

            btnDelete.setVisibility(View.GONE);

            // default to today's date
            tvDateView.setText(DateUtils.parseDBToUI(DateUtils.getFormattedDateAsLong(new Date()), false));
            // With no flock given, the field stays empty, so save asks for a flock unless the user
            // picks one.
            tvFlock.setText(flock != null ? flock.getFlockName() : "");
        }

        loadFlocks();
    }

    /**
     * Method used to load available flocks into a drop down list
     */
    private void loadFlocks() {

        // Retired flocks are left out, and the rest are sorted by name so the dropdown lists them
        // alphabetically.
        List<FlockHeader> entries = flockHeaderDao.queryBuilder()
                .where(FlockHeaderDao.Properties.FlockRetired.notEq(true))
                .orderAsc(FlockHeaderDao.Properties.FlockName).list();

        // first entry stands for the entire farm, followed by the active flocks
        List<String> items = new ArrayList<>();
        // The entire-farm label goes first; save finds no flock row for it, so picking it stores
        // flock 0.
        items.add(getString(R.string.general_entire_farm));
        for (FlockHeader flock : entries) {
            items.add(flock.getFlockName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);

        // set the adapter on the flock name field
        tvFlock.clearListSelection();
        // Suggestions appear after the first typed character.
        tvFlock.setThreshold(1);
        tvFlock.setAdapter(adapter);
    }

    /**
     * Method used to delete the current collection
     */
    @Override
    protected void delete() {

        AlertDialog alertDialog = new AlertDialog.Builder(EggCollectionActivity.this).create();
        // Only the positive button deletes, removing the row and the entry's image folder before
        // closing the screen.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes), (dialog, which) -> {
            ((PoultryManagerApplication) getApplicationContext()).getEggCollectionDao().delete(eggCollection);
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + eggCollection.getId()));
            Toasty.success(this, getString(R.string.action_result, getString(R.string.header_egg_collection), getString(R.string.action_deleted)), Toasty.LENGTH_SHORT, true)
                    .show();
            dialog.dismiss();
            finish();
        });
        // A null listener makes the negative button just dismiss the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);

        alertDialog.setTitle(R.string.confirm_action);
        alertDialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.header_collection)));

        alertDialog.show();
    }

    private TextWatcher getTextChangedListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A blank field counts as 0. For example, good 12 and bad 3 write 15, and clearing
                // both writes 0.
                int badEggs = 0, goodEggs = 0;
                if(tvBadEggs.getText() != null && !StringUtils.isEmpty(tvBadEggs.getText().toString()))
                    badEggs = Integer.parseInt(tvBadEggs.getText().toString());
                if(tvGoodEggs.getText() != null && !StringUtils.isEmpty(tvGoodEggs.getText().toString()))
                    goodEggs = Integer.parseInt(tvGoodEggs.getText().toString());
                tvTotalCollected.setText(String.format(Locale.getDefault(), "%1d", goodEggs + badEggs));
            }
        };
    }

    /**
     * Method used to save the current collection information to the DB
     * - Create new collection entry and insert a new row in the DB.
     * - Update existing collection information in the DB.
     */
    @Override
    protected void save() {
        // collection date
        String date = tvDateView.getText() != null ? tvDateView.getText().toString() : null;
        // The checks run in order, and each one warns, focuses the field and returns before
        // anything is written.
        if (date == null || StringUtils.isEmpty(date)) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_date)), Toasty.LENGTH_SHORT, true)
                    .show();
            tvDateView.requestFocus();
            return;
        }

        if (StringUtils.isEmpty(tvFlock.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_flock)), Toasty.LENGTH_SHORT, true)
                    .show();
            tvFlock.requestFocus();
            return;
        }

        // total collected
        String totalCollected = tvTotalCollected.getText() != null ? tvTotalCollected.getText().toString() : null;
        if (totalCollected == null || StringUtils.isEmpty(totalCollected)) {
            Toasty.warning(this, getString(R.string.validate_number_collected_required), Toasty.LENGTH_SHORT, true)
                    .show();
            tvGoodEggs.requestFocus();
            return;
        }

        // Because the watcher writes "0" when good and bad are both blank, this also rejects an
        // entry with no counts.
        if(StringUtils.equals(totalCollected, "0")) {
            Toasty.warning(this, getString(R.string.validate_number_collected_required), Toasty.LENGTH_SHORT, true)
                    .show();
            tvGoodEggs.requestFocus();
            return;
        }

        // The exact-name match with limit(1) keeps unique() to at most one row when flock names
        // repeat.
        flock = flockHeaderDao.queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(tvFlock.getText().toString()))
                .limit(1).unique();

        eggCollection.setFlock(flock != null ? flock.getId() : 0);
        // The date is stored in the database format, converted from the format shown on screen.
        eggCollection.setCollectionDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));
        eggCollection.setTotalCollected(Integer.parseInt(tvTotalCollected.getText().toString()));
        eggCollection.setGoodEggs(tvGoodEggs.getText() != null && StringUtils.notIsEmpty(tvGoodEggs.getText().toString())
                ? Integer.parseInt(tvGoodEggs.getText().toString()) : 0);
        eggCollection.setBadEggs(tvBadEggs.getText() != null && StringUtils.notIsEmpty(tvBadEggs.getText().toString())
                ? Integer.parseInt(tvBadEggs.getText().toString()) : 0);
        // A blank comment field leaves any comment already on the entry unchanged.
        if(tvComment.getText() != null && StringUtils.notIsEmpty(tvComment.getText().toString())) {
            eggCollection.setComment(tvComment.getText().toString());
        }

        long id = ((PoultryManagerApplication)getApplicationContext()).getEggCollectionDao().insertOrReplace(eggCollection);
        // A return of -1 is treated as a failed write, and the screen stays open.
        if(id == -1) {
            CustomUtils.showCustomAlert(this, getString(R.string.header_collection), getString(R.string.error_saving, getString(R.string.header_collection)), Constants.ACTION_ERROR);
        } else {
            // save the count
            ((PoultryManagerApplication)getApplicationContext()).getTotalEggs(true);

            // move images attached before the entry had an id to the entry's own folder
            File apiSpecificFile = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + eggCollection.getId());
            // Images go into the id-0 folder only while the entry had no id. They are moved to the
            // new id's folder when that folder does not already exist.
            if(!apiSpecificFile.exists()) {
                apiSpecificFile = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0);
                if(apiSpecificFile.exists()) {
                    apiSpecificFile.renameTo(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + eggCollection.getId()));
                }
            }

            Toasty.success(this, getString(R.string.action_result, getString(R.string.header_collection), getString(R.string.action_saved)), Toasty.LENGTH_SHORT, true)
                    .show();
            finish();
        }
    }

    /**
     * Method called when the users cancels and activity
     */
    @Override
    protected void cancel() {
        finish();
    }

    @Override
    protected void showDateView() {
        // show date picker
        DatePickerFragment datePicker = new DatePickerFragment(EGG_COLLECTION_DATE, new Date(), null);
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSet(int requestCode, String date) {
        if(requestCode == EGG_COLLECTION_DATE) {
            // An empty result leaves the current date in place.
            if(StringUtils.notIsEmpty(date))
                tvDateView.setText(date);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes images attached to an unsaved entry so they do not carry over to the next new
        // entry. After a successful save they have already been moved. A recreation for a
        // configuration change keeps them.
        if (!isChangingConfigurations()) {
            // Folder 0 only ever holds images attached to an entry that has not been saved.
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0));
        }
    }
}
