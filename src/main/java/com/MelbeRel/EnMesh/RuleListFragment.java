/*
 * Lists the firewall rules reported by the mesh device, and lets the user open, add or delete
 * them. requestPeopleInfo sends GetMeshSimplePeopleInfo with the login info and message 100 on
 * resume, on swipe and after a delete. showPeopleInfo then takes the rules from the snapshot,
 * feeds them to the adapter, and hides the add button once there are 16 rules. A long press
 * confirms and then calls deleteRule, whose reply (message 101) clears busy and reloads. Row taps,
 * the add button and the edit menu item each push RuleInfoFragment over flContent and turn off
 * this fragment's options menu.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import com.lorsara.log.FileLogger;
import com.MelbeRel.EnMesh.adapter.RuleNameAdapter;
import com.MelbeRel.EnMesh.adapter.RuleSelectAdapter;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class RuleListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,RuleSelectAdapter.RuleActionListener, ListSelectionCallbacks{
    public static ArrayList<String> ruleNames = new ArrayList<>();
    public static ArrayList<Integer> ruleIds = new ArrayList<>();
    /**
     * onRefresh reloads only while this is 0, and it is also reported as the selection mode.
     */
    private int page = 0;
    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public int getSelectionMode() {
        return page;
    }

    private RuleNameAdapter ruleAdapter;

    private boolean loading = false;
    /**
     * Becomes true after the first reply or after a failed send; the posted runnable in
     * onViewCreated shows the spinner only while it is false.
     */
    private boolean loaded = false;
    private HomeActivity activity;
    private TextView groupNameText;
    private ListView ruleList;
    private Button addRuleButton;


    private static final boolean debug = AppConfig.isDebug;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set in onCreate, so it refers to the most recently created instance.
     */
    private static RuleListFragment instance;

    /**
     * The adapter is built on this list, but showPeopleInfo later points the field at the
     * snapshot's list, and the click handlers index whichever list the field holds at that moment.
     */
    ArrayList<MeshHttpConnector.FirewallRuleIndex> rules = new ArrayList<>();
    ArrayList<Boolean> rulesEnabled = new ArrayList<>();

    public static RuleListFragment newInstance() {
        return new RuleListFragment();
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * 100 carries the people-info snapshot and 101 the delete result; a payload of the wrong type
     * is handled as null.
     */
    private void handleUpdateMessage(int what, Object obj) {
        switch (what) {
            case 100:
                if (obj == null || !(obj instanceof MeshHttpConnector.DeviceSnapshot))
                    showPeopleInfo(null);
                else
                    showPeopleInfo((MeshHttpConnector.DeviceSnapshot) obj);
                break;
            case 101:
                if (obj == null || !(obj instanceof Boolean))
                    handleLoadResult(null);
                else
                    handleLoadResult((Boolean) obj);
                break;

            default:
                FileLogger.error("Parental_Control", "unknown update message: " + what + "!");
                break;
        }
    }

    /**
     * Drops replies already queued so they can't touch views after destroy, then asks the
     * connector to stop requests tied to this handler.
     */
    private void cancelRequests() {
        handler.removeMessages(100);
        handler.removeMessages(101);
        MeshHttpConnector.stopRequests(handler);
    }

    /**
     * The list, add button and indicators are restored before the null check, so a failed load
     * still ends the spinner. It leaves the list that requestPeopleInfo emptied.
     */
    private void showPeopleInfo(MeshHttpConnector.DeviceSnapshot snapshot) {
        ruleList.setVisibility(View.VISIBLE);
        addRuleButton.setVisibility(View.VISIBLE);
        if (!loaded)
            loaded = true;
        activity.setLoading(false, false);
        refreshLayout.setRefreshing(false);

        if (snapshot == null)
            return;
        if (debug)
            FileLogger.debug("Parental_Control", "get simple people info: " + snapshot.clients.size());
        // Empties the old list object, which may be the one the adapter was built with, before the
        // field is switched to the snapshot's list.
        rules.clear();

        rules = snapshot.rules;
        int rulesize = snapshot.rules.size();
        // The add button shows only below 16 rules: 15 leaves it visible, 16 hides it.
        addRuleButton.setVisibility(rulesize < 16 ? View.VISIBLE:View.GONE);

        ruleAdapter.updateRules(rules);

        // The listener is replaced on every load. Swipe-to-refresh stays enabled only while the
        // first visible row's top is not above the list's top; an empty list counts as 0, so it
        // stays enabled.
        ruleList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition = (view == null || view.getChildCount() == 0) ? 0 : ruleList.getChildAt(0).getTop();
                refreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });
    }
    /**
     * The result is not checked; busy is cleared and the list reloaded on success and failure
     * alike.
     */
    private void handleLoadResult(Boolean result) {
        activity.setBusy(false);
        requestPeopleInfo();
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only if this is still the instance recorded in
        // onCreate. Every instance cancels its own requests.
        if (instance == this) {
            instance = null;
        }
        cancelRequests();

        super.onDestroy();

        if (debug)
            FileLogger.debug("Parental_Control", "destroying done.");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns the options menu back on after opening a rule screen switched it off.
        setHasOptionsMenu(true);
        activity.setTitleRes(R.string.parental_control_creategroup_rulelist_title);
        // The list is reloaded every time the fragment resumes.
        requestPeopleInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity) getActivity();
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_parentalcontrol_rule_list, container, false);
        ruleList = (ListView) view.findViewById(R.id.list_rules);
        groupNameText = (TextView) view.findViewById(R.id.TextView_Groupname);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        refreshLayout.setColorSchemeResources(R.color.basic_blue);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnabled(true);
        // Built on the current rules list; later loads hand new lists to it through updateRules.
        ruleAdapter = new RuleNameAdapter(getActivity(),rules);

        ruleList.setAdapter(ruleAdapter);
        ruleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the rules list, and the rule's code opens its detail screen.
                onRuleSelected(rules.get(position).code);
            }
        });
        ruleList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens a delete confirmation for that rule; returning true consumes the press, so
                // no item click follows.
                showDeleteRuleDialog(getResources().getString(R.string.error_alert_title),rules.get(position));
                return true;
            }
        });

        addRuleButton = (Button) view.findViewById(R.id.btn_addnewrule);
        addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Passes 0 as the code, unlike row taps, which pass the rule's own code.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                            .add(R.id.flContent, RuleInfoFragment.newInstance(0))
                            .addToBackStack("Parental_Control")
                            .commit();
                    // The menu stays off while the rule screen is on top.
                    setHasOptionsMenu(false);
            }
        });


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (debug)
            FileLogger.debug("Parental_Control", "options item: " + id);

        // The edit item opens the same screen as the add button.
        if (id == R.id.action_edit) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.flContent, RuleInfoFragment.newInstance(0))
                    .addToBackStack("Parental_Control")
                    .commit();
            setHasOptionsMenu(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // show the refresh indicator until the first load has finished
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // loaded is checked when the runnable runs, so a load that has already finished
                // does not show the spinner.
                if (loaded == false) {
                    refreshLayout.setRefreshing(true);
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @Override
    public void onRefresh() {
        // A swipe starts the spinner by itself, so it must be stopped here when the refresh is
        // refused.
        if (loading || page != 0) {
            refreshLayout.setRefreshing(false);
            return;
        }

        if (!requestPeopleInfo())
            refreshLayout.setRefreshing(false);
    }

    /**
     * Empties the list and hides the add button once the request is sent, so rows from the previous
     * load cannot be tapped mid-load. Returns false when the request was not sent, leaving the list
     * as it was and stopping the spinner. The reply arrives as message 100.
     */
    private boolean requestPeopleInfo() {
        if (debug)
            FileLogger.debug("Parental_Control", "refresh all now...");

            // If the request is not sent, loaded is set so the posted runnable won't restart the
            // spinner.
            if (!MeshHttpConnector.GetMeshSimplePeopleInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, handler, 100)) {
                if (debug)
                    Log.d("Parental_Control", "Login fail");
                loaded = true;
                refreshLayout.setRefreshing(false);
                return false;
            }

        rules.clear();
        ruleAdapter.updateRules(rules);
        addRuleButton.setVisibility(View.INVISIBLE);
        activity.setLoading(true, false);
        // A swipe may already have started the indicator; it is started here only for loads from
        // resume or after a delete.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }

        return true;
    }

    /**
     * Also called for row taps, and pushes the detail screen under the "Parental_Control"
     * back-stack name.
     */
    @Override
    public void onRuleSelected(int code) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.flContent, RuleInfoFragment.newInstance(code))
                .addToBackStack("Parental_Control")
                .commit();
        setHasOptionsMenu(false);
    }

    @Override
    public void onRuleLongPressed(int code, String rule) {
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.menu_delete))
                .setMessage(getResources().getString(R.string.parental_control_delete_rule))
                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

    /**
     * Sets busy until the reply arrives as message 101, which clears it and reloads the list. Busy
     * is cleared at once when the request is not sent.
     */
    private void deleteRule(int code){
        activity.setBusy(true);
        if (!MeshHttpConnector.DeleteMeshFirewallRule(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, code, handler, 101)) {
            if (debug)
                Log.d("error", "Login fail");
            activity.setBusy(false);
        }
    }

    /**
     * The rule's name is formatted into the message; OK deletes by the rule's code and Cancel only
     * closes the dialog.
     */
    private void showDeleteRuleDialog(String title,MeshHttpConnector.FirewallRuleIndex rule) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(String.format(getResources().getString(R.string.parental_control_delete_message), rule.name))

                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteRule(rule.code);
                    }
                }).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }
}
