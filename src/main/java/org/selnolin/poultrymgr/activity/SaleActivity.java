package org.selnolin.poultrymgr.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseActivity;
import org.selnolin.poultrymgr.activity.custom.ImageViewerActivity;
import org.selnolin.poultrymgr.activity.list.ItemActivity;
import org.selnolin.poultrymgr.activity.list.PartyActivity;
import org.selnolin.poultrymgr.database.EggCollection;
import org.selnolin.poultrymgr.database.EggCollectionDao;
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
import org.selnolin.poultrymgr.database.Sale;
import org.selnolin.poultrymgr.database.SaleDao;
import org.selnolin.poultrymgr.database.TransObl;
import org.selnolin.poultrymgr.database.TransOblDao;
import org.selnolin.poultrymgr.fragment.support.DatePickerFragment;
import org.selnolin.poultrymgr.model.Note;
import org.selnolin.poultrymgr.model.NoteDetail;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.FileUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Activity class that displays details of a sale, allowing for new sales & editing of existing
 * ones as well
 */
public class SaleActivity extends BaseActivity implements DatePickerFragment.DateDialogListener {

    /* Class Log Tag */
    private static final String TAG = "SaleActivity";

    /* ImageType enumerators */
    /** Stores images to a "SL" sub-directory */
    public static final String LOC_IMAGE_TYPE = "/SL/";

    /* Request codes for each activity request */
    private static final int PAYMENT_METHOD = 200;
    /**
     * Request codes routed in onActivityResult. They must stay distinct from one another.
     */
    public static final int SALE_ITEM = 201;
    public static final int CUSTOMER = 202;

    /* Passed parameters for this activity */
    /** Bundle key name for Passing the selected Sale to the view */
    public static final String SALE = "Sale";
    /** Calendar ID used to identify the date-picker callback when asking user to choose sale date */
    public static final int SALE_DATE = 103;

    /* Layout mainItemView identifiers */
    private AutoCompleteTextView tvFlock;
    private AutoCompleteTextView saleItemView;
    private TextInputEditText saleItemNumView;
    private TextInputEditText saleItemUnitsView;
    private TextInputEditText saleItemGoodEggsView;
    private TextInputEditText saleItemBadEggsView;
    private TextInputEditText saleAmountView;
    private AutoCompleteTextView paymentStatusView;
    private AutoCompleteTextView paymentMethodView;
    private AutoCompleteTextView soldToView;
    private TextInputEditText saleDescView;

    /* Main layout views */
    private LinearLayout lytItemMain, lytItemEggs;
    /**
     * Upper bounds for the egg fields, filled by loadFlockEggs. They stay 0 until eggs are chosen
     * for a flock.
     */
    private int totalGood = 0;
    private int totalSpoilt = 0;

    /* Local data variables */
    private Sale sale;
    private FlockHeader flock;

    /* Dao table objects */
    private static ItemCategoryDao itemCategoryDao;
    private static ItemDao itemDao;
    private static PartyDao partyDao;
    private static SaleDao saleDao;
    private static FlockHeaderDao flockHeaderDao;
    private static EggCollectionDao eggCollectionDao;
    private static TransOblDao transOblDao;
    private static PoultryManagerApplication app;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register ActivityResult handler
        registerForActivityResult();
        setContentView(R.layout.activity_sale);
        // load the generic UI elements
        loadCommonButtons();

        /* Load tables objects */
        app = (PoultryManagerApplication) getApplicationContext();
        saleDao = app.getSaleDao();
        flockHeaderDao = app.getFlockHeaderDao();
        itemCategoryDao = app.getItemCategoryDao();
        itemDao = app.getItemDao();
        partyDao = app.getPartyDao();
        transOblDao = app.getTransOblDao();
        eggCollectionDao = app.getEggCollectionDao();

        Intent intent = getIntent();
        // Get the passed in Sale object
        long sale_id = intent.getLongExtra(SALE, 0);
        // When no sale row has this id, sale is null and displaySale sets up a new Sale.
        sale = saleDao.load(sale_id);
        // Get the passed in Flock object
        long flock_id = intent.getLongExtra("Flock_Header", 0);
        // Preselects the flock for a new sale. An existing sale's own flock replaces it in
        // displaySale.
        flock = flockHeaderDao.load(flock_id);

        /* Main item and egg-specific item layouts */
        lytItemMain = findViewById(R.id.layout_item_main);
        lytItemEggs = findViewById(R.id.layout_item_eggs);

        tvFlock = findViewById(R.id.flock_name);
        saleItemView = findViewById(R.id.sale_item);
        saleItemNumView = findViewById(R.id.num_of_items);
        saleItemGoodEggsView = findViewById(R.id.number_of_good_eggs);
        saleItemBadEggsView = findViewById(R.id.number_of_bad_eggs);
        saleItemUnitsView = findViewById(R.id.item_units);
        saleAmountView = findViewById(R.id.sale_amount);
        paymentMethodView = findViewById(R.id.payment_method);
        paymentStatusView = findViewById(R.id.payment_status);
        soldToView = findViewById(R.id.sold_to);
        saleDescView = findViewById(R.id.sale_description);

