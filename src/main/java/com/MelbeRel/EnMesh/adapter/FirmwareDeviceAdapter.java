/*
 * Shows firmware download progress per device in a RecyclerView, with a title, an upper-cased
 * subtitle, and a status message chosen from the item's numeric status. Row taps pass through the
 * holder to dispatchItemClick, which forwards them only when itemClickListener is set. The
 * constructor copies the given list, and a null list becomes an empty one; setDevices adopts the
 * caller's list as it is and redraws.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import java.util.ArrayList;

public class FirmwareDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private ArrayList<DeviceItem> devices;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Status codes matched against DeviceItem.status; the constant initialisers make them
     * compile-time constants, so they can be switch case labels.
     */
    private final int statusWaiting = 0;
    private final int statusDownloading = 1;
    private final int statusDownloaded = 2;
    private final int statusFailed = 3;

    public FirmwareDeviceAdapter(Context context, ArrayList<DeviceItem> devices) {
        this.context = context;
        if (devices != null) {
            // Shallow copy: DeviceItem objects stay shared with the caller.
            this.devices = new ArrayList<>(devices);
        }else{
            this.devices = new ArrayList<>();
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_firmware_device_list, parent, false);
        return new FirmwareDeviceViewHolder(root, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FirmwareDeviceViewHolder deviceViewHolder = (FirmwareDeviceViewHolder) holder;
        deviceViewHolder.titleText.setText(devices.get(position).title);
        // Upper-cases the subtitle, e.g. "ab:cd" shows as "AB:CD"; a null subTitle throws.
        deviceViewHolder.subTitleText.setText(devices.get(position).subTitle.toUpperCase());
        switch(devices.get(position).status){
            case statusWaiting:
                deviceViewHolder.statusText.setText(R.string.settings_firmware_downloading_message_waiting);
                break;
            case statusDownloading:
                deviceViewHolder.statusText.setText(R.string.settings_firmware_downloading_message_downloading);
                break;
            case statusDownloaded:
                deviceViewHolder.statusText.setText(R.string.settings_firmware_downloading_message_downloaded);
                break;
            case statusFailed:
                deviceViewHolder.statusText.setText(R.string.settings_firmware_downloading_message_failed);
                break;
            // A status outside 0 to 3 leaves statusText as it was, which on a reused holder is the
            // previous row's message.
            default : break;
        }

    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    private void dispatchItemClick(FirmwareDeviceViewHolder holder) {
        if (itemClickListener != null) {
            // The field is read once, so the null check and the call use the same listener.
            AdapterView.OnItemClickListener listener = itemClickListener;
            // Passes null as the AdapterView argument, since a RecyclerView is not one, with the
            // row view and its layout position.
            listener.onItemClick(null, holder.itemView, holder.getLayoutPosition(), holder.getItemId());
        }
    }

    public void setDevices(ArrayList<DeviceItem> devices) {
        // Not copied, unlike in the constructor, so the caller's later edits show after the next
        // notify.
        this.devices = devices;
        notifyDataSetChanged();
    }

    private static class FirmwareDeviceViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{

        FirmwareDeviceAdapter adapter;
        TextView titleText;
        TextView subTitleText;
        TextView statusText;

        FirmwareDeviceViewHolder(View itemView, FirmwareDeviceAdapter adapter) {
            super(itemView);
            // The whole row is the click target, and the holder relays clicks to its adapter.
            itemView.setOnClickListener(this);
            this.adapter = adapter;
            titleText = (TextView) itemView.findViewById(R.id.text_title);
            subTitleText = (TextView) itemView.findViewById(R.id.text_sub_title);
            statusText = (TextView) itemView.findViewById(R.id.text_status);
        }

        @Override
        public void onClick(View v) {
            adapter.dispatchItemClick(this);
        }
    }
}
