/*
 * Lists firmware entries in a RecyclerView, each row showing a device name and its version label.
 * Rows are clickable and relay taps through dispatchItemClick to an AdapterView-style listener
 * when itemClickListener is set. The constructor copies the list, with null giving an empty list,
 * while setVersions adopts the caller's list and redraws.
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

public class FirmwareVersionOldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private ArrayList<FirmwareItem> versions;
    private AdapterView.OnItemClickListener itemClickListener;

    public FirmwareVersionOldAdapter(Context context, ArrayList<FirmwareItem> versions) {
        this.context = context;
        if (versions != null) {
            // Shallow copy: FirmwareItem objects stay shared with the caller.
            this.versions = new ArrayList<>(versions);
        }else{
            this.versions = new ArrayList<>();
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_firmware_version_list_old, parent, false);
        return new FirmwareVersionViewHolder(root, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FirmwareVersionViewHolder versionViewHolder = (FirmwareVersionViewHolder) holder;
        // Only the name and the version label are shown; other FirmwareItem fields are not read
        // here.
        versionViewHolder.nameText.setText(versions.get(position).deviceName);
        versionViewHolder.versionText.setText(versions.get(position).versionLabel);
    }

    @Override
    public int getItemCount() {
        return versions.size();
    }

    private void dispatchItemClick(FirmwareVersionViewHolder holder) {
        if (itemClickListener != null) {
            AdapterView.OnItemClickListener listener = itemClickListener;
            // The listener gets null as parent, the row view, and the holder's layout position as
            // the index.
            listener.onItemClick(null, holder.itemView, holder.getLayoutPosition(), holder.getItemId());
        }
    }

    public void setVersions(ArrayList<FirmwareItem> versions) {
        // Stored by reference, so edits to the caller's list appear after the next notify.
        this.versions = versions;
        notifyDataSetChanged();
    }

    private static class FirmwareVersionViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{

        FirmwareVersionOldAdapter adapter;
        TextView nameText;
        TextView versionText;

        FirmwareVersionViewHolder(View itemView, FirmwareVersionOldAdapter adapter) {
            super(itemView);
            // The whole row is clickable and the click is handed to the adapter.
            itemView.setOnClickListener(this);
            this.adapter = adapter;
            nameText = (TextView) itemView.findViewById(R.id.text_devicename);
            versionText = (TextView) itemView.findViewById(R.id.text_version);
        }

        @Override
        public void onClick(View v) {
            adapter.dispatchItemClick(this);
        }
    }
}
