package com.MelbeRel.EnMesh.adapter;

import android.app.Activity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.AppConfig;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import java.util.ArrayList;

/**
 * Lists firewall rules in a ListView with a checkbox per row and reports taps on a row to a
 * RuleActionListener. checkStates holds one integer per rule position: 0 is unchecked, 1 checked,
 * and 2 a locked row that is shown checked, dimmed and disabled. The checkbox listener writes user
 * changes back as 1 or 0, while the click zone reports the rule code on a tap and the code and
 * name on a long press. updateData replaces the lists together and redraws.
 */
public class RuleSelectAdapter extends ArrayAdapter<Integer>
{

    private static final boolean debug = AppConfig.isDebug;

    private ArrayList<MeshHttpConnector.FirewallRuleIndex> rules;
    /**
     * Indexed like rules; getView reads the entry at each shown position, so it must be at least
     * as long as the rule list.
     */
    private ArrayList<Integer> checkStates;
    private int[] ruleStates;

    private static class RuleViewHolder
    {
        TextView nameText;
        AppCompatCheckBox checkBox;
        LinearLayout headerRoot;
        LinearLayout clickZone;
    }

    Activity activity;

    private RuleActionListener listener;
    public RuleSelectAdapter(Activity activity, ArrayList<MeshHttpConnector.FirewallRuleIndex> rules, ArrayList<Integer> checkStates) {
        // The check list backs the superclass, but the overridden getCount uses the rule list.
        super(activity, R.layout.item_clients_select, checkStates);
        this.rules = rules;
        this.activity = activity;
        this.checkStates = checkStates;
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    public void updateData(ArrayList<MeshHttpConnector.FirewallRuleIndex> rules, ArrayList<Integer> checkStates, int[] ruleStates) {
        this.rules = rules;
        this.checkStates = checkStates;
        this.ruleStates = ruleStates;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RuleViewHolder holder = null;
        View view = convertView;
        if(view == null) {
            holder = new RuleViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.item_rules_select, null);
            holder.headerRoot = (LinearLayout) view.findViewById(R.id.ll_header_root);
            holder.nameText = (TextView) view.findViewById(R.id.TextView_RuleName);
            holder.checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkout);
            holder.clickZone = (LinearLayout) view.findViewById(R.id.ll_clickzone);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    final int position = (int) buttonView.getTag();
                    // Nothing is stored for state 2; instead the box is disabled once it turns
                    // checked, which matches the disabled look getView gives these rows when it
                    // checks them.
                    final int state = checkStates.get(position);
                    // state 2 rows are locked; other rows store checked as 1/0
                    if(state != 2)
                        checkStates.set(position, buttonView.isChecked()?1:0);
                    else
                        buttonView.setEnabled(!isChecked);
                }
            });

            view.setTag(holder);
            view.setTag(R.id.TextView_RuleName, holder.nameText);
            view.setTag(R.id.checkout,holder.checkBox );

        }
        else
        {
            holder = (RuleViewHolder)view.getTag();
        }
        // bound on every call so recycled rows act on their current position
        holder.clickZone.setOnClickListener(new RuleClickListener(position));
        holder.clickZone.setOnLongClickListener(new RuleLongClickListener(position));

        int state = checkStates.get(position);
        // Locked rows are drawn at half opacity and disabled; other rows are reset because a
        // recycled view may come from a locked row.
        if(state == 2) {
            holder.checkBox.setAlpha(0.5f);
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setAlpha(1f);
            holder.checkBox.setEnabled(true);
        }

        // Must precede setChecked below, which fires the checkbox listener; that listener reads
        // this tag to find which state to update.
        holder.checkBox.setTag(position);

        MeshHttpConnector.FirewallRuleIndex rule = rules.get(position);
        holder.nameText.setText(rule.name);

        // Any nonzero state shows as checked: states 1 and 2 check the box, and 0 does not.
        boolean isChecked = state != 0;
        holder.checkBox.setChecked(isChecked);

        return view;
    }

    class RuleClickListener implements View.OnClickListener
    {
        private int position;
        /**
         * The position is fixed when getView binds the row, while the rule itself is looked up at
         * click time from the current list.
         */
        RuleClickListener(int position){this.position = position;}

        @Override
        public void onClick(View view) {
            if(RuleSelectAdapter.this.listener != null)
            {
                MeshHttpConnector.FirewallRuleIndex rule = rules.get(position);
                RuleSelectAdapter.this.listener.onRuleSelected(rule.code);
            }
        }
    }

    class RuleLongClickListener implements View.OnLongClickListener
    {
        private int position;
        RuleLongClickListener(int position){this.position = position;}

        @Override
        public boolean onLongClick(View view) {
            // Returns true to consume the long press, so a normal click does not also fire after
            // it; without a listener the press is still consumed.
            MeshHttpConnector.FirewallRuleIndex rule = rules.get(position);
            if(RuleSelectAdapter.this.listener != null)
                RuleSelectAdapter.this.listener.onRuleLongPressed(rule.code, rule.name);
            return true;
        }
    }

    public void setListener(RuleActionListener listener)
    {
        this.listener = listener;
    }

    public interface RuleActionListener
    {
        void onRuleSelected(int ruleCode);
        void onRuleLongPressed(int ruleCode, String name);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
