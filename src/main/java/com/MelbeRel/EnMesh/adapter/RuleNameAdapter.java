package com.MelbeRel.EnMesh.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;

/**
 * Lists firewall rule names in a ListView, one TextView per row, reusing recycled rows through a
 * holder stored as the row tag. The count and the content come from the rules list, and
 * updateRules swaps that list and redraws.
 */
public class RuleNameAdapter extends ArrayAdapter<Boolean>
{

    private static final boolean debug = app.common.AppConfig.isDebug;

    private ArrayList<MeshHttpConnector.FirewallRuleIndex> rules;

    private static class RuleNameViewHolder
    {
        TextView nameText;
    }

    Activity activity;
    public RuleNameAdapter(Activity activity, ArrayList<MeshHttpConnector.FirewallRuleIndex> rules) {
        // No backing list is passed to the superclass, so the overridden getCount and getView
        // alone decide what appears.
        super(activity, R.layout.item_clients_select);
        this.rules = rules;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    public void updateRules(ArrayList<MeshHttpConnector.FirewallRuleIndex> rules) {
        this.rules = rules;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RuleNameViewHolder holder = null;
        View view = convertView;
        if(view == null) {
            holder = new RuleNameViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent, so layout_ attributes on the row's root view are ignored.
            view = inflater.inflate(R.layout.item_rulelist_select, null);
            holder.nameText = (TextView) view.findViewById(R.id.TextView_RuleName);

            view.setTag(holder);
        }
        else
        {
            holder = (RuleNameViewHolder)view.getTag();
        }

        MeshHttpConnector.FirewallRuleIndex rule = rules.get(position);

        holder.nameText.setText(rule.name);

        return view;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the item id.
        return position;
    }
}
