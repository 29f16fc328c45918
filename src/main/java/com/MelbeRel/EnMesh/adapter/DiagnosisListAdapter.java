/*
 * Shows one row per diagnosed node in a RecyclerView. Each row has the node and server labels,
 * download and upload speeds with shortened units, and an icon picked from the node's label and
 * model. A looping loading animation plays while that node's test is running. The constructor
 * keeps its own list, setItems adopts the caller's list, and showAllLoading sets the running flag
 * on every held item before redrawing. Each bind reads the item at its position, so items need
 * their labels, units and numeric label filled in before the adapter is notified.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.DiagnosisFragment;

import app.common.NetworkHelper;

import java.util.ArrayList;

public class DiagnosisListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Never null after construction, because a null argument becomes an empty list, but setItems
     * stores whatever it is given.
     */
    private ArrayList<DiagnosisFragment.NodeResult> items;
    /**
     * Compared with three model constants in onBindViewHolder to decide whether toIcon gets its
     * image.
     */
    private String deviceType = "";

    public DiagnosisListAdapter(Context context, String deviceType, ArrayList<DiagnosisFragment.NodeResult> items) {
        this.context = context;
        this.deviceType = deviceType;
        if (items != null) {
            // The copy is shallow: NodeResult objects stay shared with the caller, so
            // showAllLoading also changes the caller's objects.
            this.items = new ArrayList<>(items);
        }else{
            this.items = new ArrayList<>();
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_diagnosis_items, parent, false);
        return new DiagnosisViewHolder(root, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        DiagnosisViewHolder diagnosisViewHolder = (DiagnosisViewHolder) holder;
        // Version suffixes are trimmed from both labels, e.g. "Living room (v1.2.3)" shows as
        // "Living room".
        diagnosisViewHolder.fromIdText.setText(stripVersionSuffix(items.get(position).subtitle));
        diagnosisViewHolder.toIdText.setText(stripVersionSuffix(items.get(position).serverLabel));
        diagnosisViewHolder.txText.setText(items.get(position).downloadSpeed);
        diagnosisViewHolder.rxText.setText(items.get(position).uploadSpeed);
        // Shortens the unit text, e.g. "Mbits/sec" becomes "Mbps"; a null unit throws here.
        diagnosisViewHolder.txUnitText.setText(items.get(position).downloadUnit.replace("its/sec", "ps"));
        diagnosisViewHolder.rxUnitText.setText(items.get(position).uploadUnit.replace("its/sec", "ps"));
        diagnosisViewHolder.fromIcon.setImageResource(R.drawable.icn_diagnosis_list_mode);
        // For other device types toIcon is not touched here and keeps the image already on the
        // view.
        if(deviceType.equals(NetworkHelper.modelEmr5000)||deviceType.equals(NetworkHelper.modelEsr530)||deviceType.equals(NetworkHelper.modelEsr580)){
            diagnosisViewHolder.toIcon.setImageResource(R.drawable.icn_diagnosis_list_emr5000);
        }
        // Replaces the icon set two lines above with one NetworkHelper picks from the constant 4,
        // the node's label parsed as an integer, and its model; a label that is not a decimal
        // integer throws NumberFormatException.
        diagnosisViewHolder.fromIcon.setImageResource(NetworkHelper.getListButtonRes(4, Integer.valueOf(items.get(position).label), items.get(position).model));
        diagnosisViewHolder.loadingGif.setBackgroundResource(R.drawable.gif_diagnosis_loading);
        // The background is set again on every bind, so the drawable started or stopped below
        // belongs to the current view.
        diagnosisViewHolder.loadingAnimation = (AnimationDrawable)diagnosisViewHolder.loadingGif.getBackground();
        if(items.get(position).running) {
            diagnosisViewHolder.refreshLayout.setVisibility(View.VISIBLE);
            diagnosisViewHolder.loadingAnimation.start();
        }
        else {
            diagnosisViewHolder.refreshLayout.setVisibility(View.INVISIBLE);
            // Stops only an animation that is running, so a reused holder from a running row stops
            // spinning.
            if (diagnosisViewHolder.loadingAnimation.isRunning()) diagnosisViewHolder.loadingAnimation.stop();
        }
    }


    /**
     * Returns the text before the first " (v", so "Node (v2.0)" gives "Node". A string whose "(v"
     * has no space before it is returned whole by the split, and a null argument throws.
     */
    public String stripVersionSuffix(String versionMixString) {
        if (!versionMixString.contains("(v")) return versionMixString;
        String versionString[] = versionMixString.split(" \\(v");
        String result = (versionString[0] != null) ? versionString[0] : versionMixString;
        return result;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Marks every held node as running and redraws, so each row shows the refresh layout and
     * starts its animation on bind.
     */
    public void showAllLoading(){
        for(int i = 0; i < items.size(); i++){
            items.get(i).running = true;
        }
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<DiagnosisFragment.NodeResult> items) {
        // Stored without copying, so later edits by the caller appear after the next notify.
        this.items = items;
        notifyDataSetChanged();
    }

    private static class DiagnosisViewHolder extends RecyclerView.ViewHolder {

        DiagnosisListAdapter adapter;
        TextView fromIdText, toIdText;
        TextView txText, rxText;
        TextView txUnitText, rxUnitText;
        ImageView fromIcon, toIcon;
        ImageView loadingGif;
        ImageView linkColorIcon;
        RelativeLayout refreshLayout;
        /**
         * Assigned in onBindViewHolder from loadingGif's background, not in the constructor.
         */
        private AnimationDrawable loadingAnimation;

        DiagnosisViewHolder(View itemView, DiagnosisListAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            fromIdText = (TextView) itemView.findViewById(R.id.text_fromid);
            toIdText = (TextView) itemView.findViewById(R.id.text_toid);
            txText = (TextView) itemView.findViewById(R.id.text_tx);
            rxText = (TextView) itemView.findViewById(R.id.text_rx);
            txUnitText = (TextView) itemView.findViewById(R.id.text_tx_unit);
            rxUnitText = (TextView) itemView.findViewById(R.id.text_rx_unit);
            fromIcon = (ImageView) itemView.findViewById(R.id.image_fromicon);
            toIcon = (ImageView) itemView.findViewById(R.id.image_toicon);
            linkColorIcon = (ImageView) itemView.findViewById(R.id.imageview_linkcolor);
            refreshLayout = (RelativeLayout)itemView.findViewById(R.id.refresh_layout);
            loadingGif = (ImageView)itemView.findViewById(R.id.loading_gif);
        }

    }
}
