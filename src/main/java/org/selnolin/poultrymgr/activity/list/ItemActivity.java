/*
 * Lists items in a RecyclerView through ItemAdapter and lets the user add, edit or delete them in
 * dialogs. The list shows one category, or all categories when the category id is 0. The category
 * comes from the launching intent and can be changed from the filter menu, which lists every
 * stored category by name. The adapter reports row taps through ItemsAdapterCallback, and
 * onQueryTaskFinish runs when each reload ends, hiding the progress bar and setting the title. The
 * itemToEdit field is shared state: it must be set, or cleared for a new item, before
 * createEditItem runs, because the dialog reads it for its fields and title.
 */
package org.selnolin.poultrymgr.activity.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.activity.custom.CustomRecyclerView;
import org.selnolin.poultrymgr.adapter.RecyclerAdapter;
import org.selnolin.poultrymgr.adapter.support.ItemAdapter;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.FeedTransDao;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.database.MedicationDao;
import org.selnolin.poultrymgr.database.SaleDao;
import org.selnolin.poultrymgr.database.VaccinationDao;
import org.selnolin.poultrymgr.interfaces.ItemsAdapterCallback;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class ItemActivity extends BaseNoButtonsActivity implements RecyclerAdapter.BackgroundQueryTaskListener, ItemsAdapterCallback {

  /**
   * Result code passed to setResult when a chosen item is returned to the caller.
   */
  public static final int ITEM = 999;
  /**
   * Boolean intent extra. When it is true, tapping a row returns that item's name to the caller
   * and closes this screen.
   */
  public static final String CHOOSE_ITEM = "choose_item";
  private static final String TAG = "ItemActivity";
  /**
   * 0 stands for all categories. Any other value is a category id that the adapter filters by.
   */
  protected long categoryId;
  private String categoryName;
  private ItemDao itemDao;
  private ProgressBar progressBar;
  private ItemAdapter itemAdapter;
  /**
   * Item loaded for editing, or null when the dialog should add a new item.
   */
  private Item itemToEdit;
  /**
   * Copy of the CHOOSE_ITEM extra, read by onItemClicked.
   */
  private boolean hasFeedback;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hasFeedback = this.getIntent().getBooleanExtra(CHOOSE_ITEM, false);
    categoryId = this.getIntent().getLongExtra("categoryId", 0);
    int itemType = this.getIntent().getIntExtra("itemType", 0);
    // With no category id the title shows the "all" label, so the categoryName extra is read only
    // for a real category.
    categoryName = categoryId == 0 ? getString(R.string.general_all) : this.getIntent().getStringExtra("categoryName");
    setContentView(R.layout.activity_item_entry);

    itemDao = ((PoultryManagerApplication) getApplicationContext()).getItemDao();

    progressBar = findViewById(R.id.progress_bar);

    CustomRecyclerView recyclerView = findViewById(R.id.rv_main_holder);
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

    // The adapter starts filtered by the intent's category id. reloadData fills it, and
    // onQueryTaskFinish runs when that load ends.
    itemAdapter = new ItemAdapter(this, itemType, categoryId);
    itemAdapter.setBackgroundListQueryTaskListener(this);
    itemAdapter.setCallback(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(itemAdapter);
    itemAdapter.reloadData();

    recyclerView.setNoDataLayout(findViewById(R.id.no_data_layout),
        getString(R.string.no_items_available, getString(R.string.header_items)),
        getString(R.string.no_items_available_tip, getString(R.string.header_items)));
    ExtendedFloatingActionButton fab = findViewById(R.id.fab_add_item);
    // Clearing itemToEdit first puts the dialog in add mode, even if an earlier edit left an item
    // in the field.
    fab.setOnClickListener(view -> {
      itemToEdit = null;
      createEditItem();
    });


  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.filter, menu);
    ItemCategoryDao categoryDao = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao();

    // The "all" entry gets menu id 0, the same value onCreate treats as no category, so picking it
    // clears the filter.
    menu.findItem(R.id.action_filter).getSubMenu().add(0, 0, 0, getString(R.string.general_all));
    for (ItemCategory category : categoryDao.queryBuilder().orderAsc(ItemCategoryDao.Properties.Name).list()) {
      // Each category uses its database id as its menu id. intValue narrows the long id to the int
      // that menu ids take.
      menu.findItem(R.id.action_filter).getSubMenu().add(0, category.getId().intValue(), 0, category.getName());
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only submenu entries change the filter. The filter parent is skipped by its title, and the
    // entries added in onCreateOptionsMenu all have order 0, which passes the order check. The
    // chosen entry's id becomes the category id, so picking "all" again sets it to 0.
    if (StringUtils.notEquals((String) item.getTitle(), getString(R.string.general_filter)) && item.getOrder() < 400) {
      categoryId = item.getItemId();
      categoryName = (String) item.getTitle();
      itemAdapter.changeCategoryId(categoryId);
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onQueryTaskStarted() {
  }

  @Override
  public void onItemClicked(long id) {
    // Outside chooser mode a row tap has no effect here. The result carries the item name, not its
    // id, under the "selectedItem" key.
    if (hasFeedback) {
      Item item = itemDao.load(id);
      Intent intent = new Intent();
      intent.putExtra("selectedItem", item.getItemName());
      setResult(ITEM, intent);
      finish();
    }
  }

  @Override
  public void onFavoriteItemClicked(long id) {
  }

  @Override
  public void onEditItemClicked(long id) {
    // Loaded before the dialog opens so the dialog can prefill its fields and show the edit title.
    itemToEdit = itemDao.load(id);

    createEditItem();
  }

  @Override
  public void onDeleteItemClicked(long id) {
    deleteItem(id);
  }

  @Override
  public void onQueryTaskFinish() {
    progressBar.setVisibility(View.GONE);
    if (getSupportActionBar() != null) {
      // For example, with the "all" category the title reads like "Items (All)". For a chosen
      // category it is just that category's name.
      getSupportActionBar().setTitle(StringUtils.equals(categoryName, getString(R.string.general_all)) ?
          String.format("%s (%s)", getString(R.string.header_items), categoryName) : categoryName);
    }
  }

  private void createEditItem() {
    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    View alertCustomdialog = View.inflate(ItemActivity.this, R.layout.add_item_category_dialog, null);
    // The shared dialog layout has a delete button that this dialog hides. Items are deleted
    // through the row's delete action instead.
    alertCustomdialog.findViewById(R.id.btn_delete).setVisibility(View.GONE);

    final TextInputEditText etItemName = alertCustomdialog.findViewById(R.id.item_category_name);

    final AutoCompleteTextView etItemCategory = alertCustomdialog.findViewById(R.id.item_category);
    SwitchMaterial isDisabled = alertCustomdialog.findViewById(R.id.is_disabled);
    SwitchMaterial isSale = alertCustomdialog.findViewById(R.id.is_sale);
    SwitchMaterial isExpense = alertCustomdialog.findViewById(R.id.is_expense);

    ItemCategoryDao itemCategoryDao = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao();

    if (itemToEdit != null) {
      etItemName.setText(itemToEdit.getItemName());
      ItemCategory itemCategory = itemCategoryDao.load(itemToEdit.getCategoryId());
      // An item whose category row no longer loads shows an empty category field, which Save then
      // refuses.
      etItemCategory.setText(itemCategory != null ? itemCategory.getName() : "");
      isDisabled.setChecked(!itemToEdit.isActive());
      isSale.setChecked(itemToEdit.isSale());
      isExpense.setChecked(itemToEdit.isExpense());
    } else {
      // Opened for a category, not for "All", a new item starts in that category.
      if (categoryId != 0 && StringUtils.notIsEmpty(categoryName)) {
        etItemCategory.setText(categoryName);
      }
    }

    List<ItemCategory> itemCategories = itemCategoryDao.queryBuilder().orderAsc(ItemCategoryDao.Properties.Name).list();

    List<String> itemStringCategories = new ArrayList<>();

    for (ItemCategory category : itemCategories) {
      itemStringCategories.add(category.getName());
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemStringCategories);

    etItemCategory.clearListSelection();
    // A threshold of 1 makes category suggestions appear after the first typed character.
    etItemCategory.setThreshold(1);
    etItemCategory.setAdapter(adapter);


    final Button btnSave = alertCustomdialog.findViewById(R.id.btn_save);
    btnSave.setOnClickListener((View view) -> {
      // Checks run in order: the name is present, the category text is present, the name is not a
      // duplicate, and the category text matches a stored category. Each failure shows a warning
      // and leaves the dialog open.
      if (etItemName.getText() != null && !StringUtils.isEmpty(etItemName.getText().toString())) {
        if (etItemCategory.getText() != null && !StringUtils.isEmpty(etItemCategory.getText().toString())) {
          // Names are compared exactly, so a name that differs only in case or spacing does not
          // count as a duplicate.
          QueryBuilder<Item> queryBuilder = itemDao.queryBuilder()
              .where(ItemDao.Properties.ItemName.eq(etItemName.getText().toString()));
          Long itemId = null;
          if (itemToEdit != null) {
            // When editing, the item's own row is excluded, so saving it under its unchanged name
            // is not reported as a duplicate.
            queryBuilder.where(ItemDao.Properties.Id.notEq(itemToEdit.getId()));
            itemId = itemToEdit.getId();
          }

          // The duplicate found, if any, is kept apart from itemToEdit. It is null only if the name
          // is free.
          Item duplicate = queryBuilder.limit(1).unique();

          if (duplicate == null) {
            ItemCategory itemCategory = itemCategoryDao.queryBuilder()
                .where(ItemCategoryDao.Properties.Name.eq(etItemCategory.getText().toString()))
                .limit(1).unique();
            // A typed name that matches no category is refused like a missing one.
            if (itemCategory == null) {
              Toasty.warning(getApplication(), getString(R.string.validate_required,
                  getString(R.string.header_category)), Toast.LENGTH_SHORT, true).show();
              etItemCategory.requestFocus();
              return;
            }

            // itemId is null when adding and is the edited item's id when editing, so
            // insertOrReplace overwrites the same row instead of adding a second one. The disabled
            // switch is inverted to give the active flag.
            itemToEdit = new Item(itemId, etItemName.getText().toString(),
                itemCategory.getId(), isSale.isChecked(), isExpense.isChecked(), !isDisabled.isChecked());

            itemDao.insertOrReplace(itemToEdit);
            Toasty.success(getApplication(), getString(R.string.action_result,
                getString(R.string.header_item), getString(R.string.action_saved)), Toast.LENGTH_SHORT,
                true).show();
            itemAdapter.reloadData();
            alertDialog.dismiss();
          } else {
            if (itemId != null) {
              // Reloads the edited item from the store so that itemToEdit stays set. A retried
              // Save is then still treated as an edit and still excludes the item's own row.
              itemToEdit = itemDao.load(itemId);
            }
            Toasty.warning(getApplication(), getString(R.string.duplicate_item,
                getString(R.string.header_item)), Toast.LENGTH_SHORT, true).show();
          }
        } else {
          Toasty.warning(getApplication(), getString(R.string.validate_required,
              getString(R.string.header_category)), Toast.LENGTH_SHORT, true).show();
          etItemCategory.requestFocus();
        }
      } else {
        Toasty.warning(getApplication(), getString(R.string.validate_required,
            getString(R.string.general_name)), Toast.LENGTH_SHORT, true).show();
        etItemName.requestFocus();
      }
    });

    final Button btnCancel = alertCustomdialog.findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener((View view) -> alertDialog.dismiss());

    alertDialog.setView(alertCustomdialog);
    alertDialog.setTitle(String.format(Locale.getDefault(), "%s %s",
        getString((itemToEdit == null) ? R.string.add : R.string.edit),
        getString(R.string.header_item)));

    alertDialog.setCanceledOnTouchOutside(false);

    alertDialog.show();
  }

  private void deleteItem(final long itemId) {
    // An item can be deleted only if no record refers to it. Each later count runs only while the
    // total is still 0, so the checks stop at the first table that uses the item. Expenses and
    // sales are matched on both their item and payment method columns, and flocks on both bird
    // type and breed.
    long recordCount = ((PoultryManagerApplication) getApplicationContext()).getExpenseDao().queryBuilder()
        .whereOr(ExpenseDao.Properties.ExpItem.eq(itemId), ExpenseDao.Properties.PaymentMethod.eq(itemId))
        .count();

    if (recordCount == 0) {
      recordCount = ((PoultryManagerApplication) getApplicationContext()).getSaleDao().queryBuilder()
          .whereOr(SaleDao.Properties.SaleItem.eq(itemId), SaleDao.Properties.PaymentMethod.eq(itemId))
          .count();
    }
    if (recordCount == 0) {
      recordCount = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().queryBuilder()
          .whereOr(FlockHeaderDao.Properties.BirdType.eq(itemId), FlockHeaderDao.Properties.FlockBreed.eq(itemId))
          .count();
    }
    if (recordCount == 0) {
      recordCount = ((PoultryManagerApplication) getApplicationContext()).getFeedTransDao().queryBuilder()
              .where(FeedTransDao.Properties.FeedType.eq(itemId))
              .count();
    }
    if (recordCount == 0) {
      recordCount = ((PoultryManagerApplication) getApplicationContext()).getMedicationDao().queryBuilder()
              .where(MedicationDao.Properties.Medication.eq(itemId))
              .count();
    }

    if (recordCount == 0) {
      recordCount = ((PoultryManagerApplication) getApplicationContext()).getVaccinationDao().queryBuilder()
              .where(VaccinationDao.Properties.Vaccine.eq(itemId))
              .count();
    }

    // Loaded after the usage checks. Its name appears in the refusal alert and in the success
    // toast.
    final Item item = itemDao.load(itemId);

    if (recordCount > 0) {
      CustomUtils.showCustomAlert(this, getString(R.string.delete_item),
          getString(R.string.cant_delete_item_in_use, item.getItemName()), Constants.ACTION_ERROR);
    } else {
      final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      // The item is deleted only after the user confirms. The lambda uses the item loaded above,
      // and if that was null it shows an error alert instead.
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes), (dialog, which) -> {
        if (item != null) {
          itemDao.delete(item);

          Toasty.success(ItemActivity.this, getString(R.string.action_result,
              item.getItemName(), getString(R.string.action_deleted)), Toast.LENGTH_LONG, true).show();

          itemAdapter.reloadData();
        } else {
          Log.d(TAG, "Error deleting Item");
          CustomUtils.showCustomAlert(this, getString(R.string.header_item),
              getString(R.string.error_delete_item), Constants.ACTION_ERROR);
        }
        dialog.dismiss();
      });

      // A null listener makes "no" simply close the dialog.
      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
          (DialogInterface.OnClickListener) null);

      alertDialog.setTitle(R.string.confirm_action);
      alertDialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.header_item)));

      alertDialog.show();
    }
  }
}
