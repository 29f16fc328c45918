/*
 * Shows MeshHttpConnector.ClientInfo entries as checkable rows, each with a name and a model icon
 * chosen from deviceType. Every getView call inflates a fresh row and holder instead of reusing
 * convertView, so each row's tags always match its position. Check states sit in a static boolean
 * array that initChecked sizes, setChecked writes, and getView and getCheckedDevices read.
 * initChecked must run before any row is bound. No method here changes editMode, so row clicks are
 * forwarded whenever a listener is set.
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

import app.common.AppConfig;
import app.common.NetworkHelper;

import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class EasySetupDeviceListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final boolean debug = AppConfig.isDebug;

    public interface OnItemActionListener {
        public void onItemCheckedChanged(View itemView, int index, boolean isChecked);
        public void onItemClick(View itemView, int index, int itemViewId);
    }
    private OnItemActionListener listener;
    public void setListener(OnItemActionListener l) {
        listener = l;
    }

    private Context context;
    private ListView listView;
    private ArrayList<MeshHttpConnector.ClientInfo> devices;
    private LayoutInflater inflater;
    private boolean editMode = false;

    /**
     * Static, so every instance shares one array, and initChecked on any instance replaces it for
     * all of them. The array is null until initChecked runs and is indexed by data position.
     */
    private static boolean[] checkedStates;

    public EasySetupDeviceListAdapter(Context c, ListView lv, ArrayList<MeshHttpConnector.ClientInfo> d) {
        context = c;
        devices = d;
        listView = lv;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * cache system for the list view
     */
    private static class EasySetupViewHolder {
        TextView nameView;
        ImageView iconView;
        Integer position;
        AppCompatCheckBox checkBox;
    }

    /**
     * check box 被勾選時，index 是在 onCheckedChanged() 被更新.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Integer index = null;
        try {
            index = (Integer) buttonView.getTag();
        } catch (Exception ignore) {}
        if(index == null) {
            if(debug) FileLogger.error("DeviceListViewEasySetupAdapter", "check null index!");
            return;
        }
        // Check changes are forwarded regardless of editMode. The array is not updated here;
        // callers record the state through setChecked.
        if(listener != null) {

            listener.onItemCheckedChanged(buttonView, index, isChecked);

        } else {
            if(debug) FileLogger.error("DeviceListViewEasySetupAdapter", "click " + index + ": no listener!");
        }
    }

    /**
     * common onClick, id 設在 layout裡
     */
    @Override
    public void onClick(View v) {
        // getView tags each row with its holder, and the holder's position field supplies the
        // index passed to the listener.
        EasySetupViewHolder holder = null;
        try {
            holder = (EasySetupViewHolder) v.getTag();
        } catch (Exception ignore) {}

        if(holder == null) {
            if(debug) FileLogger.error("DeviceListViewEasySetupAdapter", "click null index!");
            return;
        }

        if(listener != null) {
            if(!editMode) {
                listener.onItemClick(v, holder.position, v.getId());
            }
        } else {
            if(debug) FileLogger.error("DeviceListViewEasySetupAdapter", "click " + holder.position + ": no listener!");
        }
    }

    /**
     * 畫面會在mainui的?要每一個item，此呼叫一次
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // convertView is ignored; inflating a new row on every call keeps the tags and holder
        // position tied to i.
        View newView= inflater.inflate(R.layout.devices_list_easysetup_item_origin, viewGroup, false);
        EasySetupViewHolder holder = new EasySetupViewHolder();

        holder.iconView = (ImageView) newView.findViewById(R.id.device_icon);
        holder.nameView = (TextView)newView.findViewById(R.id.text_device_name);
        holder.position = i;
        holder.checkBox = (AppCompatCheckBox) newView.findViewById(R.id.checkout);
        holder.checkBox.setTag(i);
        // The listener is attached before setChecked below, so binding a row whose stored state is
        // true makes the new, unchecked box fire onCheckedChanged, and that change reaches the
        // listener.
        holder.checkBox.setOnCheckedChangeListener(this);

        newView.setOnClickListener(this);
        newView.setTag(holder);

        if(devices!=null){
            MeshHttpConnector.ClientInfo client = devices.get(i);
            String hostName = client.name;
            String mac = client.mac;
            holder.nameView.setText(hostName);

            String model;

            // set device icon
            switch (client.deviceType) {
                case 1:
                    model = NetworkHelper.modelEmr3000;
                    break;
                case 2:
                    model = NetworkHelper.modelEmr5000;
                    break;
                case 3:
                    model = NetworkHelper.modelEmd1;
                    break;
                case 4:
                    model = NetworkHelper.modelEws1025cam;
                    break;
                case 5:
                    model = NetworkHelper.modelEmr3500;
                    break;
                case 6:
                    model = NetworkHelper.modelEmd2;
                    break;
                case 7:
                    model = NetworkHelper.modelEsr530;
                    break;
                case 8:
                    model = NetworkHelper.modelEsr580;
                    break;
                default:
                    model = NetworkHelper.modelEmr3000;
                    break;
            }
            holder.iconView.setImageResource(NetworkHelper.getListButtonRes(0, client.deviceType, model));

            // Throws if i is past the array's length, so the size given to initChecked must cover
            // getCount.
            holder.checkBox.setChecked(checkedStates[i]);
        }

        return newView;
    }

    /**
     * Replaces the shared array with one that has every entry false.
     */
    public void initChecked(int size){
        checkedStates = new boolean[size];
    }
    public void setChecked(int position, boolean isChecked){
        // Only the stored state changes; the box shows it the next time getView binds that
        // position.
        checkedStates[position] = isChecked;

        String text ="";
        for(int i = 0; i < checkedStates.length; i++){
            text += i + " " + checkedStates[i] + "\n";
        }
    }

    /**
     * 取出被勾選的項目
     * @return 被勾選的項目
     */
    public ArrayList<MeshHttpConnector.ClientInfo> getCheckedDevices() {

        ArrayList<MeshHttpConnector.ClientInfo> checkedDevices = new ArrayList<>();
        // Positions past the array's end are skipped because the exception is caught, and the
        // result keeps data order. For example, states false, true, true over three devices return
        // devices 1 and 2.
        for(int i = 0; i< devices.size(); i++) {
            try {
                if (checkedStates[i]) {
                    MeshHttpConnector.ClientInfo device = devices.get(i);
                    if(device!=null) checkedDevices.add(device);
                }
            } catch (Exception ignored) {}
        }
        return checkedDevices;
    }
}
