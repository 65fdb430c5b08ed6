/*
 * Provides the screen for recording a new flock medication or editing an existing one, and for
 * deleting it. onCreate loads the DAOs and the records named by the intent extras, then
 * displayMedication binds the views, fills them from the record or from defaults, and attaches
 * listeners. The totals fields hold the bird counts for the chosen flock, or for the whole farm
 * when no flock is chosen; loadFlock recomputes them and save and the partial-count watchers read
 * them. Images attached before the first save are kept under an id-0 directory, which save renames
 * to the record's id and onDestroy removes.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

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
import org.selnolin.poultrymgr.activity.list.ItemActivity;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.database.Medication;
import org.selnolin.poultrymgr.database.MedicationDao;
import org.selnolin.poultrymgr.fragment.support.DatePickerFragment;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Medicates a flock
 */
public class MedicationActivity extends BaseActivity implements DatePickerFragment.DateDialogListener {
    /**
     * Intent extra key that carries the id of the medication to edit.
     */
    public static final String MEDICATION = "Flock_Medication";
    /**
     * Path segment placed between the images directory and the medication id to build each
     * record's image directory.
     */
    public static final String LOC_IMAGE_TYPE = "/MD/";

    /**
     * Dialog id passed to DatePickerFragment and checked again in onDateSet.
     */
    public static final int MEDICATION_DATE = 1;
    /**
     * Request code for the item picker, matched in onActivityResult.
     */
    public static final int MEDICATION_ITEM = 2;

    private FlockHeaderDao flockHeaderDao;
    private MedicationDao medicationDao;
    private ItemDao itemDao;
    private ItemCategoryDao itemCategoryDao;

    private AutoCompleteTextView tvMedication;
    private AutoCompleteTextView tvFlock;
    private EditText tvAppSomeChicks, tvAppSomeHens, tvAppSomeCocks;
    private TextInputEditText tvComment;
    private CheckBox chkChicks, chkHens, chkCocks;

    /**
     * Flock the medication applies to, or null for the entire farm; the flock-name text watcher
     * replaces it whenever the field changes.
     */
    private FlockHeader flock;
    /**
     * Record being edited; displayMedication replaces a null value with a new Medication whose id
     * is null.
     */
    private Medication medication;

    /**
     * Sums of non-voided flock details that loadFlock sets for the current flock selection; the
     * partial-count limits and the applied-to-all test in save use them.
     */
    private int totalChicks = 0, totalHens = 0, totalCockerels = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForActivityResult();

        setContentView(R.layout.activity_medication);
        loadCommonButtons();
        flockHeaderDao = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao();
        medicationDao = ((PoultryManagerApplication) getApplicationContext()).getMedicationDao();
        itemDao = ((PoultryManagerApplication) getApplicationContext()).getItemDao();
        itemCategoryDao = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao();

        Intent intent = getIntent();
        // Both ids default to 0 when the extra is missing; if medicationDao.load returns null
        // here, displayMedication takes the new-record path.
        long headerID = intent.getLongExtra("Flock_Header", 0L);
        long medicationID = intent.getLongExtra(MEDICATION, 0L);
        flock = flockHeaderDao.load(headerID);
        medication = medicationDao.load(medicationID);

