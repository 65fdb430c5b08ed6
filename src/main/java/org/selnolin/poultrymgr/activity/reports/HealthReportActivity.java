/*
 * Shows the medication and vaccination records of one flock, or of the whole farm, within a chosen
 * date period, and can export them to PDF. onCreate wires the period menu and the export button,
 * then createViews turns startDate and endDate into the floor and ceiling bounds, looks up the
 * flock named by selectedFlock, builds both list adapters with those bounds and writes the period
 * label. The period popup, the date range picker and the flock filter menu each change startDate,
 * endDate or selectedFlock and then call createViews again. When a list query finishes,
 * onQueryTaskFinish updates the export button and the empty-list messages.
 */
package org.selnolin.poultrymgr.activity.reports;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.activity.base.BaseNoButtonsActivity;
import org.selnolin.poultrymgr.activity.reports.pdf.HealthPDFActivity;
import org.selnolin.poultrymgr.adapter.ListAdapter;
import org.selnolin.poultrymgr.adapter.MedicationListAdapter;
import org.selnolin.poultrymgr.adapter.VaccinationListAdapter;
import org.selnolin.poultrymgr.database.FlockHeader;
import org.selnolin.poultrymgr.database.FlockHeaderDao;
import org.selnolin.poultrymgr.utils.DateUtils;
import org.selnolin.poultrymgr.utils.Fonts;
import org.selnolin.poultrymgr.utils.StringUtils;

public class HealthReportActivity extends BaseNoButtonsActivity implements ListAdapter.BackgroundListQueryTaskListener {

