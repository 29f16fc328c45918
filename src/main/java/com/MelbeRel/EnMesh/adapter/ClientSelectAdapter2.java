/*
 * Supplies list rows that show the name of each MeshHttpConnector.DeviceDetail in the given list,
 * using a guest icon when the adapter is built in guest mode.
 */
package com.MelbeRel.EnMesh.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.AppConfig;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class ClientSelectAdapter2 extends ArrayAdapter<Integer> {

    /**
     * Backing list read by getCount and getView; the caller's list is kept by reference, so later
     * edits to it change what rows show.
     */
    private ArrayList<MeshHttpConnector.DeviceDetail> clients;
    private static final boolean debug = AppConfig.isDebug;
    Activity activity;
    private boolean guestMode = false;

    private static class ClientViewHolder {
        TextView hostNameView;
        ImageView iconView;
    }

    public ClientSelectAdapter2(Activity a, ArrayList<MeshHttpConnector.DeviceDetail> clients, boolean guestModel) {
        super(a, R.layout.item_clients_select);
        this.clients = clients;
        this.activity = a;
        this.guestMode = guestModel;
    }

    @Override
    public int getCount() {
        // The count comes from clients, not from ArrayAdapter's own item storage, to which the
        // constructor adds nothing.
        return clients.size();
    }

    @Override
    public long getItemId(int _position) {
        return _position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ClientViewHolder holder;

        // A new row is inflated and its two views are cached in a holder tagged onto the row; a
        // recycled row reuses that holder instead of searching its views again.
        if (rowView == null) {
            holder = new ClientViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_device_client_guest, null);
            holder.hostNameView = (TextView) rowView.findViewById(R.id.TextView_HostName);
            holder.iconView = (ImageView) rowView.findViewById(android.support.v4.R.id.icon);
            // The guest icon is set only when a row is first inflated; recycled rows keep it, and
            // guestMode cannot change after construction.
            if(guestMode) holder.iconView.setImageResource(R.drawable.icn_main_device_list_guest);
            rowView.setTag(holder);
        } else {
            holder = (ClientViewHolder) rowView.getTag();
        }
        // The name is rebound on every call because a recycled row may have shown another client.
        holder.hostNameView.setText(clients.get(position).name);

        return rowView;
    }

}
