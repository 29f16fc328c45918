/*
 * Lets the user check firewall rules for a parental-control group and save the checked set as a
 * user profile on the mesh server. Each server call goes through MeshHttpConnector with this
 * fragment's Handler and a request code. Replies come back as messages 100 (rule list), 101 (save)
 * and 102 (delete), and handleUpdate routes them to showRules, onSaveResult and onDeleteResult.
 * The rules list and checkedStates share indices and are both handed to the RuleSelectAdapter,
 * which reports taps and long presses back through the listener methods. Group arguments come in
 * through newInstance, are read in onViewCreated, and the rules are reloaded on every resume.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class ParentalControlRulesFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        com.MelbeRel.EnMesh.adapter.RuleSelectAdapter.RuleActionListener, ListSelectionCallbacks {

    /**
     * Static, so it is shared by every instance. onViewCreated overwrites it from the arguments,
     * and the save request sends it.
     */
    public static ArrayList<String> devices = new ArrayList<>();
    /**
     * Static. It is cleared and rebuilt from checkedStates on each save just before the request is
     * made.
     */
    public static ArrayList<Integer> selectedIds = new ArrayList<>();
    private String deviceName;
    private int index;
    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to the instance being
     * destroyed.
     */
    private static ParentalControlRulesFragment instance;
    private final static boolean debug = AppConfig.isDebug;



    private ListView rulesList;
    private LinearLayout newRuleLayout;
    private com.MelbeRel.EnMesh.adapter.RuleSelectAdapter adapter;

    /**
     * msg.what is the request code passed with each connector call, and msg.obj carries that
     * call's result.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };
    private SwipeRefreshLayout swipeLayout;
    private HomeActivity activity;
    private Menu optionsMenu;

    /**
     * Drops queued replies for all three request codes and asks the connector to stop requests
     * tied to this handler, so no queued reply is handled after destruction.
     */
    private void cancelRequests() {
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);

        MeshHttpConnector.stopRequests(handler);
    }

    /**
     * A missing result or one of the wrong type is passed on as null, so each result method treats
     * it like a failure.
     */
    private void handleUpdate(int type, Object obj) {
        switch (type) {
            case 100:
                if (obj != null && obj instanceof MeshHttpConnector.DeviceSnapshot) {
                    showRules((MeshHttpConnector.DeviceSnapshot) obj);
                } else {
                    showRules(null);
                }
                break;
            case 101:
                if (obj != null && obj instanceof Boolean) {
                    onSaveResult((Boolean) obj);
                } else {
                    onSaveResult(null);

                }
                break;
            case 102:
                if(obj != null && obj instanceof Boolean){
                    onDeleteResult((Boolean)obj);
                }else{
                    onDeleteResult(null);
                }
                break;
            default:
                FileLogger
                        .error("Parental_Control", "unknown update message: " + type + "!");
                break;
        }
    }

    /**
     * The result is not inspected: success or failure, the busy state is cleared and the list is
     * reloaded from the server.
     */
    private void onDeleteResult(Boolean aBoolean) {
        activity.setBusy(false);
        loadRules();
    }


    private int mode = 0;
    private TextView groupNameView;
    private ImageView icon;
    private int position;

    /**
     * Views are restored and the spinners stopped before the null check, so a failed load does not
     * leave the screen hidden or spinning.
     */
    private void showRules(MeshHttpConnector.DeviceSnapshot obj) {
        rulesList.setVisibility(android.view.View.VISIBLE);
        newRuleLayout.setVisibility(android.view.View.VISIBLE);
        if (!loaded) {
            loaded = true;
        }
        activity.setLoading(false, false);
        swipeLayout.setRefreshing(false);
        if (obj == null) {
            return;
        }
        if (debug) {
            FileLogger.debug("Parental_Control",
                    "get simple people info: " + obj.clients.size());
        }

        /**
         * Prepare a new list of entries for UI.
         */
        rules.clear();
        // One unchecked entry (0) is added per new rule, keeping indices aligned with rules: 5
        // rules give five zeros.
        checkedStates.clear();
        rules = obj.rules;
        for (int i = 0; i < rules.size(); i++) {
            checkedStates.add(i, 0);
        }
        adapter.updateData(rules, checkedStates, null);

        int count = obj.rules.size();
        // At 16 or more rules the new-rule entry is hidden; with 15 it stays visible.
        if (count >= 16) {
            newRuleLayout.setVisibility(android.view.View.GONE);
        } else {
            newRuleLayout.setVisibility(android.view.View.VISIBLE);
        }
        setHasOptionsMenu(true);
    }


    private void onSaveResult(Boolean obj) {
        activity.setBusy(false);
        // A null or false result ends here with only the busy state cleared. On success, the content is
        // replaced with the main fragment and the back stack is popped up to and including the
        // main entry.
        if (obj == null || !obj) {
            return;
        } else {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent, ParentalControlMainFragment.newInstance()).commit();
            getFragmentManager().popBackStack("Parental_Control_Fragment_Main",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Packs the group arguments under the keys that onViewCreated reads back; ssidIndex is stored
     * as ARG_INDEX.
     */
    public static ParentalControlRulesFragment newInstance(ArrayList<String> devices,int ssidIndex, String deviceName,int position) {
        ParentalControlRulesFragment fragment = new ParentalControlRulesFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("ARG_DEVICES", devices);
        args.putInt("ARG_INDEX", ssidIndex);
        args.putString("ARG_DEVICENAME",deviceName);
        args.putInt("ARG_POSITION",position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Only the most recently created instance clears the static reference. Every instance
        // cancels its own requests.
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

    	// Updating title here!
    	super.onResume();

    	setHasOptionsMenu(true);
    	// For token nl, setTitle2 is called with an extra value of 16; any other token uses the
    	// plain title.
    	if(AppConfig.getToken().equals("nl"))
            activity.setTitle2(R.string.parental_control_creategroup_rules_title,16);
        else
        	activity.setTitleRes(R.string.parental_control_creategroup_rules_title);

        // Runs on every resume, so the list is refreshed from the server each time the fragment
        // comes back to the foreground.
        loadRules();

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true); // Don't destroy this fragment
        activity = (HomeActivity) getActivity();
        instance = this;
    }

    /**
     * Replaced by the server's list in showRules, and that new list is then passed to the adapter
     * through updateData.
     */
    ArrayList<MeshHttpConnector.FirewallRuleIndex> rules =
		new ArrayList<MeshHttpConnector.FirewallRuleIndex>();
    
    ArrayList<Integer> checkedStates = new ArrayList<Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        activity = (HomeActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_parentalcontrol_creategroup_rules, container,
                false);
        rulesList = (ListView)view.findViewById(R.id.list_rules);
        groupNameView = (TextView) view.findViewById(R.id.TextView_Groupname);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        swipeLayout.setColorSchemeResources(R.color.basic_blue);
        swipeLayout.setOnRefreshListener(this);

        // The swipe gesture is disabled, but loadRules and showRules still drive the spinner
        // directly.
        swipeLayout.setEnabled(false);

        icon = (ImageView)(view.findViewById(R.id.icon));
        adapter = new com.MelbeRel.EnMesh.adapter.RuleSelectAdapter(getActivity(),rules,checkedStates);
        rulesList.setAdapter(adapter);
        adapter.setListener(this);


        newRuleLayout = (LinearLayout) view.findViewById(R.id.new_rule_layout);
        newRuleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View arg0) {
                // The new-rule entry opens the rule editor with index 0.
                onRuleSelected(0);
            }
        });


        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments are read each time the view is created. Because devices is static, this also
        // replaces the list other instances see.
        devices = getArguments().getStringArrayList("ARG_DEVICES");
        index = getArguments().getInt("ARG_INDEX");
        deviceName = getArguments().getString("ARG_DEVICENAME");
        position = getArguments().getInt("ARG_POSITION");
        icon.setImageResource(NetworkHelper.getGroupIconRes(getContext(),position));
        groupNameView.setText(deviceName);
        // Posted so the spinner starts after the layout has been attached. The check skips it if a
        // load has already finished.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    swipeLayout.setRefreshing(true);
                }
            }
        });

    }



    private boolean loaded = false;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.block_time_menu, menu);
    }



    @Override
    public void onRefresh() {
        // A refresh goes ahead only when not loading and mode is 0. If the request cannot be sent,
        // the spinner is stopped here.
        if (loading || mode != 0) {
            swipeLayout.setRefreshing(false);
            return;
        }
        if (!loadRules()) {
            swipeLayout.setRefreshing(false);
        }

    }
    private boolean loading = false;
    private boolean loadRules() {
    	
    	// The views stay hidden until showRules runs. If the request is not sent, they are shown
    	// again below.
    	rulesList.setVisibility(android.view.View.INVISIBLE);
        newRuleLayout.setVisibility(android.view.View.INVISIBLE);
        
    	if (debug) {

            FileLogger.debug("Parental_Control", "refresh all now...");

        }

        // True means the request was queued, and the rule list will later arrive on handler as
        // message 100.
        if (MeshHttpConnector.GetMeshSimplePeopleInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, handler, 100)) {

            activity.setLoading(true, false);
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);

            }
            // Request sent
            return true;
        }
        if (debug) 
    	Log.d("Parental_Control","Login fail");
        // Setting loaded stops the Runnable posted in onViewCreated from starting the spinner
        // after this failure.
        loaded = true;
        rulesList.setVisibility(android.view.View.VISIBLE);
        newRuleLayout.setVisibility(android.view.View.VISIBLE);
        swipeLayout.setRefreshing(false);
        return false;
    }
    /* Options Menu */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    	// Clearing first removes items added earlier, so the menu holds only what
    	// menu_save_fragment defines.
    	menu.clear();
        inflater.inflate(R.menu.menu_save_fragment, menu);
        
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (debug)
            FileLogger.debug("Parental_Control", "options item: " + id);
        
        // Menu clicks are swallowed while a load is in progress, so a save cannot be built from a
        // list that is being replaced.
        if (swipeLayout.isRefreshing() ) 
        	return true;

        if (id == R.id.action_save) {
            activity.setBusy(true);
            Log.d("save","save");
            selectedIds.clear();
            // Collects the code of each checked rule. For example, with checkedStates [0, 1, 1]
            // and rule codes 7, 9, 12, the selection is [9, 12].
            for(int i = 0 ; i < checkedStates.size(); i++){
                if(checkedStates.get(i)!=0){
                    selectedIds.add(rules.get(i).code);
                }
            }
            index = 0;
            // On success the busy state is cleared by onSaveResult when message 101 arrives; if
            // the request is not sent, it is cleared here.
            if (!MeshHttpConnector.SetMeshUserProfile(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                    AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, index,deviceName,devices,selectedIds, handler,101)) {
                if (debug)
                    Log.d("Parental_Control", "Login fail");
                activity.setBusy(false);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public int getSelectionMode() {
        return mode;
    }



    @Override
    public void onRuleSelected(int ruleIndex) {
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.flContent, RuleInfoFragment.newInstance(ruleIndex))
                .addToBackStack("Parental_Control").commit();
        setHasOptionsMenu(false);
    }


    @Override
    public void onRuleLongPressed(final int ruleId,String name) {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(getResources().getString(R.string.menu_delete));

        adb.setMessage(getResources().getString(R.string.parental_control_delete_rule));


        adb.setPositiveButton(getResources().getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        deleteRule(ruleId);
                    }
                });
        adb.setNegativeButton(getResources().getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        adb.show();
    }
    /**
     * The reply arrives as message 102, after which onDeleteResult reloads the list. If the
     * request is not sent, only the busy state is cleared.
     */
    private void deleteRule(int ruleId) {
        activity.setBusy(true);

        if (!MeshHttpConnector.DeleteMeshFirewallRule(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, ruleId,handler, 
                102)) {
            if (debug)
                Log.d("error", "Login fail");
            activity.setBusy(false);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }


}
