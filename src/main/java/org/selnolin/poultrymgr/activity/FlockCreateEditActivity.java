/*
 * Creates a new flock or edits an existing one, with its list of acquisition details, and writes
 * both back through the DAOs obtained from the application object. onCreate loads the header by
 * the id passed in the intent, and displayFlock fills the form and copies the flock's stored
 * details into flockDetailMap. The detail dialog and the delete confirmation change only that map,
 * and displayFlockDetails redraws the table and bird total from it. save validates the form,
 * writes the header, then reconciles the map against the stored rows by key. Images for a
 * not-yet-saved flock live in folder 0, which save renames to the flock's id.
 */
package org.selnolin.poultrymgr.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseActivity;
import org.selnolin.poultrymgr.activity.custom.ImageViewerActivity;
import org.selnolin.poultrymgr.activity.list.ItemActivity;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.fragment.support.DatePickerFragment;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Is the listener for list query tasks, whose callbacks are empty here, and for date pickers,
 * whose picker ids onDateSet uses to decide which field gets the chosen date.
 */
public class FlockCreateEditActivity extends BaseActivity implements
        ListAdapter.BackgroundListQueryTaskListener, DatePickerFragment.DateDialogListener {
    /**
     * Intent extra key that carries a flock header id, both into this screen and into
     * FlockReductionActivity.
     */
    public static final String FLOCK_HEADER = "Flock_Header";
    /**
     * Request codes for returned results. BIRD_BREED, BIRD_TYPE and FLOCK_REDUCTION_EDIT are
     * matched in onActivityResult, so they must stay distinct from each other.
     */
    private static final int BIRD_BREED = 1;
    public static final int BIRD_TYPE = 2;
    /**
     * Picker ids passed to DatePickerFragment and switched on in onDateSet. They must differ from
     * each other so each date lands in the right field.
     */
    private static final int ACQUIRE_DATE = 9;
    private static final int RETIRE_DATE = 10;
    private static final int FLOCK_DETAIL_ACQUIRE_DATE = 11;
    public static final int FLOCK_REDUCTION_EDIT = 12;
    /**
     * In-memory working copy of the flock's details, keyed "id:transType:acquireDate". For
     * example, a row with id 7 and type Bought gets a key starting "7:Bought:". New entries have a
     * null id, so their key starts "null:". save matches stored rows against these keys.
     */
    private final Map<String, FlockDetail> flockDetailMap = new HashMap<>();
    /**
     * Path segment for this screen's image folders; the flock id, or 0 for an unsaved flock, is
     * appended after it.
     */
    public static final String LOC_IMAGE_TYPE = "/FL/";
    private ItemCategoryDao itemCategoryDao;
    private FlockHeaderDao flockHeaderDao;
    private FlockDetailDao flockDetailDao;
    private ItemDao itemDao;
    /**
     * The header being edited. displayFlock replaces null with an empty FlockHeader, so later code
     * can read getId() on it and treat a null id as a new flock.
     */
    private FlockHeader flock;
    private TextInputEditText flockNameView;
    private TextInputEditText flockSourceView;
    private TextInputEditText flockDescView;
    private TextView flockNumOfBirdsView;
    private TextView flockRetiredDateView;
    private CheckBox flockRetiredView;
    private RelativeLayout flockRetiredLayout;
    private AutoCompleteTextView flockBreedView;
    private AutoCompleteTextView birdTypeView;
    /**
     * Date field of the currently open detail dialog. It is reassigned each time the dialog opens,
     * so a FLOCK_DETAIL_ACQUIRE_DATE result goes to the newest dialog.
     */
    private TextView flockDetailAcquireDateView;

    /**
     * Builds a long-press menu from the same context_menu resource that showMenu uses for table
     * rows, with a "select option" header.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.getMenuInflater();
        menu.setHeaderTitle(R.string.select_option);
        inflater.inflate(R.menu.context_menu, menu);
    }

    /**
     * Binds the views and their click handlers, then fills the form from flock or prepares a blank
     * one. It ends by redrawing the details table. It runs again after a reduction edit returns,
     * so it must tolerate fields and the map already being set.
     */
    private void displayFlock() {
        flockNameView = this.findViewById(R.id.flock_name);
        birdTypeView = this.findViewById(R.id.bird_type);
        flockBreedView = this.findViewById(R.id.flock_breed);
        flockSourceView = this.findViewById(R.id.flock_source);
        flockNumOfBirdsView = this.findViewById(R.id.flock_total_birds);
        flockDescView = this.findViewById(R.id.description);
        flockRetiredView = this.findViewById(R.id.flock_retired);
        flockRetiredDateView = this.findViewById(R.id.retire_date);
        flockRetiredLayout = this.findViewById(R.id.flock_retired_relative_layout);

        findViewById(R.id.btn_bird_type).setOnClickListener(v -> startBirdTypeActivity());
        findViewById(R.id.btn_flock_type).setOnClickListener(v -> startBirdBreedActivity());
        findViewById(R.id.btn_add_flock_detail).setOnClickListener(v -> showAddFlockDetailView());
        findViewById(R.id.flock_retired).setOnClickListener(v -> showHideRetiredDateView());
        findViewById(R.id.retire_date).setOnClickListener(v -> showRetireCalendarView());
        // Opens the image viewer for this flock. An unsaved flock has no id, so entity 0 is
        // passed, and its images gather in folder 0 until save renames that folder.
        findViewById(R.id.attach_image).setOnClickListener(v -> {
            Intent intent = new Intent(FlockCreateEditActivity.this, ImageViewerActivity.class);
            intent.putExtra("image_type", LOC_IMAGE_TYPE);
            intent.putExtra("image_entity", (flock != null && flock.getId() != null) ? flock.getId() : 0L);
            startActivityForResult(ImageViewerActivity.REQUEST_IMAGE, intent);
        });

        // The adapters must be set before the texts below, because setText on an
        // AutoCompleteTextView filters against its adapter.
        loadBirdBreeds(); // Load bird breeds before showing
        loadBirdTypes();

        // Editing an existing flock. Item ids stored on the header are turned back into names, and
        // a missing item shows as an empty field.
        if (flock != null) {
            tvDateView.setText(DateUtils.parseDBToUI(flock.getAcquireDate(), false));
            flockNameView.setText(flock.getFlockName());
            Item bird_type = itemDao.load(flock.getBirdType());
            birdTypeView.setText(bird_type != null ? bird_type.getItemName() : "");
            Item bird_breed = itemDao.load(flock.getFlockBreed());
            flockBreedView.setText(bird_breed != null ? bird_breed.getItemName() : "");
            flockSourceView.setText(flock.getFlockSource());
            // Sets the stored bird count first; displayFlockDetails at the end overwrites it with
            // the sum of the detail rows.
            flockNumOfBirdsView.setText(String.format(Locale.getDefault(), "%1d", flock.getFlockNumOfBirds()));
            flockDescView.setText(flock.getFlockDescription());

            // A retired flock shows its checkbox ticked and its date. Otherwise only the date text
            // is hidden, while the retired layout stays visible so the box can still be ticked.
            if (flock.getFlockRetired()) {
                flockRetiredView.setChecked(true);
                flockRetiredDateView.setText(DateUtils.parseDBToUI(flock.getFlockRetiredDate(), false));
            } else {
                flockRetiredDateView.setVisibility(View.INVISIBLE);
            }
            // Loads the flock's details that are not voided (false or null) and have at least one
            // positive count. Reductions, whose counts are negative, are left out of the map. The
            // descending sort does not carry into the HashMap.
            for (FlockDetail detail : flockDetailDao.queryBuilder().where(FlockDetailDao.Properties.FlockId.eq(flock.getId()))
                    .whereOr(FlockDetailDao.Properties.Voided.eq(false), FlockDetailDao.Properties.Voided.isNull())
                    .whereOr(FlockDetailDao.Properties.ChickNum.gt(0),
                            FlockDetailDao.Properties.HenNum.ge(1),
                            FlockDetailDao.Properties.CockerelNum.gt(0))
                    .orderDesc(FlockDetailDao.Properties.AcquireDate, FlockDetailDao.Properties.Id).list()) {
                // Rows without an id are skipped, because the key relies on the id to tell apart
                // rows of the same type and date.
                if (detail.getId() != null) {
                    flockDetailMap.put(detail.getId() + ":" + detail.getTransType() + ":" + detail.getAcquireDate(), detail);
                }
            }
            // When an image folder already exists for this flock, a helper hint on the notes field
            // tells the user that images can be viewed.
            File baseDirectory = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + flock.getId());
            if (baseDirectory.exists() && baseDirectory.isDirectory()) {
                TextInputLayout notesCommentsLayout = findViewById(R.id.notes_comments_layout);
                notesCommentsLayout.setHelperText(getString(R.string.general_view_image_hint));
            }
        } else {
            // New flock. The retired controls and the delete button are hidden, since there is
            // nothing to retire or delete yet.
            flock = new FlockHeader();
            flock.setId(null);
            flockRetiredLayout.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        }
        displayFlockDetails();
    }

    /**
     * Fills the breed suggestions with the names of the active items in the category keyed
     * "bird_breeds". If that category is missing, the field keeps whatever adapter it had.
     */
    private void loadBirdBreeds() {
        ItemCategory bird_breeds = itemCategoryDao.queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("bird_breeds")).limit(1).unique();
        if (bird_breeds == null) return;

        List<Item> items = itemDao.queryBuilder()
                .where(ItemDao.Properties.CategoryId.eq(bird_breeds.getId()), ItemDao.Properties.IsActive.eq(true))
                .list();

        List<String> itemList = new ArrayList<>();
        for (Item item : items) {
            itemList.add(item.getItemName());
        }

        // A threshold of 1 makes suggestions appear after the first typed character.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemList);
        flockBreedView.clearListSelection();
        flockBreedView.setThreshold(1);
        flockBreedView.setAdapter(adapter);
    }

    /**
     * Same as loadBirdBreeds, but for the category keyed "bird_types" and the bird type field.
     */
    private void loadBirdTypes() {
        ItemCategory bird_types = itemCategoryDao.queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("bird_types")).limit(1).unique();
        if (bird_types == null) return;

        List<Item> items = itemDao.queryBuilder()
                .where(ItemDao.Properties.CategoryId.eq(bird_types.getId()), ItemDao.Properties.IsActive.eq(true))
                .list();

        List<String> itemList = new ArrayList<>();
        for (Item item : items) {
            itemList.add(item.getItemName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemList);
        birdTypeView.clearListSelection();
        birdTypeView.setThreshold(1);
        birdTypeView.setAdapter(adapter);
    }

    /**
     * Rebuilds the whole table from flockDetailMap with one row per entry and a totals footer. The
     * sum of all three totals is written into the bird count field, which save and the retire
     * check read back.
     */
    private void displayFlockDetails() {
        TableLayout tableLayout = findViewById(R.id.free_table);
        TableRow headerRow = findViewById(R.id.header_row);
        // The header row lives inside the table, so it is removed along with the data rows and
        // added back first.
        tableLayout.removeAllViews(); // remove all rows
        tableLayout.addView(headerRow); // replace the header row after removing it above

        int chick_total = 0;
        int hen_total = 0;
        int cockerel_total = 0;

        // Rows appear in the map's iteration order. Each row's click handler captures its own map
        // key, so edits and deletes find the right entry.
        for (Map.Entry<String, FlockDetail> entry : flockDetailMap.entrySet()) {
            FlockDetail info = entry.getValue();
            TableRow dataRow = new TableRow(new ContextThemeWrapper(this, R.style.Row));
            dataRow.addView(getRowTextView(info.getTransType(), R.style.BodyHeaderText));
            dataRow.addView(getRowTextView(Integer.toString(info.getChickNum()), R.style.BodyChildText));
            dataRow.addView(getRowTextView(Integer.toString(info.getHenNum()), R.style.BodyChildText));
            dataRow.addView(getRowTextView(Integer.toString(info.getCockerelNum()), R.style.BodyChildText));
            dataRow.addView(getRowTextView(DateUtils.parseDBToUI(info.getAcquireDate(), true), R.style.BodyChildText));
            dataRow.setOnClickListener(view -> showMenu(view, R.menu.context_menu, entry.getKey()));

            tableLayout.addView(dataRow); // Insert the new data row
            // Counts are summed as stored, so any negative counts in the map lower the totals. For
            // example, rows of 5 hens and −2 hens give a hen total of 3.
            chick_total += info.getChickNum();
            hen_total += info.getHenNum();
            cockerel_total += info.getCockerelNum();
        }

        // The footer has a blank last cell, so it has the same five columns as the data rows.
        TableRow footerRow = new TableRow(new ContextThemeWrapper(this, R.style.FooterRow));
        footerRow.addView(getRowTextView(this.getString(R.string.general_totals), R.style.HeaderCell));
        footerRow.addView(getRowTextView(Integer.toString(chick_total), R.style.FooterChildText));
        footerRow.addView(getRowTextView(Integer.toString(hen_total), R.style.FooterChildText));
        footerRow.addView(getRowTextView(Integer.toString(cockerel_total), R.style.FooterChildText));
        footerRow.addView(getRowTextView("", R.style.FooterChildText));
        tableLayout.addView(footerRow); // Add footer row

        flockNumOfBirdsView.setText(String.format(Locale.getDefault(), "%1d", chick_total + hen_total + cockerel_total));
    }

    /**
     * Creates a table cell whose appearance comes from the style wrapped into its context, not
     * from attributes set afterwards.
     */
    private TextView getRowTextView(String text, int styleId) {
        TextView tv = new TextView(new ContextThemeWrapper(this, styleId));
        tv.setText(text);
        return tv;
    }

    /**
     * Shows the edit/delete popup for one table row. detailMapKey is looked up when an item is
     * tapped, not when the popup is built, so the map's content at that moment is what is used.
     */
    void showMenu(View v, int menu, String detailMapKey) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(menu, popup.getMenu());
        //adding click listener
        popup.setOnMenuItemClickListener(menuItem -> {
            FlockDetail info = flockDetailMap.get(detailMapKey);
            switch (menuItem.getItemId()) {
                case R.id.menu_edit:
                    if (info != null) {
                        // Details whose type contains '*' and that are already stored are edited
                        // in FlockReductionActivity, which gets the flock id and the detail id.
                        // Every other detail is edited in this screen's dialog.
                        if (info.getTransType().contains("*") && info.getId() != null) {
                            Intent intent = new Intent(FlockCreateEditActivity.this, FlockReductionActivity.class);
                            intent.putExtra(FLOCK_HEADER, flock.getId());
                            intent.putExtra("flock_reduction", info.getId());
                            startActivityForResult(FLOCK_REDUCTION_EDIT, intent);
                        } else
                            addOrEditFlockDetail(info);
                    }
                    // Returns true for every item, including unmatched ones, so the tap counts as
                    // handled.
                    return true;
                case R.id.menu_delete:
                    if (info != null)
                        deleteFlockDetail(info);
                    return true;
            }
            return true;
        });
        //displaying the popup
        popup.show();
    }

    /**
     * Takes the Intent first and is routed here by BaseActivity; it passes the arguments on to the
     * standard callback in its usual order.
     */
    @Override
    protected void onActivityResult(Intent data, int requestCode, int resultCode) {
        super.onActivityResult(requestCode, resultCode, data);
        String result;
        switch (requestCode) {
            case BIRD_BREED:
                // The chooser returns the picked item's name. The suggestions are reloaded because
                // the chooser may have added or changed items.
                if (data != null && data.hasExtra("selectedItem")) {
                    result = data.getStringExtra("selectedItem");
                    flockBreedView.setText(result);
                    loadBirdBreeds();
                }
                break;
            case BIRD_TYPE:
                if (data != null && data.hasExtra("selectedItem")) {
                    result = data.getStringExtra("selectedItem");
                    birdTypeView.setText(result);
                    loadBirdTypes();
                }
                break;
            // After a reduction edit the form is rebuilt from storage. Map entries whose keys
            // match the stored rows are overwritten with fresh copies.
            case FLOCK_REDUCTION_EDIT:
                displayFlock();
                break;
        }
    }

    /**
     * Validates the form in a fixed order and stops at the first failure, with a warning and focus
     * on that field. Then it writes the header, reconciles the details with storage, moves the
     * unsaved image folder, and closes with result 1.
     */
    @Override
    protected void save() {
        // Counts the flocks that are not retired. A user for whom isAppUserValid is false can have
        // at most two: with two active flocks, a third new one is stopped here, while edits still
        // pass.
        long flock_count = flockHeaderDao.queryBuilder()
                .where(FlockHeaderDao.Properties.FlockRetired.notEq(true)).count();
        if (!((PoultryManagerApplication) getApplicationContext()).isAppUserValid() && flock.getId() == null && flock_count >= 2L) {
            CustomUtils.subscriptionAlertDialog(this);
            return;
        }

        if (tvDateView.getText() == null || StringUtils.isEmpty(tvDateView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_date)), Toast.LENGTH_SHORT, true).show();
            tvDateView.requestFocus();
        } else if (flockNameView.getText() == null || StringUtils.isEmpty(flockNameView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_name)), Toast.LENGTH_SHORT, true).show();
            flockNameView.requestFocus();
        } else if (StringUtils.isEmpty(flockBreedView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_breed)), Toast.LENGTH_SHORT, true).show();
            flockBreedView.requestFocus();
        } else if (StringUtils.isEmpty(birdTypeView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.header_bird_type)), Toast.LENGTH_SHORT, true).show();
            birdTypeView.requestFocus();
        } else if (flockSourceView.getText() == null || StringUtils.isEmpty(flockSourceView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_source)), Toast.LENGTH_SHORT, true).show();
            flockSourceView.requestFocus();
        } else if ((StringUtils.isEmpty(flockNumOfBirdsView.getText().toString()) || Integer.parseInt(flockNumOfBirdsView.getText().toString()) < 1) && flock.getId() == null) {
            Toasty.warning(this, getString(R.string.error_flock_no_birds), Toast.LENGTH_LONG, true).show();
        } else if (flockDescView.getText() == null || StringUtils.isEmpty(flockDescView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_description, getString(R.string.general_flock)), Toast.LENGTH_SHORT, true).show();
            flockDescView.requestFocus();
        } else {
            // Looks for a flock with the same name. When editing, the flock's own row is excluded,
            // so keeping the name unchanged is not counted as a duplicate.
            List<FlockHeader> existing = flock.getId() == null ? flockHeaderDao.queryBuilder()
                    .where(FlockHeaderDao.Properties.FlockName.eq(flockNameView.getText().toString())).list() : flockHeaderDao.queryBuilder()
                    .where(FlockHeaderDao.Properties.FlockName.eq(flockNameView.getText().toString()))
                    .where(FlockHeaderDao.Properties.Id.notEq(flock.getId())).list();
            if (existing.size() > 0) {
                // There are items with the same name, handle the duplication
                CustomUtils.showCustomAlert(this, getString(R.string.header_flock_management), getString(R.string.error_duplicate_flock), Constants.ACTION_ERROR);
                flockNameView.requestFocus();
            } else {
                // Header fields are set on flock before the item lookups, so a failed lookup
                // returns with flock partly updated in memory but not stored.
                flock.setAcquireDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));
                flock.setFlockName(flockNameView.getText().toString());
                // Resolves the typed bird type to an item id by name only, in any category, and
                // takes the first match. A name with no item clears the field and cancels the
                // save.
                List<Item> item_lst = itemDao.queryBuilder()
                        .where(ItemDao.Properties.ItemName.eq(birdTypeView.getText().toString())).limit(1).list();
                if (item_lst.size() < 1) {
                    Toasty.warning(this, getString(R.string.validate_required, getString(R.string.header_bird_type)), Toast.LENGTH_SHORT, true).show();
                    birdTypeView.setText("");
                    birdTypeView.clearListSelection();
                    return;
                } else {
                    Item item = item_lst.get(0);
                    flock.setBirdType(item.getId());
                }

                // The same name lookup for the breed, which also clears the field and cancels the
                // save on no match.
                item_lst = itemDao.queryBuilder()
                        .where(ItemDao.Properties.ItemName.eq(flockBreedView.getText().toString())).limit(1).list();
                if (item_lst.size() < 1) {
                    Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_breed)), Toast.LENGTH_SHORT, true).show();
                    flockBreedView.setText("");
                    flockBreedView.clearListSelection();
                    return;
                } else {
                    Item item = item_lst.get(0);
                    flock.setFlockBreed(item.getId());
                }
                flock.setFlockSource(flockSourceView.getText().toString());
                // The stored bird count is the table total that displayFlockDetails last wrote
                // into this field.
                flock.setFlockNumOfBirds(Integer.parseInt(flockNumOfBirdsView.getText().toString()));
                flock.setFlockDescription(flockDescView.getText().toString());
                flock.setFlockRetired(flockRetiredView.isChecked());
                // Takes the retired date from its text field, which showHideRetiredDateView
                // empties when the box is unticked.
                flock.setFlockRetiredDate(DateUtils.parseUIToDB(flockRetiredDateView.getText().toString()));

                // The returned row id is used as the flock id for the detail rows below, which a
                // new flock would otherwise lack. A result of -1 shows an error and leaves the
                // screen open.
                long id = flockHeaderDao.insertOrReplace(flock);
                if (id == -1) {
                    CustomUtils.showCustomAlert(this, getString(R.string.header_flock_management), getString(R.string.error_saving, getString(R.string.general_flock)), Constants.ACTION_ERROR);
                } else {
                    // Sync the map back to storage. Each stored, non-voided (false or null) detail
                    // of this flock with a count above zero, as loaded into the form, is looked up
                    // by its map key; a match is rewritten only if it differs, and a stored row
                    // with no map entry is voided rather than deleted. Reductions are left as they
                    // are.
                    for (FlockDetail detail_edit : flockDetailDao.queryBuilder()
                            .where(FlockDetailDao.Properties.FlockId.eq(id))
                            .whereOr(FlockDetailDao.Properties.Voided.eq(false), FlockDetailDao.Properties.Voided.isNull())
                            .whereOr(FlockDetailDao.Properties.ChickNum.gt(0),
                                    FlockDetailDao.Properties.HenNum.ge(1),
                                    FlockDetailDao.Properties.CockerelNum.gt(0)).list()) {
                        // Rebuilds the key the same way displayFlock did, so a row whose stored
                        // type or date still matches its loaded state is found in the map.
                        String key = detail_edit.getId() + ":" + detail_edit.getTransType() + ":" + detail_edit.getAcquireDate();
                        FlockDetail new_info = flockDetailMap.get(key);
                        if (new_info != null) {
                            // Mark record for edit if it was changed else ignore and always remove
                            if (!detail_edit.equals(new_info)) {
                                detail_edit.setTransType(new_info.getTransType());
                                detail_edit.setAcquireDate(new_info.getAcquireDate());
                                detail_edit.setChickNum(new_info.getChickNum());
                                detail_edit.setHenNum(new_info.getHenNum());
                                detail_edit.setCockerelNum(new_info.getCockerelNum());
                                detail_edit.setNotes("Edited");
                                flockDetailDao.insertOrReplace(detail_edit);
                            }
                            // Matched entries are taken out of the map, so the loop below only
                            // handles the details added in this session.
                            flockDetailMap.remove(key);
                        } else {
                            // This record has been removed by the user
                            detail_edit.setNotes("Deleted");
                            detail_edit.setVoided(true);
                            flockDetailDao.insertOrReplace(detail_edit);
                        }
                    }
                    // Whatever is left in the map is new, and each entry is inserted as its own
                    // row.
                    for (Map.Entry<String, FlockDetail> entry : flockDetailMap.entrySet()) {
                        FlockDetail info = entry.getValue();
                        // Details added before the flock had an id carry flock id 0, and are tied
                        // to the new row id here.
                        if (info.getFlockId() == 0) {
                            info.setFlockId(id);
                        }
                        // The id is cleared so that insertOrReplace inserts a fresh row and does
                        // not overwrite an existing one.
                        info.setId(null);
                        info.setVoided(false);
                        flockDetailDao.insertOrReplace(info);
                    }
                    ((PoultryManagerApplication) getApplicationContext()).setTotalBirds();

                    // Rename images file attached for new Flocks rename from '0' to '<FLock>'
                    File directory = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + flock.getId());
                    // The id folder is checked first, so an existing folder for this flock is
                    // never replaced by folder 0. The result of renameTo is not checked.
                    if (!directory.exists()) {
                        File zero_folder = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0);
                        if (zero_folder.exists()) {
                            zero_folder.renameTo(directory);
                        }
                    }

                    // Result 1 tells the caller that the flock was saved; delete uses result 2.
                    setResult(1);
                    finish();
                }
            }
        }
    }

    /**
     * Asks for confirmation before doing anything. On "yes" it removes the header, every stored
     * detail with this flock id, voided or not, and the flock's image folder, then closes with
     * result 2.
     */
    @Override
    protected void delete() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.general_yes),
                (dialog, which) -> {
                    // The delete button is hidden for new flocks, so flock here has a stored id
                    // that the detail query and the folder path can use.
                    flockHeaderDao.delete(flock);
                    for (FlockDetail detail : flockDetailDao.queryBuilder()
                            .where(FlockDetailDao.Properties.FlockId.eq(flock.getId())).list()) {
                        flockDetailDao.delete(detail);
                    }
                    // Delete images file attached for this Flocks also
                    FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + flock.getId()));
                    setResult(2);
                    dialog.dismiss();
                    finish();
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                (dialog, which) -> {
                });
        alertDialog.setTitle(R.string.confirm_action);
        alertDialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.general_flock)));
        alertDialog.show();
    }

    /**
     * Opens the picker for the flock's acquire date. Its ACQUIRE_DATE id makes onDateSet write the
     * result into tvDateView.
     */
    @Override
    protected void showDateView() {
        DatePickerFragment fragment = new DatePickerFragment(ACQUIRE_DATE, new Date(), null);
        fragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Leaves without writing anything; pending edits in the map are simply dropped.
     */
    @Override
    protected void cancel() {
        finish();
    }

    /**
     * Shows the detail dialog, either blank when info is null or filled from info. On save it
     * builds a new FlockDetail and puts it into flockDetailMap. Nothing is stored until the flock
     * itself is saved.
     */
    private void addOrEditFlockDetail(FlockDetail info) {
        AlertDialog alertDialogFloat = new AlertDialog.Builder(this).create();
        View viewFloat = View.inflate(this, R.layout.activity_flock_detail_float, null);
        AutoCompleteTextView type = viewFloat.findViewById(R.id.detail_type);
        TextInputEditText chick = viewFloat.findViewById(R.id.chick_num);
        TextInputEditText hen = viewFloat.findViewById(R.id.hen_num);
        TextInputEditText cockerel = viewFloat.findViewById(R.id.cockerel_num);
        // The dialog layout has its own delete button, which is hidden here because deletion goes
        // through the row popup.
        viewFloat.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        flockDetailAcquireDateView = viewFloat.findViewById(R.id.detail_acquire_date);
        flockDetailAcquireDateView.setOnClickListener(v -> {
            DatePickerFragment fragment = new DatePickerFragment(FLOCK_DETAIL_ACQUIRE_DATE, new Date(), null);
            fragment.show(getSupportFragmentManager(), "datePicker");
        });
        // The four inbound types offered as suggestions. Their order matters only for display, but
        // an edited type must be one of them.
        List<String> itemList = Arrays.asList(
                getString(R.string.general_bought),
                getString(R.string.general_hatched),
                getString(R.string.general_gift_in),
                getString(R.string.general_donation_in));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, itemList);
        // Counts are formatted with pattern "######" under a fixed locale, so no grouping
        // separators are shown and the text parses back with Integer.parseInt.
        if (info != null) {
            DecimalFormat decformat = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
            decformat.applyPattern("######");
            chick.setText(decformat.format(info.getChickNum()));
            hen.setText(decformat.format(info.getHenNum()));
            cockerel.setText(decformat.format(info.getCockerelNum()));
            flockDetailAcquireDateView.setText(DateUtils.parseDBToUI(info.getAcquireDate(), false));
            // A detail whose type is not one of the offered types cannot be edited here. The alert
            // is shown and the method returns before the dialog is shown.
            if (adapter.getPosition(info.getTransType()) == -1) {
                CustomUtils.showCustomAlert(this, getString(R.string.flock_detail), getString(R.string.error_edit_flock_details), Constants.ACTION_ERROR);
                return;
            }
            type.setText(info.getTransType());
        } else {
            // A new detail defaults to today's date, formatted in the same way as stored dates.
            flockDetailAcquireDateView.setText(DateUtils.parseDBToUI(DateUtils.getFormattedDateAsLong(new Date()), false));
        }
        // Suggestions are attached after setText, so filling in an edited type does not drop down
        // the list.
        type.clearListSelection();
        type.setThreshold(1);
        type.setAdapter(adapter);
        // Set save button listener
        viewFloat.findViewById(R.id.btn_save).setOnClickListener(v -> {
            // Each count treats blank or null text as 0. For example, chicks blank, hens "3" and
            // cockerels blank give 0, 3 and 0, a total of 3, which passes the check below.
            int num_chicks = Integer.parseInt(chick.getText() == null || !StringUtils.notIsEmpty(chick.getText().toString()) ? "0" : chick.getText().toString().trim());
            int num_hens = Integer.parseInt(hen.getText() == null || !StringUtils.notIsEmpty(hen.getText().toString()) ? "0" : hen.getText().toString().trim());
            int num_cockerels = Integer.parseInt(cockerel.getText() == null || !StringUtils.notIsEmpty(cockerel.getText().toString()) ? "0" : cockerel.getText().toString().trim());
            if (type.getText() == null || StringUtils.isEmpty(type.getText().toString())) {
                Toasty.warning(getApplication(), getString(R.string.validate_required, getString(R.string.detail_type)), Toast.LENGTH_SHORT, true).show();
                type.requestFocus();
            } else if (num_chicks + num_hens + num_cockerels < 1) {
                Toasty.warning(getApplication(), getString(R.string.error_save_zero), Toast.LENGTH_SHORT, true).show();
                chick.requestFocus();
            } else {
                // An unsaved flock has no id, so 0 is used, and save replaces it with the new row
                // id.
                Long id = flock.getId() == null ? 0 : flock.getId();
                FlockDetail new_info;
                // For example, 4 chicks under a type containing '*' are stored as −4, so the row
                // lowers the totals.
                if (type.getText().toString().contains("*")) {
                    // Types marked with '*' are stored as negative numbers
                    new_info = new FlockDetail(info == null ? null : info.getId(), id,
                        DateUtils.parseUIToDB(flockDetailAcquireDateView.getText().toString()),
                        type.getText().toString(), num_chicks * -1, num_hens * -1, num_cockerels * -1,
                        null, false, 0L, 0L);
                } else {
                    new_info = new FlockDetail(info == null ? null : info.getId(), id,
                        DateUtils.parseUIToDB(flockDetailAcquireDateView.getText().toString()),
                        type.getText().toString(), num_chicks, num_hens, num_cockerels,
                        null, false, 0L, 0L);
                }
                // A new detail has a null id, so a second new detail with the same type and date
                // replaces the first in the map. An edit takes the key of the entry it replaces, so
                // save() still matches the stored row when the type or date changed.
                String key = new_info.getId() + ":" + new_info.getTransType() + ":" + new_info.getAcquireDate();
                for (Map.Entry<String, FlockDetail> entry : flockDetailMap.entrySet())
                    if (entry.getValue() == info) key = entry.getKey();
                // Putting under an existing key replaces that entry in place, so an edit never
                // leaves the old version behind as a second row.
                flockDetailMap.put(key, new_info);
                // The table and bird total are redrawn before the dialog closes.
                displayFlockDetails(); // Display all flock details incl. modified row
                alertDialogFloat.dismiss();
            }
        });
        // Set cancel button listener
        viewFloat.findViewById(R.id.btn_cancel).setOnClickListener(v ->
                alertDialogFloat.dismiss());
        alertDialogFloat.setView(viewFloat);
        alertDialogFloat.setTitle(R.string.flock_details);
        alertDialogFloat.show();
    }

    /**
     * Asks for confirmation, then removes the detail from flockDetailMap and redraws the table.
     */
    private void deleteFlockDetail(FlockDetail info) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.general_yes),
                (dialog, which) -> {
                    // Only the in-memory entry goes, under the key it was put with, which an edit
                    // keeps. The stored row is voided when the flock is saved, and leaving without
                    // saving keeps it.
                    String key = info.getId() + ":" + info.getTransType() + ":" + info.getAcquireDate();
                    for (Map.Entry<String, FlockDetail> entry : flockDetailMap.entrySet())
                        if (entry.getValue() == info) key = entry.getKey();
                    flockDetailMap.remove(key);
                    // The redraw lowers the bird count field right away, which affects the retire
                    // check and what save stores.
                    displayFlockDetails();
                    Toasty.success(getApplicationContext(), getString(R.string.action_result, getString(R.string.flock_detail), getString(R.string.action_deleted)), Toast.LENGTH_SHORT, true).show();
                    dialog.dismiss();
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                (dialog, which) -> {
                });
        alertDialog.setTitle(R.string.confirm_action);
        alertDialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.flock_detail)));
        alertDialog.show();
    }

    /**
     * Opens the picker for the retired date; RETIRE_DATE sends the result to flockRetiredDateView.
     */
    private void showRetireCalendarView() {
        DatePickerFragment fragment = new DatePickerFragment(RETIRE_DATE, new Date(), null);
        fragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Runs when the retired box is tapped, after its checked state has already changed. Ticking
     * succeeds only when the table total is 0 or less, and then today's date is filled in.
     * Unticking clears the date.
     */
    private void showHideRetiredDateView() {
        if (flockRetiredView.isChecked()) {
            // A positive bird count un-ticks the box again and shows an alert, so a flock with
            // birds left cannot be marked retired.
            if (Integer.parseInt(flockNumOfBirdsView.getText().toString()) > 0) {
                CustomUtils.showCustomAlert(this, this.getString(R.string.retire_flock), this.getString(R.string.cant_retire_zero), Constants.ACTION_ERROR);
                flockRetiredView.setChecked(false);
            } else {
                flockRetiredLayout.setVisibility(View.VISIBLE);
                flockRetiredDateView.setText(DateUtils.parseDBToUI(DateUtils.getFormattedDateAsLong(new Date()), false));
            }
        } else {
            flockRetiredDateView.setText("");
        }
    }

    /**
     * Opens the detail dialog with no detail, so it starts blank with today's date.
     */
    private void showAddFlockDetailView() {
        addOrEditFlockDetail(null);
    }

    /**
     * Opens the item list in choose mode for the bird breeds category. The picked name comes back
     * under request code BIRD_BREED. If the category is missing, the list opens without a
     * category.
     */
    private void startBirdBreedActivity() {
        Intent intent = new Intent(this, ItemActivity.class);
        ItemCategory bird_breeds = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao().queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("bird_breeds")).limit(1).unique();
        if (bird_breeds != null) {
            intent.putExtra("categoryId", bird_breeds.getId());
            intent.putExtra("categoryName", bird_breeds.getName());
        }
        // choose_item asks ItemActivity to return a selectedItem extra, which onActivityResult
        // reads.
        intent.putExtra("choose_item", true);
        startActivityForResult(BIRD_BREED, intent);
    }

    /**
     * The same as startBirdBreedActivity, for the bird types category and request code BIRD_TYPE.
     */
    private void startBirdTypeActivity() {
        Intent intent = new Intent(this, ItemActivity.class);
        ItemCategory bird_type = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao().queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("bird_types")).limit(1).unique();
        if (bird_type != null) {
            intent.putExtra("categoryId", bird_type.getId());
            intent.putExtra("categoryName", bird_type.getName());
        }
        intent.putExtra("choose_item", true);
        startActivityForResult(BIRD_TYPE, intent);
    }

    /**
     * The DAOs must be set before displayFlock runs, since it queries items and details straight
     * away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the result handling in BaseActivity before the activity starts; the
        // startActivityForResult calls in this class rely on it.
        registerForActivityResult();
        setContentView(R.layout.activity_flock_create_edit);
        loadCommonButtons();

        flockHeaderDao = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao();
        flockDetailDao = ((PoultryManagerApplication) getApplicationContext()).getFlockDetailDao();
        itemDao = ((PoultryManagerApplication) getApplicationContext()).getItemDao();
        itemCategoryDao = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao();

        // With no extra the id is 0. When load finds no row for the id, flock stays null and
        // displayFlock sets up a new flock.
        long id = getIntent().getLongExtra(FLOCK_HEADER, 0);
        flock = flockHeaderDao.load(id);
        displayFlock();
    }

    @Override
    public void onQueryTaskStarted() {
        // Leave unimplemented
    }

    @Override
    public void onQueryTaskFinish() {
        // Leave unimplemented
    }

    /**
     * Sends a picked date to the field named by the picker id. An empty date string leaves the
     * field as it was, and unknown ids are ignored.
     */
    @Override
    public void onDateSet(int id, String date) {
        switch (id) {
            case ACQUIRE_DATE:
                if (StringUtils.notIsEmpty(date))
                    tvDateView.setText(date);
                break;
            case RETIRE_DATE:
                if (StringUtils.notIsEmpty(date))
                    flockRetiredDateView.setText(date);
                break;
            case FLOCK_DETAIL_ACQUIRE_DATE:
                if (StringUtils.notIsEmpty(date))
                    flockDetailAcquireDateView.setText(date);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // This runs on every exit, including after a save, so folder 0 lasts only until the
        // activity is destroyed; a recreation for a configuration change keeps it.
        super.onDestroy();
        // Remove data folder for 'unsaved' Flocks edits
        if (!isChangingConfigurations()) {
            // Only folder 0 is removed. Folders named after a flock id stay, so images saved with
            // a flock survive closing the screen.
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0));
        }
    }
}
