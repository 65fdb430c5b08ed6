/*
 * Shows one daily feeding record for entry or editing and stores it through the feed transaction
 * DAO. displayFeeding loads the record named by the DAILY_FEED extra, or starts a new one, fills
 * the form, and loads flock and feed type suggestions. save validates the form, turns the flock
 * and feed type names back into ids, writes the record, and moves images taken before the first
 * save from folder id 0 to the record's own id. Feed types can also be picked in ItemActivity,
 * whose answer comes back through onActivityResult.
 */
package org.selnolin.poultrymgr.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseActivity;
import org.selnolin.poultrymgr.activity.custom.ImageViewerActivity;
import org.selnolin.poultrymgr.activity.list.ItemActivity;
import org.selnolin.poultrymgr.database.FeedTrans;
import org.selnolin.poultrymgr.database.FeedTransDao;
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

public class FeedingActivity extends BaseActivity implements DatePickerFragment.DateDialogListener {

    /**
     * Record being edited. It is null only until displayFeeding either loads it or creates a new
     * one, and save and delete both work on it.
     */
    private FeedTrans feedTrans;
    private AutoCompleteTextView tvFeedType;
    /**
     * Request codes. FEED_DATE tags the date picker and FEED_TYPE tags the ItemActivity launch, so
     * onDateSet and onActivityResult can tell their own callbacks apart.
     */
    public final static int FEED_DATE = 1;
    public final static int FEED_TYPE = 2;
    private TextInputEditText vFeedQuantity;
    private AutoCompleteTextView flockView;
    private ItemDao itemDao;
    private ItemCategoryDao itemCategoryDao;
    private TextInputEditText tvComment;
    /**
     * Intent extra that carries the id of the record to edit.
     */
    public final static String DAILY_FEED = "Daily_Feed";

    /**
     * Path segment placed between the images root and the record id to build this record's image
     * folder.
     */
    public static final String LOC_IMAGE_TYPE = "/DF/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // To support image capture and add
        registerForActivityResult();

