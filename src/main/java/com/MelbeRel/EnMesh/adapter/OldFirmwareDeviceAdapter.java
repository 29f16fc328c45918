/*
 * Shows download status per device in a RecyclerView with a title, subtitle, status message, and a
 * button that is visible only for failed downloads. Row taps reach an
 * AdapterView.OnItemClickListener registered with setOnItemClickListener, by way of the holder's
 * onClick and dispatchItemClick. The constructor copies the given list, with null giving an empty
 * list, and setDevices adopts the caller's list and redraws.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import java.util.ArrayList;

public class OldFirmwareDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private ArrayList<DeviceItem> devices;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Codes compared with DeviceItem.status; constant initialisers let them serve as case labels.
     */
    private final int statusWaiting = 0;
    private final int statusDownloading = 1;
    private final int statusDownloaded = 2;
    private final int statusFailed = 3;

    public OldFirmwareDeviceAdapter(Context context, ArrayList<DeviceItem> devices) {
        this.context = context;
        if (devices != null) {
            this.devices = new ArrayList<>(devices);
        }else{
            this.devices = new ArrayList<>();
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_firmware_device_list_old, parent, false);
        return new OldFirmwareDeviceViewHolder(root, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        OldFirmwareDeviceViewHolder deviceViewHolder = (OldFirmwareDeviceViewHolder) holder;
        deviceViewHolder.titleText.setText(devices.get(position).title);
        // Shown as given, not upper-cased.
        deviceViewHolder.subTitleText.setText(devices.get(position).subTitle);
        // Each known status sets both the message and the button visibility, so a reused holder is
        // fully reset for codes 0 to 3; other codes leave both unchanged.
        switch(devices.get(position).status){
            case statusWaiting:
                deviceViewHolder.statusText.setText(R.string.settings_firmware_downloading_message_waiting);
                deviceViewHolder.actionButton.setVisibility(View.INVISIBLE);
                break;
            case statusDownloading:
                deviceViewHolder.statusText.setText(R.string.settings_firmware_downloading_message_downloading);
                deviceViewHolder.actionButton.setVisibility(View.INVISIBLE);
                break;
            case statusDownloaded:
                deviceViewHolder.statusText.setText(R.string.settings_firmware_downloading_message_downloaded);
                deviceViewHolder.actionButton.setVisibility(View.INVISIBLE);
                break;
            case statusFailed:
                deviceViewHolder.statusText.setText(R.string.settings_firmware_downloading_message_failed);
                // Only a failed download shows the button: status 3 gives the failed message with
                // a visible button, and status 1 gives the downloading message with it hidden.
                deviceViewHolder.actionButton.setVisibility(View.VISIBLE);
                break;
            default : break;
        }

    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Replaces any earlier listener; passing null stops dispatch.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void dispatchItemClick(OldFirmwareDeviceViewHolder holder) {
        if (itemClickListener != null) {
            // The field is read once, so the null check and the call use the same listener.
            AdapterView.OnItemClickListener listener = itemClickListener;
            // Null stands for the AdapterView argument, and the index is the holder's layout
            // position.
            listener.onItemClick(null, holder.itemView, holder.getLayoutPosition(), holder.getItemId());
        }
    }

    public void setDevices(ArrayList<DeviceItem> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    private static class OldFirmwareDeviceViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{

        OldFirmwareDeviceAdapter adapter;
        TextView titleText;
        TextView subTitleText;
        TextView statusText;
        Button actionButton;

        OldFirmwareDeviceViewHolder(View itemView, OldFirmwareDeviceAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.adapter = adapter;
            titleText = (TextView) itemView.findViewById(R.id.text_title);
            subTitleText = (TextView) itemView.findViewById(R.id.text_sub_title);
            statusText = (TextView) itemView.findViewById(R.id.text_status);
            actionButton = (Button) itemView.findViewById(R.id.btn_next);
            // Not clickable, so the button does not consume taps and the row's own click handler
            // gets them; enabling it keeps it drawn in its normal state.
            actionButton.setClickable(false);
            actionButton.setEnabled(true);
        }

        @Override
        public void onClick(View v) {
            adapter.dispatchItemClick(this);
        }
    }
}
