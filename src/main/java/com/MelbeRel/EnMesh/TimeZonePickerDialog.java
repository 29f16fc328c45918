/*
 * Wraps a bottom-styled Dialog around a RecyclerView of time zones. The adapter holds the marked
 * zone id: setTimeZones sets the list and the initial id, a row tap replaces the id, and Save
 * reads it back for the listener before dismissing. setTimeZones fills the rows, so it goes before
 * showPicker.
 */
package com.MelbeRel.EnMesh;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.adapter.TimezoneAdapter;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog listing the router's time zones (laid out like DaylightSavingDialog). A tap marks
 * a row; Save hands the marked zone id to the listener. The empty area and cancel close it.
 */
public class TimeZonePickerDialog {
    private Dialog dialog;
    private OnTimeZoneSelectListener listener;
    private TimezoneAdapter adapter;

    TimeZonePickerDialog(Context context, OnTimeZoneSelectListener listener) {
        this.listener = listener;
        dialog = new Dialog(context, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_timezone_picker);
        dialog.setCancelable(true);
        // Back and touches outside the dialog cancel it without calling the listener.
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.ll_empty).setOnClickListener(this::onCancel);
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(this::onCancel);
        dialog.findViewById(R.id.tv_save).setOnClickListener(this::onSave);

        adapter = new TimezoneAdapter(context, null);
        adapter.setOnItemClickListener((parent, view, position, id) -> {
            // The zone id is stored before refreshSelection is given the tapped position.
            adapter.setSelected(adapter.getTimezones().get(position).id);
            adapter.refreshSelection(position);
        });
        RecyclerView list = dialog.findViewById(R.id.rv_time_zone);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
    }

    private void onCancel(View v) {
        dialog.dismiss();
    }

    private void onSave(View v) {
        // Passes whatever id the adapter holds, which is the current value from setTimeZones if no
        // row was tapped.
        listener.onTimeZoneSelected(adapter.getSelected());
        dialog.dismiss();
    }

    /**
     * current is the zone id marked when the dialog opens.
     */
    public void setTimeZones(List<? extends MeshHttpConnector.SessionInfo.ItemEntry> timeZones, int current) {
        // The list is copied, so later changes to the caller's list do not reach the adapter.
        adapter.setTimezones(new ArrayList<MeshHttpConnector.SessionInfo.ItemEntry>(timeZones));
        adapter.setSelected(current);
    }

    public void showPicker() {
        dialog.show();
    }

    interface OnTimeZoneSelectListener {
        void onTimeZoneSelected(int timeZone);
    }
}
