/*
 * Shows a date picker dialog that opens on today's date, optionally limited by a latest and an
 * earliest date, and reports the chosen date to the host Activity together with the caller's
 * request id. The request id and the bounds come from a constructor, are written to the saved
 * state bundle, and are read back in onCreateDialog, so a copy recreated through the no-argument
 * constructor keeps them. onAttach takes the host Activity as the listener, and onDateSet formats
 * the result as two-digit day, short month name of the default locale, and year.
 */
package org.selnolin.poultrymgr.fragment.support;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private final static String TAG = "DatePickerFragment";

    /**
     * The request id lets one host tell apart several pickers that share this single callback.
     */
    public interface DateDialogListener {
        void onDateSet(int request, String selectedDate);
    }

    /**
     * Assigned in onAttach; it stays null when the host does not implement the interface.
     */
    DateDialogListener listener;

    /**
     * Stays 0 when the no-argument constructor is used and no saved state exists.
     */
    private int request;
    /**
     * Null means the picker has no upper bound; the same holds for minDate below.
     */
    private Date maxDate = null;
    private Date minDate = null;

    /**
     * Used by the system when it recreates the dialog; onCreateDialog then restores the request id
     * and bounds saved by onSaveInstanceState.
     */
    public DatePickerFragment() {
        super();
    }

    public DatePickerFragment(int requestId) {
        super();
        this.request = requestId;
    }

    public DatePickerFragment(int requestId, Date maxDate, Date minDate) {
        super();
        this.request = requestId;
        this.maxDate = maxDate;
        this.minDate = minDate;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The calling Activity must implement DatePickerFragment.DateDialogListener;
        // otherwise the problem is only logged
        try {
            listener = (DateDialogListener) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "Calling class MUST implement DateDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restoring the id and bounds before the dialog is built is what keeps the limits and the
        // request id after the system recreates the fragment.
        if (savedInstanceState != null) {
            this.request = savedInstanceState.getInt("request");
            this.maxDate = (Date) savedInstanceState.getSerializable("maxDate");
            this.minDate = (Date) savedInstanceState.getSerializable("minDate");
        }
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // DatePicker bounds take epoch milliseconds, hence getTime().
        if (this.maxDate != null) dialog.getDatePicker().setMaxDate(this.maxDate.getTime());
        if (this.minDate != null) dialog.getDatePicker().setMinDate(this.minDate.getTime());

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("request", this.request);
        outState.putSerializable("maxDate", this.maxDate);
        outState.putSerializable("minDate", this.minDate);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The "00" pattern pads the day to two digits, so 5 becomes "05". The month is the
        // zero-based Calendar index and matches the index of getShortMonths, so month 0 gives
        // "Jan" in an English locale.
        DecimalFormat decimalFormat = new DecimalFormat("00");
        listener.onDateSet(request, String.format("%s-%s-%s", decimalFormat.format(day),
                new DateFormatSymbols().getShortMonths()[month], year));
    }
}
