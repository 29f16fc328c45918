/*
 * Shows a list of server entries in a RecyclerView, one inflated item_server row per entry, and
 * passes a tapped row's entry to the listener given at construction. setServers replaces the
 * adapter's own list, and both bind and the click handler read from that list by adapter position.
 * setServers calls no notify method, so rows already on screen stay as they are until the caller
 * notifies the adapter.
 */
package com.MelbeRel.EnMesh.adapter;

import android.annotation.SuppressLint;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final OnServerSelectListener listener;
    /**
     * The adapter owns this list, and index i is row i, so getItemCount, bind and the click
     * handler all agree on positions.
     */
    private final List<MeshHttpConnector.ServerInfo> servers = new ArrayList<>();

    public interface OnServerSelectListener {
        void onSelect(MeshHttpConnector.ServerInfo server);
    }

    public ServerListAdapter(OnServerSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
        return new ServerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder ignores viewType and only ever creates
        // ServerViewHolder.
        ServerViewHolder svh = (ServerViewHolder) holder;
        svh.bind(position);
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    public void setServers(List<MeshHttpConnector.ServerInfo> servers) {
        this.servers.clear();
        // The argument is copied so later edits to the caller's list don't change the rows; a null
        // argument throws NullPointerException here, after the old entries have already been
        // cleared.
        this.servers.addAll(new ArrayList<>(servers));
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        private final TextView sponsorView;
        private final TextView nameView;
        private final TextView infoView;

        ServerViewHolder(View itemView) {
            super(itemView);
            sponsorView = itemView.findViewById(R.id.tv_sponsor);
            nameView = itemView.findViewById(R.id.tv_name);
            infoView = itemView.findViewById(R.id.tv_info);
            ((ConstraintLayout) itemView.findViewById(R.id.cl_server)).setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View view){
            // getAdapterPosition returns NO_POSITION while a row is being removed or its position
            // isn't yet updated, and returning early keeps servers.get from being called with -1.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onSelect(servers.get(position));
        }

        @SuppressLint("SetTextI18n")
        void bind(int position) {
            MeshHttpConnector.ServerInfo server = servers.get(position);
            sponsorView.setText(server.sponsor);
            nameView.setText(server.name);
            // The distance's string form is followed by KM with no space; the suppression covers
            // the concatenated text passed to setText.
            infoView.setText(server.distance + "KM");

        }
    }
}
