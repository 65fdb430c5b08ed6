/*
 * Creates or edits one vaccination record, for a single flock or for the whole farm. onCreate gets
 * the DAOs from the application and reads a flock header id and a vaccination id from the intent.
 * displayVaccination then wires the views, fills them from an existing record or starts a new one,
 * loads the drop-downs and attaches the watchers. loadFlock keeps totalChicks, totalHens and
 * totalCockerels in step with the chosen flock; the checkbox labels, the partial-count checks and
 * save all read these totals. Images go in a folder keyed by record id, using id 0 until the
 * record exists; save renames that folder and onDestroy deletes any leftover 0 folder.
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
import org.selnolin.poultrymgr.database.Vaccination;
import org.selnolin.poultrymgr.database.VaccinationDao;
import org.selnolin.poultrymgr.fragment.support.DatePickerFragment;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class VaccinationActivity extends BaseActivity implements DatePickerFragment.DateDialogListener {

  /**
   * Intent extra key under which onCreate reads the id of the record to edit.
   */
  public static final String VACCINATION = "Flock_Vaccination";
  /**
   * This is the folder segment for vaccination images.
   */
  public static final String LOC_IMAGE_TYPE = "/VC/";
  /**
   * VACCINATION_DATE identifies the picker call, and onDateSet checks it; VACCINE_ITEM is the
   * request code that onActivityResult matches.
   */
  public static final int VACCINATION_DATE = 1;
  public static final int VACCINE_ITEM = 2;
  private ItemDao itemDao;
  private ItemCategoryDao itemCategoryDao;
  private FlockHeader flock;
  private FlockHeaderDao flockHeaderDao;
  private VaccinationDao vaccinationDao;
  private AutoCompleteTextView tvFlock, tvVaccine;
  private TextInputEditText tvComment;
  private EditText tvAppSomeChicks;
  private EditText tvAppSomeHens;
  private EditText tvAppSomeCocks;
  private CheckBox chkChicks;
  private CheckBox chkHens;
  private CheckBox chkCocks;
  private Vaccination vaccination;

  /**
   * Sums over the non-voided detail rows of the current flock, or of every flock when flock is
   * null. loadFlock resets and refills them, and the display branch, save and the partial-count
   * watchers all read them.
   */
  private int totalChicks = 0;
  private int totalHens = 0;
  private int totalCockerels = 0;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerForActivityResult();
    setContentView(R.layout.activity_vaccination);
    loadCommonButtons();
    flockHeaderDao = ((PoultryManagerApplication) this.getApplicationContext()).getFlockHeaderDao();
    vaccinationDao = ((PoultryManagerApplication) this.getApplicationContext()).getVaccinationDao();
    itemDao = ((PoultryManagerApplication) this.getApplicationContext()).getItemDao();
    itemCategoryDao = ((PoultryManagerApplication) this.getApplicationContext()).getItemCategoryDao();

    Intent intent = getIntent();
    // A missing extra gives id 0. If no row has that id, load yields null and displayVaccination
    // treats the screen as a new record.
    long headerId = intent.getLongExtra("Flock_Header", 0);
    long vaccinationId = intent.getLongExtra(VACCINATION, 0);
    flock = flockHeaderDao.load(headerId);
    vaccination = vaccinationDao.load(vaccinationId);

    displayVaccination();
  }

  /**
   * Looks up the views and hooks the buttons and checkboxes. It then branches on whether a record
   * was loaded, fills both drop-downs, and attaches the text watchers last.
   */
  private void displayVaccination() {
    tvVaccine = findViewById(R.id.vaccine);
    tvFlock = findViewById(R.id.flock_name);
    chkChicks = findViewById(R.id.apply_to_all_chicks);
    chkHens = findViewById(R.id.apply_to_all_hens);
    chkCocks = findViewById(R.id.apply_to_all_cockerels);
    tvAppSomeChicks = findViewById(R.id.apply_to_some_chicks);
    tvAppSomeHens = findViewById(R.id.apply_to_some_hens);
    tvAppSomeCocks = findViewById(R.id.apply_to_some_cockerels);
    tvComment = findViewById(R.id.vaccination_comment);

    // Opens the item list in choose mode, narrowed to the "vaccines" category when that category
    // exists; the chosen name comes back through onActivityResult under VACCINE_ITEM.
    findViewById(R.id.btn_add_vaccine).setOnClickListener(v -> {
      Intent intent = new Intent(VaccinationActivity.this, ItemActivity.class);
      ItemCategory category = itemCategoryDao
          .queryBuilder()
          .where(ItemCategoryDao.Properties.Key.eq("vaccines"))
          .limit(1)
          .unique();
      if (category != null) {
        intent.putExtra("categoryId", category.getId());
        intent.putExtra("categoryName", category.getName());
      }
      intent.putExtra("choose_item", true);
      super.startActivityForResult(VACCINE_ITEM, intent);
    });

    // Passes the image folder segment and the record id, or 0 for a record without an id. Images
    // for a new record therefore land in the 0 folder that save later renames.
    findViewById(R.id.attach_image).setOnClickListener(v -> {
      Intent intent = new Intent(VaccinationActivity.this, ImageViewerActivity.class);
      intent.putExtra("image_type", LOC_IMAGE_TYPE);
      intent.putExtra("image_entity", vaccination != null && vaccination.getId() != null? vaccination.getId() : 0L);
      super.startActivityForResult(ImageViewerActivity.REQUEST_IMAGE, intent);
    });

    // Unchecking a category clears and disables its partial count, so save reads 0 for it.
    // Checking enables the field, and leaving it empty means the whole total.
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

    // For an existing record the flock comes from the record, not the intent. loadFlock has to run
    // before the count checks below, because they compare against the totals it computes.
    if (vaccination != null) {
      flock = flockHeaderDao.load(vaccination.getFlock());
      loadFlock();
      // A stored flock id of 0 loads as null, which is shown as the entire-farm entry.
      tvFlock.setText(flock == null ? getString(R.string.general_entire_farm) : flock.getFlockName());
      Item item = itemDao.load(vaccination.getVaccine());
      tvVaccine.setText(item != null ? item.getItemName() : "");
      tvDateView.setText(DateUtils.parseDBToUI(vaccination.getVaccinationDate(), false));

      // A stored count equal to the current total shows only as a checked box; any other count is
      // also written into the partial field. Example: with totalHens 50, a stored 20 checks the
      // box and shows 20, while a stored 50 leaves the field empty.
      if (vaccination.getVaccinatedChicks() > 0) {
        chkChicks.setChecked(true);
        if (vaccination.getVaccinatedChicks() != totalChicks) {
          tvAppSomeChicks.setText(String.format(Locale.getDefault(), "%1d", vaccination.getVaccinatedChicks()));
          tvAppSomeChicks.setEnabled(true);
        }
      }

      if (vaccination.getVaccinatedHens() > 0) {
        chkHens.setChecked(true);
        if (vaccination.getVaccinatedHens() != totalHens) {
          tvAppSomeHens.setText(String.format(Locale.getDefault(), "%1d", vaccination.getVaccinatedHens()));
          tvAppSomeHens.setEnabled(true);
        }
      }

      if (vaccination.getVaccinatedCockerels() > 0) {
        chkCocks.setChecked(true);
        if (vaccination.getVaccinatedCockerels() != totalCockerels) {
          tvAppSomeCocks.setText(String.format(Locale.getDefault(), "%1d", vaccination.getVaccinatedCockerels()));
          tvAppSomeCocks.setEnabled(true);
        }
      }

      if (vaccination.getComment() != null) {
        tvComment.setText(vaccination.getComment());
      }

      // If the record already has an image folder, a helper hint under the comment field points to
      // the attached images.
      File directory = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + vaccination.getId());
      if (directory.exists() && directory.isDirectory()) {
        TextInputLayout layout = findViewById(R.id.notes_comments_layout);
        layout.setHelperText(getString(R.string.general_view_image_hint));
      }
    } else {
      // A new record's id stays null so the insert in save creates a row. The date defaults to
      // today, and the delete button is hidden because there is nothing to delete yet.
      vaccination = new Vaccination();
      vaccination.setId(null);
      tvDateView.setText(DateUtils.parseDBToUI(DateUtils.getFormattedDateAsLong(new Date()), false));
      loadFlock();
      btnDelete.setVisibility(View.GONE);
    }

    // Texts set here run before setupListeners attaches the flock watcher, so they do not trigger
    // a second lookup or a loadFlock.
    if (flock != null) {
      tvFlock.setText(flock.getFlockName());
    }

    loadFlocks();
    loadVaccineItems();

    setupListeners();
  }

  /**
   * The entire-farm label is always the first suggestion, followed by the names of flocks that are
   * not retired; a threshold of 1 shows suggestions after one typed character.
   */
  private void loadFlocks() {
    List<FlockHeader> flocks =
        flockHeaderDao
            .queryBuilder()
            .where(FlockHeaderDao.Properties.FlockRetired.notEq(true))
            .list();
    List<String> flockNames = new ArrayList<>();
    flockNames.add(getString(R.string.general_entire_farm));
    for (FlockHeader h : flocks) {
      flockNames.add(h.getFlockName());
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, flockNames);
    tvFlock.clearListSelection();
    tvFlock.setThreshold(1);
    tvFlock.setAdapter(adapter);
  }

  /**
   * Without a "vaccines" category this returns early and no adapter is set. Otherwise only active
   * items of that category are offered, by name.
   */
  private void loadVaccineItems() {
    ItemCategory category = itemCategoryDao.queryBuilder()
        .where(ItemCategoryDao.Properties.Key.eq("vaccines"))
        .limit(1)
        .unique();
    if (category == null) {
      return;
    }
    List<Item> items = itemDao.queryBuilder()
        .where(ItemDao.Properties.CategoryId.eq(category.getId()),
            ItemDao.Properties.IsActive.eq(true))
        .list();
    List<String> itemList = new ArrayList<>();
    for (Item t: items) {
      itemList.add(t.getItemName());
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemList);
    tvVaccine.clearListSelection();
    tvVaccine.setThreshold(1);
    tvVaccine.setAdapter(adapter);
  }

  /**
   * Resets the totals, then sums the bird counts of the non-voided detail rows and relabels the
   * checkboxes. Example: rows with 30 and 20 hens give totalHens 50. A box is enabled only when
   * its total is above 0, and this method never disables one.
   */
  private void loadFlock() {
    List<FlockDetail> details;
    totalCockerels = 0;
    totalHens = 0;
    totalChicks = 0;
    if (flock != null) {
      details = ((PoultryManagerApplication) this.getApplicationContext()).getFlockDetailDao().queryBuilder().where(FlockDetailDao.Properties.FlockId.eq(flock.getId())).where(FlockDetailDao.Properties.Voided.eq(false)).list();
    } else {
      details = ((PoultryManagerApplication) this.getApplicationContext()).getFlockDetailDao().queryBuilder().where(FlockDetailDao.Properties.Voided.eq(false)).list();
    }
    for (FlockDetail fd : details) {
      totalChicks += fd.getChickNum();
      totalHens += fd.getHenNum();
      totalCockerels += fd.getCockerelNum();
    }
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
  protected void onActivityResult(Intent data, int requestCode, int resultCode) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the presence of the selectedItem extra is checked. The name is written into the vaccine
    // field, and the suggestions are reloaded so that an item added in the list screen appears.
    if (requestCode == VACCINE_ITEM && data != null && data.hasExtra("selectedItem")) {
      String item = data.getStringExtra("selectedItem");
      tvVaccine.setText(item);
      loadVaccineItems();
    }
  }

  @Override
  protected void showDateView() {
    // The picker opens at today's date whatever date is shown; onDateSet writes the chosen date
    // back.
    new DatePickerFragment(VACCINATION_DATE, new Date(), null)
        .show(getSupportFragmentManager(), "datePicker");
  }

  @Override
  protected void cancel() {
    finish();
  }

  @Override
  protected void delete() {
    // The record and its image folder are deleted, and the screen closes, only after the positive
    // button is pressed; the negative button just dismisses the dialog.
    AlertDialog actions = new AlertDialog.Builder(this).create();
    actions.setButton(
        AlertDialog.BUTTON_POSITIVE,
        getString(R.string.general_yes),
        (dialog, which) -> {
          vaccinationDao =
              ((PoultryManagerApplication) this.getApplicationContext())
                  .getVaccinationDao();
          vaccinationDao.delete(vaccination);
          FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + vaccination.getId()));
          Toasty.success(this, getString(R.string.action_result,
              getString(R.string.general_vaccine).toLowerCase(), getString(R.string.action_deleted)), Toast.LENGTH_SHORT, true).show();
          dialog.dismiss();
          finish();
        });
    actions.setButton(
        AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
    actions.setTitle(R.string.confirm_action);
    actions.setMessage(getString(R.string.confirm_action_delete, getString(R.string.general_vaccination)));
    actions.show();
  }

  @Override
  protected void save() {

    // Checks date, flock, vaccine and then at least one checked category, in that order. The first
    // failure shows a warning and returns without saving.
    if (tvDateView.getText() == null || StringUtils.isEmpty(tvDateView.getText().toString())) {
      Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_date)), Toast.LENGTH_SHORT, true).show();
      tvDateView.requestFocus();
      return;
    } else if (StringUtils.isEmpty(tvFlock.getText().toString())) {
      Toasty.warning(this, getString(R.string.validate_required, getString(R.string.vaccine_flock)), Toast.LENGTH_SHORT, true).show();
      tvFlock.requestFocus();
      return;
    } else if (StringUtils.isEmpty(tvVaccine.getText().toString())) {
      Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_vaccine)), Toast.LENGTH_SHORT, true).show();
      tvVaccine.requestFocus();
      return;
    } else if (!chkChicks.isChecked() && !chkHens.isChecked() && !chkCocks.isChecked()) {
      Toasty.warning(this, getString(R.string.bird_to_vaccine), Toast.LENGTH_SHORT, true).show();
      return;
    }

    int appsChicks = (StringUtils.isEmpty(tvAppSomeChicks.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeChicks.getText().toString()));
    int appsHens = (StringUtils.isEmpty(tvAppSomeHens.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeHens.getText().toString()));
    int appsCocks = (StringUtils.isEmpty(tvAppSomeCocks.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeCocks.getText().toString()));

    // A checked category with an empty or zero partial count contributes its full total, an
    // unchecked one 0. With totals 100/50/10, all checked, and 20 entered for hens, this gives
    // 100+20+10 = 130.
    int totalApps =   (chkChicks.isChecked() ? (appsChicks > 0 ? appsChicks : totalChicks) : 0)
        + (chkHens.isChecked() ? (appsHens > 0 ? appsHens : totalHens) : 0)
        + (chkCocks.isChecked() ? (appsCocks > 0 ? appsCocks : totalCockerels) : 0);

    // Id 0 stands for the entire farm, matching how the display branch turns 0 back into the
    // entire-farm label.
    vaccination.setFlock((flock != null ? flock.getId() : 0L));
    vaccination.setVaccinationDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));

    // The vaccine is resolved by exact name, taking the first match. A typed name with no matching
    // item stores 0.
    Item item = itemDao
        .queryBuilder()
        .where(ItemDao.Properties.ItemName.eq(tvVaccine.getText().toString()))
        .limit(1)
        .unique();
    vaccination.setVaccine(item != null ? item.getId() : 0L);

    // An emptied comment field leaves any comment already on the record unchanged.
    if (tvComment.getText() != null && StringUtils.notIsEmpty(tvComment.getText().toString())) {
      vaccination.setComment(tvComment.getText().toString());
    }

    // True only when the summed counts equal the grand total. With totals 100/50/10, all checked
    // and no partial counts, 160 == 160 gives true; entering 20 hens gives 130 and false.
    vaccination.setAppliedToAll((totalApps == (totalCockerels + totalChicks + totalHens)));
    if (chkChicks.isChecked()) {
      vaccination.setVaccinatedChicks(appsChicks > 0? appsChicks : totalChicks);
    } else {
      vaccination.setVaccinatedChicks(0);
    }
    if (chkHens.isChecked()) {
      vaccination.setVaccinatedHens(appsHens > 0 ? appsHens : totalHens);
    } else {
      vaccination.setVaccinatedHens(0);
    }
    if (chkCocks.isChecked()) {
      vaccination.setVaccinatedCockerels(appsCocks > 0? appsCocks : totalCockerels);
    } else {
      vaccination.setVaccinatedCockerels(0);
    }

    // The returned row id is checked only against -1, which is shown as a save error and keeps the
    // screen open.
    long status = vaccinationDao.insertOrReplace(vaccination);
    if (status == -1) {
      CustomUtils.showCustomAlert(this, getString(R.string.general_vaccinations),
          getString(R.string.error_saving, getString(R.string.general_vaccine).toLowerCase()), Constants.ACTION_ERROR);
    } else {
      // Images attached before the record had an id are kept under "/VC/0"
      File file = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + vaccination.getId());
      // The move happens only when the record has no folder yet, so an existing folder is never
      // replaced; a 0 folder left behind is removed in onDestroy.
      if (!file.exists()) {
        File dir = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0);
        if (dir.exists()) {
          dir.renameTo(file);
        }
      }

      Toasty.success(this, getString(R.string.action_result,
          getString(R.string.general_vaccination), getString(R.string.action_saved)), Toast.LENGTH_SHORT, true).show();
      // A successful save returns to the previous screen.
      onBackPressed();
    }
  }

  private void setupListeners() {
    tvFlock.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          // Any text other than the entire-farm label is looked up by exact flock name. A partial
          // or unknown name gives a null flock, which sums every flock just like the entire farm
          // and saves as flock 0.
          public void afterTextChanged(Editable s) {
            if (StringUtils.notEquals(
                tvFlock.getText().toString(),
                getApplicationContext().getString(R.string.general_entire_farm))) {
              flock =
                  flockHeaderDao
                      .queryBuilder()
                      .where(
                          FlockHeaderDao.Properties.FlockName.eq(tvFlock.getText().toString()))
                      .limit(1)
                      .unique();
            } else {
              flock = null;
            }
            loadFlock();
          }
        });
    // Rejects a partial count above the category total: it warns with the total, then clears the
    // field. Example: total 50, typed 60. Clearing fires the watcher again with an empty field,
    // read as 0, so the warning is not repeated.
    tvAppSomeChicks.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        int some = StringUtils.isEmpty(tvAppSomeChicks.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeChicks.getText().toString());
        if (some > totalChicks) {
          Toasty.warning(getApplicationContext(), getString(R.string.invalid_some) + totalChicks, Toast.LENGTH_SHORT, true).show();
          tvAppSomeChicks.setText("");
          tvAppSomeChicks.requestFocus();
        }
      }
    });
    // Same bound check as for chicks, against totalHens.
    tvAppSomeHens.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        int some = StringUtils.isEmpty(tvAppSomeHens.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeHens.getText().toString());
        if (some > totalHens) {
          Toasty.warning(getApplicationContext(), getString(R.string.invalid_some) + totalHens, Toast.LENGTH_SHORT, true).show();
          tvAppSomeHens.setText("");
          tvAppSomeHens.requestFocus();
        }
      }
    });
    // Same bound check as for chicks, against totalCockerels.
    tvAppSomeCocks.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        int some = StringUtils.isEmpty(tvAppSomeCocks.getText().toString()) ? 0 : Integer.parseInt(tvAppSomeCocks.getText().toString());
        if (some > totalCockerels) {
          Toasty.warning(getApplicationContext(), getString(R.string.invalid_some) + totalCockerels, Toast.LENGTH_SHORT, true).show();
          tvAppSomeCocks.setText("");
          tvAppSomeCocks.requestFocus();
        }
      }
    });

  }

  @Override
  public void onDateSet(int id, String date) {
    // Only the vaccination date picker's id is handled, and an empty date leaves the field as it
    // was.
    if (id == VACCINATION_DATE && StringUtils.notIsEmpty(date)) {
      tvDateView.setText(date);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops images attached to a record that was never saved, so they do not show up on the next
    // new record. After a successful save this folder has already been renamed. A recreation for a
    // configuration change keeps them.
    if (!isChangingConfigurations()) {
      FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0));
    }
  }
}
