/*
 * Displays MeshHttpConnector.ClientInfo entries as rows the user cannot act on: the check box is
 * hidden and the row view is disabled. Each getView call inflates a new row, sets the name and
 * picks an icon from deviceType, and getDevices hands back the list the adapter was built with.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.NetworkHelper;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class EasySetupReadOnlyAdapter extends BaseAdapter {

    private static final boolean debug = AppConfig.isDebug;

    private Context context;
    private ListView listView;
    private ArrayList<MeshHttpConnector.ClientInfo> devices;
    private LayoutInflater inflater;
    private boolean enabled = false;

    public EasySetupReadOnlyAdapter(Context c, ListView lv, ArrayList<MeshHttpConnector.ClientInfo> d) {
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
    private static class ReadOnlyViewHolder {
        TextView nameView;
        ImageView iconView;
        Integer position;
        AppCompatCheckBox checkBox;
    }

    /**
     * 畫面會在mainui的?要每一個item，此呼叫一次
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // convertView is not reused; every bind inflates a new row and holder.
        View newView= inflater.inflate(R.layout.devices_list_easysetup_item_origin, viewGroup, false);
        ReadOnlyViewHolder holder = new ReadOnlyViewHolder();

        holder.iconView = (ImageView) newView.findViewById(R.id.device_icon);
        holder.nameView = (TextView)newView.findViewById(R.id.text_device_name);
        holder.position = i;
        holder.checkBox = (AppCompatCheckBox) newView.findViewById(R.id.checkout);
        // The layout is the same one the selectable list uses, with its check box removed from
        // view.
        holder.checkBox.setVisibility(View.GONE);

        // Both the clickable and enabled flags of the row view itself are turned off.
        newView.setClickable(false);
        newView.setEnabled(false);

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

                default:
                    model = NetworkHelper.modelEmr3000;
                    break;
            }
            holder.iconView.setImageResource(NetworkHelper.getListButtonRes(0, client.deviceType, model));

        }

        return newView;
    }

    /**
     * 取出所有項目
     * @return 所有項目
     */
    public ArrayList<MeshHttpConnector.ClientInfo> getDevices() {
        // Returns the backing list itself, so changes the caller makes to it alter what the
        // adapter shows.
        return devices;
    }

}
