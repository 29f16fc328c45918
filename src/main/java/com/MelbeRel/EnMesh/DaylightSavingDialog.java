/*
 * Bottom dialog for picking a daylight-saving switch time as month, week of month, weekday and
 * hour, with the minute fixed at "00". show converts 1-based month and week to picker indices,
 * while weekday and hour are used as indices directly; saving converts them back, hands them to
 * SaveListener.save and dismisses. Tapping the empty area or cancel dismisses without saving.
 */
package com.MelbeRel.EnMesh;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

public class DaylightSavingDialog {
    private Dialog dialog;
    private SaveListener listener;

    private NumberPicker monthPicker, weekPicker, weekdayPicker, hourPicker;

    private String[] monthNames, weekNames, weekdayNames;

    /**
     * Hour labels; the picker index is the hour itself, so index 7 shows "07".
     */
    private String[] hourNames = {
            "00", "01", "02", "03", "04", "05",
            "06", "07", "08", "09", "10", "11",
            "12", "13", "14", "15", "16", "17",
            "18", "19", "20", "21", "22", "23",
    };

    DaylightSavingDialog(Context activity, SaveListener listener) {
        this.listener = listener;
        dialog = new Dialog(activity, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_daylight_saving);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        View.OnClickListener clickListener = this::onCancel;

        LinearLayout mask = dialog.findViewById(R.id.ll_empty);
        TextView cancelView = dialog.findViewById(R.id.tv_cancel);
        mask.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
        dialog.findViewById(R.id.tv_save).setOnClickListener(this::onSave);

        monthPicker = dialog.findViewById(R.id.picker_month);
        weekPicker = dialog.findViewById(R.id.picker_week);
        weekdayPicker = dialog.findViewById(R.id.picker_weekday);
        hourPicker = dialog.findViewById(R.id.picker_hour);
        
        NumberPicker minutePicker = dialog.findViewById(R.id.picker_minute);
        // The minute picker shows only "00", and its value is never passed to the listener.
        minutePicker.setDisplayedValues(new String[]{"00"});
        
        initPickers(activity);
    }

    private void onCancel(View v) {
        dialog.dismiss();
    }

    private void onSave(View v) {
        saveSelection();
    }

    private void initPickers(Context context) {
        monthNames = context.getResources().getStringArray(R.array.month);
        weekNames = context.getResources().getStringArray(R.array.week);
        weekdayNames = context.getResources().getStringArray(R.array.weekday);

        monthPicker.setDisplayedValues(monthNames);
        weekPicker.setDisplayedValues(weekNames);
        weekdayPicker.setDisplayedValues(weekdayNames);
        hourPicker.setDisplayedValues(hourNames);

        monthPicker.setMinValue(0);
        // Index range 0 to length - 1, so each index maps to exactly one label from the resource
        // array.
        monthPicker.setMaxValue(monthNames.length - 1);

        weekPicker.setMinValue(0);
        weekPicker.setMaxValue(weekNames.length - 1);

        weekdayPicker.setMinValue(0);
        weekdayPicker.setMaxValue(weekdayNames.length - 1);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourNames.length - 1);
    }
    
    /**
     * Month and week are 1-based and shifted down: month 3, week 2 select indices 2 and 1. Weekday
     * and hour are set as given.
     */
    public void show(int month, int week, int weekday, int hour) {
        monthPicker.setValue(month - 1);
        weekPicker.setValue(week - 1);
        weekdayPicker.setValue(weekday);
        hourPicker.setValue(hour);
        dialog.show();
    }

    private void saveSelection() {
        // Reverses show's shift: month index 2 is reported as month 3.
        listener.save(monthPicker.getValue() + 1, weekPicker.getValue() + 1, weekdayPicker.getValue(), hourPicker.getValue());
        dialog.dismiss();
    }

    interface SaveListener {
        void save(int month, int week, int weekday, int hour);
    }
}
