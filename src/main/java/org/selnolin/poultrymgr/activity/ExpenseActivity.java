/*
 * Runs the form for creating or editing one expense and the records that follow from it. onCreate
 * loads the expense named by the intent extra and the optional preselected flock, attaches the
 * text watchers, and calls displayExpense to fill the fields or set defaults for a new record.
 * save checks every field, turns the typed item, vendor and payment method names back into ids,
 * and writes the expense. It then writes a credit row for the total, and either a bought egg
 * collection, a flock detail that adds birds to a flock, or removes such linked rows. Images live
 * in a directory named after the expense id, and an unsaved expense uses "0"; save renames that
 * directory and onDestroy deletes what is left in it.
 */
package org.selnolin.poultrymgr.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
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
import java.util.List;
import java.util.Locale;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseActivity;
import org.selnolin.poultrymgr.activity.custom.ImageViewerActivity;
import org.selnolin.poultrymgr.activity.list.ItemActivity;
import org.selnolin.poultrymgr.activity.list.PartyActivity;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.EggCollectionDao;
import org.selnolin.poultrymgr.database.Expense;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockDetailDao;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemCategoryDao;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.database.Party;
import org.selnolin.poultrymgr.database.PartyDao;
import org.selnolin.poultrymgr.database.TransObl;
import org.selnolin.poultrymgr.database.TransOblDao;
import org.selnolin.poultrymgr.fragment.support.DatePickerFragment;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Implements the date dialog callback so that the picker opened by showDateView reports its result
 * through onDateSet.
 */
public class ExpenseActivity extends BaseActivity implements DatePickerFragment.DateDialogListener {

	/**
	 * Request code for the item chooser; onActivityResult uses it to route the returned item name
	 * into the item field.
	 */
	public static final int EXPENSE_ITEM = 103;
	/**
	 * Id handed to the date picker and checked again in onDateSet, so only this picker's result
	 * fills the date field.
	 */
	public static final int EXPENSE_DATE = 101;
	/**
	 * Request code for the vendor chooser, whose result arrives under the "party" extra.
	 */
	public static final int VENDOR = 102;
	/**
	 * Intent extra key holding the id of the expense to edit; a missing extra reads as 0.
	 */
	public static final String EXPENSE = "Expense";
	/**
	 * Path segment for this screen's images: the directory is IMAGES_DIR + this segment + the
	 * expense id, or + "0" while the expense has no id.
	 */
	public static final String LOC_IMAGE_TYPE = "/EX/";

	/**
	 * Request code for the payment method chooser, which shares the "selectedItem" result extra
	 * with the item chooser.
	 */
	private static final int PAYMENT_METHOD = 100;
	private static final String TAG = ExpenseActivity.class.getSimpleName();

	/**
	 * The DAO fields are static but are assigned again in every onCreate from the application
	 * context before any of them is used.
	 */
	private static PoultryManagerApplication app;
	private static ItemCategoryDao itemCategoryDao;
	private static PartyDao partyDao;
	private static FlockHeaderDao flockHeaderDao;
	/**
	 * Flock the expense is charged to. It is null for the entire-farm entry or for a typed name
	 * that matches no active flock, and the flock watcher keeps it in step with tvFlock.
	 */
	private FlockHeader flock;
	private AutoCompleteTextView tvFlock;
	/**
	 * The main group holds the count and units fields; the item watcher hides it and shows the egg
	 * group when the item is eggs.
	 */
	private LinearLayout lytItemMain;
	private LinearLayout lytItemEggs;


	private static ExpenseDao expenseDao;

	private TextInputEditText expenseDescView;
	private TextInputEditText expenseAmountView;
	private TextInputEditText expenseItemNumView;
	private TextInputEditText expenseItemUnitsView;
	private TextInputEditText expenseItemGoodEggsView;
	private TextInputEditText expenseItemBadEggsView;
	private TextInputEditText expenseOtherCostsView;
	private TextInputEditText expenseOtherCostsDescView;
	private AutoCompleteTextView paymentMethodView;
	private AutoCompleteTextView paymentStatusView;
	private AutoCompleteTextView purchasedFromView;
	private AutoCompleteTextView expenseItemView;

	/**
	 * Record being edited; for a new expense displayExpense puts in an Expense with a null id, so
	 * the first save inserts a row.
	 */
	private Expense expense;

	private static ItemDao itemDao;
	private static EggCollectionDao eggCollectionDao;
	private static TransOblDao transOblDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerForActivityResult();
		setContentView(R.layout.activity_expense);
		loadCommonButtons();

		app = (PoultryManagerApplication) getApplicationContext();
		expenseDao = app.getExpenseDao();
		flockHeaderDao = app.getFlockHeaderDao();
		itemCategoryDao = app.getItemCategoryDao();
		itemDao = app.getItemDao();
		partyDao = app.getPartyDao();
		transOblDao = app.getTransOblDao();
		eggCollectionDao = app.getEggCollectionDao();

		// Get expense object
		Intent intent = getIntent();
		// A missing extra gives id 0; when load finds no row, expense stays null and
		// displayExpense takes the new-expense branch.
		long expenseId = intent.getLongExtra(EXPENSE, 0);
		expense = expenseDao.load(expenseId);

