/*
 * Lists item categories and lets the user add, rename, favorite or delete them; tapping a category
 * opens ItemActivity filtered to it. ItemCategoryAdapter feeds the list and reports row actions
 * through ItemsAdapterCallback. Every change to the store is followed by reloadData, and so is the
 * return from ItemActivity. Each time a reload ends, the shared list of default category keys is
 * filled, and deleteCategory checks that list. The itemCategory field is shared: onEditItemClicked
 * loads it, and createEditCategory reads its name and then reuses the field for the duplicate
 * search and the saved row.
 */
package org.selnolin.poultrymgr.activity.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.activity.custom.CustomRecyclerView;
import org.selnolin.poultrymgr.adapter.RecyclerAdapter;
import org.selnolin.poultrymgr.adapter.support.ItemCategoryAdapter;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.interfaces.ItemsAdapterCallback;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

public class ItemCategoryActivity extends BaseNoButtonsActivity implements RecyclerAdapter.BackgroundQueryTaskListener, ItemsAdapterCallback {

  private static final String TAG = "ItemCategoryActivity";

  private ItemCategoryDao itemCategoryDao;
  private ProgressBar progressBar;
  private ItemCategoryAdapter itemCategoryAdapter;
  /**
   * Category being edited. onEditItemClicked sets it, and the save handler overwrites it.
   */
  private ItemCategory itemCategory;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    registerForActivityResult();
    setContentView(R.layout.activity_item_entry);

    itemCategoryDao = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao();

    progressBar = findViewById(R.id.progress_bar);

    CustomRecyclerView recyclerView = findViewById(R.id.rv_main_holder);
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

    itemCategoryAdapter = new ItemCategoryAdapter(this);
    itemCategoryAdapter.setBackgroundListQueryTaskListener(this);
    itemCategoryAdapter.setCallback(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(itemCategoryAdapter);
    itemCategoryAdapter.reloadData();

    recyclerView.setNoDataLayout(findViewById(R.id.no_data_layout),
        getString(R.string.no_items_available, getString(R.string.header_item_categories)),
        getString(R.string.no_items_available_tip, getString(R.string.header_item_categories)));

    ExtendedFloatingActionButton fab = findViewById(R.id.fab_add_item);
    // New categories start as not favorite.
    fab.setOnClickListener(view -> createEditCategory(null, false));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means this screen shows no options menu.
    return false;
  }

  @Override
  public void onQueryTaskStarted() {
  }

  @Override
  public void onItemClicked(long id) {
    // If the id no longer loads, no extras are added, and ItemActivity then uses category id 0 and
    // lists all items.
    Intent intent = new Intent(this, ItemActivity.class);
    ItemCategory category = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao().load(id);
    if (category != null) {
      intent.putExtra("categoryId", category.getId());
      intent.putExtra("categoryName", category.getName());
    }

    startActivityForResult(0, intent);
  }

  @Override
  protected void onActivityResult(Intent data, int requestCode, int resultCode) {
    super.onActivityResult(requestCode, resultCode, data);
    // Reloads the list whatever the result, so changes made in the opened screen show up here.
    itemCategoryAdapter.reloadData();
  }

  @Override
  public void onFavoriteItemClicked(long id) {
    ItemCategory category = itemCategoryDao.load(id);

    // Toggles the flag and writes the whole row back, then reloads so the row shows its new state.
    category.setIsFavorite(!category.isFavorite());

    itemCategoryDao.insertOrReplace(category);
    itemCategoryAdapter.reloadData();
  }

  @Override
  public void onEditItemClicked(long id) {
    itemCategory = itemCategoryDao.load(id);

    // The favorite flag is passed on so an edit keeps it. The dialog reads the name from the
    // itemCategory field set just above.
    createEditCategory(id, itemCategory.isFavorite());
  }

  @Override
  public void onDeleteItemClicked(long id) {
    deleteCategory(id);
  }

  @Override
  public void onQueryTaskFinish() {
    progressBar.setVisibility(View.GONE);

    // deleteCategory reads this list to protect default categories, and it skips that check while
    // the list is null.
    CustomUtils.defaultItemCategoryList = Constants.getDefaultCategoriesKeys();
  }