        displayMedication();
    }

    /**
     * Displays Flock Medication data
     */
    private void displayMedication() {
        // Views must be bound before the listeners below and before loadFlock, which writes to the
        // checkboxes.
        tvMedication = findViewById(R.id.medication);
        tvFlock = findViewById(R.id.flock_name);
        chkChicks = findViewById(R.id.apply_to_all_chicks);
        chkHens = findViewById(R.id.apply_to_all_hens);
        chkCocks = findViewById(R.id.apply_to_all_cockerels);
        tvAppSomeChicks = findViewById(R.id.apply_to_some_chicks);
        tvAppSomeHens = findViewById(R.id.apply_to_some_hens);
        tvAppSomeCocks = findViewById(R.id.apply_to_some_cockerels);
        tvComment = findViewById(R.id.medication_comment);

        // Load Item selection screen
        findViewById(R.id.btn_medication_item).setOnClickListener(v -> {
            Intent intent = new Intent(MedicationActivity.this, ItemActivity.class);
            // Finds the category whose key is "medications" so the item picker opens on it;
            // without one the picker gets no category extras.
            ItemCategory category = itemCategoryDao.queryBuilder()
                    .where(ItemCategoryDao.Properties.Key.eq("medications"))
                    .limit(1)
                    .unique();
            if (category != null) {
                intent.putExtra("categoryId", category.getId());
                intent.putExtra("categoryName", category.getName());
            }
            // Asks ItemActivity to return a chosen item name, which onActivityResult reads from
            // the "selectedItem" extra.
            intent.putExtra("choose_item", true);
            startActivityForResult(MEDICATION_ITEM, intent);
        });

        // Open Image Viewer
        findViewById(R.id.attach_image).setOnClickListener(v -> {
            Intent intent = new Intent(MedicationActivity.this, ImageViewerActivity.class);
            intent.putExtra("image_type", LOC_IMAGE_TYPE);
            // A record without an id passes 0, so its images go into the shared id-0 directory
            // until save renames it.
            intent.putExtra("image_entity",
                    (medication != null && medication.getId() != null) ?
                            medication.getId() : 0L);
            startActivityForResult(ImageViewerActivity.REQUEST_IMAGE, intent);
        });
        // Unchecking a group also clears its partial count, so save cannot apply a stale number to
        // an unchecked group.
        chkChicks.setOnClickListener(view -> {
            if (chkChicks.isChecked()) {
                tvAppSomeChicks.setEnabled(true);
            } else {
                tvAppSomeChicks.setEnabled(false);
                tvAppSomeChicks.setText("");
            }
        });
        chkHens.setOnClickListener(view -> {
            if (chkHens.isChecked()) {
                tvAppSomeHens.setEnabled(true);
            } else {
                tvAppSomeHens.setEnabled(false);
                tvAppSomeHens.setText("");
            }
        });
        chkCocks.setOnClickListener(view -> {
            if (chkCocks.isChecked()) {
                tvAppSomeCocks.setEnabled(true);
            } else {
                tvAppSomeCocks.setEnabled(false);
                tvAppSomeCocks.setText("");
            }
        });

        if (medication != null) {
            // The stored flock id overrides the one from the intent, and loadFlock must run next
            // so the totals are ready for the comparisons below.
            this.flock = flockHeaderDao.load(medication.getFlock());
            loadFlock();
            // A stored flock id that loads no flock is shown as the entire farm, matching save,
            // which stores 0 for that case.
            tvFlock.setText((this.flock == null ? getString(R.string.general_entire_farm) : this.flock.getFlockName()));

            Item item = itemDao.load(medication.getMedication());
            tvMedication.setText(item != null ? item.getItemName(): "");
            tvDateView.setText(DateUtils.parseDBToUI(medication.getMedicationDate(), false));

            // A stored count equal to the group total leaves the partial field empty, so the group
            // reads as "apply to all"; for example 10 of 10 chicks checks the box only, while 4 of
            // 10 also fills in 4.
            if (medication.getMedicatedChicks() > 0) {
                chkChicks.setChecked(true);
                if (medication.getMedicatedChicks() != totalChicks) {
                    tvAppSomeChicks.setText(String.format(Locale.getDefault(), "%1d", medication.getMedicatedChicks()));
                    tvAppSomeChicks.setEnabled(true);
                }
            }
            if (medication.getMedicatedHens() > 0) {
                chkHens.setChecked(true);
                if (medication.getMedicatedHens() != totalHens) {
                    tvAppSomeHens.setText(String.format(Locale.getDefault(), "%1d", medication.getMedicatedHens()));
                    tvAppSomeHens.setEnabled(true);
                }
            }
            if (medication.getMedicatedCockerels() > 0) {
                chkCocks.setChecked(true);
                if (medication.getMedicatedCockerels() != totalCockerels) {
                    tvAppSomeCocks.setText(String.format(Locale.getDefault(), "%1d", medication.getMedicatedCockerels()));
                    tvAppSomeCocks.setEnabled(true);
                }
            }

            if (medication.getComment() != null) {
                tvComment.setText(medication.getComment());
            }

            // A directory of images under this record's id adds a hint to the comment field
            // telling the user images can be viewed.
            File file = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + medication.getId());
            if (file.exists() && file.isDirectory()) {
                TextInputLayout layout = findViewById(R.id.notes_comments_layout);
                layout.setHelperText(getString(R.string.general_view_image_hint));
            }
        } else {
            medication = new Medication();
            medication.setId(null);
            // Set date for new medication
            tvDateView.setText(DateUtils.parseDBToUI(DateUtils.getFormattedDateAsLong(new Date()), false));
            loadFlock();
            // There is nothing to delete until the record has been saved.
            btnDelete.setVisibility(View.GONE);
        }
        // Shows the intent's flock for a new record; for an existing record this is the flock just
        // loaded from it.
        if (flock != null) {
            tvFlock.setText(flock.getFlockName());
        }

        // The listeners are attached last, so the flock text set above does not fire the watcher
        // and reload the totals.
        loadFlocks();
        loadMedicationItems();
        setupListeners();
    }

    /**
     * Loads available active flocks
     */
    private void loadFlocks() {
        // Only flocks not marked retired are offered; "entire farm" is always the first
        // suggestion.
        List<FlockHeader> flocks = flockHeaderDao.queryBuilder()
                .where(FlockHeaderDao.Properties.FlockRetired.notEq(true))
                .list();

        List<String> flockNames = new ArrayList<>();
        flockNames.add(getString(R.string.general_entire_farm));
        for (FlockHeader flockObj : flocks) {
            flockNames.add(flockObj.getFlockName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, flockNames);
        tvFlock.clearListSelection();
        // A threshold of 1 shows suggestions after the first typed character.
        tvFlock.setThreshold(1);
        tvFlock.setAdapter(adapter);
    }

    /**
     * Loads Medication Item Types from item master
     */
    private void loadMedicationItems() {
        // Without a "medications" category the method returns early and the field gets no
        // suggestions.
        ItemCategory category = itemCategoryDao.queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("medications"))
                .limit(1)
                .unique();
        if (category == null) {
            return;
        }

        // Only active items in that category are suggested, by name.
        List<Item> items = itemDao.queryBuilder()
                .where(ItemDao.Properties.CategoryId.eq(category.getId()), ItemDao.Properties.IsActive.eq(true))
                .list();

        List<String> medicationItems = new ArrayList<>();
        for (Item itemObj : items) {
            medicationItems.add(itemObj.getItemName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, medicationItems);
        tvMedication.clearListSelection();
        tvMedication.setThreshold(1);
        tvMedication.setAdapter(adapter);
    }

    /**
     * Calculates Flock totals
     */
    private void loadFlock() {
        // Totals are reset first because the loop below only adds to them.
        totalChicks = totalHens = totalCockerels = 0;
        List<FlockDetail> flockDetails;

        // With a flock, only its non-voided details count; with none, non-voided details of every
        // flock are summed.
        if (flock != null) {
            flockDetails = ((PoultryManagerApplication) getApplicationContext()).getFlockDetailDao().queryBuilder()
                    .where(FlockDetailDao.Properties.FlockId.eq(flock.getId()))
                    .where(FlockDetailDao.Properties.Voided.eq(false))
                    .list();
        } else {
            flockDetails = ((PoultryManagerApplication) getApplicationContext()).getFlockDetailDao().queryBuilder()
                    .where(FlockDetailDao.Properties.Voided.eq(false))
                    .list();
        }
        for (FlockDetail details : flockDetails) {
            totalChicks += details.getChickNum();
            totalHens += details.getHenNum();
            totalCockerels += details.getCockerelNum();
        }
        // Each checkbox label shows its group total; a group is only enabled here, never disabled,
        // so the layout decides the state when the total is 0.
        chkChicks.setText(getString(R.string.apply_to_all, totalChicks));
        if (totalChicks > 0) {
            chkChicks.setEnabled(true);
        }
        chkHens.setText(getString(R.string.apply_to_all, totalHens));
        if (totalHens > 0) {
            chkHens.setEnabled(true);
        }
        chkCocks.setText(getString(R.string.apply_to_all, totalCockerels));
        if (totalCockerels > 0) {
            chkCocks.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(Intent data, int requestCode, int resultCode) {
        super.onActivityResult(requestCode, resultCode, data);

        // Item Selected
        if (requestCode == MEDICATION_ITEM && data != null && data.hasExtra("selectedItem")) {
            String item = data.getStringExtra("selectedItem");
            tvMedication.setText(item);
            loadMedicationItems();
        }
    }

    @Override
    protected void showDateView() {
        // The picker always opens on today's date, not on the date already shown.
        new DatePickerFragment(MEDICATION_DATE, new Date(), null).show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    protected void cancel() {
        finish();
    }

    @Override
    protected void delete() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes),
                (dialog, which) -> {
                    // Deletes the record and then its image directory by the same id, and closes
                    // the screen.
                    medicationDao.delete(medication);
                    FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + medication.getId()));
                    Toasty.success(this, getString(R.string.action_result, getString(R.string.general_medication),
                            getString(R.string.action_deleted)), Toast.LENGTH_SHORT, true).show();
                    dialog.dismiss();
                    finish();
                });
        // The negative button has no listener, so it only closes the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        alertDialog.setTitle(R.string.confirm_action);
        alertDialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.general_medication)));
        alertDialog.show();
    }

    @Override
    protected void save() {
        // Checks run in order and stop at the first failure: date, flock, medication, then at
        // least one bird group.
        if (tvDateView.getText() == null || StringUtils.isEmpty(tvDateView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_date)), Toast.LENGTH_SHORT, true).show();
            tvDateView.requestFocus();
        } else if (StringUtils.isEmpty(tvFlock.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.medicate_flock)), Toast.LENGTH_SHORT, true).show();
            tvFlock.requestFocus();
        } else if (StringUtils.isEmpty(tvMedication.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_medication)), Toast.LENGTH_SHORT, true).show();
            tvMedication.requestFocus();
        } else if (!chkChicks.isChecked() && !chkHens.isChecked() && !chkCocks.isChecked()) {
            Toasty.warning(this, getString(R.string.select_medicate_bird), Toast.LENGTH_SHORT, true).show();
        } else {
            // An empty partial field counts as 0, which below means the whole group total.
            int appSomeChicks = (StringUtils.isEmpty(tvAppSomeChicks.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeChicks.getText().toString()));
            int appSomeHens = (StringUtils.isEmpty(tvAppSomeHens.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeHens.getText().toString()));
            int appSomeCocks = (StringUtils.isEmpty(tvAppSomeCocks.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeCocks.getText().toString()));

            // Counts birds in each checked group, using the entered partial count when it is
            // above zero and the group total otherwise. For example, with totals of 10 chicks, 5
            // hens and 2 cockerels, all checked, and 4 chicks entered, total = 4 + 5 + 2 = 11.
            // That is not 17, so appliedToAll is false. An unchecked group adds 0.
            int total = (chkChicks.isChecked() ? (appSomeChicks > 0 ? appSomeChicks : totalChicks) : 0) +
                    (chkHens.isChecked() ? (appSomeHens > 0 ? appSomeHens : totalHens) : 0) +
                    (chkCocks.isChecked() ? (appSomeCocks > 0 ? appSomeCocks : totalCockerels) : 0);
            // The entire farm is stored as flock id 0.
            medication.setFlock(flock != null ? flock.getId() : 0L);
            medication.setMedicationDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));

            // The medication is matched by exact item name; a name with no matching item stores 0.
            Item item = itemDao.queryBuilder()
                    .where(ItemDao.Properties.ItemName.eq(tvMedication.getText().toString()))
                    .limit(1)
                    .unique();
            medication.setMedication(item != null ? item.getId() : 0L);

            if (tvComment.getText() != null && StringUtils.notIsEmpty(tvComment.getText().toString())) {
                medication.setComment(tvComment.getText().toString());
            }
            // True when the birds medicated equal the sum of all three group totals, so every
            // group with birds must be checked and none limited below its total.
            medication.setAppliedToAll(total == (totalChicks + totalHens + totalCockerels));
            // The stored count follows the same rule as the sum above: the partial count when
            // above 0, the group total otherwise, and 0 when unchecked.
            if (chkChicks.isChecked()) {
                medication.setMedicatedChicks((appSomeChicks > 0 ? appSomeChicks : totalChicks));
            } else {
                medication.setMedicatedChicks(0);
            }
            if (chkHens.isChecked()) {
                medication.setMedicatedHens((appSomeHens > 0 ? appSomeHens : totalHens));
            } else {
                medication.setMedicatedHens(0);
            }
            if (chkCocks.isChecked()) {
                medication.setMedicatedCockerels((appSomeCocks > 0 ? appSomeCocks : totalCockerels));
            } else {
                medication.setMedicatedCockerels(0);
            }

            // A result of -1 shows an error alert and keeps the screen open so the user can retry.
            if (medicationDao.insertOrReplace(medication) == -1) {
                CustomUtils.showCustomAlert(this, getString(R.string.header_medications),
                getString(R.string.error_saving, getString(R.string.general_medication).toLowerCase()), Constants.ACTION_ERROR);
            } else {
                // The id is read after the insert, so a newly saved record names its image
                // directory with its stored id.
                File file = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + medication.getId());
                // The id-0 directory is renamed only when this record has no directory yet, so
                // existing images are never replaced.
                if (!file.exists()) {
                    File defaultFile = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0);
                    if (defaultFile.exists()) {
                        defaultFile.renameTo(file);
                    }
                }
                Toasty.success(this, getString(R.string.action_result,
                        getString(R.string.general_medication),
                        getString(R.string.action_saved)), Toast.LENGTH_SHORT, true).show();
                // Leaves the screen after a successful save; onDestroy then removes any id-0
                // directory that remains.
                onBackPressed();
            }
        }
    }

    /**
     * Add validation TextChangedListeners
     */
    private void setupListeners() {
        // Resolves the typed or chosen flock name to a flock and recomputes the totals, so
        // checkbox labels and limits follow the selection.
        tvFlock.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text other than the entire-farm label is looked up by exact name; a name
                // that matches no flock also leaves flock null, giving whole-farm totals.
                if (StringUtils.notEquals(tvFlock.getText().toString(), getApplicationContext()
                        .getString(R.string.general_entire_farm))) {
                    flock = flockHeaderDao.queryBuilder()
                            .where(FlockHeaderDao.Properties.FlockName.eq(tvFlock.getText().toString()))
                            .limit(1)
                            .unique();
                } else {
                    flock = null;
                }
                loadFlock();
            }
        });

        tvAppSomeChicks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The limit is the current group total; for example, with 10 chicks, typing 12
                // shows a warning and clears the field.
                int appSomeChicks = (StringUtils.isEmpty(tvAppSomeChicks.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeChicks.getText().toString()));
                if (appSomeChicks > totalChicks) { // Ensure not more than total
                    Toasty.warning(getApplicationContext(), getString(R.string.invalid_some) + totalChicks, Toast.LENGTH_SHORT, true).show();
                    // Clearing the field fires this watcher again with an empty value, which
                    // counts as 0 and passes.
                    tvAppSomeChicks.setText("");
                    tvAppSomeChicks.requestFocus();
                }
            }
        });

        tvAppSomeHens.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same limit check as for chicks, against the hen total.
                int appSomeHens = (StringUtils.isEmpty(tvAppSomeHens.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeHens.getText().toString()));
                if (appSomeHens > totalHens) { // Ensure not more than total
                    Toasty.warning(getApplicationContext(), getString(R.string.invalid_some) + totalHens, Toast.LENGTH_SHORT, true).show();
                    tvAppSomeHens.setText("");
                    tvAppSomeHens.requestFocus();
                }
            }
        });

        tvAppSomeCocks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same limit check as for chicks, against the cockerel total.
                int appSomeCocks = (StringUtils.isEmpty(tvAppSomeCocks.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeCocks.getText().toString()));
                if (appSomeCocks > totalCockerels) { // Ensure not more than total
                    Toasty.warning(getApplicationContext(), getString(R.string.invalid_some) + totalCockerels, Toast.LENGTH_SHORT, true).show();
                    tvAppSomeCocks.setText("");
                    tvAppSomeCocks.requestFocus();
                }
            }
        });
    }

    @Override
    public void onDateSet(int id, String date) {
        // Ignores results from any other dialog id and empty dates, so the shown date stays as it
        // was.
        if (id == MEDICATION_DATE && StringUtils.notIsEmpty(date)) {
            tvDateView.setText(date);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Delete the image dir of an unsaved medication, unless the screen is only recreated for a
        // configuration change
        if (!isChangingConfigurations()) {
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0));
        }
    }
}
