/*
 * Shows firewall rule clients in a ListView, one row per client name, with a greyed name and a
 * block icon for clients whose selection state is 2. Rows are recycled through a view holder kept
 * in the view's tag. The count comes from clients, so selectionStates needs at least as many
 * entries, and updateData replaces both lists together before redrawing.
 */
package com.MelbeRel.EnMesh.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import app.common.AppConfig;

import java.util.ArrayList;

public class RuleClientAdapter extends ArrayAdapter<Boolean> {
    private final static boolean debugEnabled = AppConfig.isDebug;

    private static class RuleClientViewHolder {
        TextView nameText;
        ImageView blockIcon;
    }
    private ArrayList<MeshHttpConnector.FirewallRuleIndex> clients;
    /**
     * Indexed by the same positions as clients; only the value 2 changes how a row looks.
     */
    private ArrayList<Integer> selectionStates;
    Activity activity;

    public RuleClientAdapter(Activity activity, ArrayList<MeshHttpConnector.FirewallRuleIndex> clients, ArrayList<Integer> selectionState) {
        // getView inflates its own row layout, so the resource passed here is not used for rows
        // built by this class.
        super(activity, R.layout.item_clients_select);
        this.clients = clients;
        this.activity = activity;
        this.selectionStates = selectionState;
    }

    @Override
    public int getCount() {
        return clients.size();
    }

    public void updateData(ArrayList<MeshHttpConnector.FirewallRuleIndex> clients, ArrayList<Integer> selectionState) {
        this.clients = clients;
        // Both lists are swapped before the notify, so positions stay aligned during the redraw.
        this.selectionStates = selectionState;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view;
        RuleClientViewHolder holder;
        // A new row is inflated and its views cached in the tag only when no recycled view is
        // offered.
        if (convertView == null) {
            holder = new RuleClientViewHolder();
            // Inflated with no parent, so the root element's layout attributes are not applied.
            view = activity.getLayoutInflater().inflate(R.layout.item_rulelist_select_editclient, null);
            holder.nameText = (TextView) view.findViewById(R.id.TextView_RuleName);
            holder.blockIcon = (ImageView) view.findViewById(R.id.imageView_block);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (RuleClientViewHolder)view.getTag();
        }
        // state 2 marks a blocked client
        if(selectionStates.get(position) == 2){
            holder.blockIcon.setVisibility(View.VISIBLE);
            // Both branches set the icon and the colour, so a recycled row never keeps another
            // client's look.
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.cool_grey));
        } else {
            holder.blockIcon.setVisibility(View.INVISIBLE);
            holder.nameText.setTextColor(activity.getResources().getColor(R.color.black_light));
        }

        MeshHttpConnector.FirewallRuleIndex client = clients.get(position);

        holder.nameText.setText(client.name);
        return view;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when the list is reordered.
        return position;
    }

}
