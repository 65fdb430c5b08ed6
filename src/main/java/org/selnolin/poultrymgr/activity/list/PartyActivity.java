/*
 * Shows the stored parties (customers and vendors) in a recycler view and lets the user add, edit,
 * favorite and delete them through dialogs that write straight to the greenDAO PartyDao. When
 * launched with CHOOSE_PARTY set, a row click returns the party's name to the caller instead, and
 * the filter menu is not offered. PartyAdapter runs the list query and holds the current party
 * type, reporting back through onQueryTaskStarted and onQueryTaskFinish; every write here is
 * followed by reloadData so the list reflects it. The partyToEdit field links the click handlers
 * to createEditParty: null opens the dialog in add mode, a loaded party opens it in edit mode.
 */
package org.selnolin.poultrymgr.activity.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import es.dmoral.toasty.Toasty;

import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.activity.custom.CustomRecyclerView;
import org.selnolin.poultrymgr.adapter.RecyclerAdapter;
import org.selnolin.poultrymgr.adapter.support.PartyAdapter;
import org.selnolin.poultrymgr.database.ExpenseDao;
import org.selnolin.poultrymgr.database.Party;
import org.selnolin.poultrymgr.database.PartyDao;
import org.selnolin.poultrymgr.database.SaleDao;
import org.selnolin.poultrymgr.interfaces.ItemsAdapterCallback;
import org.selnolin.poultrymgr.utils.Constants;
import org.selnolin.poultrymgr.utils.CustomUtils;
import org.selnolin.poultrymgr.utils.StringUtils;

/**
 * Acts as both the adapter's query listener and its item callback, so the same instance is handed
 * to PartyAdapter twice in onCreate.
 */
