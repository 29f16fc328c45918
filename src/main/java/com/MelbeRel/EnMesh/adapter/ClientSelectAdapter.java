/*
 * Lists mesh client devices in a ListView, each row with name, address, a coloured status and a
 * checkbox. The check state of row i lives in a parallel Boolean list at index i: getView copies
 * it into the checkbox, and the checkbox listener writes user changes back. The row count comes
 * from the client list, so the check list must be at least as long. updateData swaps both lists
 * and redraws, and the checkbox is hidden for clients whose ownerIndex is not zero.
 */
package com.MelbeRel.EnMesh.adapter;

import android.app.Activity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.common.AppConfig;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class ClientSelectAdapter extends ArrayAdapter<Boolean>
{

    private static final boolean debug = AppConfig.isDebug;

    private ArrayList<MeshHttpConnector.DeviceDetail> clients;
    private ListView listView;
    private boolean enabled = true;
    private ArrayList<Boolean> checkStates;

    private static class ClientViewHolder
    {
        TextView nameText;
        TextView macText;
        TextView statusText;
        AppCompatCheckBox checkBox;
    }

    Activity activity;
    public ClientSelectAdapter(Activity activity, ArrayList<MeshHttpConnector.DeviceDetail> clients, ListView listView, ArrayList<Boolean> checkStates) {
        // The superclass gets the check list as its backing data, but getCount and getView are
        // overridden, so rows and count come from the client list and the layout named here is not
        // the one inflated.
        super(activity, R.layout.item_clients_select, checkStates);
        this.clients = clients;
        this.activity = activity;
        this.listView = listView;
        this.checkStates = checkStates;
    }

    @Override
    public int getCount() {
        return clients.size();
    }

    public void updateData(ArrayList<MeshHttpConnector.DeviceDetail> clients, ArrayList<Boolean> checkStates) {
        this.clients = clients;
        this.checkStates = checkStates;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ClientViewHolder holder = null;
        View view = convertView;
        if(view == null) {
            holder = new ClientViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.item_creategroup_clients_select, null);
            holder.nameText = (TextView) view.findViewById(R.id.TextView_DeviceName);
            holder.macText = (TextView) view.findViewById(R.id.TextView_DeviceMac);
            holder.statusText = (TextView) view.findViewById(R.id.TextView_DeviceStatus);
            holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkout);
            // Attached once per new row; it reads the position from the checkbox tag and uses the
            // adapter's current check list, so a recycled row writes into the slot of the client
            // it now shows.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    final int position = (int)buttonView.getTag();
                    checkStates.set(position, buttonView.isChecked());
                }
            });

            view.setTag(holder);
            view.setTag(R.id.TextView_DeviceName, holder.nameText);
            view.setTag(R.id.checkout,holder.checkBox );

        }
        else
        {
            holder = (ClientViewHolder)view.getTag();
        }
        // Set before setChecked below, because setChecked fires the listener; with the old tag,
        // the new row's value would be written into the previous position's slot.
        holder.checkBox.setTag(position);

        MeshHttpConnector.DeviceDetail client = clients.get(position);

        holder.nameText.setText(client.name);
        holder.macText.setText(client.address);

        // Online wins over blocked: a client with status and blockAll both true shows as online,
        // and blocked appears only for offline clients.
        if(client.status)
        {
            holder.statusText.setText(R.string.devices_online);
            holder.statusText.setTextColor(this.activity.getResources().getColor(R.color.Client_online));
        }
        else if(client.blockAll)
        {
            holder.statusText.setText(R.string.devices_blocked);
            holder.statusText.setTextColor(this.activity.getResources().getColor(R.color.Client_block));
        }
        else {
            holder.statusText.setText(R.string.devices_offline);
            holder.statusText.setTextColor(this.activity.getResources().getColor(R.color.Client_offline));
        }

        // INVISIBLE keeps the checkbox's space so rows line up; its checked state is still set
        // below.
        if(client.ownerIndex != 0) {
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        holder.checkBox.setChecked(checkStates.get(position));
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