  // Create or Edit Category
  private void createEditCategory(Long id, boolean isFavorite) {
    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

    View alertCustomdialog = View.inflate(this, R.layout.add_item_category_dialog, null);
    alertCustomdialog.findViewById(R.id.btn_delete).setVisibility(View.GONE);
    // Categories have only a name, so the item-specific switches and the category chooser are
    // hidden.
    alertCustomdialog.findViewById(R.id.is_salable_layout).setVisibility(View.GONE);
    alertCustomdialog.findViewById(R.id.is_expense_layout).setVisibility(View.GONE);
    alertCustomdialog.findViewById(R.id.is_disabled_layout).setVisibility(View.GONE);
    alertCustomdialog.findViewById(R.id.choose_category_layout).setVisibility(View.GONE);

    final TextInputEditText etItemCategoryName = alertCustomdialog.findViewById(R.id.item_category_name);

    if (id != null) {
      etItemCategoryName.setText(itemCategory.getName());
    } else {
      // Add mode starts with no category being edited.
      itemCategory = null;
    }

    final Button btnSave = alertCustomdialog.findViewById(R.id.btn_save);
    btnSave.setOnClickListener((View view) -> {
      if (etItemCategoryName.getText() != null && !StringUtils.isEmpty(etItemCategoryName.getText().toString())) {
        // The key is the name in lower case with spaces turned into underscores. For example, "Day
        // Old Chicks" becomes "day_old_chicks". Duplicates are judged on this key, so "day old
        // chicks" counts as the same category.
        String category = etItemCategoryName.getText().toString().toLowerCase().replace(" ", "_");

        QueryBuilder<ItemCategory> queryBuilder = itemCategoryDao.queryBuilder()
            .where(ItemCategoryDao.Properties.Key.eq(category));
        if (id != null) {
          // When renaming, the category's own row is excluded from the duplicate search.
          queryBuilder.where(ItemCategoryDao.Properties.Id.notEq(id));
        }

        itemCategory = queryBuilder.limit(1).unique();

        if (itemCategory == null) {

          // With a null id a new row is added. With the edited id, insertOrReplace overwrites that
          // row, so the key and display name change together.
          itemCategory = new ItemCategory(id, category, etItemCategoryName.getText().toString(),
              isFavorite);

          itemCategoryDao.insertOrReplace(itemCategory);
          Toasty.success(getApplication(), getString(R.string.action_result,
              getString(R.string.header_category), getString(R.string.action_saved)), Toast.LENGTH_SHORT, true).show();
          itemCategoryAdapter.reloadData();
          alertDialog.dismiss();
        } else {
          Toasty.warning(getApplication(), getString(R.string.duplicate_item,
              getString(R.string.header_category)), Toast.LENGTH_SHORT, true).show();
        }
      } else {
        Toasty.warning(getApplication(), getString(R.string.validate_required,
            getString(R.string.general_name)), Toast.LENGTH_SHORT, true).show();
        etItemCategoryName.requestFocus();
      }
    });

    final Button btnCancel = alertCustomdialog.findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener((View view) -> alertDialog.dismiss());

    alertDialog.setView(alertCustomdialog);
    alertDialog.setTitle(String.format(Locale.getDefault(), "%s %s", getString((id == null) ? R.string.add : R.string.edit),
        getString(R.string.header_category)));
    alertDialog.show();
  }

  private void deleteCategory(final long categoryId) {
    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes), (dialog, which) -> {

      // Reloaded when the user confirms, so the checks below use the current row.
      ItemCategory itemCategory = itemCategoryDao.load(categoryId);
      if (itemCategory == null) {
        Log.d(TAG, "Error deleting Item Category");
        CustomUtils.showCustomAlert(this, getString(R.string.header_item_category),
            getString(R.string.error_delete_category), Constants.ACTION_ERROR);
        return;
      } else if (CustomUtils.defaultItemCategoryList != null && CustomUtils.defaultItemCategoryList.contains(itemCategory.getKey())) {
        CustomUtils.showCustomAlert(this, getString(R.string.header_item_category),
            getString(R.string.error_delete_default_category), Constants.ACTION_ERROR);
      } else {
        long recordCount = ((PoultryManagerApplication) getApplicationContext()).getItemDao().queryBuilder()
            .where(ItemDao.Properties.CategoryId.eq(itemCategory.getId()))
            .count();
        if (recordCount > 0) {
          CustomUtils.showCustomAlert(this, getString(R.string.header_item_category),
              getString(R.string.error_delete_non_empty_category), Constants.ACTION_ERROR);
        } else {
          itemCategoryDao.delete(itemCategory);

          Toasty.success(this, getString(R.string.action_result,
              itemCategory.getName(), getString(R.string.action_deleted)), Toast.LENGTH_LONG, true).show();

          itemCategoryAdapter.reloadData();
        }
      }
      dialog.dismiss();
    });

    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);

    alertDialog.setTitle(R.string.confirm_action);
    alertDialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.header_category)));

    alertDialog.show();
  }
}