public class PartyActivity extends BaseNoButtonsActivity implements RecyclerAdapter.BackgroundQueryTaskListener,
        ItemsAdapterCallback {
    
    /**
     * Int extra giving the starting filter: 0 for all parties, 1 for customers, 2 for vendors,
     * matching the titles chosen in onQueryTaskStarted.
     */
    public static final String PARTY_TYPE = "party_type";
    /**
     * Boolean extra that switches the screen into pick mode, where a row click ends the activity
     * with a result.
     */
    public static final String CHOOSE_PARTY = "choose_party";
    /**
     * Result code passed to setResult on a pick, so callers must test for this value rather than
     * RESULT_OK.
     */
    public static final int PARTY_CHOICE = 888;
    /**
     * Key of the result extra, which carries the chosen party's name as a String, not its id.
     */
    public static final String PARTY = "party";
    
    private static final String TAG               = "PartyActivity";
    private              PartyDao partyDao;
    /**
     * Copy of the CHOOSE_PARTY extra, read by the menu setup and by onItemClicked.
     */
    private              boolean  hasFeedback;
    /**
     * Null for a new party; set by onEditItemClicked, and after a successful save it holds the
     * party just written.
     */
    private              Party    partyToEdit;
    private PartyAdapter       partyAdapter;
    private CustomRecyclerView mainRecyclerView;
    private ProgressBar        progressBar;
    
    @Override
    public void onCreate(Bundle bundle) {
        
        // Missing extras fall back to browse mode and type 0, so a plain launch lists every party.
        hasFeedback = getIntent().getBooleanExtra(CHOOSE_PARTY, false);
        int partyType = getIntent().getIntExtra(PARTY_TYPE, 0);
        
        super.onCreate(bundle);
        
        setContentView(R.layout.activity_item_entry);
        
        progressBar = findViewById(R.id.progress_bar);
        
        mainRecyclerView = findViewById(R.id.rv_main_holder);
        mainRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        
        partyAdapter = new PartyAdapter(this, partyType, this);
        partyAdapter.setBackgroundListQueryTaskListener(this);
        mainRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mainRecyclerView.setAdapter(partyAdapter);
        partyAdapter.reloadData();
        
        partyDao = ((PoultryManagerApplication) getApplicationContext()).getPartyDao();
        ExtendedFloatingActionButton addItemBtn = findViewById(R.id.fab_add_item);
        
        addItemBtn.setOnClickListener(view -> {
            // Cleared so the dialog opens empty even if an earlier edit left a party in this
            // field.
            partyToEdit = null;
            createEditParty();
        });
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In pick mode no filter is offered, so the type from PARTY_TYPE stays fixed for the whole
        // pick.
        if (!hasFeedback) {
            this.getMenuInflater().inflate(R.menu.filter, menu);
            
            // The item ids 0, 1 and 2 are the party type codes themselves; onOptionsItemSelected
            // passes the id unchanged to changePartyType.
            menu.findItem(R.id.action_filter).getSubMenu().add(0, 0, 0, getString(R.string.general_all));
            menu.findItem(R.id.action_filter).getSubMenu().add(0, 1, 0, getString(R.string.header_customers));
            menu.findItem(R.id.action_filter).getSubMenu().add(0, 2, 0, getString(R.string.header_vendors));
        }
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Filter parent item is skipped by its title and items of order 400 or more are left
        // alone; picking Vendors, with id 2 and order 0, calls changePartyType(2).
        if (StringUtils.notEquals((String) item.getTitle(), getString(R.string.general_filter)) && item.getOrder() < 400)
            partyAdapter.changePartyType(item.getItemId());
        
        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    public void onItemClicked(long itemId) {
        // Outside pick mode a row click does nothing here.
        if (hasFeedback) {
            Party itemSelected = partyDao.load(itemId);
            
            // The default customer and default vendor placeholders cannot be picked; they are
            // recognised only by comparing the name with the localized strings.
            if (StringUtils.equals(itemSelected.getName(), getString(R.string.default_customer))) {
                Toasty.warning(this, getString(R.string.cant_use_item, getString(R.string.default_customer)), Toasty.LENGTH_SHORT, true).show();
                return;
                
            } else if (StringUtils.equals(itemSelected.getName(), getString(R.string.default_vendor))) {
                Toasty.warning(this, getString(R.string.cant_use_item, getString(R.string.default_vendor)), Toasty.LENGTH_SHORT, true).show();
                return;
            }
            
            Intent partyIntent = new Intent();
            partyIntent.putExtra(PARTY, itemSelected.getName());
            setResult(PARTY_CHOICE, partyIntent);
            finish();
        }
    }
    
    @Override
    public void onFavoriteItemClicked(long itemId) {
        Party itemFav = partyDao.load(itemId);
        // Flips the flag and writes the whole row back with insertOrReplace, then reloads so the
        // list shows the new state.
        itemFav.setIsFavorite(!itemFav.isFavorite());
        partyDao.insertOrReplace(itemFav);
        partyAdapter.reloadData();
    }
    
    @Override
    public void onEditItemClicked(long itemId) {
        partyToEdit = partyDao.load(itemId);
        createEditParty();
    }
    
    @Override
    public void onDeleteItemClicked(long itemId) {
        deleteParty(itemId);
    }
    
    @Override
    public void onQueryTaskStarted() {
        String partyTitle;
        
        // Type 0 titles the screen Parties, type 1 Customers, and any other value Vendors.
        if (partyAdapter.getPartyType() == 0) {
            partyTitle = getString(R.string.header_parties);
        } else {
            partyTitle = partyAdapter.getPartyType() == 1 ? getString(R.string.header_customers) : getString(R.string.header_vendors);
        }
        
        // The empty-state message and tip name the current type, so they update whenever the
        // filter changes.
        mainRecyclerView.setNoDataLayout(findViewById(R.id.no_data_layout), getString(R.string.no_items_available, partyTitle), getString(R.string.no_items_available_tip, partyTitle));
        
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(partyTitle);
    }
    
    @Override
    public void onQueryTaskFinish() {
        progressBar.setVisibility(View.GONE);
    }
    
    
    private void createEditParty() {
        
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View partyEntryView = View.inflate(this, R.layout.add_customer_vendor_dialog, null);
        
        View deleteBtn = partyEntryView.findViewById(R.id.btn_delete);
        // The dialog never offers delete; deletion goes through the list row's delete action and
        // deleteParty.
        deleteBtn.setVisibility(View.GONE);
        
        TextInputEditText nameView = partyEntryView.findViewById(R.id.name);
        TextInputEditText addressView = partyEntryView.findViewById(R.id.address);
        TextInputEditText phoneNumberView = partyEntryView.findViewById(R.id.phone_number);
        TextInputLayout emailLayout = partyEntryView.findViewById(R.id.email_layout);
        TextInputEditText emailView = partyEntryView.findViewById(R.id.email);
        // Checked means the party is disabled
        SwitchMaterial isDisabled = partyEntryView.findViewById(R.id.is_disabled);
        SwitchMaterial isCustomer = partyEntryView.findViewById(R.id.is_customer);
        SwitchMaterial isVendor = partyEntryView.findViewById(R.id.is_vendor);
        
        emailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Clears the invalid-email error as soon as the user edits the field, so the
                // message only stays while the bad text does.
                emailLayout.setError(null);
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        
        if (partyToEdit != null) {
            
            nameView.setText(partyToEdit.getName());
            addressView.setText(partyToEdit.getAddress());
            phoneNumberView.setText(partyToEdit.getPhoneNumber());
            emailView.setText(partyToEdit.getEmailAddress());
            // The switch is inverted: an inactive party shows the disabled switch checked.
            isDisabled.setChecked(!partyToEdit.isActive());
            isCustomer.setChecked(partyToEdit.isCustomer());
            isVendor.setChecked(partyToEdit.isVendor());
            
        } else {
            // For a new party, a customer-only list unchecks vendor and a vendor-only list
            // unchecks customer; the all view keeps the layout's switch defaults.
            if (partyAdapter.getPartyType() == 1) {
                isVendor.setChecked(false);
            }
            
            if (partyAdapter.getPartyType() == 2) {
                isCustomer.setChecked(false);
            }
        }
        
        Button saveBtn = partyEntryView.findViewById(R.id.btn_save);
        
        saveBtn.setOnClickListener(view -> {
            
            // A name is required; a null or empty name keeps the dialog open and focuses the
            // field.
            if (nameView.getText() == null || StringUtils.isEmpty(nameView.getText().toString())) {
                Toasty.warning(getApplication(), getString(R.string.validate_required, getString(R.string.general_name)), Toasty.LENGTH_SHORT, true).show();
                nameView.requestFocus();
                return;
            }
            
            // Email is optional and checked only when not empty, using the trimmed text against
            // the platform's email pattern.
            if (emailView.getText() != null && StringUtils.notIsEmpty(emailView.getText().toString()) && !Patterns.EMAIL_ADDRESS.matcher(emailView.getText().toString().trim()).matches()) {
                emailLayout.setError(getString(R.string.invalid_email));
                emailView.requestFocus();
                return;
            }
            
            Long partyId = null;
            boolean isFavorite = false;
            
            // Look for another party with the same name, trimmed as it is saved
            QueryBuilder<Party> qb = partyDao.queryBuilder().where(PartyDao.Properties.Name.eq(nameView.getText().toString().trim()));
            
            // When editing, the party's own row is excluded so keeping its name is not a
            // duplicate; its id and favorite flag are carried over because the dialog has no
            // favorite control.
            if (partyToEdit != null) {
                qb.where(PartyDao.Properties.Id.notEq(partyToEdit.getId()));
                partyId = partyToEdit.getId();
                isFavorite = partyToEdit.isFavorite();
            }
            
            // limit(1) keeps unique() from failing when several rows share the name; it returns
            // the first match or null.
            Party duplicateParty = qb.limit(1).unique();
            
            if (duplicateParty == null) {
                
                // With the existing id insertOrReplace overwrites that row; with a null id
                // greenDAO inserts a new row and assigns the key. The dialog title was set
                // earlier, so reassigning partyToEdit here does not change it.
                partyToEdit = new Party(partyId, nameView.getText().toString().trim(), addressView.getText() == null ? null : addressView.getText().toString().trim(), phoneNumberView.getText() == null ? null : phoneNumberView.getText().toString().trim(), emailView.getText() == null ? null : emailView.getText().toString().trim(), isCustomer.isChecked(), isVendor.isChecked(), !isDisabled.isChecked(), isFavorite);
                
                partyDao.insertOrReplace(partyToEdit);
                
                Toasty.success(getApplication(), getString(R.string.action_result, getString(R.string.header_party), getString(R.string.action_saved)), Toasty.LENGTH_SHORT, true).show();
                
                partyAdapter.reloadData();
                dialog.dismiss();
                
            } else {
                // On a duplicate name the dialog stays open so the user can change the name.
                Toasty.warning(getApplication(), getString(R.string.duplicate_item, getString(R.string.header_party)), Toasty.LENGTH_SHORT, true).show();
            }
        });
        
        Button cancelBtn = partyEntryView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(view -> dialog.dismiss());
        
        dialog.setView(partyEntryView);
        // The title is chosen when the dialog is shown, from whether partyToEdit is null at that
        // moment.
        dialog.setTitle(String.format(Locale.getDefault(), "%s %s", getString(partyToEdit == null ? R.string.add : R.string.edit), getString(R.string.header_party)));
        dialog.show();
    }
    
    private void deleteParty(final long partyId) {
        
        AlertDialog alert = new AlertDialog.Builder(this).create();
        
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_yes), (dialogInterface, i) -> {
            
            // The party is reloaded when the user confirms, so a row removed in the meantime falls
            // to the error branch.
            Party party = partyDao.load(partyId);
            
            if (party != null) {
                
                // Sales that name the party as customer are counted first; expenses naming it as
                // vendor are counted only when there are no such sales, and any use blocks the
                // delete.
                long inUseCount = ((PoultryManagerApplication) getApplicationContext()).getSaleDao().queryBuilder().where(SaleDao.Properties.CustomerId.eq(party.getId())).count();
                
                if (inUseCount == 0) {
                    inUseCount = ((PoultryManagerApplication) getApplicationContext()).getExpenseDao().queryBuilder().where(ExpenseDao.Properties.VendorId.eq(party.getId())).count();
                }
                
                if (inUseCount > 0) {
                    Log.d(TAG, "Error deleting Customer/Vendor that is in use");
                    
                    CustomUtils.showCustomAlert(this, getString(R.string.header_party), getString(R.string.cant_delete_item_in_use, party.getName()), Constants.ACTION_ERROR);
                    
                } else {
                    
                    partyDao.delete(party);
                    
                    Toasty.success(this, getString(R.string.action_result, party.getName(), getString(R.string.action_deleted)), Toasty.LENGTH_LONG, true).show();
                    
                    partyAdapter.reloadData();
                }
                
            } else {
                Log.d(TAG, "Error deleting Party");
                CustomUtils.showCustomAlert(this, getString(R.string.header_party), getString(R.string.error_delete_customer), Constants.ACTION_ERROR);
            }
            
            // The confirmation dialog is dismissed in every branch, after the result has been
            // shown.
            dialogInterface.dismiss();
        });
        
        // The No button has no listener and only closes the dialog.
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        alert.setTitle(R.string.confirm_action);
        alert.setMessage(getString(R.string.confirm_action_delete, getString(R.string.header_party).toLowerCase()));
        alert.show();
    }
    
}
