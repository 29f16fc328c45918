/*
 * Shows one group's name, block state and rule list. It lets the user rename, block, unblock or
 * delete the group, or remove a rule from it, all through MeshHttpConnector requests. Every
 * request passes the shared handler and a message code, and replies come back through
 * handleUpdate: 100 for the device snapshot, 101 for the group profile, 102 and 103 for save and
 * group deletion, 104 for block changes and 105 for rule removal. Loading is a fixed chain:
 * refreshAll asks for the snapshot, whose reply asks for the profile, whose reply matches the
 * profile's rule ids against the snapshot's rules to build groupUsers for the list. Save and rule
 * removal both refill the static memberIds from groupUsers before sending the profile back, and a
 * successful save or group deletion pops this screen off the back stack.
 */
package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import com.MelbeRel.EnMesh.adapter.RuleNameAdapter;
import com.MelbeRel.EnMesh.adapter.RuleSelectAdapter;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;

/**
 * A {@link Fragment} subclass that's initializes and handles rule view list
 * activities.
 */
public class GroupRulesFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        RuleSelectAdapter.RuleActionListener,
        ListSelectionCallbacks {

    /**
     * Used as the log tag and also as the back stack name for every child screen pushed from here.
     */
    private final static String TAG = "Parental_Control";

    /**
     * Bundle keys written by newInstance and read back in onViewCreated; ARG_INDEX seeds the group
     * index used by requests, ARG_POSITION picks the group icon.
     */
    private static final String ARG_INDEX = "ARG_INDEX";
    private static final String ARG_POSITION = "ARG_POSITION";
    /**
     * Static and public, so one pair of lists is shared by every instance and by any class that
     * reads them. onGroupInfoLoaded points them at the profile's lists; save and deleteRule refill
     * memberIds and send both lists with the profile.
     */
    public static ArrayList<String> memberNames = new ArrayList<>();
    public static ArrayList<Integer> memberIds = new ArrayList<>();
    private static final boolean debugEnabled = AppConfig.isDebug;
    private HomeActivity homeActivity;
    private static GroupRulesFragment instance;
    /**
     * onRefresh refuses to start while this is non-zero or loading is set; getSelectionMode
     * reports it.
     */
    private int loadingCount = 0;
    private boolean loading = false;
    private boolean groupInfoLoaded = false;


    /**
     * Last non-null profile received, or null before the first one; the edit popup, the block
     * dialog and the rule delete prompt all read it.
     */
    private MeshHttpConnector.MeshUserProfile groupInfo;
    private ListView rulesList;

    private RuleNameAdapter rulesAdapter;
    private TextView groupNameView;
    private ImageView groupIcon, blockOnceIcon, blockScheduleIcon;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout mainLayout, newRuleLayout;
    private ImageButton editButton;
    /**
     * Starts from ARG_INDEX in onViewCreated and is replaced by the profile's own index once it
     * loads; every profile request, save and delete uses it.
     */
    private int groupIndex ;
    private int position ;
    private Button addRuleButton;

    /**
     * simpleUsers holds the latest snapshot's rules (code and name) and is the lookup table for
     * profile rule ids. groupUsers holds this group's rules in memberIds order; list rows index
     * into it, and save and rule removal read their codes from it.
     */
    ArrayList<MeshHttpConnector.FirewallRuleIndex> simpleUsers = new ArrayList<>();
    ArrayList<MeshHttpConnector.FirewallRuleIndex> groupUsers = new ArrayList<>();

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment and replies are handled on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    public GroupRulesFragment() {
        // Required empty public constructor
    }

    /**
     * param1 is stored as the group index and param2 as the list position used for the icon;
     * keeping them in the arguments Bundle lets them survive fragment recreation.
     */
    public static GroupRulesFragment newInstance(int param1, int param2) {
        GroupRulesFragment fragment = new GroupRulesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, param1);
        args.putInt(ARG_POSITION, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Drops queued replies for codes 100 to 105 and asks the connector to stop requests bound to
     * this handler, so no reply reaches a fragment whose views are gone.
     */
    private void cancelRequests() {
        handler.removeMessages(100);
        handler.removeMessages(101);
        handler.removeMessages(102);
        handler.removeMessages(103);
        handler.removeMessages(104);
        handler.removeMessages(105);
        MeshHttpConnector.stopRequests(handler);
    }

    /**
     * The block dialog's current choice, updated on each tap and read when apply is pressed.
     */
    int selectedBlockIndex  = 0;


    /**
     * Builds a one-shot listener that calls onResume on whichever fragment sits in flContent after
     * the next back stack change. Screens here are stacked with add, so the one uncovered by a pop
     * is not resumed again by the framework; this call makes it reload. The owner manager is
     * captured up front because getFragmentManager can return null once this fragment is gone.
     */
    private FragmentManager.OnBackStackChangedListener createBackStackListener() {
        final FragmentManager owner = getFragmentManager();
        return new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // Unregistered first so the listener fires only once, even if more back stack
                    // changes follow.
                    owner.removeOnBackStackChangedListener(this);
                    FragmentManager manager = getFragmentManager();
                    if (manager != null) {
                        Fragment currentFragment = manager.findFragmentById(R.id.flContent);
                        currentFragment.onResume();
                    }
                }
        };
    }

    /**
     * Checks the payload type for each code and passes null or false when it does not match, so
     * every handler gets either the expected type or a missing-reply value.
     */
    private void handleUpdate(int what, Object obj) {
        switch (what) {
            case 100:
                if (obj != null && obj instanceof MeshHttpConnector.DeviceSnapshot)
                    onSimplePeopleLoaded((MeshHttpConnector.DeviceSnapshot) obj);
                else
                    onSimplePeopleLoaded(null);
                break;

            case 101:
                if (obj != null && obj instanceof MeshHttpConnector.MeshUserProfile)
                    onGroupInfoLoaded((MeshHttpConnector.MeshUserProfile) obj);
                else
                    onGroupInfoLoaded(null);
                break;

            // Save and delete-group replies leave this screen only on true; false or a missing or
            // non-Boolean payload keeps the user here.
            case 102:
                if (obj != null && obj instanceof Boolean)
                    returnToPrevious((Boolean) obj);
                else
                    returnToPrevious(null);
                break;

            case 103:
                if (obj != null && obj instanceof Boolean)
                    returnToPrevious((Boolean) obj);
                else
                    returnToPrevious(null);
                break;

            // A missing or non-Boolean block reply counts as failure, so nothing is reloaded.
            case 104:
                if (obj != null && obj instanceof Boolean)
                    refreshIfTrue((Boolean) obj);
                else
                    refreshIfTrue(false);
                break;

            // Rule removal reloads the screen whatever the reply says.
            case 105:
                if (obj != null && obj instanceof Boolean)
                    refreshOnUpdate((Boolean) obj);
                else
                    refreshOnUpdate(null);
                break;

            default:
                FileLogger.error(TAG, "unknown update message: "+ what + "!");
                break;
        }
    }

    /**
     * Ignores its argument and always reloads.
     */
    private void refreshOnUpdate(Boolean obj) {
        refreshAll();
    }

    private void refreshIfTrue(Boolean obj) {
        if (obj == null || !obj)
            return;

        refreshAll();
    }

    /**
     * Second step of the load chain: keeps the snapshot's rules as the lookup table, then requests
     * the group profile, whose reply arrives as code 101. A null snapshot ends the chain here with
     * no profile request.
     */
    private void onSimplePeopleLoaded(MeshHttpConnector.DeviceSnapshot data) {
        if (data == null)
            return;

        if (debugEnabled)
            FileLogger.debug(TAG, "get simple people info: " + data.clients.size());

        // With no rules in the snapshot, simpleUsers stays empty and no group member will match
        // below.
        simpleUsers.clear();
        // The snapshot's own list is kept by reference, so the next clear of simpleUsers empties
        // that list.
        if (data.rules != null)
            simpleUsers = data.rules;

        // New rules are added through newRuleLayout instead of this button.
        addRuleButton.setVisibility(View.GONE);
        // groupIndex comes from the arguments on the first load and from the last profile after
        // that.
        if (!MeshHttpConnector.GetMeshUserProfile(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                groupIndex,
                handler, 101)) {
            if (debugEnabled)
                Log.d(TAG, "Login fail");
        }
    }

    /**
     * Last step of the load chain. The layouts are shown and busy is cleared before the null
     * check, so a missing profile still reveals the screen with whatever it showed before.
     */
    private void onGroupInfoLoaded(MeshHttpConnector.MeshUserProfile data) {
        mainLayout.setVisibility(View.VISIBLE);
        rulesList.setVisibility(View.VISIBLE);
        newRuleLayout.setVisibility(View.VISIBLE);

        if (!groupInfoLoaded)
            groupInfoLoaded = true;

        homeActivity.setBusy(false);
        if (data == null)
            return;

        if (debugEnabled)
            FileLogger.debug(TAG, "get Group info: " + data);

        groupNameView.setText(data.name);

        blockOnceIcon.setVisibility(data.blockActivated ? View.VISIBLE : View.INVISIBLE);
        blockScheduleIcon.setVisibility(data.scheduleBlockActivated ? View.VISIBLE : View.INVISIBLE);

        groupInfo = data;
        groupIndex = data.index;
        // The lists are emptied and then pointed at the profile's own lists; if the profile lacks
        // either list, that field stays as the emptied one.
        memberNames.clear();
        memberIds.clear();

        if(data.deviceMacs != null)
            memberNames = data.deviceMacs;
        if(data.rules != null)
            memberIds = data.rules;

        // Builds groupUsers in memberIds order by looking each id up among the snapshot codes; for
        // example, ids [3, 7] against codes [7, 5, 3] give entries for 3 then 7. Ids with no match
        // are left out, and the break stops a code repeated in the snapshot from adding one id
        // twice.
        groupUsers.clear();
        if(memberIds != null && simpleUsers != null) {
            for (int j = 0; j < memberIds.size(); j++)
                for (int i = 0; i < simpleUsers.size(); i++) {
                    if (memberIds.get(j) == simpleUsers.get(i).code) {
                        MeshHttpConnector.FirewallRuleIndex firewallRuleIndex = new MeshHttpConnector.FirewallRuleIndex(simpleUsers.get(i).code, simpleUsers.get(i).name);
                        groupUsers.add(firewallRuleIndex);
                        break;
                    }
                }

            // The click listeners in onCreateView look rows up in groupUsers by position, so the
            // adapter must keep this list's order.
            rulesAdapter.updateRules(groupUsers);

            // The spinner stops and the save menu returns only on this path, after a non-null
            // profile.
            swipeRefreshLayout.setRefreshing(false);
            setHasOptionsMenu(true);
        }
    }

    /**
     * A null value means the reply was missing or unreadable. On null or false the screen stays
     * put.
     */
    private void returnToPrevious(Boolean done) {
        if (done == null || !done) {
            homeActivity.setBusy(false);
            return;
        }

        // The listener is registered before the pop so that the fragment uncovered by it gets
        // onResume and reloads.
        FragmentManager fm = getFragmentManager();
        fm.addOnBackStackChangedListener(createBackStackListener());
        fm.popBackStack();
    }

    @Override
    public void onDestroy() {
        // The static instance always points at the most recently created fragment. An older
        // instance destroyed later leaves it alone; every instance cancels its own requests.
        if (instance == this) {
            instance = null;
        }
        cancelRequests();
        super.onDestroy();
        if (debugEnabled)
            FileLogger.debug(TAG, "destroying done.");
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);

        // Runs on every resume, including the manual call from a back stack listener, so the whole
        // snapshot-then-profile chain reloads each time. setHasOptionsMenu(true) brings back the
        // save item that is switched off while a child screen is open.
        refreshAll();
        if(AppConfig.getToken().equals("nl"))
            homeActivity.setTitle2(R.string.parental_control_editgroup_title, 16);
        else
            homeActivity.setTitleRes(R.string.parental_control_editgroup_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be HomeActivity; the cast fails for any other activity.
        homeActivity = (HomeActivity) getActivity();
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (debugEnabled)
            FileLogger.error(TAG, "onCreateView");

        setHasOptionsMenu(true);

        // Only wires views and listeners; arguments are read in onViewCreated and loading starts
        // from onResume.
        View view = inflater.inflate(R.layout.fragment_parentalcontrol_editgroup_rules, container, false);
        rulesList = (ListView) view.findViewById(R.id.list_rules);
        groupNameView = (TextView) view.findViewById(R.id.TextView_Groupname);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.basic_blue);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The pull gesture is off; the layout is used for its spinner, which refreshAll and the
        // load replies switch on and off.
        swipeRefreshLayout.setEnabled(false);

        groupIcon = (ImageView) view.findViewById(R.id.icon_group);
        blockOnceIcon = (ImageView) view.findViewById(R.id.imageView_block_once);
        blockScheduleIcon = (ImageView) view.findViewById(R.id.imageView_blockschedule);

        mainLayout = (LinearLayout) view.findViewById(R.id.layout_main);

        // Starts with simpleUsers; onGroupInfoLoaded later hands it groupUsers through
        // updateRules.
        rulesAdapter = new RuleNameAdapter(getActivity(), simpleUsers);
        rulesList.setAdapter(rulesAdapter);
        rulesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes groupUsers, so the tapped row's rule code opens the
                // detail screen.
                onRuleSelected(groupUsers.get(position).code);
            }
        });

        rulesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the tap listener does not also fire.
                onRuleLongPressed(groupUsers.get(position).code, groupUsers.get(position).name);
                return true;
            }
        });


        newRuleLayout = (LinearLayout) view.findViewById(R.id.new_rule_layout);
        newRuleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rule editor is added over this screen under TAG on the back stack, so back
                // returns here; the options menu is switched off so the save item does not show
                // over it.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent, ParentalControlEditRulesFragment.newInstance(true, groupIndex, null))
                        .addToBackStack(TAG)
                        .commit();

                setHasOptionsMenu(false);
            }
        });

        editButton = (ImageButton) view.findViewById(R.id.btn_edit);

        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The layouts are shown even when no profile has arrived, and every entry acts on it.
                if (groupInfo == null)
                    return;
                PopupMenu popupMenu = new PopupMenu(getActivity(), editButton );
                popupMenu.getMenuInflater().inflate(R.menu.popip_menu, popupMenu.getMenu());

                // For an enabled group, the second popup item is relabelled and re-iconed as
                // unblock.
                if(groupInfo.enabled) {
                    popupMenu.getMenu().getItem(1).setTitle(getResources().getString(R.string.parental_control_main_unblock));
                    popupMenu.getMenu().getItem(1).setIcon(R.drawable.btn_list_unblock_normal);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_edit:
                                editGroupName();
                                break;
                            case R.id.menu_block:
                                // Unblocking sends enable false with an empty duration and needs
                                // no dialog; blocking first asks for a duration.
                                if (groupInfo.enabled)
                                    blockUser(groupInfo.index, false, "");
                                else
                                    showBlockDialog(groupInfo);
                                break;
                            case R.id.menu_delete:
                                confirmDeleteGroup(getResources().getString(R.string.error_alert_title), groupInfo);
                                break;
                        }
                        return true;
                    }
                });
                // Shown through MenuPopupHelper so that setForceShowIcon can put the item icons on
                // screen.
                MenuPopupHelper menuHelper = new MenuPopupHelper(GroupRulesFragment.this.getContext(), (MenuBuilder) popupMenu.getMenu(), editButton);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();


            }
        });

        addRuleButton = (Button)view.findViewById(R.id.btn_addnewrule);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read here, after onCreateView and before onResume starts the first load that needs
        // groupIndex.
        groupIndex = getArguments().getInt(ARG_INDEX);
        position = getArguments().getInt(ARG_POSITION);

        groupIcon.setImageResource(NetworkHelper.getGroupIconRes(getContext(), position));

        // setBusy is called with true before each request and with false when the profile reply
        // arrives.
        homeActivity.setBusy(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // Fills any context menu opened on this fragment from block_time_menu.
        inflater.inflate(R.menu.block_time_menu, menu);
    }

    @Override
    public void onRefresh() {
        // Skipped while a load is marked in progress; the spinner is turned off so it does not
        // stay on.
        if (loading || loadingCount != 0) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        if (!refreshAll())
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The reply arrives as code 103, and only true leaves the screen through returnToPrevious. If
     * the request cannot start, busy is cleared at once.
     */
    private void deleteProfile() {
        homeActivity.setBusy(true);

        if (debugEnabled)
            FileLogger.debug(TAG, "delete meshuserprofile now...");

        if (!MeshHttpConnector.DeleteMeshUserProfile(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                groupIndex,
                handler, 103)) {
            homeActivity.setBusy(false);
            if (debugEnabled)
                Log.d(TAG, "Login fail");
        }
    }

    /**
     * First step of the load chain: hides the content and shows the spinner, then asks for the
     * device snapshot (reply code 100). If the request cannot start, it restores the views and
     * returns false; busy is set only once the request is under way.
     */
    private boolean refreshAll() {
        swipeRefreshLayout.setRefreshing(true);
        mainLayout.setVisibility(View.INVISIBLE);
        rulesList.setVisibility(View.INVISIBLE);
        newRuleLayout.setVisibility(View.INVISIBLE);

        if (debugEnabled) {
            FileLogger.debug(TAG, "refresh all now...");
        }

        if (!MeshHttpConnector.GetMeshSimplePeopleInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                handler, 100)) {
            if (debugEnabled)
                Log.d(TAG, "Login fail");

            swipeRefreshLayout.setRefreshing(false);
            mainLayout.setVisibility(View.VISIBLE);
            rulesList.setVisibility(View.VISIBLE);
            newRuleLayout.setVisibility(View.VISIBLE);
            return false;
        }

        homeActivity.setBusy(true);
        return true;
    }

    /**
     * id is the group's index. enable true with a duration in seconds blocks the group; enable
     * false with an empty duration lifts the block. The reply, code 104, reloads the screen only
     * on true.
     */
    private void blockUser(int id, boolean enable, String duration) {
        homeActivity.setBusy(true);

        if (!MeshHttpConnector.BlockMeshUser(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                id, enable, duration,
                handler, 104)) {
            homeActivity.setBusy(false);
            FileLogger.error(TAG, "setup client profile fail");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item comes from menu_save_fragment and shows only while setHasOptionsMenu is
        // on.
        inflater.inflate(R.menu.menu_save_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (debugEnabled)
            FileLogger.debug(TAG, "options item: " + id);

        if (id == R.id.action_save) {
            Log.d("save", "save");
            // Closes the keyboard so an open name edit does not cover the screen while saving.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(groupNameView.getWindowToken(), 0);
            }

            // A name of only spaces is rejected, but the untrimmed text is what gets sent.
            if(groupNameView.getText().toString().trim().isEmpty()) {
                showAlert(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.parental_control_group_name_invalid));
                return true;
            }
            homeActivity.setBusy(true);
            // memberIds is refilled from groupUsers, so profile ids that matched no snapshot rule
            // are not sent back; memberNames goes back as received.
            memberIds.clear();

            for(int i= 0; i < groupUsers.size(); i ++)
                memberIds.add(groupUsers.get(i).code);

            // The reply, code 102, pops this screen only on true.
            if (!MeshHttpConnector.SetMeshUserProfile(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                    AppState.getLoginInfo().userName,
                    AppState.getLoginInfo().secret, groupIndex,
                    groupNameView.getText().toString(), memberNames, memberIds,
                    handler, 102)) {
                homeActivity.setBusy(false);
                if (debugEnabled)
                    Log.d(TAG, "Login fail");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A single OK button that only closes the dialog.
     */
    private void showAlert(String msgTitle, String msgText) {
        new AlertDialog.Builder(homeActivity)
                .setTitle(msgTitle)
                .setMessage(msgText)
                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }


    @Override
    public int getSelectionMode() {
        return loadingCount;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * Pushes the rule detail screen for the given code with the same add-to-back-stack pattern and
     * menu switch-off as the new rule entry.
     */
    @Override
    public void onRuleSelected(int index) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.flContent, RuleInfoFragment.newInstance(index))
                .addToBackStack(TAG)
                .commit();

        setHasOptionsMenu(false);
    }

    /**
     * Asks for confirmation with the group's name in the message, then removes just this rule code
     * from the group through deleteRule.
     */
    @Override
    public void onRuleLongPressed(final int ruleId, String name){

        new AlertDialog.Builder(homeActivity)
                .setTitle(getResources().getString(R.string.menu_delete))
                .setMessage(String.format(getResources().getString(R.string.parental_control_delete_rule_group), groupInfo.name))
                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteRule(ruleId);
                    }})
                .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }).show();

    }

    /**
     * OK deletes the whole profile through deleteProfile; cancel only closes.
     */
    private void confirmDeleteGroup(String title, final MeshHttpConnector.MeshUserProfile item) {
        new AlertDialog.Builder(homeActivity)
                .setTitle(title)
                .setMessage(String.format(getResources().getString(R.string.parental_control_delete_message), item.name))
                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteProfile();
                    }})
                .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }).show();
    }

    /**
     * Resets selectedBlockIndex to 0 to match the preselected first item, so applying without a
     * tap blocks for 10 minutes ("600"). The label order must match durationSeconds, which turns
     * the chosen index into seconds.
     */
    private void showBlockDialog(final MeshHttpConnector.MeshUserProfile item) {
        selectedBlockIndex = 0;

        String[] tim = {"10 min", "30 min", "60 min", "8 hrs", "24 hrs", "24/7"};

        final AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
        builder.setTitle(getResources().getString(R.string.parental_control_main_block_message1) + "\n" +
                getResources().getString(R.string.parental_control_main_block_message2));
        builder.setSingleChoiceItems(tim, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                selectedBlockIndex = item;
            }
        })
                .setPositiveButton(getResources().getString(R.string.parental_control_main_block_apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses the index of the profile passed in, not the current groupIndex
                        // field.
                        blockUser(item.index, true, durationSeconds(selectedBlockIndex));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Changes only the name shown on screen; nothing is sent until save, which reads
     * groupNameView. Input is one line of at most 16 characters, prefilled with the current name.
     */
    public void editGroupName() {

        AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
        final LinearLayout layout = new LinearLayout(homeActivity);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(homeActivity);
        layout.addView(input);

        input.setText(groupNameView.getText().toString());
        input.setSingleLine();
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});

        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams();
        // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so it fits the vertical
        // LinearLayout and gives 20 px side margins.
        layoutParams.setMargins(20, 0, 20, 0);
        input.setLayoutParams(layoutParams);

        builder.setTitle(getResources().getString(R.string.parental_control_editgroup_editname_title));
        builder.setMessage("");
        builder.setView(layout);

        builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do nothing.
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                groupNameView.setText(name);
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sends the group profile again without any entry whose code equals index; for example,
     * groupUsers codes [3, 7, 3] with index 3 send [7]. The name is checked as in save, and the
     * reply, code 105, always triggers a reload.
     */
    private void deleteRule(int index) {

         homeActivity.setBusy(true);


        if(groupNameView.getText().toString().trim().isEmpty()) {
            showAlert(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.parental_control_group_name_invalid));
            return;
        }

        homeActivity.setBusy(true);
        memberIds.clear();

        for(int i= 0; i < groupUsers.size(); i ++)
            if(groupUsers.get(i).code != index)
                memberIds.add(groupUsers.get(i).code);

        if (!MeshHttpConnector.SetMeshUserProfile(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret, groupIndex,
                groupNameView.getText().toString(), memberNames, memberIds,
                handler, 105) && debugEnabled) {
            Log.d(TAG, "Login fail");
        }

    }

    /**
     * Maps a block dialog choice to its duration string: indexes 0 to 5 give 600, 1800, 3600,
     * 28800, 86400 and "*". For example, "8 hrs" at index 3 is 8 × 3600 = 28800. Any other index
     * yields an empty string, the same value sent when unblocking.
     */
    private String durationSeconds(int index){

        String card_second = "";

        switch (index) {
            case 0:
                card_second = "600";
                break;
            case 1:
                card_second = "1800";
                break;
            case 2:
                card_second = "3600";
                break;
            case 3:
                card_second = "28800";
                break;
            case 4:
                card_second = "86400";
                break;
            case 5:
                card_second = "*";
                break;

        }
        return card_second;
    }
}