		// Flock preselected by the caller; for an existing expense, displayExpense replaces it
		// with the flock stored on the record.
		long flockId = intent.getLongExtra("Flock_Header", 0);
		flock = flockHeaderDao.load(flockId);

		tvFlock = findViewById(R.id.flock_name);

		// Item of Expenditure
		lytItemMain = findViewById(R.id.layout_item_main);
		lytItemEggs = findViewById(R.id.layout_item_eggs);
		expenseItemView = findViewById(R.id.expense_item);
		expenseItemNumView = findViewById(R.id.num_of_items);
		expenseItemGoodEggsView = findViewById(R.id.number_of_good_eggs);
		expenseItemBadEggsView = findViewById(R.id.number_of_bad_eggs);
		expenseItemUnitsView = findViewById(R.id.item_units);
		expenseAmountView = findViewById(R.id.expense_amount);
		paymentMethodView = findViewById(R.id.payment_method);
		paymentStatusView = findViewById(R.id.payment_status);
		purchasedFromView = findViewById(R.id.purchased_from);
		expenseDescView = findViewById(R.id.expense_description);

		// Optional Other Costs
		expenseOtherCostsView = findViewById(R.id.expense_other_costs);
		expenseOtherCostsDescView = findViewById(R.id.oc_expense_description);

		// Listeners go on before displayExpense sets any text, so filling an existing expense also
		// runs the watchers: tvFlock resolves the flock, and an eggs item switches to the egg
		// layout.
		setupListeners();

