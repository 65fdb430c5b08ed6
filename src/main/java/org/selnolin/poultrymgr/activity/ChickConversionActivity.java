/*
 * Lets the user turn some of a flock's chicks into hens and cockerels, row by row, and save the
 * result. onCreate loads the flock header named by the intent, then displayFlock fills the header
 * fields and current totals and wires the cancel and save buttons. After that, setupFlockDetails
 * binds a FlockDetailAdapter to the flock's detail rows. The adapter keeps each row's typed counts
 * and calls hasConverted after an edit so the header totals follow the input. saveConversions
 * reads the same per-row counts and adds them to the stored detail records. displayFlock must run
 * before the other two because it sets app and the total views they use.
 */
package org.selnolin.poultrymgr.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import es.dmoral.toasty.Toasty;

import java.util.Locale;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.adapter.FlockDetailAdapter;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.database.FlockDetail;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.interfaces.ChickConversionCallback;
import org.selnolin.poultrymgr.utils.DateUtils;

public class ChickConversionActivity extends BaseNoButtonsActivity implements ListAdapter.BackgroundListQueryTaskListener,
        ChickConversionCallback {

    /**
     * Set in displayFlock; saveConversions and hasConverted both use it to reach the DAOs and the
     * database.
     */
    private PoultryManagerApplication app;
    private FlockHeader flock;
    /**
     * Kept as a field because saveConversions and hasConverted fetch the adapter back from it.
     */
    private ListView list;
    private TextView totalChicksView;
    private TextView totalHensView;
    private TextView totalCocksView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerForActivityResult();

        setContentView(R.layout.activity_chick_conversion);

        // retrieve the intent objects
        long flockNumber = getIntent().getLongExtra("Flock_Header", 0);
        // The flock id comes from the "Flock_Header" extra, 0 when absent; displayFlock leaves the
        // flock fields blank and the list stays empty when this load returns null.
        flock = ((PoultryManagerApplication) getApplicationContext()).getFlockHeaderDao().load(flockNumber);

        displayFlock();
        setupFlockDetails();
    }

    private void displayFlock() {

        TextView txtFlock = findViewById(R.id.flock_name);

        Chip txtBreed = findViewById(R.id.flock_breed);
        Chip txtSize = findViewById(R.id.flock_size);
        Chip txtDate = findViewById(R.id.acquire_date);
        TextView totalBirds = findViewById(R.id.total_birds);
        totalChicksView = findViewById(R.id.total_chicks);
        totalHensView = findViewById(R.id.total_hens);
        totalCocksView = findViewById(R.id.total_cocks);

        // Assigned here rather than in onCreate, so any path that reaches the DAOs through app
        // depends on displayFlock having run first.
        app = (PoultryManagerApplication) getApplicationContext();

        if(flock != null) {
            txtFlock.setText(flock.getFlockName());
            // The breed is stored as an item id, so the chip shows the name of the item loaded
            // with that id.
            txtBreed.setText(app.getItemDao().load(flock.getFlockBreed()).getItemName());
            txtSize.setText(getString(R.string.general_bird_number, flock.getFlockNumOfBirds()));
            txtDate.setText(DateUtils.parseDBToUI(flock.getAcquireDate(), false));

            totalBirds.setText(String.format(Locale.getDefault(), "%d", flock.getFlockNumOfBirds()));
            // These database totals are the starting figures; hasConverted later adds the typed
            // hens and cockerels to the hen and cock totals and replaces the chick total.
            totalChicksView.setText(String.format(Locale.getDefault(), "%d", flock.getTotalChicks(app.getDatabase())));
            totalHensView.setText(String.format(Locale.getDefault(), "%d", flock.getTotalHens(app.getDatabase())));
            totalCocksView.setText(String.format(Locale.getDefault(), "%d", flock.getTotalCockerels(app.getDatabase())));
        }

        // Conversion edits existing rows only, so there is nothing to delete here.
        findViewById(R.id.btn_delete).setVisibility(View.GONE);
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            finish();
        });
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            saveConversions();
        });
    }

    private void setupFlockDetails() {

        list = findViewById(R.id.list);

        /* get instance of the adapter */
        FlockDetailAdapter adapter =
                new FlockDetailAdapter(this, R.layout.item_flock_detail_entry, flock != null ? flock.getId() : 0);
        // Both listener methods below are empty; the callback is what links row edits to
        // hasConverted.
        adapter.setBackgroundListQueryTaskListener(this);
        adapter.setCallback(this);

        /* set the list adapter */
        list.setAdapter(adapter);
        // Load data
        adapter.reloadData();
    }

    private void saveConversions() {

        long detailId;
        int hen, cock;
        // Every row of the adapter is visited, with the counts the adapter kept for it, since the
        // list reuses row views for other rows as it scrolls.
        FlockDetailAdapter adapter = (FlockDetailAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            String[] typed = adapter.getTypedCounts(i);

            // Row positions line up with getTypedCounts(i), so the id and counts belong to the
            // same detail row.
            detailId = adapter.getItem(i).getId();
            // Slot 0 holds hens and slot 1 holds cockerels, and a row with no typed counts or a
            // blank slot counts as 0. For example, a row of 10 chicks with "3" and "2" gives hen 3
            // and cock 2.
            hen = 0;
            if(typed != null && typed[0].length() > 0)
                hen = Integer.parseInt(typed[0]);
            cock = 0;
            if(typed != null && typed[1].length() > 0)
                cock = Integer.parseInt(typed[1]);

            // Rows with nothing converted are skipped, so their records are not rewritten.
            if(hen > 0 || cock > 0) {
                // The record is reloaded so the conversion is applied to the stored counts. With
                // the example above, hens rise by 3, cockerels by 2, and chicks drop from 10 to 5.
                FlockDetail detail = app.getFlockDetailDao().load(detailId);
                if(detail != null) {
                    detail.setNotes(getString(R.string.general_converted));
                    detail.setHenNum(detail.getHenNum() + hen);
                    detail.setCockerelNum(detail.getCockerelNum() + cock);
                    detail.setChickNum(detail.getChickNum() - (hen + cock));
                    app.getFlockDetailDao().insertOrReplace(detail);
                }
            }
        }

        // The success toast and finish follow the loop whatever each row did, including rows whose
        // record was not found.
        Toasty.success(this, getString(R.string.action_result, getString(R.string.general_chick_convert), getString(R.string.action_saved)), Toasty.LENGTH_SHORT, true)
                .show();
        finish();
    }

    @Override
    public void onQueryTaskStarted() {
    }

    @Override
    public void onQueryTaskFinish() {
    }

    /**
     * Called by the adapter after a row edit. It recomputes the three header totals from all the
     * adapter's rows without writing to the database.
     */
    @Override
    public void hasConverted() {
        String[] typed;
        String balanceStr;
        String[] chicks;
        int hens, cocks, bal;

        // These sums cover only this screen's typed input; the database figures are added when the
        // views are set below.
        int totalHens = 0;
        int totalCocks = 0;
        int totalChicks = 0;
        FlockDetailAdapter adapter = (FlockDetailAdapter) list.getAdapter();
        for(int i = 0; i < adapter.getCount(); i++) {
            typed = adapter.getTypedCounts(i);

            hens = 0;
            if(typed != null && typed[0].length() > 0)
                hens = Integer.parseInt(typed[0]);
            cocks = 0;
            if(typed != null && typed[1].length() > 0)
                cocks = Integer.parseInt(typed[1]);

            // A row left untouched keeps its whole chick count as its balance.
            balanceStr = typed != null ? typed[2] : String.valueOf(adapter.getItem(i).getChickNum());
            // Only the part of the balance before the slash is summed, so "7/10" adds 7.
            chicks = balanceStr.split("/");
            // Integer.parseInt of the first part throws if the balance does not start with a
            // number.
            bal = Integer.parseInt(chicks[0]);

            totalHens += hens;
            totalCocks += cocks;
            totalChicks += bal;
        }
        // Hens and cockerels are shown as the database total plus the typed amounts. Chicks are
        // shown as the sum of the row balances alone, not added to any database figure.
        totalHensView.setText(String.format(Locale.getDefault(), "%d",
                flock.getTotalHens(app.getDatabase()) + totalHens));
        totalCocksView.setText(String.format(Locale.getDefault(), "%d",
                flock.getTotalCockerels(app.getDatabase()) + totalCocks));
        totalChicksView.setText(String.format(Locale.getDefault(), "%d", totalChicks));
    }
}