        /* Display Sale details */
        setupListeners();
        // setupListeners ran first, so the text set while displaying an existing sale fires the
        // watchers. That resolves the flock by name, toggles the egg layout and runs the bird and
        // egg checks.
        displaySale();
    }

    /**
     * Display details of the Sale into the screen view
     */
    private void displaySale() {
        final Context context = this;
        View attachBtn = findViewById(R.id.attach_image);

        // Setup ClickListener for selection of sale item
        View btnAddItem = findViewById(R.id.btn_add_sale_item);
        btnAddItem.setOnClickListener( view -> {
            final Intent intent = new Intent(context, ItemActivity.class);
            intent.putExtra("choose_item", true);
            intent.putExtra("itemType", 1);
            startActivityForResult(SALE_ITEM, intent);
        });

        View btnPaymentMethod = findViewById(R.id.btn_payment_method);
        btnPaymentMethod.setOnClickListener( view -> {
            final Intent intent = new Intent(context, ItemActivity.class);
            // Payment methods are items in the category keyed "payment_methods". Without that
            // category, the picker opens without a category filter.
            final ItemCategory itemCategory = itemCategoryDao.queryBuilder()
                    .where(ItemCategoryDao.Properties.Key.eq("payment_methods"))
                    .limit(1)
                    .unique();
            if(itemCategory != null) {
                intent.putExtra("categoryId", itemCategory.getId());
                intent.putExtra("categoryName", itemCategory.getName());
            }
            intent.putExtra("choose_item", true);
            startActivityForResult(PAYMENT_METHOD, intent);
        });

        View btnPartyName = findViewById(R.id.btn_sold_to);
        btnPartyName.setOnClickListener( view -> {
            final Intent intent = new Intent(context, PartyActivity.class);
            intent.putExtra("choose_party", true);
            intent.putExtra("party_type", 1);
            startActivityForResult(CUSTOMER, intent);
        });

        attachBtn.setOnClickListener( view -> {
            final Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.putExtra("image_type", LOC_IMAGE_TYPE);
            // Ensure entity has been saved before images attached
            intent.putExtra("image_entity", (sale != null && sale.getId() != null) ? sale.getId() : 0);
            // The sale id is passed only once the sale has been saved. Before that, images go
            // under entity 0, which save() moves and onDestroy clears.
            startActivityForResult(ImageViewerActivity.REQUEST_IMAGE, intent);
        });

        // If it is an existing sale (e.g. From a list), display its details
        if(sale != null) {
            // For an existing sale, the flock stored on the sale replaces any flock passed in the
            // intent.
            flock = flockHeaderDao.load(sale.getFlock());
            String flockValue = flock != null ? flock.getFlockName() : getString(R.string.general_entire_farm);
            tvFlock.setText(flockValue);

            // The pattern groups thousands with commas and keeps two decimals, e.g. 1234.5 shows
            // as "1,234.50". save() strips the commas before parsing.
            final DecimalFormat formatter = (DecimalFormat) DecimalFormat.getNumberInstance(new Locale("en", "UK"));
            formatter.applyPattern("###,###.00");

            // Format the date from SQL to local date format
            tvDateView.setText(DateUtils.parseDBToUI(sale.getSaleDate(), false));
            saleAmountView.setText(formatter.format(sale.getSaleAmount()));
            Item saleItem = itemDao.load(sale.getSaleItem());
            saleItemView.setText(saleItem != null ? saleItem.getItemName() : "");
            // # of items included if sale is not for Eggs
            saleItemNumView.setText(String.valueOf(sale.getNumOfItems()));
            saleItemUnitsView.setText(sale.getItemUnits());
            Item paymentMethod = itemDao.load(sale.getPaymentMethod());
            paymentMethodView.setText(paymentMethod != null ? paymentMethod.getItemName() : "");
            paymentStatusView.setText(sale.getPaymentStatus());
            Party customer = partyDao.load(sale.getCustomerId());
            soldToView.setText(customer != null ? customer.getName() : "");
            saleDescView.setText(sale.getSaleDesc());

            // Show the good and bad eggs
            if(StringUtils.equals(saleItemView.getText().toString(), getString(R.string.general_eggs))) {
                EggCollection eggCollection = eggCollectionDao.queryBuilder()
                        .where(EggCollectionDao.Properties.LinkedSale.eq(sale.getId()))
                        .limit(1)
                        .unique();
                // prevents null pointer exception by setting the value to the whole number for eggs sold
                saleItemGoodEggsView.setText(eggCollection == null ? String.valueOf((int) sale.getNumOfItems())
                        : String.valueOf(eggCollection.getGoodEggs()*-1));
                // Egg collection rows for a sale are stored as negatives, so they are negated for
                // display. With no linked row, the good-egg field shows the sale's whole quantity
                // and the bad-egg field is left empty.
                saleItemBadEggsView.setText(eggCollection != null ? String.valueOf(eggCollection.getBadEggs()*-1) : null);
                // Show the total eggs
                loadFlockEggs(eggCollection);
            }
            // Check to see if images exist for this Sale entity and display that to the user if so (on the TILayout)
            File dir = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + sale.getId());
            if(dir.exists() && dir.isDirectory())
                ((TextInputLayout) findViewById(R.id.notes_comments_layout)).setHelperText(getString(R.string.general_view_image_hint));
        } else {
            // Set the current date as the default date
            tvDateView.setText(DateUtils.parseDBToUI(DateUtils.getFormattedDateAsLong(new Date()), false));
            // Create a "new" Sale object
            sale = new Sale();
            // A null id makes insertOrReplace add a new row and assign the id.
            sale.setId(null);
            if(flock != null)
                tvFlock.setText(flock.getFlockName());
            btnDelete.setVisibility(View.GONE);
        }

        loadSaleItems();
        loadPaymentMethods();
        loadPaymentStatus();
        loadCustomers();
        loadFlocks();
    }

    /**
     * Setup input listeners for views
     */
    private void setupListeners() {
        tvFlock.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // The flock is resolved by its display name, taking the first match. "Entire farm"
                // or an empty field leaves flock null.
                if(tvFlock.getText() != null && StringUtils.notEquals(tvFlock.getText().toString(),
                        getApplicationContext().getString(R.string.general_entire_farm)))
                    flock = flockHeaderDao.queryBuilder()
                            .where(FlockHeaderDao.Properties.FlockName.eq(tvFlock.getText().toString()))
                            .limit(1)
                            .unique();
                else {// Set 'flock' to null in case it has been selected before but user then clears it or enters "Entire farm"
                    // Birds can only be sold from a specific flock, so a bird item is cleared when
                    // the flock is switched to the entire farm.
                    flock = null;

                    // Reset sale item if it is a bird because these cannot be sold from the entire farm
                    if(tvFlock.getText() != null && StringUtils.equals(tvFlock.getText().toString(),
                            getApplicationContext().getString(R.string.general_entire_farm)) && saleItemView.getText() != null
                            && Constants.isBird(app, saleItemView.getText().toString()))
                        saleItemView.setText("");
                }
                // load total for this flock
                loadFlockEggs(null);
            }
        });

        saleItemView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Eggs need a chosen flock before the egg layout and its available totals are
                // shown.
                if(saleItemView.getText() != null && StringUtils.equals(saleItemView.getText().toString(),
                        getApplicationContext().getString(R.string.general_eggs))) {
                    // Ensure that a flock is displayed before eggs are shown
                    if (StringUtils.isEmpty(tvFlock.getText().toString())) {
                        Toasty.error(SaleActivity.this, getString(R.string.error_flock_first), Toast.LENGTH_SHORT, true).show();
                        saleItemView.setText("");
                        tvFlock.requestFocus();
                    } else {
                        lytItemMain.setVisibility(View.GONE);
                        lytItemEggs.setVisibility(View.VISIBLE);
                        // load total for this flock
                        loadFlockEggs(null);
                    }
                } else {
                    lytItemMain.setVisibility(View.VISIBLE);
                    lytItemEggs.setVisibility(View.GONE);
                    // Check if it is a bird being sold
                    if(saleItemView.getText() != null && Constants.isBird(app, saleItemView.getText().toString())) {
                        if (StringUtils.isEmpty(tvFlock.getText().toString()) ||
                                StringUtils.equals(tvFlock.getText().toString(), getApplicationContext().getString(R.string.general_entire_farm))) {
                            // A bird sale needs a specific flock, because save() checks the
                            // quantity against that flock's counts.
                            Toasty.error(SaleActivity.this, getString(R.string.error_sale_flock_specific_first), Toast.LENGTH_SHORT, true).show();
                            saleItemView.setText("");
                            tvFlock.requestFocus();
                        }
                        // number of items set must be without decimals (whole numbers only)
                        else
                            saleItemNumView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                }
            }
        });

        saleItemGoodEggsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                final int qty = (saleItemGoodEggsView.getText() != null && !StringUtils.isEmpty(saleItemGoodEggsView.getText().toString())) ?
                        Integer.parseInt(saleItemGoodEggsView.getText().toString()) : 0;
                // Over the maximum this only sets an error on the field. save() repeats the check
                // and refuses to save.
                if(qty > totalGood)
                    saleItemGoodEggsView.setError(String.format(Locale.getDefault(), "Max: %d", totalGood));
            }
        });

        saleItemBadEggsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                final int qty = (saleItemBadEggsView.getText() != null && !StringUtils.isEmpty(saleItemBadEggsView.getText().toString())) ?
                        Integer.parseInt(saleItemBadEggsView.getText().toString()) : 0;
                if(qty > totalSpoilt)
                    saleItemBadEggsView.setError(String.format(Locale.getDefault(), "Max: %d", totalSpoilt));
            }
        });
    }

    /**
     * Handles the result of different activities launched from this view. see{@code ActivityResultLauncher}
     */
    @Override
    protected void onActivityResult(Intent data, int req_code, int resultCode) {
        // A picker result is applied only when it carries the expected extra. Without it the field
        // keeps its value.
        super.onActivityResult(req_code, resultCode, data);

        switch (req_code) {
            case PAYMENT_METHOD:
                if (data != null && data.hasExtra("selectedItem")) {
                    String item = data.getStringExtra("selectedItem");
                    paymentMethodView.setText(item);
                    // Refresh the payment methods
                    loadPaymentMethods();
                }
                break;
            case SALE_ITEM:
                if (data != null && data.hasExtra("selectedItem")) {
                    String item = data.getStringExtra("selectedItem");
                    saleItemView.setText(item);
                    // Refresh the sale items
                    loadSaleItems();
                }
                break;
            case CUSTOMER:
                if (data != null && data.hasExtra("party")) {
                    String customer = data.getStringExtra("party");
                    soldToView.setText(customer);
                    // Refresh the customers
                    loadCustomers();
                }
                break;
        }
    }

    @Override
    protected void cancel() {
        finish();
    }

    @Override
    protected void save() {
        int numGood = 0;
        int numBad = 0;
        int numBirds = 0;
        int trans_type = 0;

        // Validate that date, flock, sale_item, amount, payment_method, payment status, sold to & description has been entered

        if(tvDateView.getText() == null || StringUtils.isEmpty(tvDateView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_date)), Toast.LENGTH_SHORT, true).show();
            soldToView.requestFocus();
            return;
        } else if(StringUtils.isEmpty(tvFlock.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.general_flock)), Toast.LENGTH_SHORT, true).show();
            tvFlock.requestFocus();
            return;
        } else if(StringUtils.isEmpty(saleItemView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.header_item)), Toast.LENGTH_SHORT, true).show();
            saleItemView.requestFocus();
            return;
        }

        if(StringUtils.equals(saleItemView.getText().toString(), getString(R.string.general_eggs))) {
            if(saleItemGoodEggsView.getText() != null && !StringUtils.isEmpty(saleItemGoodEggsView.getText().toString()))
                numGood = Integer.parseInt(saleItemGoodEggsView.getText().toString());
            if(saleItemBadEggsView.getText() != null && !StringUtils.isEmpty(saleItemBadEggsView.getText().toString()))
                numBad = Integer.parseInt(saleItemBadEggsView.getText().toString());

            // Ensure that some quantity is set
            if(numGood == 0 && numBad == 0) {
                Toasty.warning(this, getString(R.string.validate_item_number, getString(R.string.general_sold)), Toast.LENGTH_SHORT, true).show();
                saleItemGoodEggsView.requestFocus();
                return;
            }
            // Ensure that numbers set do not exceed available quantity
            if(numGood > totalGood){
                Toasty.warning(this, getString(R.string.error_max_sell, totalGood, getString(R.string.good_eggs)), Toast.LENGTH_SHORT, true).show();
                saleItemGoodEggsView.requestFocus();
                return;
            } if(numBad > totalSpoilt){
                Toasty.warning(this, getString(R.string.error_max_sell, totalSpoilt, getString(R.string.spoilt_eggs)), Toast.LENGTH_SHORT, true).show();
                saleItemGoodEggsView.requestFocus();
                return;
            }
        } else if (Constants.isBird(app, saleItemView.getText().toString())) {
            // Birds are sold from one flock, so a flock name that matches no flock stops the save
            if(flock == null) {
                Toasty.error(this, getString(R.string.error_sale_flock_specific_first), Toast.LENGTH_SHORT, true).show();
                tvFlock.requestFocus();
                return;
            }
            // Check that the number to sell is not more than the number in that flock
            if(saleItemNumView.getText() != null && !StringUtils.isEmpty(saleItemNumView.getText().toString()))
                numBirds = (int) Double.parseDouble(saleItemNumView.getText().toString());
            // Get the correct flock numbers for calculation if it is a bird being sold
            if(StringUtils.equals(saleItemView.getText().toString(), getString(R.string.chick)) ||
                    StringUtils.equals(saleItemView.getText().toString(), getString(R.string.chicks))) {
                // trans_type 1, 2 and 3 select the chick, cockerel and hen columns in
                // saveFlockReduction. Any bird item that is not a chick or cock counts as a hen.
                trans_type = 1;
                if(numBirds > flock.getTotalChicks(app.getDatabase())) {
                    Toasty.warning(this, getString(R.string.error_max_sell, flock.getTotalChicks(app.getDatabase()), getString(R.string.chicks)), Toast.LENGTH_SHORT, true).show();
                    saleItemNumView.requestFocus();
                    return;
                }
            } else if(StringUtils.equals(saleItemView.getText().toString(), getString(R.string.cock)) ||
                    StringUtils.equals(saleItemView.getText().toString(), getString(R.string.cocks))) {
                trans_type = 2;
                if(numBirds > flock.getTotalCockerels(app.getDatabase())) {
                    Toasty.warning(this, getString(R.string.error_max_sell, flock.getTotalCockerels(app.getDatabase()), getString(R.string.cocks)), Toast.LENGTH_SHORT, true).show();
                    saleItemNumView.requestFocus();
                    return;
                }
            } else {
                trans_type = 3;
                if(numBirds > flock.getTotalHens(app.getDatabase())) {
                    Toasty.warning(this, getString(R.string.error_max_sell, flock.getTotalHens(app.getDatabase()), getString(R.string.layer)), Toast.LENGTH_SHORT, true).show();
                    saleItemNumView.requestFocus();
                    return;
                }
            }
        } else if (saleItemNumView.getText() == null || StringUtils.isEmpty(saleItemNumView.getText().toString()) || CustomUtils.isNotValidNumberDecimal(saleItemNumView)) {
            // Items that are neither eggs nor birds need a valid decimal quantity and a unit.
            Toasty.warning(this, getString(R.string.validate_item_number, getString(R.string.general_sold)), Toast.LENGTH_SHORT, true).show();
            saleItemNumView.requestFocus();
            return;
        } else if(saleItemUnitsView.getText() == null || StringUtils.isEmpty(saleItemUnitsView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_item_unit), Toast.LENGTH_SHORT, true).show();
            saleItemUnitsView.requestFocus();
            return;
        }

        if(saleAmountView.getText() == null || StringUtils.isEmpty(saleAmountView.getText().toString()) || CustomUtils.isNotValidNumberDecimal(saleAmountView)) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.header_amount)), Toast.LENGTH_SHORT, true).show();
            saleAmountView.requestFocus();
            return;
        } else if(StringUtils.isEmpty(paymentMethodView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_payment_method), Toast.LENGTH_SHORT, true).show();
            paymentMethodView.requestFocus();
            return;
        } else if(StringUtils.isEmpty(paymentStatusView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_payment_status), Toast.LENGTH_SHORT, true).show();
            paymentStatusView.requestFocus();
            return;
        } else if(StringUtils.isEmpty(soldToView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.sale_customer)), Toast.LENGTH_SHORT, true).show();
            soldToView.requestFocus();
            return;
        } else if(saleDescView.getText() == null || StringUtils.isEmpty(saleDescView.getText().toString())) {
            Toasty.warning(this, getString(R.string.validate_description, getString(R.string.general_sale)), Toast.LENGTH_SHORT, true).show();
            saleDescView.requestFocus();
            return;
        }

        // Update the Sale object's data
        sale.setFlock(flock != null ? flock.getId() : 0);
        sale.setSaleDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));
        // Commas from the grouped display format are removed before parsing, e.g. "1,234.50"
        // becomes 1234.5.
        sale.setSaleAmount(Double.parseDouble(saleAmountView.getText().toString().replaceAll(",", "")));
        // The sale item is resolved by name, taking the first match. An unknown name stops the
        // save before anything is written.
        Item itemObj = itemDao
                .queryBuilder()
                .where(ItemDao.Properties.ItemName.eq(saleItemView.getText().toString()))
                .limit(1)
                .unique();
        if(itemObj == null) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.header_item)), Toast.LENGTH_SHORT, true).show();
            saleItemView.requestFocus();
            return;
        } else
            sale.setSaleItem(itemObj.getId());
        // Sale quantity set number of items included if sale is not for Eggs
        if(StringUtils.equals(saleItemView.getText().toString(), getString(R.string.general_eggs))) {
            // An egg sale's quantity is good plus bad eggs, always in pieces, e.g. 30 good and 2
            // bad gives 32.
            sale.setNumOfItems(numGood + numBad);
            sale.setItemUnits("Pcs");
        } else {
            sale.setNumOfItems(Double.parseDouble(saleItemNumView.getText().toString().replaceAll(",", "")));
            sale.setItemUnits(saleItemUnitsView.getText().toString());
        }
        // Get Customer ID value from the selected value
        final Party customer = partyDao.queryBuilder()
                .where(PartyDao.Properties.Name.eq(soldToView.getText().toString()))
                .limit(1)
                .unique();
        // The customer is resolved by name. A name with no matching party stops the save.
        if(customer == null) {
            Toasty.warning(this, getString(R.string.validate_required, getString(R.string.sale_customer)), Toast.LENGTH_SHORT, true).show();
            soldToView.requestFocus();
            return;
        }
        sale.setCustomerId(customer.getId());
        itemObj = itemDao
                .queryBuilder()
                .where(ItemDao.Properties.ItemName.eq(paymentMethodView.getText().toString()))
                .limit(1)
                .unique();
        if(itemObj == null) {
            Toasty.warning(this, getString(R.string.validate_payment_method), Toast.LENGTH_SHORT, true).show();
            paymentMethodView.requestFocus();
            return;
        }
        sale.setPaymentMethod(itemObj.getId());
        sale.setPaymentStatus(paymentStatusView.getText().toString());
        sale.setSaleDesc(saleDescView.getText().toString());

        // Save the Sale to the database
        if(saleDao.insertOrReplace(sale) == -1)
            CustomUtils.showCustomAlert(this, getString(R.string.header_sale_income), getString(R.string.error_saving, getString(R.string.general_sale)), Constants.ACTION_ERROR);
        else {
            // Reuse the existing ledger entry for this Sale or create a new one
            TransObl transObl = transOblDao.queryBuilder()
                    .where(TransOblDao.Properties.TransRef.eq(sale.getId()),
                            TransOblDao.Properties.Debit.isNotNull())
                    .unique();
            // The ledger debit for this sale is reused if present, so an edit updates it instead
            // of adding a second entry.
            transObl = transObl != null ? transObl : new TransObl();
            transObl.setTransRef(sale.getId());
            transObl.setTransDate(sale.getSaleDate());
            transObl.setDebit(sale.getSaleAmount());
            // After the ledger write succeeds, any earlier flock reduction for this sale is
            // reversed first. Reversing it after a new one was written would find and delete the
            // new record instead, since the lookup takes the first record linked to the sale.
            if(transOblDao.insertOrReplace(transObl) == -1)
                CustomUtils.showCustomAlert(this, getString(R.string.header_sale_income), getString(R.string.error_saving, getString(R.string.general_sale)), Constants.ACTION_ERROR);
            else {

                // Clear any previous notes related to this sale from the flock_detail table
                deleteReductionAndRelatedNotes(sale.getId());

                if(StringUtils.equals(saleItemView.getText().toString(), getString(R.string.general_eggs))) {

                    // Reuse the egg collection entry linked to this sale or create a new one
                    EggCollection eggCollection = eggCollectionDao.queryBuilder()
                            .where(EggCollectionDao.Properties.LinkedSale.eq(sale.getId()))
                            .limit(1)
                            .unique();
                    eggCollection = eggCollection != null ? eggCollection : new EggCollection();
                    eggCollection.setFlock(flock != null ? flock.getId() : 0);
                    eggCollection.setCollectionDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));
                    // Stored as negative values thus reducing the available eggs
                    eggCollection.setGoodEggs(numGood*-1);
                    // Selling 30 good and 2 bad eggs stores -30, -2 and a total of -32. These net
                    // against collections in the flock's egg sums.
                    eggCollection.setBadEggs(numBad*-1);
                    eggCollection.setTotalCollected((numGood + numBad)*-1);
                    eggCollection.setLinkedSale(sale.getId());
                    eggCollection.setTransType(getString(R.string.general_sold));
                    eggCollection.setComment(saleDescView.getText().toString());
                    if(eggCollectionDao.insertOrReplace(eggCollection) == -1) {
                        CustomUtils.showCustomAlert(this, getString(R.string.header_sale_income), getString(R.string.error_saving, getString(R.string.general_sale)), Constants.ACTION_ERROR);
                        return;
                    }

                } else if (Constants.isBird(app, saleItemView.getText().toString())) {
                    // Save a reduction on the flock_detail for this flock
                    saveFlockReduction(numBirds, trans_type);
                } else {
                    // Delete any corresponding egg_collection entry for a sale that was for eggs and then changed
                    if(sale.getId() != null) {
                        // When a sale that was for eggs is changed to another item, its linked egg
                        // collection rows are removed so they stop reducing the stock.
                        final List<EggCollection> eggCollectionList = eggCollectionDao.queryBuilder()
                                .where(EggCollectionDao.Properties.LinkedSale.isNotNull(),
                                        EggCollectionDao.Properties.LinkedSale.eq(sale.getId()))
                                .list();
                        if (!eggCollectionList.isEmpty())
                            eggCollectionDao.deleteInTx(eggCollectionList);
                    }
                }

                // Move images attached before the first save into this Sale's directory if it has none yet
                File dir = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + sale.getId());
                // Images attached before the first save live in the "0" directory. They are moved
                // to this sale's id directory, but only when that directory does not already
                // exist.
                if (!dir.exists()) {
                    File sl0 = FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + "0");
                    if (sl0.exists())
                        sl0.renameTo(dir);
                }
                // Display message to user advising of the action that just occurred
                Toasty.success(this, getString(R.string.action_result, getString(R.string.general_sale), getString(R.string.action_saved)), Toast.LENGTH_SHORT, true).show();
                // Finishing happens only after every write succeeded. The failure paths above stay
                // on the screen.
                finish();
            }
        }
    }

    /**
     * Save a reduction on the flock_detail entity after a sale is made or modified
     *
     * @param numBirds the number of birds including in this transaction
     * @param trans_type the type of sale eg. 1-chicks, 2-cocks, 3-hens
     */
    protected void saveFlockReduction(int numBirds, int trans_type) {

        final Gson gson = new Gson();
        final FlockDetailDao flockDetailDao = app.getFlockDetailDao();
        final List<NoteDetail> noteDetails = new ArrayList<>();
        final List<FlockDetail> flockDetailList = new ArrayList<>();
        // This timestamp tags every note detail created in this call. After the new reduction
        // record is inserted, details with this exact date are re-pointed to its id; older details
        // in the same notes are left untouched.
        final String now = DateUtils.getFormattedTimeStampAsLong(new Date()).toString();
        // Filter for all previous flock history that has the item sold, then deduct from them till the quantity to sell reaches zero
        QueryBuilder<FlockDetail> qb = flockDetailDao.queryBuilder();
        qb.where(FlockDetailDao.Properties.FlockId.eq(flock.getId()));
        qb.whereOr(FlockDetailDao.Properties.Voided.eq(false),
                FlockDetailDao.Properties.Voided.isNull());
        // Reduction records carry a trans type ending in " *" (set below), so this filter keeps
        // earlier reductions from being treated as stock to deduct from.
        qb.where(new WhereCondition.StringCondition("TRANS_TYPE NOT LIKE '%*%'"));
        // Set the sale quantity filter according to the item being sold
        if(trans_type == 1)
            qb.where(FlockDetailDao.Properties.ChickNum.notEq(0));
        else if(trans_type == 2)
            qb.where(FlockDetailDao.Properties.CockerelNum.notEq(0));
        else
            qb.where(FlockDetailDao.Properties.HenNum.notEq(0));
        // Matching entries are ordered newest acquire date first, with the id breaking ties, so a
        // sale draws birds from the most recent entries first.
        qb.orderDesc(FlockDetailDao.Properties.AcquireDate, FlockDetailDao.Properties.Id).list();

        final List<FlockDetail> flockHistoryList = qb.list();

        // Now loop to deduct from each of the history records specified till the quantity is zero
        // NB: Ordered by date, using the ID for ties
        int numToDo = numBirds;
        for (FlockDetail flockDetail : flockHistoryList) {
            // Checks that the entire sale quantity has been deducted from previous entries
            if(numToDo <= 0) break;

            // Check if the deduction is whole or part of this entry (that has quantity)
            int qtyInFlockDetail = trans_type == 1 ? flockDetail.getChickNum() :
                    trans_type == 2 ? flockDetail.getCockerelNum() :
                            flockDetail.getHenNum();
            // Worked example selling 10 hens from entries holding 6 and 8. First entry: 10 >= 6,
            // so qtyLeft = 4 and 6 is deducted. Second entry: 4 < 8, so qtyLeft stays 0 and all 4
            // come from it. The loop then breaks on numToDo = 0.
            int qtyLeft = 0;
            // When the entry holds more than what is left to deduct, this branch is skipped and
            // the whole remainder is taken from this entry.
            if(numToDo >= qtyInFlockDetail) {
                qtyLeft = numToDo - qtyInFlockDetail; // remainder to deduct from the next entries
                numToDo = qtyInFlockDetail;
            }

            // Start by creating the NoteDetail object for this record
            final NoteDetail noteDetail = new NoteDetail()
                    .withChicks(trans_type == 1 ? numToDo : 0)
                    .withHens(trans_type == 3 ? numToDo : 0)
                    .withCocks(trans_type == 2 ? numToDo : 0)
                    .withDetail(flockDetail.getId())
                    .withDate(now);
            // withDetail starts out as the source entry's own id. It is replaced by the new
            // reduction record's id inside the transaction below, because that id only exists
            // after the insert.
            noteDetails.add(noteDetail);

            // Next create/add deduction note to existing nodes
            Note note = Constants.getNoteFromJson(flockDetail.getNotes());
            // Notes may hold plain text instead of JSON. In that case the text is wrapped into a
            // Note with an empty detail list, so the deduction can still be appended.
            note = note != null ? note :
                    new Note().withNote(flockDetail.getNotes()).withDetails(new ArrayList<>());
            final List<NoteDetail> details = new ArrayList<>(note.getDetails());
            details.add(noteDetail);
            // Now save the reduction details to this flock_detail record
            note.setNote(getString(R.string.reduction));
            note.setDetails(details);
            flockDetail.setNotes(gson.toJson(note));
            // Reduce the initial quantity by the (sold) 'numToDo' set above
            if(trans_type == 1)
                flockDetail.setChickNum(flockDetail.getChickNum() - numToDo);
            else if(trans_type == 2)
                flockDetail.setCockerelNum(flockDetail.getCockerelNum() - numToDo);
            else
                flockDetail.setHenNum(flockDetail.getHenNum() - numToDo);

            // add the entities to be persisted into the arraylist
            flockDetailList.add(flockDetail);

            // Get the quantity left to be deducted which will be zero once whole deduction is done
            numToDo = qtyLeft;
        }

        // Save the list of NoteDetail nodes/deductions made and associate the flock_detail created to all nodes involved in this reduction
        final FlockDetail flockDetail = new FlockDetail();
        flockDetail.setFlockId(flock.getId());
        flockDetail.setAcquireDate(DateUtils.parseUIToDB(tvDateView.getText().toString()));
        // The reduction record stores the sold quantity as a negative in the column of the type
        // being sold; the other two columns are 0. Selling 5 cocks stores -5 cockerels.
        flockDetail.setChickNum(trans_type == 1 ? numBirds*-1 : 0);
        flockDetail.setCockerelNum(trans_type == 2 ? numBirds*-1 : 0);
        flockDetail.setHenNum(trans_type == 3 ? numBirds*-1 : 0);
        // The " *" suffix is what the history query above uses to exclude reduction records.
        flockDetail.setTransType(getString(R.string.general_sold) + " *");
        flockDetail.setVoided(false);
        String comment = getString(R.string.reduction);
        if(saleDescView.getText() != null && StringUtils.notIsEmpty(saleDescView.getText().toString())) {
            comment = saleDescView.getText().toString();
        }
        flockDetail.setNotes(gson.toJson(new Note()
                .withNote(comment)
                .withDetails(noteDetails)));
        flockDetail.setLinkedSale(sale.getId());

        // Save all changes in a single database transaction
        long id = -1;
        // The reduction insert, the flock header total and the re-linked notes are written in one
        // transaction. If anything throws, setTransactionSuccessful is never reached, and
        // endTransaction in finally rolls all of them back.
        SQLiteDatabase db = (SQLiteDatabase) app.getDatabase().getRawDatabase();
        try {
            // Begins the potential transaction
            db.beginTransaction();

            // flock_detail and it's associated nodes are updated for reduction in stock
            id = flockDetailDao.insertOrReplace(flockDetail);
            // Also reduce the total in the flock header
            flock.setFlockNumOfBirds(flock.getFlockNumOfBirds() - numBirds);
            flockHeaderDao.insertOrReplace(flock);

            // Loop through the flock_detail records involved and associate the newly stored flock_detail entry to the observations
            for(FlockDetail record : flockDetailList) {
                final List<NoteDetail> nodes = new ArrayList<>();
                final Note noteDtls = gson.fromJson(record.getNotes(), Note.class);
                // Gets ths notes details associated with this record
                for (NoteDetail nodeDetail : noteDtls.getDetails()) {
                    // Only details stamped with this call's timestamp get the new reduction id.
                    // That ties each deduction to the record that must be reversed when the sale
                    // is edited or deleted.
                    if(StringUtils.equals(nodeDetail.getDate(), now))
                        nodeDetail.setDetail(id);
                    nodes.add(nodeDetail);
                }
                noteDtls.setDetails(nodes);
                record.setNotes(gson.toJson(noteDtls));
                // Save back the record with the observation now associated
                flockDetailDao.insertOrReplace(record);
            }

            // If it got here, everything has completed successfully
            db.setTransactionSuccessful();
        }
        catch(Exception e){
            Log.e(TAG, "Error saving reduction: " + e.getMessage());
        }
        finally {
            // Ends the transaction
            db.endTransaction();
        }

        // refresh the flock totals if there was an update to the table
        if(id != -1)
            app.setTotalBirds();
    }

    /**
     * Displays a confirm delete dialog and deletes the sale together with its ledger entry,
     * linked egg collection, flock reduction and images
     */
    @Override
    protected void delete() {
        final AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();

        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            // The steps that follow still use the in-memory sale's id and amount to find the
            // linked rows.
            saleDao.delete(sale);
            // Delete ledger entry for this Sale as well
            TransObl transObl = transOblDao.queryBuilder()
                    .where(TransOblDao.Properties.TransRef.eq(sale.getId()),
                            TransOblDao.Properties.Debit.isNotNull(),
                            TransOblDao.Properties.Debit.eq(sale.getSaleAmount()))
                    .unique();
            // The ledger entry is removed only if its debit still equals the sale amount.
            if(transObl != null)
                transOblDao.delete(transObl);
            // Check to see if eggCollection entry exists in ledger & delete
            final EggCollection eggCollection = eggCollectionDao.queryBuilder()
                    .where(EggCollectionDao.Properties.LinkedSale.eq(sale.getId()))
                    .limit(1)
                    .unique();
            // Egg stock taken by this sale returns once its negative collection row is gone.
            if(eggCollection != null)
                eggCollectionDao.delete(eggCollection);
            // Remove reduction details associated with this sale record from flock_details and it's associated nodes are updated for reversal too
            deleteReductionAndRelatedNotes(sale.getId());
            // Delete the images associated with this Sale as well
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + sale.getId()));
            // Display message to user advising of the action that just occurred
            Toasty.success(getApplicationContext(), getString(R.string.action_result, getString(R.string.general_sale), getString(R.string.action_deleted)), Toast.LENGTH_SHORT, true).show();
            dialog.dismiss();
            finish();
        };

        dialogBuilder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.general_yes), dialogClickListener);
        dialogBuilder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        dialogBuilder.setTitle(R.string.confirm_action);
        dialogBuilder.setMessage(getString(R.string.confirm_action_delete, getString(R.string.general_sale)));
        dialogBuilder.show();
    }

    /**
     * Deletion of sale that has reduction on the flock_detail entity also need to be updated too
     *
     * @param saleId the id of the sale to check and delete
     */
    private void deleteReductionAndRelatedNotes(long saleId) {

        // First we have to ensure it has reduction stored on it (same id as sale linked to it)
        final FlockDetailDao flockDetailDao = app.getFlockDetailDao();
        // The reduction record for a sale is the flock_detail whose LinkedSale is the sale id.
        // With none, there is nothing to reverse.
        final FlockDetail flockDetailObj = flockDetailDao.queryBuilder()
                .where(FlockDetailDao.Properties.LinkedSale.eq(saleId))
                .limit(1)
                .unique();
        if (flockDetailObj == null) return; // did not find one
        // The birds go back to the flock the reduction was taken from, which the screen may have
        // changed since.
        final FlockHeader reducedFlock = flockHeaderDao.load(flockDetailObj.getFlockId());

        final Gson gson = new Gson();
        // First, get the latest notes for this entry
        Note note = Constants.getNoteFromJson(flockDetailObj.getNotes());
        note = note != null ? note :
                new Note().withNote(flockDetailObj.getNotes()).withDetails(new ArrayList<>());
        // Since we have the deduction/reductions logged in various entries, they have to be checked for reversal
        for(NoteDetail noteDetail : note.getDetails()) {
            // Now get the associated observation linked to the note detail and delete the deduction
            final FlockDetail flockDetail = flockDetailDao.load(noteDetail.getDetail());
            // A note detail whose source entry no longer exists is skipped. The reduction record
            // is still deleted at the end.
            if (flockDetail != null) {
                Note detailNote = Constants.getNoteFromJson(flockDetail.getNotes());
                detailNote = detailNote != null ? detailNote :
                        new Note().withNote(flockDetail.getNotes()).withDetails(new ArrayList<>());
                final List<NoteDetail> details = detailNote.getDetails();
                // Remove the observation with the ID (detail)
                List<NoteDetail> newChildNoteDetails = new ArrayList<>();
                // Restore the quantities deducted by this reduction and drop its note detail
                for (NoteDetail dtl : details) {
                    // Details pointing at a different reduction are kept. Details pointing at this
                    // one are dropped and their quantities added back.
                    if(dtl.getDetail() != flockDetailObj.getId())
                        newChildNoteDetails.add(dtl);
                    else {
                        flockDetail.setChickNum(flockDetail.getChickNum() + dtl.getChicks());
                        flockDetail.setHenNum(flockDetail.getHenNum() + dtl.getHens());
                        flockDetail.setCockerelNum(flockDetail.getCockerelNum() + dtl.getCocks());
                        // Restores the total of the reduced flock by the birds returned to this
                        // entry.
                        reducedFlock.setFlockNumOfBirds(reducedFlock.getFlockNumOfBirds() + (dtl.getChicks() + dtl.getHens() + dtl.getCocks()));
                        // Also restore the total in the flock header
                        flockHeaderDao.insertOrReplace(reducedFlock);
                    }

                }
                detailNote.setDetails(newChildNoteDetails);
                // Update the entity with the unlinked reduction and quantities
                flockDetail.setNotes(gson.toJson(detailNote));
                // Each source entry is saved with its restored counts and pruned notes before the
                // reduction record itself is deleted.
                flockDetailDao.insertOrReplace(flockDetail);
            } // else it will remain since we can't remove if it does not exist
        }

        // Finally we can delete the flock_detail with the reduction/reductions
        flockDetailDao.delete(flockDetailObj);

    }

    /**
     * Get a count of the total eggs available including those sold
     *
     * @param eggCollection used to minus the total of the current sale/transaction to reduce db stress
     */
    private void loadFlockEggs(EggCollection eggCollection) {

        if(saleItemView.getText() != null && StringUtils.equals(saleItemView.getText().toString(), getString(R.string.general_eggs))) {
            // Get a count of the total eggs available including those sold
            Cursor gCursor = app.getDatabase().rawQuery("SELECT SUM(good_eggs), SUM(bad_eggs) FROM egg_collection WHERE flock=?;",
                    new String[] {String.valueOf(flock != null ? flock.getId() : 0)});
            // Flock 0 is used for the entire farm, matching the flock id written on egg
            // collections saved without a flock.
            gCursor.moveToFirst();
            // Subtract the current egg total data entry to prevent reading from db again
            totalGood = gCursor.getInt(0) + (eggCollection != null ? eggCollection.getGoodEggs()*-1 : 0);
            totalSpoilt = gCursor.getInt(1) + (eggCollection != null ? eggCollection.getBadEggs()*-1 : 0);
            // Setup a helper for the views to display these values too
            ((TextInputLayout) findViewById(R.id.good_eggs_parent)).setHelperText(String.format(Locale.getDefault(), "Max: %d", totalGood));
            ((TextInputLayout) findViewById(R.id.bad_eggs_parent)).setHelperText(String.format(Locale.getDefault(), "Max: %d", totalSpoilt));

            // This only warns. The quantity checks in save() are what block selling more eggs than
            // available.
            if(totalGood + totalSpoilt < 1)
                Toasty.error(this, getString(R.string.general_no_eggs_to_sell), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Load flock names
     */
    private void loadFlocks() {
        final List<FlockHeader> flocks = flockHeaderDao.loadAll();
        final List<String> newData = new ArrayList<>();
        // Initialize the array with the text for adding "Entire farm"
        newData.add(getString(R.string.general_entire_farm));
        // Loop through each flock entry to get the name
        for (FlockHeader flockHeader : flocks) {
            // "Entire farm" is always the first choice. Its text is the value the watchers and
            // save treat as no specific flock.
            newData.add(flockHeader.getFlockName());
        }
        ArrayAdapter<String> adp=new ArrayAdapter<>(SaleActivity.this,
                android.R.layout.simple_list_item_1, newData);
        tvFlock.clearListSelection();
        // Suggestions appear after a single typed character.
        tvFlock.setThreshold(1);
        tvFlock.setAdapter(adp);
    }


    /**
     * Load available sale items
     */
    private void loadSaleItems() {
        final List<Item> items = itemDao.queryBuilder()
                .where(ItemDao.Properties.IsSale.eq(true),
                        ItemDao.Properties.IsActive.eq(true))
                .list();
        final List<String> newData = new ArrayList<>();
        // Loop through each item entry to get the name
        for (Item item : items) {
            newData.add(item.getItemName());
        }
        ArrayAdapter<String> adp=new ArrayAdapter<>(SaleActivity.this,
                android.R.layout.simple_list_item_1, newData);
        saleItemView.clearListSelection();
        saleItemView.setThreshold(1);
        saleItemView.setAdapter(adp);
    }

    /**
     * Load available & active payment methods
     */
    private void loadPaymentMethods() {
        final ItemCategory itemCategory = itemCategoryDao.queryBuilder()
                .where(ItemCategoryDao.Properties.Key.eq("payment_methods"))
                .limit(1)
                .unique();

        if(itemCategory == null) return;

        final List<Item> items = itemDao.queryBuilder()
                .where(ItemDao.Properties.CategoryId.eq(itemCategory.getId()),
                        ItemDao.Properties.IsActive.eq(true))
                .list();

        final List<String> newData = new ArrayList<>();
        // Loop through each item entry to get the name
        for (Item item : items) {
            newData.add(item.getItemName());
        }
        ArrayAdapter<String> adp=new ArrayAdapter<>(SaleActivity.this,
                android.R.layout.simple_list_item_1, newData);
        paymentMethodView.clearListSelection();
        paymentMethodView.setThreshold(1);
        paymentMethodView.setAdapter(adp);
    }

    /**
     * Load available active customers, excluding the default customer and vendor
     */
    private void loadCustomers() {
        final List<Party> parties = partyDao.queryBuilder()
                .where(PartyDao.Properties.IsCustomer.eq(true),
                        PartyDao.Properties.IsActive.eq(true))
                .list();
        final List<String> newData = new ArrayList<>();
        // Loop through each party entry to get the name
        for (Party party : parties) {
            // The default customer and vendor parties are left out of the choices.
            if(StringUtils.notEquals(party.getName(), getString(R.string.default_customer))
                    && StringUtils.notEquals(party.getName(), getString(R.string.default_vendor)))
                newData.add(party.getName());
        }
        ArrayAdapter<String> adp=new ArrayAdapter<>(SaleActivity.this,
                android.R.layout.simple_list_item_1, newData);
        soldToView.clearListSelection();
        soldToView.setThreshold(1);
        soldToView.setAdapter(adp);
    }

    public void loadPaymentStatus() {
        // Payment status is one of these three fixed strings, stored as text on the sale.
        final List<String> newData = Arrays.asList(getString(R.string.general_cleared),
                getString(R.string.general_uncleared),
                getString(R.string.general_reconciled));
        ArrayAdapter<String> adp=new ArrayAdapter<>(SaleActivity.this,
                android.R.layout.simple_list_item_1, newData);
        paymentStatusView.clearListSelection();
        paymentStatusView.setThreshold(1);
        paymentStatusView.setAdapter(adp);
    }

    /**
     * Display datepicker for choosing the sale date
     */
    @Override
    protected void showDateView() {
        // The picker opens on today's date, and its result is routed back by SALE_DATE.
        final DatePickerFragment newFragment = new DatePickerFragment(SALE_DATE, new Date(), null);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSet(int req_code, String date) {
        // An empty date from the picker leaves the current date in place.
        if(req_code == SALE_DATE && StringUtils.notIsEmpty(date))
            tvDateView.setText(date);
    }

    @Override
    protected void onDestroy() {
        // Removes the "0" image directory. If the sale was saved, its images were already moved
        // out of it by save().
        super.onDestroy();
        // Delete any images attached to a sale that was never saved, unless the screen is only
        // recreated for a configuration change
        if (!isChangingConfigurations()) {
            FileUtils.deleteFile(FileUtils.getAPISpecificFile(Constants.IMAGES_DIR + LOC_IMAGE_TYPE + 0));
        }
    }
}
