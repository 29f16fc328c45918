/*
 * Feeds a RecyclerView of RoomInfo nodes, each row showing the node name, a signal LED and a model
 * icon. On first bind, rows slide up from below the screen, each later position starting a little
 * later, and lastAnimatedPosition keeps any position from animating twice. Row taps go from
 * NodeViewHolder to dispatchItemClick, which reports the position through an
 * AdapterView.OnItemClickListener with a null parent. setNodes replaces the list and clearNodes
 * empties it.
 */
package com.MelbeRel.EnMesh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.NetworkHelper;

import com.Melberel.EnMesh.R;

import com.MelbeRel.EnMesh.gatt.RoomInfo;

import java.util.ArrayList;

public class NodeMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<RoomInfo> nodes;
    private final Context context;
    /**
     * Highest position already animated; -1 means none yet.
     */
    private int lastAnimatedPosition = -1;
    private boolean animateItems = true;
    private AdapterView.OnItemClickListener itemClickListener;

    public NodeMapAdapter(Context context, ArrayList<RoomInfo> nodes) {
        this.context = context;
        // The constructor copies the list, so later edits to the caller's list don't reach this
        // adapter, and null becomes an empty list.
        if (nodes != null) {
            this.nodes = new ArrayList<>(nodes);
        } else {
            this.nodes = new ArrayList<>();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_device_node_map, parent, false);
        return new NodeViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NodeViewHolder nodeHolder = (NodeViewHolder) holder;
        animateItem(nodeHolder.itemView, position);
        nodeHolder.titleView.setText(nodes.get(position).name);
        // A server role always gets the green LED. Otherwise signalLevel 0 or 1 is green, 2 is
        // yellow, and any other value, such as 3 or -1, is red.
        if (nodes.get(position).role != null && nodes.get(position).role.equals("server")){
            nodeHolder.ledView.setImageResource(R.drawable.icn_main_signal_g);
        } else if (nodes.get(position).signalLevel == 1 || nodes.get(position).signalLevel == 0) {
            nodeHolder.ledView.setImageResource(R.drawable.icn_main_signal_g);
        } else if (nodes.get(position).signalLevel == 2) {
            nodeHolder.ledView.setImageResource(R.drawable.icn_main_signal_y);
        } else {
            nodeHolder.ledView.setImageResource(R.drawable.icn_main_signal_r);
        }

        int index = nodes.get(position).type;
        String model = nodes.get(position).model;
        nodeHolder.strengthView.setImageResource(NetworkHelper.getListButtonRes(0, index, model));
    }


    @Override
    public int getItemCount() {
        return nodes.size();
    }

    private static class NodeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        NodeMapAdapter adapter;

        public final TextView titleView;
        public final ImageView ledView;
        public final ImageView strengthView;

        /**
         * NodeViewHolder is a static class, so it keeps its adapter in a field to reach
         * dispatchItemClick.
         */
        NodeViewHolder(View view, NodeMapAdapter adapter) {
            super(view);
            view.setOnClickListener(this);
            this.adapter = adapter;
            titleView = (TextView) view.findViewById(R.id.text_title);
            ledView = (ImageView) view.findViewById(R.id.img_led);
            strengthView = (ImageView) view.findViewById(R.id.img_strength);
        }

        @Override
        public void onClick(View v) {
            adapter.dispatchItemClick(this);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void dispatchItemClick(NodeViewHolder holder) {
        if (itemClickListener != null) {
            // The parent is passed as null, and getLayoutPosition is the position at the last
            // layout. This adapter does not turn on stable ids, so the id is RecyclerView.NO_ID.
            itemClickListener.onItemClick(null, holder.itemView, holder.getLayoutPosition(), holder.getItemId());
        }
    }

    public void setNodes(ArrayList<RoomInfo> nodes, boolean animateItems) {
        this.animateItems = animateItems;
        // Unlike the constructor, this stores the given list itself, so a later clearNodes empties
        // the caller's list too. The list must not be null, since getItemCount calls size on it.
        this.nodes = nodes;
        notifyDataSetChanged();
    }

    private void animateItem(View view, int position) {
        if (!animateItems) return;
        // lastAnimatedPosition is not reset by setNodes or clearNodes, so after the list is
        // replaced only positions past the highest earlier one animate.
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            // Each row starts one full screen height below its place. The start delay grows with
            // position; for example, position 5 waits 5 × 40 + 300 = 500 ms.
            view.setTranslationY(NetworkHelper.getScreenHeight(context));
            view.animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator(3.f))
                    .setDuration(750)
                    .setStartDelay(position * 40 + 300)
                    .start();
        }
    }

    public void clearNodes() {
        nodes.clear();
        notifyDataSetChanged();
    }
}