		displayExpense();
	}

	/**
	 * Wires the buttons, then fills the form from the loaded expense or with defaults for a new
	 * one, and finally refreshes the suggestion lists of all five dropdowns.
	 */
	private void displayExpense() {
		findViewById(R.id.btn_add_item).setOnClickListener(v -> startItemActivity());
		findViewById(R.id.btn_payment_method).setOnClickListener(v -> startPaymentMethodActivity());
		findViewById(R.id.select_vendor).setOnClickListener(v -> startVendorActivity());
		findViewById(R.id.optionals_header).setOnClickListener(v -> showHideOptionalFields());
		// The image viewer gets the expense id, or 0 for an unsaved expense; save later moves a
		// "0" directory to the new id, and onDestroy removes any "0" directory left behind.
		findViewById(R.id.attach_image).setOnClickListener(v -> {
			Intent intent = new Intent(ExpenseActivity.this, ImageViewerActivity.class);
			intent.putExtra("image_type", LOC_IMAGE_TYPE);
			intent.putExtra("image_entity", expense != null && expense.getId() != null ? expense.getId() : 0);
			startActivityForResult(ImageViewerActivity.REQUEST_IMAGE, intent);
		});

		if (expense != null) {
			// The stored flock id takes priority over the caller's extra. An id with no row shows
			// the entire-farm entry, and the flock watcher then sets flock to null.
			flock = flockHeaderDao.load(expense.getFlock());
			tvFlock.setText(flock != null ? flock.getFlockName() : getString(R.string.general_entire_farm));

			// Fixed-locale formatter that shows amounts with comma grouping and two decimals:
			// 1234.5 shows as "1,234.50" and 0.5 as ".50". save strips the commas before parsing.
			DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en", "UK"));
			decimalFormat.applyPattern("###,###.00");

			tvDateView.setText(DateUtils.parseDBToUI(expense.getExpDate(), false));
			expenseAmountView.setText(decimalFormat.format(expense.getExpAmount()));

			// Item, payment method and vendor are stored as ids and turned back into names here;
			// an id with no row leaves the field empty, and save then stops on it as required.
			Item item = itemDao.load(expense.getExpItem());
			expenseItemView.setText(item != null ? item.getItemName() : "");

			// Shows the raw double, so a stored count of 12 appears as "12.0".
			expenseItemNumView.setText(String.valueOf(expense.getNumOfItems()));
			expenseItemUnitsView.setText(expense.getItemUnits());

			item = itemDao.load(expense.getPaymentMethod());
			paymentMethodView.setText(item != null ? item.getItemName() : "");
			paymentStatusView.setText(expense.getPaymentStatus());

			Party party = partyDao.load(expense.getVendorId());
			purchasedFromView.setText(party != null ? party.getName() : "");

			expenseDescView.setText(expense.getExpDesc());
			// For eggs the split comes from the linked egg collection row. Without that row, the
			// whole stored count is shown as good eggs, truncated to an int, and the bad field is
			// left empty.
			if (StringUtils.equals(expenseItemView.getText().toString(), getString(R.string.general_eggs))) {
				@SuppressWarnings("ConstantConditions")
				EggCollection eggCollection = eggCollectionDao.queryBuilder()
						.where(EggCollectionDao.Properties.LinkedExpense.eq(expense.getId()))
						.limit(1).unique();

				expenseItemGoodEggsView.setText(eggCollection == null ? String.valueOf((int) expense.getNumOfItems())
						: String.valueOf(eggCollection.getGoodEggs()));
				expenseItemBadEggsView.setText(eggCollection != null ? String.valueOf(eggCollection.getBadEggs()) : null);
			}

			// A stored other cost calls showHideOptionalFields(true), which opens the optional
			// section whatever state it is in.
			if (expense.getExpOtherExp() != null) {
				expenseOtherCostsView.setText(decimalFormat.format(expense.getExpOtherExp()));
				expenseOtherCostsDescView.setText(expense.getExpOtherExpDesc());
				showHideOptionalFields(true);
			}

			// The helper hint appears only when the expense's own image directory already exists.
			File imageDirectory = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + expense.getId());
			if (imageDirectory.exists() && imageDirectory.isDirectory()) {
				((TextInputLayout) findViewById(R.id.notes_comments_layout)).setHelperText(getString(R.string.general_view_image_hint));
			}
		} else {
			// Today's date goes through the DB format and back, so it shows in the same UI format
			// as a stored date.
			tvDateView.setText(DateUtils.parseDBToUI(DateUtils.getFormattedDateAsLong(new Date()), false));
			// A null id makes expenseDao.insertOrReplace insert a new row on the first save.
			expense = new Expense();
			expense.setId(null);
			if (flock != null) {
				tvFlock.setText(flock.getFlockName());
			}
			// An unsaved expense has nothing to delete, so the delete button is hidden.
			btnDelete.setVisibility(View.GONE);
		}

		loadExpenseItems();
		loadPaymentMethods();
		loadPaymentStatus();
		loadVendors();
		loadFlocks();
	}

	/**
	 * Both watchers act only in afterTextChanged, so they also run when the code itself sets the
	 * text, not just when the user types.
	 */
	private void setupListeners() {
		tvFlock.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any text other than the entire-farm entry is looked up by exact name among
				// non-retired flocks. A partial or unknown name leaves flock null, and save
				// rejects that only for bird items.
				if (tvFlock.getText() != null && StringUtils.notEquals(tvFlock.getText().toString(), ExpenseActivity.this.getApplicationContext().getString(R.string.general_entire_farm))) {
					flock = flockHeaderDao.queryBuilder()
							.where(FlockHeaderDao.Properties.FlockName.eq(tvFlock.getText().toString()),
									FlockHeaderDao.Properties.FlockRetired.eq(false))
							.limit(1)
							.unique();
				} else {
					// Choosing the entire farm clears a bird item, because bought birds must be
					// added to one specific flock.
					flock = null;
					if (tvFlock.getText() != null && StringUtils.equals(tvFlock.getText().toString(), ExpenseActivity.this.getApplicationContext().getString(R.string.general_entire_farm))) {
						if (expenseItemView.getText() != null && Constants.isBird(app, expenseItemView.getText().toString())) {
							expenseItemView.setText("");
						}
					}
				}
			}
		});

		expenseItemView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Eggs need some flock text first. With an empty flock field the item is cleared,
				// and that runs this watcher again, which brings back the main layout.
				if (expenseItemView.getText() != null && StringUtils.equals(expenseItemView.getText().toString(), getApplicationContext().getString(R.string.general_eggs))) {
					if(StringUtils.isEmpty(tvFlock.getText().toString())){
						Toasty.error(ExpenseActivity.this, getString(R.string.error_flock_first), Toast.LENGTH_SHORT, true).show();
						expenseItemView.setText("");
						tvFlock.requestFocus();
					} else {
						lytItemMain.setVisibility(View.GONE);
						lytItemEggs.setVisibility(View.VISIBLE);
					}
				} else {
					lytItemMain.setVisibility(View.VISIBLE);
					lytItemEggs.setVisibility(View.GONE);
					// A bird item needs a specific flock, or the item is cleared. With a flock,
					// the count field accepts only whole numbers, because save keeps the bird
					// count as an int.
					if (expenseItemView.getText() != null && Constants.isBird(app, expenseItemView.getText().toString())) {
						if(StringUtils.isEmpty(tvFlock.getText().toString()) || StringUtils.equals(tvFlock.getText().toString(), getApplicationContext().getString(R.string.general_entire_farm))){
							Toasty.error(ExpenseActivity.this, getString(R.string.error_expense_flock_specific_first), Toast.LENGTH_SHORT, true).show();
							expenseItemView.setText("");
							tvFlock.requestFocus();
						} else {
							expenseItemNumView.setInputType(InputType.TYPE_CLASS_NUMBER);
						}
					}
				}
			}
		});
	}

	/**
	 * Closes the screen without writing anything.
	 */
	@Override
	protected void cancel() {
		finish();
	}

	/**
	 * Checks the fields in screen order, stopping at the first problem with a warning and focus on
	 * that field. The database is written only after every check and name lookup has passed: the
	 * expense first, then the credit row, then the egg, bird or cleanup step.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void save() {
		// Counts found during the checks are reused after the expense is written; birdType 1, 2
		// and 3 pick the chick, cockerel and hen columns in saveFlockDetail.
		int goodEggs = 0, badEggs = 0, birds = 0, birdType = 0;
		
		if (tvDateView.getText() == null || StringUtils.isEmpty(tvDateView.getText().toString())) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_required, getString(R.string.general_date)), Toast.LENGTH_SHORT, true).show();
			tvDateView.requestFocus();
			return;
		}

		if (StringUtils.isEmpty(tvFlock.getText().toString())) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_required, getString(R.string.general_flock)), Toast.LENGTH_SHORT, true).show();
			tvFlock.requestFocus();
			return;
		}
		
		if (StringUtils.isEmpty(expenseItemView.getText().toString())) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_required, getString(R.string.header_item)), Toast.LENGTH_SHORT, true).show();
			expenseItemView.requestFocus();
			return;
		}

		// Empty egg fields count as 0, but at least one of the two counts must be nonzero: 0 good
		// and 0 bad stops the save.
		if(StringUtils.equals(expenseItemView.getText().toString(), getString(R.string.general_eggs))){
			goodEggs = expenseItemGoodEggsView.getText() == null || StringUtils.isEmpty(expenseItemGoodEggsView.getText().toString())
					? 0 : Integer.parseInt(expenseItemGoodEggsView.getText().toString());
			badEggs = expenseItemBadEggsView.getText() == null || StringUtils.isEmpty(expenseItemBadEggsView.getText().toString())
					? 0 : Integer.parseInt(expenseItemBadEggsView.getText().toString());

			if (goodEggs == 0 && badEggs == 0) {
				Toasty.warning(ExpenseActivity.this, getString(R.string.validate_item_number, getString(R.string.general_sold)), Toast.LENGTH_SHORT, true).show();
				expenseItemGoodEggsView.requestFocus();
				return;
			}
		} else {
			if(Constants.isBird(app, expenseItemView.getText().toString())) {
				// Birds are added to one flock, so a flock name that matches no active flock stops
				// the save.
				if (flock == null) {
					Toasty.error(ExpenseActivity.this, getString(R.string.error_expense_flock_specific_first), Toast.LENGTH_SHORT, true).show();
					tvFlock.requestFocus();
					return;
				}
				// The bird count is truncated to an int, so "12.7" gives 12, and an empty field
				// gives 0 birds without a warning.
				birds = expenseItemNumView.getText() == null || StringUtils.isEmpty(expenseItemNumView.getText().toString())
						? 0 : (int) Double.parseDouble(expenseItemNumView.getText().toString());

				// Chick or chicks maps to 1 and cock or cocks to 2; any other bird name falls
				// through to 3, the hen column.
				if(StringUtils.equals(expenseItemView.getText().toString(), getString(R.string.chick)) || StringUtils.equals(expenseItemView.getText().toString(), getString(R.string.chicks))){
					birdType = 1;
				} else if (StringUtils.equals(expenseItemView.getText().toString(), getString(R.string.cock))  || StringUtils.equals(expenseItemView.getText().toString(), getString(R.string.cocks))){
					birdType = 2;
				} else { // Default is layer
					birdType = 3;
				}
			} else {
				// Items other than eggs and birds need both a valid number and a unit, because
				// both are stored on the expense as typed.
				if (expenseItemNumView.getText() == null || StringUtils.isEmpty(expenseItemNumView.getText().toString()) || CustomUtils.isNotValidNumberDecimal(expenseItemNumView)) {
					Toasty.warning(ExpenseActivity.this, getString(R.string.validate_item_number, getString(R.string.general_bought)), Toast.LENGTH_SHORT, true).show();
					expenseItemNumView.requestFocus();
					return;
				}

				if (expenseItemUnitsView.getText() == null || StringUtils.isEmpty(expenseItemUnitsView.getText().toString())) {
					Toasty.warning(ExpenseActivity.this, getString(R.string.validate_item_unit), Toast.LENGTH_SHORT, true).show();
					expenseItemUnitsView.requestFocus();
					return;
				}
			}
		}

		if (expenseAmountView.getText() == null || StringUtils.isEmpty(expenseAmountView.getText().toString()) || CustomUtils.isNotValidNumberDecimal(expenseAmountView)) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_required, getString(R.string.header_amount)), Toast.LENGTH_SHORT, true).show();
			expenseAmountView.requestFocus();
			return;
		}

		if (StringUtils.isEmpty(paymentMethodView.getText().toString())) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_payment_method), Toast.LENGTH_SHORT, true).show();
			paymentMethodView.requestFocus();
			return;
		}

		if (StringUtils.isEmpty(paymentStatusView.getText().toString())) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_payment_status), Toast.LENGTH_SHORT, true).show();
			paymentStatusView.requestFocus();
			return;
		}

		if (StringUtils.isEmpty(purchasedFromView.getText().toString()) ) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_required, getString(R.string.expense_vendor)), Toast.LENGTH_SHORT, true).show();
			purchasedFromView.requestFocus();
			return;
		}

		if(expenseDescView.getText() == null || StringUtils.isEmpty(expenseDescView.getText().toString())) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_description, getString(R.string.header_expenditure)), Toast.LENGTH_SHORT, true).show();
			expenseDescView.requestFocus();
			return;
		}

		// An other-cost amount needs a description, but a description without an amount is allowed
		// and is dropped when the fields are copied below.
		if (expenseOtherCostsView.getText() != null && StringUtils.notIsEmpty(expenseOtherCostsView.getText().toString()) &&
				(expenseOtherCostsDescView.getText() == null || StringUtils.isEmpty(expenseOtherCostsDescView.getText().toString()))) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_other_cost_description), Toast.LENGTH_SHORT, true).show();
			expenseOtherCostsDescView.requestFocus();
			return;
		}

		// The entire farm, or a name with no matching flock, is stored as flock 0, which
		// displayExpense shows as the entire farm when no flock row has id 0.
		expense.setFlock(flock != null ? flock.getId() : 0L);
		expense.setExpDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));
		// Commas left by the display format are removed first, so "1,234.50" parses to 1234.5.
		expense.setExpAmount(Double.parseDouble(expenseAmountView.getText().toString().replaceAll(",", "")));

		// Retrieve the id of the selected expense item
		Item expenseItem = itemDao.queryBuilder()
				.where(ItemDao.Properties.ItemName.eq(expenseItemView.getText().toString())).limit(1).unique();
		// The typed name must match an item exactly. The category is copied from that item, so the
		// stored category follows the item on every save.
		if (expenseItem == null) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_required, getString(R.string.header_item)), Toast.LENGTH_SHORT, true).show();
			expenseItemView.requestFocus();
			return;
		}
		expense.setExpItem(expenseItem.getId());
		expense.setExpCategory(expenseItem.getCategoryId());

		if(StringUtils.equals(expenseItemView.getText().toString(), getString(R.string.general_eggs))){
			// Eggs are stored as a total in pieces: 30 good and 2 bad give 32 with unit "Pcs".
			expense.setNumOfItems(goodEggs + badEggs);
			expense.setItemUnits("Pcs");
		} else {
			expense.setNumOfItems(StringUtils.isEmpty(expenseItemNumView.getText().toString())
					? 0 : Double.parseDouble(expenseItemNumView.getText().toString().replaceAll(",", "")));
			expense.setItemUnits(expenseItemUnitsView.getText().toString());
		}

		// The vendor is found by exact name among all parties, not only the active vendors offered
		// in the dropdown.
		Party vendor = partyDao.queryBuilder().where(PartyDao.Properties.Name.eq(purchasedFromView.getText().toString())).limit(1).unique();
		if (vendor == null) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_required, getString(R.string.expense_vendor)), Toast.LENGTH_SHORT, true).show();
			purchasedFromView.requestFocus();
			return;
		}
		expense.setVendorId(vendor.getId());

		// Same exact-name lookup for the payment method, whose id is stored rather than its name.
		Item paymentMethod = itemDao.queryBuilder().where(ItemDao.Properties.ItemName.eq(paymentMethodView.getText().toString())).limit(1).unique();
		if (paymentMethod == null) {
			Toasty.warning(ExpenseActivity.this, getString(R.string.validate_payment_method), Toast.LENGTH_SHORT, true).show();
			paymentMethodView.requestFocus();
			return;
		}
		expense.setPaymentMethod(paymentMethod.getId());
		expense.setPaymentStatus(paymentStatusView.getText().toString());
		expense.setExpDesc(expenseDescView.getText().toString());
		if (StringUtils.notIsEmpty(expenseOtherCostsView.getText().toString())) {
			expense.setExpOtherExp(Double.parseDouble(expenseOtherCostsView.getText().toString().replaceAll(",", "")));
			expense.setExpOtherExpDesc(expenseOtherCostsDescView.getText() != null ? expenseOtherCostsDescView.getText().toString() : null);
		} else {
			// A cleared amount removes the other cost, so the creditor below drops it too.
			expense.setExpOtherExp(null);
			expense.setExpOtherExpDesc(null);
		}

		// Inserts a new row or replaces the existing one; after this call expense.getId() holds
		// the row id that every linked record below uses.
		long result = expenseDao.insertOrReplace(expense);
		if (result == -1) {
			CustomUtils.showCustomAlert(ExpenseActivity.this, getString(R.string.header_expenditure), getString(R.string.error_saving, getString(R.string.header_expense)), Constants.ACTION_ERROR);
		} else {
			// Save transaction account creditor
			TransObl creditor = transOblDao.queryBuilder().where(TransOblDao.Properties.TransRef.eq(expense.getId()),
					TransOblDao.Properties.Credit.isNotNull()).unique();

			if (creditor == null) {
				creditor = new TransObl();
			}

			creditor.setTransRef(expense.getId());
			creditor.setTransDate(expense.getExpDate());
			creditor.setCredit(expense.getExpOtherExp() != null ? expense.getExpOtherExp() + expense
					.getExpAmount() : expense.getExpAmount());
			result = transOblDao.insertOrReplace(creditor);
			if (result == -1) {
				CustomUtils.showCustomAlert(ExpenseActivity.this, getString(R.string.header_expenditure), getString(R.string.error_saving, getString(R.string.header_expense)), Constants.ACTION_ERROR);
				return;
			} else {
				// An egg purchase is mirrored as a "bought" egg collection linked by expense id,
				// reused when editing: 30 good and 2 bad record 32 collected.
				if (StringUtils.equals(expenseItemView.getText().toString(), getString(R.string.general_eggs))) {
					EggCollection eggTransaction = eggCollectionDao.queryBuilder().where(EggCollectionDao.Properties.LinkedExpense.eq(expense.getId())).limit(1).unique();

					if (eggTransaction == null) {
						eggTransaction = new EggCollection();
					}

					eggTransaction.setFlock(flock != null ? flock.getId() : 0L);
					eggTransaction.setCollectionDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));
					eggTransaction.setGoodEggs(goodEggs);
					eggTransaction.setBadEggs(badEggs);
					eggTransaction.setTotalCollected(goodEggs + badEggs);
					eggTransaction.setLinkedExpense(expense.getId());
					eggTransaction.setTransType(getString(R.string.general_bought));
					eggTransaction.setComment(expenseDescView.getText().toString());

					result = eggCollectionDao.insertOrReplace(eggTransaction);
					if (result == -1) {
						CustomUtils.showCustomAlert(ExpenseActivity.this, getString(R.string.header_expenditure), getString(R.string.error_saving, getString(R.string.header_expense)), Constants.ACTION_ERROR);
						return;
					}
				} else if (Constants.isBird(app, expenseItemView.getText().toString())) {
					saveFlockDetail(birds, birdType);
				} else {
					// Delete eggs collection and bought flock details
					if(expense.getId() != null) {
						// Runs when an edited expense no longer names eggs or birds, so egg and
						// flock rows linked by an earlier save are removed.
						List<EggCollection> eggCollections = eggCollectionDao.queryBuilder()
								.where(EggCollectionDao.Properties.LinkedExpense.isNotNull(),
										EggCollectionDao.Properties.LinkedExpense.eq(expense.getId()))
								.list();
						if(!eggCollections.isEmpty()){
							eggCollectionDao.deleteInTx(eggCollections);
						}

						List<FlockDetail> expenseFlockDetails = app.getFlockDetailDao().queryBuilder()
								.where(FlockDetailDao.Properties.LinkedExpense.isNotNull(),
										FlockDetailDao.Properties.LinkedExpense.eq(expense.getId()))
								.list();
						// Each linked detail's birds come off its flock with a floor of 0: a flock
						// of 100 with 30 linked drops to 70, while a flock of 20 drops to 0.
						for (FlockDetail flockDetail : expenseFlockDetails) {
							FlockHeader flockHeader = flockHeaderDao.load(flockDetail.getFlockId());
							if (flockHeader != null) {
								int linkedFlockNumOfBirds = flockDetail.getChickNum() + flockDetail.getCockerelNum() + flockDetail.getHenNum();
								flockHeader.setFlockNumOfBirds(flockHeader.getFlockNumOfBirds() > linkedFlockNumOfBirds ? flockHeader.getFlockNumOfBirds() - linkedFlockNumOfBirds : 0);
								flockHeaderDao.insertOrReplace(flockHeader);
							}
							app.getFlockDetailDao().delete(flockDetail);
						}
					}
				}

				// Runs only after every linked write succeeded. Once the "0" directory is renamed,
				// onDestroy's cleanup no longer reaches those images.
				File imageDirectory = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE  + expense.getId());
				if(!imageDirectory.exists()) {
					imageDirectory = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + "0");
					if (imageDirectory.exists()) {
						// Temporary image directory exists, rename it to the expense id
						imageDirectory.renameTo(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + expense.getId()));
					}
				}

				// Go back
				Toasty.success(ExpenseActivity.this, getString(R.string.action_result, getString(R.string.header_expenditure), getString(R.string.action_saved)), Toast.LENGTH_SHORT, true).show();
				finish();
			}
		}
	}
	
	/**
	 * Records the birds bought by this expense as one flock detail linked by expense id, and adds
	 * them to the flock's bird count. On an edit, the detail's earlier birds first come off the
	 * flock they went to, so re-saving 50 chicks as 60 takes a flock from base+50 to base+60, not
	 * base+110.
	 */
	protected void saveFlockDetail(int birds, int birdType){
		FlockDetailDao flockDetailDao = app.getFlockDetailDao();

		FlockDetail flockDetail = flockDetailDao.queryBuilder().where(FlockDetailDao.Properties.LinkedExpense.eq(expense.getId())).limit(1).unique();

		if (flockDetail != null) {
			FlockHeader flockHeader = flockHeaderDao.load(flockDetail.getFlockId());
			if (flockHeader != null) {
				int linkedFlockNumOfBirds = flockDetail.getChickNum() + flockDetail.getCockerelNum() + flockDetail.getHenNum();
				flockHeader.setFlockNumOfBirds(flockHeader.getFlockNumOfBirds() > linkedFlockNumOfBirds ? flockHeader.getFlockNumOfBirds() - linkedFlockNumOfBirds : 0);
				flockHeaderDao.insertOrReplace(flockHeader);

				// Reloads the target flock so that the addition below starts from the count just
				// written when the old and new flock are the same row.
				flock = flockHeaderDao.load(flock.getId());
			}
		} else {
			flockDetail = new FlockDetail();
		}

		flockDetail.setFlockId(flock.getId());
		flockDetail.setAcquireDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));
		// Only the column chosen by birdType gets the count and the others are set to 0, so a type
		// change on edit leaves no old birds in another column.
		flockDetail.setChickNum(birdType == 1 ? birds : 0);
		flockDetail.setCockerelNum(birdType == 2 ? birds : 0);
		flockDetail.setHenNum(birdType == 3 ? birds : 0);
		flockDetail.setTransType(getString(R.string.general_bought));
		flockDetail.setVoided(false);
		flockDetail.setLinkedExpense(expense.getId());

		long result = -1;
		// The detail row and the flock count are written inside one SQLite transaction; an
		// exception skips setTransactionSuccessful, so endTransaction rolls both writes back.
		SQLiteDatabase database = (SQLiteDatabase) app.getDatabase().getRawDatabase();
		try {
			database.beginTransaction();
			result = flockDetailDao.insertOrReplace(flockDetail);

			flock.setFlockNumOfBirds(flock.getFlockNumOfBirds() + birds);
			flockHeaderDao.insertOrReplace(flock);

			flockDetailDao.insertOrReplace(flockDetail);

			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "Error saving reduction: "+ e.getMessage());
		} finally {
			database.endTransaction();
		}

		// app.setTotalBirds is called only when the detail insert returned a row id.
		if (result != -1) {
			app.setTotalBirds();
		}
	}

    /**
     * Asks for confirmation. On yes it removes the expense, then the records save linked to it:
     * the credit row, a bought egg collection, and a bought flock detail whose birds come off
     * their flock. Last it removes the image directory.
     */
    @Override
    protected void delete() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes),
            (dialog, which) -> {
                expenseDao.delete(expense);

		        // Delete transaction account creditor
		        @SuppressWarnings("ConstantConditions") TransObl creditor = transOblDao.queryBuilder()
			        .where(TransOblDao.Properties.TransRef.eq(expense.getId()),
				    TransOblDao.Properties.Credit.isNotNull(),
			        TransOblDao.Properties.Credit.eq(expense.getExpOtherExp() != null
					        ? expense.getExpOtherExp() + expense.getExpAmount() : expense.getExpAmount())).unique();
		        if (creditor != null) {
                    transOblDao.delete(creditor);
		        }

		        // Delete the egg transaction
		        EggCollection eggTransaction = eggCollectionDao.queryBuilder().
			            where(EggCollectionDao.Properties.LinkedExpense.eq(expense.getId())).limit(1).unique();
		        if (eggTransaction != null) {
					eggCollectionDao.delete(eggTransaction);
		        }

		        // Delete the bought flock
		        FlockDetail flockDetail = app.getFlockDetailDao().queryBuilder().where(FlockDetailDao.Properties.LinkedExpense.eq(expense.getId())).limit(1).unique();
				if (flockDetail != null) {
					// Same floor rule as in save: the flock count drops by the detail's birds and
					// never goes below 0.
					int linkedFlockNumOfBirds = flockDetail.getChickNum() + flockDetail.getCockerelNum() + flockDetail.getHenNum();
					FlockHeader flockHeader = flockHeaderDao.load(flockDetail.getFlockId());
					if (flockHeader != null) {
						flockHeader.setFlockNumOfBirds(flockHeader.getFlockNumOfBirds() > linkedFlockNumOfBirds ? flockHeader.getFlockNumOfBirds() - linkedFlockNumOfBirds : 0);
						flockHeaderDao.insertOrReplace(flockHeader);
					}
					app.getFlockDetailDao().delete(flockDetail);
				}

				// Delete associated images if any
		        FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE  + expense.getId()));

			    // Go back
                Toasty.success(getApplicationContext(), getString(R.string.action_result, getString(R.string.header_expenditure), getString(R.string.action_deleted)), Toast.LENGTH_SHORT, true).show();
                dialog.dismiss();
                finish();
	        });
        // A null listener means that No just closes the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
			(DialogInterface.OnClickListener) null);
        alertDialog.setTitle(R.string.confirm_action);
		alertDialog.setMessage(getString(R.string.confirm_action_delete, getString(R.string.header_expense)));
        alertDialog.show();
    }
    
    /**
     * Each chooser's returned name goes into its field, and that list is reloaded so it picks up
     * changes made in the chooser. Setting the item text runs the item watcher, so a chosen eggs
     * or bird item gets the same flock checks as a typed one.
     */
    @Override
	protected void onActivityResult(Intent resultIntent, int requestCode, int resultCode) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		String value;
          
        switch (requestCode) {
	    case EXPENSE_ITEM:
		    if (resultIntent != null && resultIntent.hasExtra("selectedItem")) {
			    value = resultIntent.getStringExtra("selectedItem");
			    expenseItemView.setText(value);
			    loadExpenseItems();
	        }
		    break;
            case VENDOR:
                if (resultIntent != null && resultIntent.hasExtra("party")) {
					value = resultIntent.getStringExtra("party");
					purchasedFromView.setText(value);
				    loadVendors();
            	}
                break;
 	        case PAYMENT_METHOD:
		        if (resultIntent != null && resultIntent.hasExtra("selectedItem")) {
			        value = resultIntent.getStringExtra("selectedItem");
			        paymentMethodView.setText(value);
			        loadPaymentMethods();
                }
                break; 
	     }
	}

	/**
	 * The entire-farm entry comes first, followed by every non-retired flock; threshold 1 shows
	 * suggestions after one typed character.
	 */
	private void loadFlocks() {
		List<FlockHeader> flocks = flockHeaderDao.queryBuilder()
				.where(FlockHeaderDao.Properties.FlockRetired.notEq(true))
				.list();

		List<String> list = new ArrayList<>();
		list.add(getString(R.string.general_entire_farm));

		for (FlockHeader flock : flocks) {
			list.add(flock.getFlockName());
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
		tvFlock.clearListSelection();
		tvFlock.setThreshold(1);
		tvFlock.setAdapter(dataAdapter);
	}

	/**
	 * Offers only active items marked as expenses, sorted by name; save still accepts any item
	 * whose name matches exactly.
	 */
	private void loadExpenseItems() {
        List<Item> items = itemDao.queryBuilder()
		        .where(ItemDao.Properties.IsExpense.eq(true), ItemDao.Properties.IsActive.eq(true))
		        .orderAsc(ItemDao.Properties.ItemName)
		        .list();

        List<String> list = new ArrayList<>();
        for (Item item : items) {
            list.add(item.getItemName());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
	    expenseItemView.clearListSelection();
	    expenseItemView.setThreshold(1);
	    expenseItemView.setAdapter(dataAdapter);
    }
	
	/**
	 * Payment methods are the active items of the category keyed "payment_methods"; without that
	 * category the method returns before setting any suggestions.
	 */
	private void loadPaymentMethods() {
        ItemCategory itemCategory = itemCategoryDao.queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("payment_methods"))
                .limit(1).unique();
        if(itemCategory == null){
        	return;
        }

		List<Item> items = itemDao.queryBuilder()
				.where(ItemDao.Properties.CategoryId.eq(itemCategory.getId()),
						ItemDao.Properties.IsActive.eq(true))
				.list();

		List<String> paymentMethods = new ArrayList<>();
		for (Item i : items) {
			paymentMethods.add(i.getItemName());
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paymentMethods);
		paymentMethodView.clearListSelection();
		paymentMethodView.setThreshold(1);
		paymentMethodView.setAdapter(dataAdapter);
	}

	/**
	 * Active vendors only, leaving out the default vendor and default customer names.
	 */
	private void loadVendors() {
		// Load vendors
		List<Party> vendors = partyDao.queryBuilder()
				.where(PartyDao.Properties.IsVendor.eq(true),
						PartyDao.Properties.IsActive.eq(true))
				.list();

		List<String> vendorsList = new ArrayList<>();
		for (Party v : vendors) {
			if (StringUtils.notEquals(v.getName(), getString(R.string.default_vendor)) &&
					StringUtils.notEquals(v.getName(), getString(R.string.default_customer))) {
				vendorsList.add(v.getName());
			}
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, vendorsList);
		purchasedFromView.clearListSelection();
		purchasedFromView.setThreshold(1);
		purchasedFromView.setAdapter(dataAdapter);
	}

	/**
	 * Three fixed statuses are suggested, but save only requires the field to be non-empty, so
	 * other typed text is stored as it is.
	 */
	public void loadPaymentStatus() {
		List<String> paymentStatuses = Arrays.asList(getString(R.string.general_cleared),
				getString(R.string.general_uncleared), getString(R.string.general_reconciled));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paymentStatuses);
		paymentStatusView.clearListSelection();
		paymentStatusView.setThreshold(1);
		paymentStatusView.setAdapter(dataAdapter);
	}

	/**
	 * The item chooser is asked for type 2 items in choose mode; its pick returns as
	 * "selectedItem" under EXPENSE_ITEM.
	 */
	private void startItemActivity() {
		Intent intent = new Intent(this, ItemActivity.class);
		intent.putExtra("choose_item", true);
		intent.putExtra("itemType", 2);
		startActivityForResult(EXPENSE_ITEM, intent);
	}
	
    /**
     * When the payment category exists, the chooser is limited to it by id and name; otherwise it
     * opens in choose mode without a category.
     */
    private void startPaymentMethodActivity() {
        Intent paymentMethodIntent = new Intent(this, ItemActivity.class);
        ItemCategory category = itemCategoryDao.queryBuilder()
        		.where(ItemCategoryDao.Properties.Key.eq("payment_methods"))
        		.limit(1)
        		.unique();
        if (category != null) {
		    paymentMethodIntent.putExtra("categoryId", category.getId());
		    paymentMethodIntent.putExtra("categoryName", category.getName());
	    }

        paymentMethodIntent.putExtra("choose_item", true);
        startActivityForResult(PAYMENT_METHOD, paymentMethodIntent);
    }

	/**
	 * Opens the party chooser in choose mode for party type 2; the pick returns as "party" under
	 * VENDOR.
	 */
	private void startVendorActivity() {
		Intent intent = new Intent(this, PartyActivity.class);
		intent.putExtra("choose_party", true);
		intent.putExtra("party_type", 2);
		startActivityForResult(VENDOR, intent);
	}

	/**
	 * The header tap toggles the optional section.
	 */
	private void showHideOptionalFields() {
		showHideOptionalFields(false);
	}

	/**
	 * true forces the section open; false toggles it, collapsing a visible section and opening a
	 * hidden one. The header text always names the action of the next tap.
	 */
	private void showHideOptionalFields(boolean enabled) {
		LinearLayout hiddenView = findViewById(R.id.optionals_layout);
		TextView optionalHeader = findViewById(R.id.optionals_header);

		if (hiddenView.getVisibility() != View.GONE && !enabled) {
			optionalHeader.setText(getString(R.string.optionals_header));
			hiddenView.setVisibility(View.GONE);
		}
		else {
			hiddenView.setVisibility(View.VISIBLE);
			optionalHeader.setText(getString(R.string.general_hide));
		}
	}

	@Override
	protected void showDateView() {
		// The picker always opens at today's date, not at the date already in the field.
		DatePickerFragment newFragment = new DatePickerFragment(EXPENSE_DATE, new Date(), null);
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onDateSet(int id, String date) {
		// Results from other ids or with an empty date are ignored, so the field keeps its value.
		if (id == EXPENSE_DATE && StringUtils.notIsEmpty(date)) {
			tvDateView.setText(date);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes images left under the "0" directory, which belong to an expense that was never
		// saved. After a save they have already been renamed away. A recreation for a
		// configuration change keeps them.
		if (!isChangingConfigurations()) {
			FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + "0"));
		}
	}
}