	private PoultryManagerApplication app;
	/**
	 * A null startDate means no lower bound, and a null endDate means the current moment.
	 */
	private Date startDate;
	private Date endDate;
	private Button btnExport;
	/**
	 * Bounds in the form DateUtils.getFormattedDateAsLong returns; set only by createViews and
	 * used by both adapters and the PDF export.
	 */
	private Long floor;
	private Long ceiling;
	private MedicationListAdapter medicationAdapter;
	private VaccinationListAdapter vaccinationAdapter;
	/**
	 * Holds a flock name or the entire-farm label, never an empty value once setFlockName has run.
	 */
	private String selectedFlock;
	private TextView tvPeriod;
	private TextView tvFrequencyMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_health);

		app = (PoultryManagerApplication) this.getApplicationContext();
		
		// Must run before createViews, which looks up the flock by selectedFlock; null falls back
		// to the entire-farm label, which is also shown as the subtitle.
		setFlockName(null);
		
		ImageView imgFrequencyMenu = findViewById(R.id.img_frequency_menu);
		imgFrequencyMenu.setOnClickListener(v -> showMenu(v, R.menu.context_menu_report));
		tvFrequencyMenu = findViewById(R.id.frequency_menu);
		// The text and the icon open the same popup, both anchored at the icon.
		tvFrequencyMenu.setOnClickListener(v -> showMenu(imgFrequencyMenu, R.menu.context_menu_report));

		tvPeriod = findViewById(R.id.tv_period);
		tvPeriod.setTypeface(Fonts.open_sans_semi_bold(this));

		btnExport = findViewById(R.id.btn_export_to_pdf);
		btnExport.setOnClickListener(v -> {
			Intent i = new Intent(HealthReportActivity.this, HealthPDFActivity.class);
			i.putExtra("title", getString(R.string.report_health));
			i.putExtra("period", tvPeriod.getText());
			i.putExtra("filename", getString(R.string.report_health));
			// The export uses the bounds and flock from the last createViews call, so it matches
			// what the lists show.
			i.putExtra("filter_start_date", floor);
			i.putExtra("filter_end_date", ceiling);
			i.putExtra("filter_flock", selectedFlock);
			startActivity(i);
		});

		// Runs after the views are found, because createViews reads tvFrequencyMenu and writes
		// tvPeriod.
		createViews();
		
	}

	private void createViews() {
		
		// Without a start date, 1 January 1900 is the lower bound, so "all time" takes in every
		// record; without an end date the bound is now.
		DateTime dateTimeStartDate = startDate != null ? new DateTime(startDate) : new DateTime(1900, 1, 1, 0, 0, 0);
		DateTime dateTimeEndDate = endDate != null ? new DateTime(endDate) : new DateTime();
		
		// Round the start down to 00:00:00 of its day so the whole start day is included
		floor = DateUtils.getFormattedDateAsLong(dateTimeStartDate.dayOfYear().roundFloorCopy().toDate());
		// Unlike floor, the ceiling is not rounded and keeps the time of day of the end date.
		ceiling = DateUtils.getFormattedDateAsLong(dateTimeEndDate.toDate());
		
		// Look up the selected flock by name
		FlockHeader flock = app.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockName.eq(selectedFlock)).limit(1).unique();
		
		medicationAdapter = new MedicationListAdapter(this, R.layout.item_three_item_list_cardview, flock);
		// The listener is set before reloadData so that the query's finish callback reaches this
		// activity.
		medicationAdapter.setBackgroundListQueryTaskListener(HealthReportActivity.this);
		ListView lv = findViewById(R.id.list_medications);
		lv.setAdapter(medicationAdapter);
		// The filter must be set before reloadData, which loads with the current bounds.
		medicationAdapter.setFilterParams(true, floor, ceiling);
		medicationAdapter.reloadData();
		
		vaccinationAdapter = new VaccinationListAdapter(this, R.layout.item_three_item_list_cardview, flock);
		vaccinationAdapter.setBackgroundListQueryTaskListener(HealthReportActivity.this);
		lv = findViewById(R.id.list_vaccinations);
		lv.setAdapter(vaccinationAdapter);
		vaccinationAdapter.setFilterParams(true, floor, ceiling);
		vaccinationAdapter.reloadData();
		
		// The label starts from the chosen period name, e.g. "All time" with no start gives "All
		// time: (Until <end date>)", otherwise "<name>: (<start> - <end>)".
		String message = tvFrequencyMenu.getText() + ": (";
		
		if(startDate == null) message += getString(R.string.general_Until) + " " + DateUtils.getFormattedDate(dateTimeEndDate.toDate()) + ")";
		else message += DateUtils.getFormattedDate(dateTimeStartDate.toDate()) + " - " + DateUtils.getFormattedDate(dateTimeEndDate.toDate()) + ")";
		
		tvPeriod.setText(message);
		
	}
	
	private void setFlockName(String flockName) {
		// Both null and an empty name select the whole farm.
		selectedFlock = StringUtils.isEmpty(flockName) ? getString(R.string.general_entire_farm) : flockName;
		if(getSupportActionBar() != null) getSupportActionBar().setSubtitle(selectedFlock);
	}
	
	void showMenu(View v, int menuId) {
		PopupMenu popup = new PopupMenu(v.getContext(), v);
		MenuInflater inflate = popup.getMenuInflater(); 
		inflate.inflate(menuId, popup.getMenu());
		popup.setOnMenuItemClickListener(item -> {
			String title = (String) item.getTitle();
			
			// Every item other than the custom-range one is a preset period; the custom range
			// opens a date picker.
			if(tvFrequencyMenu.getText() != null && StringUtils.notEquals(title, getString(R.string.report_custom_range))) {
				
				// Picking the preset already shown does nothing and skips the reload.
				if(StringUtils.notEquals(tvFrequencyMenu.getText().toString(), title)) {
					tvFrequencyMenu.setText(title);
					
					if(StringUtils.equals(title, getString(R.string.report_all_time))) {
						startDate = null;
						endDate = null;
					} else if(StringUtils.equals(title, getString(R.string.report_this_month))) {
						startDate = new DateTime().monthOfYear().roundFloorCopy().toDate();
						endDate = null;
					} else if(StringUtils.equals(title, getString(R.string.report_last_month))) {
						// E.g. on 15 March, lastMonth is 15 February; the range runs from 1
						// February 00:00 to the last day of February at the current clock time.
						DateTime lastMonth = new DateTime().minusMonths(1);
						startDate = lastMonth.monthOfYear().roundFloorCopy().toDate();
						endDate = lastMonth.dayOfMonth().withMaximumValue().toDate();
					} else if(StringUtils.equals(title, getString(R.string.report_this_year))) {
						// This gives 1 January at the current clock time; createViews floors it to
						// midnight.
						startDate = new DateTime().dayOfYear().withMinimumValue().toDate();
						endDate = null;
					} else {
						// Any other preset is treated as last year: from 1 January to 31 December
						// of the previous year.
						DateTime lastYear = new DateTime().minusYears(1);
						startDate = lastYear.dayOfYear().withMinimumValue().toDate();
						endDate = lastYear.dayOfYear().withMaximumValue().toDate();
					}
					
					createViews();
				}
			} else {
				MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
				builder.setCalendarConstraints(new CalendarConstraints.Builder().build());
				MaterialDatePicker<Pair<Long, Long>> datePicker = builder.build();
				datePicker.addOnPositiveButtonClickListener(selection -> {
					// The picker returns the UTC midnights of the first and last selected days;
					// each is taken as that day's local midnight.
					startDate = new LocalDate(selection.first, DateTimeZone.UTC).toDate();
					endDate = new LocalDate(selection.second, DateTimeZone.UTC).toDate();
					// The label and range change only on the positive button, so cancelling keeps
					// the previous period.
					tvFrequencyMenu.setText(title);
					createViews();
				});

				datePicker.show(getSupportFragmentManager(), datePicker.toString());
			}
			return true;
		});
		
		popup.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.filter, menu);

		PoultryManagerApplication app = (PoultryManagerApplication) getApplicationContext();
		// Only flocks that are not retired are listed, newest acquisition first, ties broken by
		// id.
		List<FlockHeader> flockHeaders = app.getFlockHeaderDao().queryBuilder().where(FlockHeaderDao.Properties.FlockRetired.eq(false))
				.orderDesc(FlockHeaderDao.Properties.AcquireDate, FlockHeaderDao.Properties.Id).list();
		// The entire-farm entry gets item id 0; each flock uses its database id.
		menu.findItem(R.id.action_filter).getSubMenu().add(0, 0, 0, getString(R.string.general_entire_farm));
		for(FlockHeader flockHeader : flockHeaders) {
			menu.findItem(R.id.action_filter).getSubMenu().add(0, flockHeader.getId().intValue(), 0, flockHeader.getFlockName());	
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Skips the filter parent item and the home button; any other item's title becomes the
		// selected flock name.
		if(StringUtils.notEquals((String) item.getTitle(), getString(R.string.general_filter)) && item.getItemId() != android.R.id.home) {
			setFlockName(item.getTitle().toString());
			createViews();
		}
		// The superclass still handles the home button.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onQueryTaskStarted() {}

	@Override
	public void onQueryTaskFinish() {
		// Runs once per adapter query; each call checks both lists, so export stays enabled when
		// either one has rows.
		btnExport.setEnabled(!(medicationAdapter.isEmpty() && vaccinationAdapter.isEmpty()));
		
		TextView medication = findViewById(R.id.no_medications_view);
		medication.setText(getString(R.string.no_items_available, getString(R.string.general_medications)));
		TextView vaccination = findViewById(R.id.no_vaccinations_view);
		vaccination.setText(getString(R.string.no_items_available, getString(R.string.general_vaccinations)));
		
		// Each list shows its own "no items" message when empty.
		if(medicationAdapter.isEmpty()){
			medication.setVisibility(View.VISIBLE);
		} else {
			medication.setVisibility(View.GONE);
		}
				
		if(vaccinationAdapter.isEmpty()){
			vaccination.setVisibility(View.VISIBLE);
		} else {
			vaccination.setVisibility(View.GONE);
		}		
	}
}