        setContentView(R.layout.activity_feeding);
        loadCommonButtons();
        itemDao = ((PoultryManagerApplication) getApplicationContext()).getItemDao();
        itemCategoryDao = ((PoultryManagerApplication) getApplicationContext()).getItemCategoryDao();
        displayFeeding();
    }

    private void displayFeeding() {
        // A missing extra gives 0, and the load below is expected to return null for it, which
        // selects the new-record branch.
        long id = getIntent().getLongExtra(DAILY_FEED, 0);
        FeedTransDao feedTransDao = ((PoultryManagerApplication) getApplicationContext()).getFeedTransDao();

        feedTrans = feedTransDao.load(id);

        // Flock preset by the caller, used only to fill the flock field.
        long flockUniqueId = getIntent().getLongExtra("Flock_Header", 0);
        FlockHeaderDao flockHeaderDao = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao();
        FlockHeader flock = flockHeaderDao.load(flockUniqueId);

        flockView = findViewById(R.id.flock_name);
        vFeedQuantity = findViewById(R.id.quantity);
        tvComment = findViewById(R.id.feed_comment);
        tvFeedType = findViewById(R.id.item_type);

        if (flock != null) {
            flockView.setText(flock.getFlockName());
        }

        findViewById(R.id.btn_feed_type).setOnClickListener(v -> startFeedTypeActivity());
        TextInputLayout quantityLayout = findViewById(R.id.quantity_layout);
        quantityLayout.setHint(this.getString(R.string.feed_quantity, CustomUtils.getWeightUnits(this)));
        quantityLayout.setSuffixText(CustomUtils.getWeightUnits(this));

        // Activity call for image viewer (capturing)
        findViewById(R.id.attach_image).setOnClickListener(v -> {
            Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtra("image_type", LOC_IMAGE_TYPE);
            // A record with no id yet uses entity 0, so its images go into a temporary folder that
            // save renames once the real id is known.
            intent.putExtra("image_entity", feedTrans != null && feedTrans.getId() != null ? feedTrans.getId() : 0L);
            startActivityForResult(ImageViewerActivity.REQUEST_IMAGE, intent);
        });

        // New record: no delete button, today's date, and a null id so that insertOrReplace
        // inserts a new row.
        if (feedTrans == null) {
            feedTrans = new FeedTrans();
            btnDelete.setVisibility(View.GONE);
            tvDateView.setText(DateUtils.parseDBToUI(DateUtils.getFormattedDateAsLong(new Date()), false));
            feedTrans.setId(null);
        } else {
            FlockHeader flockHeader = flockHeaderDao.load(feedTrans.getFlock());

            // A flock id of 0, or any id with no matching flock, is shown as the entire farm.
            flockView.setText(flockHeader != null ? flockHeader.getFlockName() : getString(R.string.general_entire_farm));

            tvDateView.setText(DateUtils.parseDBToUI(feedTrans.getFeedingDate(), false));

            Item item = itemDao.load(feedTrans.getFeedType());

            tvFeedType.setText(item != null ? item.getItemName() : "");

            // The number pattern always shows two decimals with grouping, so 1234.5 appears as
            // "1,234.50". save removes the commas again before parsing.
            DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
            df.applyPattern("###,###.00");
            vFeedQuantity.setText(df.format(feedTrans.getFeedQuantity()));

            tvComment.setText(feedTrans.getFeedComment());

            // Display view image
            File imagesDir = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + feedTrans.getId());
            if (imagesDir.exists() && imagesDir.isDirectory()) {
                TextInputLayout layout = findViewById(R.id.notes_comments_layout);
                layout.setHelperText(getString(R.string.general_view_image_hint));
            }
        }

        loadFlocks();
        loadFeedTypes();
    }

    @Override
    protected void showDateView() {
        // The picker always opens on today's date, not on the date already in the field.
        DatePickerFragment dialog = new DatePickerFragment(FEED_DATE, new Date(), null);
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * The first suggestion is always the entire-farm label, followed by the names of flocks that
     * are not retired. save maps the label back to flock id 0.
     */
    private void loadFlocks() {
        FlockHeaderDao flockHeaderDao = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao();
        List<FlockHeader> flocks = flockHeaderDao.queryBuilder()
                .where(FlockHeaderDao.Properties.FlockRetired.notEq(true))
                .list();

        List<String> entries = new ArrayList<>();

        entries.add(FeedingActivity.this.getString(R.string.general_entire_farm));

        for (FlockHeader flock : flocks) {
            entries.add(flock.getFlockName());
        }

        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        flockView.clearListSelection();
        // Suggestions show after one typed character.
        flockView.setThreshold(1);
        flockView.setAdapter(mAdapter);
    }

    /**
     * Feed types are the active items in the category whose key is "feeds". If no such category
     * exists, the method returns and the field keeps any adapter it already had.
     */
    private void loadFeedTypes() {
        ItemCategory feedItemCategory = itemCategoryDao.queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("feeds"))
                .limit(1)
                .unique();

        if (feedItemCategory == null) {
            return;
        }

        List<Item> feedTypes = itemDao.queryBuilder()
                .where(ItemDao.Properties.CategoryId.eq(feedItemCategory.getId()), ItemDao.Properties.IsActive.eq(true))
                .list();

        List<String> entries = new ArrayList<>();
        for (Item item : feedTypes) {
            entries.add(item.getItemName());
        }

        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        tvFeedType.clearListSelection();
        tvFeedType.setThreshold(1);
        tvFeedType.setAdapter(mAdapter);
    }

    @Override
    protected void cancel() {
        finish();
    }

    @Override
    protected void delete() {
        // After the user confirms, the row and its image folder are deleted and the screen closes.
        // Declining just dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes), (dialogInterface, which) -> {
            FeedTransDao dao = ((PoultryManagerApplication) getApplicationContext()).getFeedTransDao();
            dao.delete(feedTrans);

            // Delete feeding record images
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + feedTrans.getId()));

            Toasty.success(this, getString(R.string.action_result, getString(R.string.header_feeding), getString(R.string.action_deleted)),
                    Toasty.LENGTH_SHORT, true).show();
            dialogInterface.dismiss();
            finish();
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        dialog.setTitle(R.string.confirm_action);
        dialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.general_feeding_record)));
        dialog.show();
    }

    @Override
    protected void save() {
        // Checks run in order: date, flock, feed type, quantity. The first failure shows a
        // warning, moves focus to that field and stops the save.
        if (tvDateView.getText() == null || StringUtils.isEmpty(tvDateView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_date)),
                    Toasty.LENGTH_SHORT , true).show();
            tvDateView.requestFocus();
            return;
        }

        if (StringUtils.isEmpty(flockView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_flock)),
                    Toasty.LENGTH_SHORT , true).show();
            flockView.requestFocus();
            return;
        }

        if (tvFeedType.getText() == null || StringUtils.isEmpty(tvFeedType.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.header_feed_type)),
                    Toasty.LENGTH_SHORT , true).show();
            tvFeedType.requestFocus();
            return;
        }

        if (vFeedQuantity.getText() == null || StringUtils.isEmpty(vFeedQuantity.getText().toString())
                || CustomUtils.isNotValidNumberDecimal(vFeedQuantity)) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_quantity)),
                    Toasty.LENGTH_SHORT , true).show();
            vFeedQuantity.requestFocus();
            return;
        }

        FeedTransDao dao = ((PoultryManagerApplication) getApplicationContext()).getFeedTransDao();

        // Flocks are matched by their displayed name. The entire-farm label, or a name that
        // matches no flock, is stored as flock 0.
        if (StringUtils.equals(flockView.getText().toString(), this.getString(R.string.general_entire_farm))) {
            feedTrans.setFlock(0L);
        } else {
            FlockHeader flock = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().queryBuilder()
                    .where(FlockHeaderDao.Properties.FlockName.eq(flockView.getText().toString()))
                    .limit(1)
                    .unique();
            feedTrans.setFlock(flock != null ? flock.getId() : 0L);
        }

        feedTrans.setFeedingDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));

        // Feed type is also matched by name, taking the first match. Free text that matches no
        // item stores feed type 0.
        Item item = itemDao.queryBuilder()
                .where(ItemDao.Properties.ItemName.eq(tvFeedType.getText().toString()))
                .limit(1)
                .unique();

        feedTrans.setFeedType(item != null ? item.getId() : 0);

        // Grouping commas are removed so that an edited value such as "1,234.50" parses as 1234.5.
        feedTrans.setFeedQuantity(Double.parseDouble(vFeedQuantity.getText().toString().replaceAll(",", "")));

        // The comment is set only when the field has text.
        if (tvComment.getText() != null && StringUtils.notIsEmpty(tvComment.getText().toString())) {
            feedTrans.setFeedComment(tvComment.getText().toString());
        }

        // Insert or replace feed transaction
        long result = dao.insertOrReplace(feedTrans);

        if (result == -1) {
            CustomUtils.showCustomAlert(this, getString(R.string.daily_feeding),
                    getString(R.string.error_saving, getString(R.string.general_feeding_record)), Constants.ACTION_ERROR);
        } else {
            // Rename file created for new records
            File newFile = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + feedTrans.getId());
            if (!newFile.exists()) {
                File tempFile = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0);
                if (tempFile.exists()) {
                    tempFile.renameTo(newFile);
                }
            }
            Toasty.success(this, getString(R.string.action_result, getString(R.string.header_feeding), getString(R.string.action_saved)),
                    Toasty.LENGTH_SHORT, true).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(Intent data, int requestCode, int resultCode) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code is accepted as long as the chosen item's name comes back. The list is
        // reloaded so that an item just created in ItemActivity is offered.
        if (requestCode == FEED_TYPE && data != null && data.hasExtra("selectedItem")) {
            String itemSelected = data.getStringExtra("selectedItem");
            tvFeedType.setText(itemSelected);
            loadFeedTypes();
        }
    }

    /**
     * Opens ItemActivity in choose mode, limited to the feeds category when that category exists.
     * The result arrives under FEED_TYPE.
     */
    private void startFeedTypeActivity() {
        Intent intent = new Intent(this, ItemActivity.class);

        ItemCategory category = itemCategoryDao.queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("feeds"))
                .limit(1)
                .unique();

        if (category != null) {
            intent.putExtra("categoryId", category.getId());
            intent.putExtra("categoryName", category.getName());
        }
        intent.putExtra("choose_item", true);
        startActivityForResult(FEED_TYPE, intent);
    }

    @Override
    public void onDateSet(int id, String date) {
        // Ignores callbacks from other pickers and empty dates.
        if (id == FEED_DATE && StringUtils.notIsEmpty(date)) {
            tvDateView.setText(date);
        }
    }

    /**
     * Deletes the temporary folder 0, so images left by an unsaved new record are removed.
     * Recreation after a configuration change keeps them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remove temp dir, unless the screen is only recreated for a configuration change
        if (!isChangingConfigurations()) {
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0));
        }
    }

}
