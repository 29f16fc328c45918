/*
 * Lists devices for easy setup in a ListView. Each row shows a name, a firmware version label and
 * a role/model icon, and upgradable devices also get a checkbox and a detail icon. Selection lives
 * in a static boolean array sized by initSelection and written by setSelected; getView reads it to
 * restore checkboxes, and getSelectedDevices returns the marked devices. Row taps and checkbox
 * changes go to an OnDeviceCheckListener, detail icon taps to an OnDeviceActionListener.
 * initSelection must run with a length covering the device list before any upgradable row is
 * drawn.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.NetworkHelper;

import java.util.ArrayList;

public class EasySetupDeviceAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    private final static boolean debugEnabled = AppConfig.isDebug;
    private LayoutInflater inflater;
    /**
     * Static, so every instance of this adapter shares one selection array, and initSelection on
     * any instance replaces it for all.
     */
    private static boolean[] selectedStates;

    private Context context;
    private ArrayList<FirmwareItem> devices;
    private OnDeviceActionListener deviceActionListener;
    private OnDeviceCheckListener checkListener;
    private ListView listView;
    /**
     * When true, row taps are not forwarded to onItemClick.
     */
    private boolean clickSuppressed = false;

    public void setCheckListener(OnDeviceCheckListener listener){ checkListener = listener; }
    public interface OnDeviceCheckListener{
        /**
         * textId receives the id of the clicked view, which for row taps is the row root's id.
         */
        public void onItemClick(View v, int position, int textId);
        public void onItemChecked(View v, int position, boolean checked);
    }

    public interface OnDeviceActionListener{
        public void onDeviceAction(String mac, String version, int device_type);
    }

    public EasySetupDeviceAdapter(Context c, ListView listView, ArrayList<FirmwareItem> d){
        context = c;
        devices = d;
        this.listView = listView;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {

        // A new row is inflated on every call and the recycled view is not used, so listeners and
        // tags never carry over from another position.
        View vi = inflater.inflate(R.layout.devices_list_easysetup_item, parent, false);

        DeviceViewHolder holder = new DeviceViewHolder();
        holder.deviceIcon = (ImageView) vi.findViewById(R.id.device_icon);
        holder.detailIcon = (ImageView) vi.findViewById(R.id.detail);
        holder.nameText = (TextView) vi.findViewById(R.id.text_device_name);
        holder.versionText = (TextView) vi.findViewById(R.id.text_fw);
        holder.position = index;

        holder.checkBox = (AppCompatCheckBox)vi.findViewById(R.id.checkout);
        // The position is stored on the checkbox so onCheckedChanged can report which row changed.
        holder.checkBox.setTag(index);
        // Attached before setChecked below, so restoring a true state on a freshly inflated row
        // reports onItemChecked for that index.
        holder.checkBox.setOnCheckedChangeListener(this);

        vi.setOnClickListener(this);
        // The holder carries the position that onClick reads back.
        vi.setTag(holder);

        if(devices!=null) {

            FirmwareItem deviceInfo = devices.get(index);

            String deviceName = deviceInfo.deviceName;
            String version = deviceInfo.versionLabel;
            String serialNum = deviceInfo.mac;
            boolean detailVisible = deviceInfo.upgradable;

            holder.nameText.setText(deviceName);
            holder.versionText.setText(version);
            holder.deviceIcon.setImageResource(NetworkHelper.getListButtonRes(0, devices.get(index).role, devices.get(index).model));

            if(detailVisible){
                // Reads the static array by row index; it throws if initSelection was not called
                // or was given a length no greater than this index.
                holder.checkBox.setChecked(selectedStates[index]);
                holder.detailIcon.setVisibility(View.VISIBLE);
            }else{
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }
            // Each row gets its own listener bound to its index at draw time.
            holder.detailIcon.setOnClickListener(new DeviceClickListener(index));
        }

        return vi;
    }

    @Override
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked){

        // Stays null when the tag is missing or is not an Integer; the cast failure is swallowed,
        // and the case is logged below only in debug builds.
        Integer index = null;
        try {
            index  = (Integer) buttonView.getTag();
        }catch (Exception ex){
            // skip no data case
        }

        if (index == null) {

            if (debugEnabled)
                FileLogger.error("FirmwareVersionAdapter", "check null index!");

            return;
        }

        if (checkListener != null) {
            checkListener.onItemChecked(buttonView, index, isChecked);
        }
        else {

            if (debugEnabled)
                FileLogger.error("FirmwareVersionAdapter", "click " + index + ": no listener!");
        }
    }

    @Override
    public void onClick(View v) {

        // Views without a DeviceViewHolder tag leave this null and the click is dropped.
        DeviceViewHolder holder = null;
        try {
            holder = (DeviceViewHolder) v.getTag();
        }catch (Exception ex){
            // skip no data case
        }

        if (holder == null) {

            if (debugEnabled)
                FileLogger.error("FirmwareVersionAdapter", "click null index!");

            return;
        }

        if (checkListener != null) {

            if(!clickSuppressed)
                checkListener.onItemClick(v, holder.position, v.getId());
        }
        else {

            if (debugEnabled)
                FileLogger.error("FirmwareVersionAdapter", "click " + holder.position + ": no listener!");
        }
    }

    private static class DeviceViewHolder {

        TextView nameText;
        TextView versionText;
        ImageView deviceIcon;
        ImageView detailIcon;
        Integer position;
        AppCompatCheckBox checkBox;
    }

    public void setDeviceActionListener(OnDeviceActionListener d){
        deviceActionListener = d;
    }

    /**
     * A tap sends the bound device's model, version label and role to the action listener and logs
     * its name and version; nothing happens without a listener.
     */
    class DeviceClickListener implements View.OnClickListener {
        private int position;

        DeviceClickListener(int pos){
            position = pos;
        }

        @Override
        public void onClick(View view) {
            if(deviceActionListener!=null){

                FirmwareItem deviceInfo = devices.get(position);

                deviceActionListener.onDeviceAction(deviceInfo.model, deviceInfo.versionLabel, deviceInfo.role);
                FileLogger.error("FirmwareVersionAdapter", deviceInfo.deviceName + " " + deviceInfo.versionLabel);
            }
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Discards all earlier selections, and every entry starts false. Must run before getView draws
     * an upgradable row or setSelected is called.
     */
    public void initSelection(int len){

        selectedStates = new boolean[len];
        return;
    }

    public void setSelected(int index, boolean selected){

        // Throws ArrayIndexOutOfBoundsException if index is outside the length given to
        // initSelection.
        selectedStates[index] = selected;

        String string = "";
        for(int i = 0; i < selectedStates.length; i++)
            string += i + " " + selectedStates[i] + "\n";
    }

    /**
     * Walks devices by index and keeps those marked in the static array, skipping null entries.
     * Exceptions for an index are swallowed, so indexes beyond the array, or an array never
     * initialised, add nothing; e.g. three devices with states {true, false} yield only the first
     * device.
     */
    public ArrayList<FirmwareItem> getSelectedDevices(){

        FirmwareItem deviceInfo;
        ArrayList<FirmwareItem> result = new ArrayList<FirmwareItem>();

        for(int i = 0;i < devices.size(); i++) {

            try {

                if (selectedStates[i]) {

                    deviceInfo = devices.get(i);

                    if (deviceInfo != null)
                        result.add(deviceInfo);
                }
            }catch (Exception ignore){
                //skip null case
            }
        }

        return result;
    }
}
