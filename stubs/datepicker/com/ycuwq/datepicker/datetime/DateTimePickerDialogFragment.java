// Stand-in for ycuwq DatePicker (com.ycuwq.datepicker.datetime): date and time picker dialog, written from the app's callers.
package com.ycuwq.datepicker.datetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog with the platform's DatePicker and TimePicker (24 hours), built in code, titled with
 * the title given. Confirming hands the chosen date and time (to the minute) to the listener.
 * The methods carry the obfuscated names the app calls: a(String) makes one, a(Date) sets the
 * time shown, a(listener) sets the listener, a(FragmentManager, String) shows it.
 */
public class DateTimePickerDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";

    /** Receives the date and time the user confirmed. */
    public interface OnDateChooseListener {
        void onDateChoose(Date date);
    }

    private Date date = new Date();
    private OnDateChooseListener onDateChooseListener;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public static DateTimePickerDialogFragment a(String title) {
        DateTimePickerDialogFragment fragment = new DateTimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void a(Date date) {
        this.date = date;
        if (datePicker != null) {
            showDate();
        }
    }

    public void a(OnDateChooseListener listener) {
        this.onDateChooseListener = listener;
    }

    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        datePicker = new DatePicker(context);
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        showDate();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(datePicker);
        layout.addView(timePicker);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        return new AlertDialog.Builder(context)
                .setTitle(getArguments() != null ? getArguments().getString(ARG_TITLE) : null)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onDateChooseListener != null) {
                        onDateChooseListener.onDateChoose(chosenDate());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        datePicker = null;
        timePicker = null;
    }

    @SuppressWarnings("deprecation")
    private void showDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @SuppressWarnings("deprecation")
    private Date chosenDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        return calendar.getTime();
    }
}
