/*
 * Shows and edits one mesh client's parental-control profile: its name, QoS priority, block status
 * and assigned rules. Every request hands the shared handler a reply code, and handleUpdateMessage
 * routes each reply to a callback on the handler's thread. A refresh first loads the full rule
 * list, then the client's profile, and bindProfile joins the two to build the rows. Saving,
 * deleting a rule, blocking and deleting the client each send one request; the reply either pops
 * back to the previous screen or starts another refresh. Opening an editor on top hides this
 * fragment's options menu until onResume turns it back on.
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
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import com.MelbeRel.EnMesh.adapter.RuleClientAdapter;
import com.MelbeRel.EnMesh.adapter.SpinnerStringAdapter;
import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.AppState;
import connect.MeshHttpConnector;
import connect.MeshHttpConnector.ConnectionConfig;
import connect.MeshHttpConnector.DeviceSnapshot;
import connect.MeshHttpConnector.FirewallRuleIndex;

import java.util.ArrayList;

/**
 * Serves as the list-selection callback through isSelectable and getSelectionMode, and as the
 * swipe listener through onRefresh.
 */
public class ClientRulesFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, ListSelectionCallbacks {

    /**
     * Copied from AppConfig once, when the class loads; it only guards the extra log lines.
     */
    private static final boolean debug = AppConfig.isDebug;
    /**
     * MAC of the client shown. onViewCreated reads it from the arguments before onResume starts
     * the first refresh, so fetchProfile and the new-rule editor always get it set.
     */
    private String clientMac;

    /**
     * Serves as the FileLogger tag and as the back stack name of every editor transaction this
     * fragment commits.
     */
    private static final String Parental_Control_Fragment_EditClient_Rules = "Parental_Control_Fragment_EditClient_Rules";

    // handler message codes
    private static final int GET_ALL_USERS = 100;
    private static final int GET_USER_PROFILE = 101;
    private static final int SET_USER_PROFILE = 102;
    private static final int DELETE_USER_PROFILE = 103;
    private static final int SET_USER_BLOCK = 104;
    /**
     * A new code needs a case in handleUpdateMessage and a removeMessages call in cancelRequests;
     * otherwise its reply is logged as unknown or can still be delivered after onDestroy.
     */
    private static final int DELETE_CLIENT_RULE_PROFILE = 105;

    /**
     * Holds the most recently created instance. Every instance cancels its own requests in
     * onDestroy.
     */
    private static ClientRulesFragment instance = null;

    /**
     * Puts the MAC in the arguments bundle, which the fragment manager keeps across recreation,
     * and onViewCreated reads it back from there.
     */
    public static ClientRulesFragment newInstance(String client_mac) {
        ClientRulesFragment fragment = new ClientRulesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CLIENT_MAC, client_mac);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cast from the host in onCreate; it supplies the busy indicator, the title and the context
     * for every dialog.
     */
    private HomeActivity homeActivity;
    private ListView rulesList;
    private ImageButton editButton ;
    private Button addRuleButton;
    private ImageView blockOnceIcon;
    private ImageView blockScheduleIcon;
    private TextView clientName;
    private LinearLayout mainLayout;
    private LinearLayout newRuleLayout;
    private static final String ARG_CLIENT_MAC = "ARG_CLIENT_MAC";

    /**
     * Holds the last profile that onProfileLoaded accepted and stays null until then. The popup
     * menu, the long-click handler, saves and deletes read its fields directly, so they assume a
     * profile has loaded.
     */
    private ConnectionConfig clientProfile = null;
    /**
     * Returned by getSelectionMode. A nonzero value makes onRefresh stop the spinner without
     * reloading.
     */
    private int refreshState = 0;
    private boolean loading = false;
    /**
     * Set to true by the first people reply, whether or not it carried data.
     */
    private boolean initialLoaded = false;

    private SwipeRefreshLayout refreshLayout;
    private Spinner qosSpinner;
    /**
     * Every rule from the last people snapshot. bindProfile finds each row's name here by matching
     * codes.
     */
    ArrayList<FirewallRuleIndex> allClients = new ArrayList<FirewallRuleIndex>();
    /**
     * Rows on screen, in profile order. The adapter, the click handlers, saving and rule deletion
     * all index into this list, so its positions must match the adapter's rows.
     */
    ArrayList<FirewallRuleIndex> displayedClients = new ArrayList<FirewallRuleIndex>();
    /**
     * One state per profile rule code, given to the adapter with displayedClients: 0 by default, 2
     * for codes listed in relativeUserRules.
     */
    ArrayList<Integer> ruleStates = new ArrayList<Integer>();
    /**
     * Static and public, so every instance shares this one list. It is cleared and refilled right
     * before each save or rule deletion and then handed to the connector.
     */
    public static ArrayList<Integer> selectedClientIds = new ArrayList<Integer>();
    /**
     * Sent with every profile save or rule deletion. The spinner listener keeps it equal to
     * "position 0 selected".
     */
    private boolean qosPriority = false;

    // adapter
    private RuleClientAdapter rulesAdapter;
    /**
     * Backs the QoS spinner with the qos_array strings.
     */
    SpinnerStringAdapter qosAdapter;

    /**
     * Drops the queued reply for every code, then asks the connector to stop the work tied to this
     * handler, so no callback reaches the views of a destroyed fragment.
     */
    private void cancelRequests() {
        // cancel all requests
        handler.removeMessages(GET_ALL_USERS);
        handler.removeMessages(GET_USER_PROFILE);
        handler.removeMessages(SET_USER_PROFILE);
        handler.removeMessages(DELETE_USER_PROFILE);
        handler.removeMessages(SET_USER_BLOCK);
        handler.removeMessages(DELETE_CLIENT_RULE_PROFILE);


        // removeMessages only reaches replies already queued; stopping by handler covers requests
        // still running, whose replies are not queued yet.
        MeshHttpConnector.stopRequests(handler);
    }

    /**
     * Builds a one-shot listener. On the first back stack change it removes itself, then calls
     * onResume on the fragment now in flContent, so that screen reloads after a save or delete has
     * popped this one.
     */
    private FragmentManager.OnBackStackChangedListener createBackStackListener() {
        return new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getFragmentManager();
                // It is removed before the resume call, so later back stack changes never trigger
                // it again.
                homeActivity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
                // getFragmentManager gives null once the fragment is detached; the manual resume
                // is skipped then.
                if (manager != null) {
                    manager.findFragmentById(R.id.flContent).onResume();
                }
            }

        };
    }

    /**
     * Checks each payload's type before the cast. A null or wrongly typed payload is passed on as
     * null, except for SET_USER_BLOCK, which becomes false. Profile saves and client deletion
     * share onSaveDone, so a successful client deletion also leaves this screen.
     */
    private void handleUpdateMessage(int msgType, Object value) {
        switch (msgType) {
            case GET_ALL_USERS:
                if ((value != null) && (value instanceof DeviceSnapshot)) {
                    onPeopleLoaded((DeviceSnapshot) value);
                } else {
                    onPeopleLoaded(null);
                }
                break;
            case GET_USER_PROFILE:
                if ((value != null) && (value instanceof ConnectionConfig)) {

                    onProfileLoaded((ConnectionConfig) value);
                } else {
                    onProfileLoaded(null);
                }
                break;
            case SET_USER_PROFILE:
                if ((value != null) && (value instanceof Boolean)) {

                    onSaveDone((Boolean) value);

                } else {

                    onSaveDone(null);

                }
                break;
            case DELETE_USER_PROFILE:

                if ((value != null) && (value instanceof Boolean)) {
                    onSaveDone((Boolean) value);
                } else {
                    onSaveDone(null);
                }
                break;
            case SET_USER_BLOCK:
                if ((value != null) && (value instanceof Boolean)) {
                    onBlockDone((Boolean) value);
                } else {
                    onBlockDone((Boolean) false);
                }
                break;
            case DELETE_CLIENT_RULE_PROFILE:
                if ((value != null) && (value instanceof Boolean)) {
                    onDeleteDone((Boolean) value);
                } else {
                    onDeleteDone(null);
                }
                break;

            default:
                // Codes with no case are logged and dropped, and no callback runs.
                FileLogger.error(Parental_Control_Fragment_EditClient_Rules,
                        "unknown update message: " + msgType + "!");
                return;
        }
    }

    /**
     * Reloads after any outcome, so the rows always match the server after a deletion attempt.
     * refreshAll sets busy again right after it is cleared here, provided the request starts.
     */
    private void onDeleteDone(Boolean success) {
        homeActivity.setBusy(false);
        refreshAll();
    }

    /**
     * On success a full reload redraws the block icons, and refreshAll keeps the busy indicator
     * on. On failure or null only the busy indicator is cleared, and the screen keeps its old
     * state.
     */
    private void onBlockDone(Boolean success) {
        if ((success != null) && success.booleanValue()) {
            refreshAll();
            return;
        }
        homeActivity.setBusy(false);
    }

    /**
     * A null or false result leaves this screen as it is. True pops the back stack and adds a
     * listener that resumes the fragment now in flContent.
     */
    private void onSaveDone(Boolean success) {
        if (success == null || !success) {
            homeActivity.setBusy(false);
            return;
        }

        // The listener is registered before the pop, so it sees the change the pop causes.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(createBackStackListener());
        fragmentManager.popBackStack();

    }

    /**
     * A reply whose name is not "OK" carries no profile, so it is logged and ends the load like a
     * missing one.
     */
    private void onProfileLoaded(ConnectionConfig value) {
        if (value == null) {

            FileLogger.error(Parental_Control_Fragment_EditClient_Rules,
                    "cannot retrieve client profile!");
            homeActivity.setBusy(false);
            refreshLayout.setRefreshing(false);
            return;

        } else {
            if (!value.result.equalsIgnoreCase("OK")) {
                FileLogger.error(Parental_Control_Fragment_EditClient_Rules,
                        "something wrong with retrieving client profile for "
                                + clientMac + "!");
                homeActivity.setBusy(false);
                refreshLayout.setRefreshing(false);
                return;
            }

        }

        // Stored only after both checks pass, and bindProfile then builds the screen from it.
        this.clientProfile = value;
        bindProfile();
    }

    /**
     * Created when the fragment is constructed and bound to that thread's looper. Connector
     * replies arrive here as messages whose what is a reply code and whose obj is the payload.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * First reply of the refresh chain. A null snapshot means the load failed: busy and the
     * spinner are cleared and the chain ends. Otherwise the rules are kept and the profile request
     * starts; the busy indicator stays on until the profile reply.
     */
    private void onPeopleLoaded(DeviceSnapshot cliens) {
        if (!initialLoaded) {
            initialLoaded = true;
        }
        if (cliens == null) {
            homeActivity.setBusy(false);
            refreshLayout.setRefreshing(false);
            return;
        }
        if (debug)
            FileLogger.debug(Parental_Control_Fragment_EditClient_Rules,
                    "get simple people info: " + cliens.rules.size());
        allClients.clear();
        allClients = cliens.rules;
        // Hidden once the rules have loaded; bindProfile then shows newRuleLayout, which opens the
        // editor for this client.
        addRuleButton.setVisibility(View.GONE);
        // The profile is requested only after allClients is filled, because bindProfile needs it
        // for the name lookup.
        fetchProfile();
    }

    /**
     * Rebuilds the rows from the profile. Each code in rules becomes a row only if allClients
     * holds a rule with that code, so allClients must already be loaded; that is why
     * onPeopleLoaded runs before fetchProfile. Example: rules {5, 9, 7} and allClients holding
     * codes 5 and 7 give rows [5, 7].
     */
    private void bindProfile() {
        homeActivity.setBusy(false);
        mainLayout.setVisibility(View.VISIBLE);
        rulesList.setVisibility(View.VISIBLE);

        newRuleLayout.setVisibility(View.VISIBLE);
        ruleStates.clear();

        clientName.setText(clientProfile.name);

        // Spinner position 0 means priority, matching the listener's rule, so a high-quality
        // profile selects 0 and any other profile selects 1.
        if (clientProfile.highQuality) {
            qosSpinner.setSelection(0);
        } else {
            qosSpinner.setSelection(1);
        }
        // INVISIBLE rather than GONE keeps the icons' space, so the layout does not shift when
        // block state changes.
        blockOnceIcon.setVisibility(clientProfile.blockActivated ? View.VISIBLE
                : View.INVISIBLE);
        blockScheduleIcon.setVisibility(clientProfile.scheduleBlockActivated ? View.VISIBLE
                : View.INVISIBLE);
        displayedClients.clear();

        // The outer loop keeps profile order. The inner break takes only the first match, so a
        // code that appears twice in allClients still gives one row. A profile code that has no
        // match gives no row.
        for (int m = 0; m < clientProfile.rules.length; m++) {
            for (int n = 0; n < allClients.size(); n++) {
                if (clientProfile.rules[m] == allClients.get(n).code) {
                    displayedClients.add(new FirewallRuleIndex(
                            allClients.get(n).code, allClients.get(n).name));
                    break;
                }
            }

        }
        // Sized by the profile's codes, not by the rows. With rules {5, 9, 7} and rows [5, 7], it
        // starts as three zeros.
        for (int m = 0; m < clientProfile.rules.length; m++) {
            ruleStates.add(m, 0);
        }
        // Sets state 2 at the row's index in displayedClients. Example: relativeUserRules {7} with
        // rows [5, 7] sets ruleStates[1] to 2. The long-click handler checks the same array, so
        // these rows cannot be deleted there.
        for (int m = 0; m < clientProfile.relativeUserRules.length; m++) {
            for (int n = 0; n < displayedClients.size(); n++) {

                if (clientProfile.relativeUserRules[m] == displayedClients.get(n).code) {
                    ruleStates.set(n, 2);
                    break;
                }
            }

        }
        // Hands both lists to the adapter and then stops the spinner, which ends a successful
        // refresh chain.
        rulesAdapter.updateData(displayedClients, ruleStates);
        refreshLayout.setRefreshing(false);

    }

    @Override
    public void onDestroy() {

        // The static is cleared only when it still points here, so destroying an older instance
        // leaves a newer one's reference in place.
        if (instance == this) {
            instance = null;
        }
        // Requests are cancelled before super.onDestroy, so no reply can reach views that are
        // being destroyed.
        cancelRequests();
        super.onDestroy();

        if (debug)
            FileLogger.error(Parental_Control_Fragment_EditClient_Rules,
                    "destroying done.");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns back on the options menu that opening an editor hid. The screen reloads on every
        // resume, including the manual resume from the back stack listener.
        setHasOptionsMenu(true);
        refreshAll();
        homeActivity.setTitleRes(R.string.parental_control_client_title);
        if (debug)
            FileLogger.error(Parental_Control_Fragment_EditClient_Rules,
                    "onResume");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a HomeActivity; any other activity makes this cast throw
        // ClassCastException.
        homeActivity = (HomeActivity) getActivity();
        instance = this;

        if (debug)
            FileLogger.error(Parental_Control_Fragment_EditClient_Rules,
                    "onCreate");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (debug)
            FileLogger.error(Parental_Control_Fragment_EditClient_Rules,
                    "onCreateView");
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(
                R.layout.fragment_parentalcontrol_client_rules, container,
                false);

        rulesList = (ListView) rootView.findViewById(R.id.list_rules);
        clientName = (TextView) rootView.findViewById(R.id.TextView_Clientname);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.layout_main);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipelayout);
        refreshLayout.setColorSchemeResources(R.color.basic_blue);
        refreshLayout.setOnRefreshListener(this);
        // The swipe gesture is off, so the spinner appears only when refreshAll or bindProfile
        // sets it.
        refreshLayout.setEnabled(false);

        rulesList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int pos,
                                            long id) {
                        // pos indexes displayedClients, the same list that bindProfile gives the
                        // adapter, so the tapped row's rule code opens RuleInfoFragment.
                        openRuleEditor(displayedClients.get(pos).code);
                    }

                });

        rulesList
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, final long id) {
                        // A row whose code is in relativeUserRules (state 2) is not offered for
                        // deletion. The press still returns true, so the long press is consumed
                        // and does not also count as a tap.
                        boolean isDefaultRule = false;
                        for (int m = 0; m < clientProfile.relativeUserRules.length; m++)
                            if (clientProfile.relativeUserRules[m] == displayedClients.get(
                                    position).code) {
                                isDefaultRule = true;
                                break;
                            }
                        if (!isDefaultRule)
                            confirmDeleteRule(displayedClients.get(position).code,
                                    displayedClients.get(position).name);
                        return true;
                    }

                });
        newRuleLayout = (LinearLayout) rootView.findViewById(R.id.new_rule_layout);
        // Adds the rule-edit fragment for this client on top of flContent. add keeps this fragment
        // in place, and its options menu stays hidden until the next onResume.
        newRuleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientRulesFragment.this
                        .getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction().setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(
                                R.id.flContent,
                                ParentalControlEditRulesFragment.newInstance(
                                        false, 0, clientMac))
                        .addToBackStack(Parental_Control_Fragment_EditClient_Rules)
                        .commit();


                ClientRulesFragment.this.setHasOptionsMenu(false);

            }

        });
        blockOnceIcon = (ImageView) rootView.findViewById(R.id.imageView_block_once);
        blockScheduleIcon = (ImageView) rootView.findViewById(R.id.imageView_blockschedule);
        qosSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        String[] qosStringArray = getResources().getStringArray(
                R.array.qos_array);

        qosAdapter = new SpinnerStringAdapter(homeActivity,qosStringArray);
        qosSpinner.setAdapter(qosAdapter);

        qosSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Position 0 means priority. This matches bindProfile, which selects 0
                        // when highQuality is set.
                        qosPriority = (position == 0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        qosPriority = false;
                    }
                });

        // The adapter starts with empty lists; bindProfile later fills it through updateData.
        allClients.clear();
        ruleStates.clear();
        rulesAdapter = new RuleClientAdapter(getActivity(), allClients, ruleStates);
        rulesList.setAdapter(rulesAdapter);

        editButton = (ImageButton) rootView.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The popup is built again on each tap, so its block entry matches the current
                // profile's block flag.
                PopupMenu popup = new PopupMenu(getActivity(), editButton);

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popip_menu, popup.getMenu());

                // Item 1 of the popup menu is relabeled to unblock when the client is blocked. This
                // relies on the block entry being at index 1 of the menu resource.
                if (clientProfile.block) {
                    popup.getMenu().getItem(1).setTitle(getResources().getString(R.string.parental_control_main_unblock));
                    popup.getMenu().getItem(1).setIcon(R.drawable.btn_list_unblock_normal);


                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_edit:
                                showEditNameDialog();
                                break;
                            case R.id.menu_block:
                                // A blocked client is unblocked at once, with duration "0". An
                                // unblocked client first needs a duration from the dialog.
                                if (clientProfile.block) {
                                    setClientBlocked(clientProfile.mac, "0", false);

                                } else {
                                    showBlockDurationDialog(clientProfile);

                                }
                                break;
                            case R.id.menu_delete:
                                // Deletes the whole client profile after confirmation; a
                                // successful reply goes through onSaveDone and leaves this screen.
                                confirmDeleteClient(getResources().getString(R.string.error_alert_title), clientProfile);
                                break;
                        }

                        return true;

                    }

                });


                // MenuPopupHelper is shown in place of popup.show() so icons are forced visible.
                // The cast needs the PopupMenu's menu to be a MenuBuilder.
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) popup.getMenu(), editButton);
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });
        addRuleButton = (Button) rootView.findViewById(R.id.btn_addnewrule);
        addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientRulesFragment.this
                        .getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction().setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent,
                                RuleInfoFragment.newInstance(0)).addToBackStack(
                        Parental_Control_Fragment_EditClient_Rules).commit();
                ClientRulesFragment.this.setHasOptionsMenu(false);

            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read here, after the views exist and before onResume starts the first refresh that needs
        // it.
        clientMac = getArguments().getString(ARG_CLIENT_MAC);
        // The busy indicator shows at once; the load callbacks or a failed request start clear it.
        homeActivity.setBusy(true);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

    }

    /**
     * Only logs the item. info and menuItemIndex are read but not used, and super decides the
     * result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (debug)
            FileLogger.debug(Parental_Control_Fragment_EditClient_Rules,
                    "context item: " + item.getItemId());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int menuItemIndex = item.getItemId();
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRefresh() {

        // When a load is running or refreshState is nonzero, the spinner just stops. Otherwise
        // refreshAll runs, and if it cannot start the request the spinner stops too.
        if (loading || (refreshState != 0)) {
            refreshLayout.setRefreshing(false);
        } else if (!refreshAll()) {
            refreshLayout.setRefreshing(false);
        }

    }

    /**
     * Sends the profile request for clientMac with reply code GET_USER_PROFILE. Returns false when
     * the connector refuses to start it; then no reply will come.
     */
    private boolean fetchProfile() {
        if (MeshHttpConnector.GetMeshClientProfile(
                AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                clientMac, handler,
                GET_USER_PROFILE) == false) {
            FileLogger.error(Parental_Control_Fragment_EditClient_Rules,
                    "retrieve client profile fail!");
            return false;
        }

        return true;
    }

    /*
     * Returns true if loading was started, false if it could not be started.
     */
    private boolean refreshAll() {
        // Content is hidden while loading so old rows are not shown; bindProfile makes it visible
        // again.
        refreshLayout.setRefreshing(true);
        mainLayout.setVisibility(View.INVISIBLE);
        rulesList.setVisibility(View.INVISIBLE);
        newRuleLayout.setVisibility(View.INVISIBLE);

        if (debug)
            FileLogger.debug(Parental_Control_Fragment_EditClient_Rules,
                    "refresh all now...");
        // Starts the chain: the GET_ALL_USERS reply goes to onPeopleLoaded, which requests the
        // profile next.
        if (!MeshHttpConnector.GetMeshSimplePeopleInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, handler, GET_ALL_USERS)) {
            // A request that never started gets no reply, so the spinner is stopped here and the
            // list and new-rule row are shown again.
            refreshLayout.setRefreshing(false);
            rulesList.setVisibility(View.VISIBLE);
            newRuleLayout.setVisibility(View.VISIBLE);
            return false;
        }

        // Cleared later by onPeopleLoaded or onProfileLoaded on failure, or by bindProfile on
        // success.
        homeActivity.setBusy(true);
        return true;
    }

    /**
     * Sends the trimmed name from the text view, the current qosPriority and the given rule codes.
     * The profile's index, mac and relativeUserIndex go back unchanged. The SET_USER_PROFILE reply
     * goes to onSaveDone.
     */
    private void saveProfile(ArrayList<Integer> rules) {
        String dname = clientName.getText().toString().trim();
        MeshHttpConnector.SetMeshClientProfile(AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                clientProfile.index, dname,
                clientProfile.mac, clientProfile.relativeUserIndex, qosPriority, rules,
                handler, SET_USER_PROFILE);

    }

    @Override
    public boolean isSelectable() {

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_save_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Take appropriate action for each action item click
        int itemId_ = item.getItemId();
        if (debug)
            FileLogger.debug(Parental_Control_Fragment_EditClient_Rules,
                    "options item: " + itemId_);

        // ignore while a refresh is running
        if (refreshLayout.isRefreshing()) {
            return true;
        }

        if (itemId_ == R.id.action_save) {
            Log.d("save", "save");

            String tempStr;
            // The soft keyboard is closed before validation, so it is not left open over the error
            // dialog or the screen that follows a save.
            if (((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).isAcceptingText())
                ((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(clientName.getWindowToken(), 0);
            tempStr = clientName.getText().toString().trim();
            // A name that is empty or only whitespace stops the save with an error dialog; nothing
            // is sent.
            if (tempStr.isEmpty()) {
                showErrorDialog(
                        getResources().getString(
                                R.string.error_alert_title),
                        getResources()
                                .getString(
                                        R.string.parental_control_user_name_invalid));
                return true;
            }

            selectedClientIds.clear();
            selectedClientIds.clear();
            // Every displayed row code is saved, in row order: rows [5, 7] send [5, 7].
            for (int m = 0; m < displayedClients.size(); m++) {
                selectedClientIds
                        .add(displayedClients.get(m).code);

            }
            saveProfile(selectedClientIds);
            return true;
        }

        // Items other than save go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Display error message in a dialog
     */
    private void showErrorDialog(String title, String msg) {
        new AlertDialog.Builder(homeActivity).setTitle(title).setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    @Override
    public int getSelectionMode() {
        return refreshState;
    }

    /**
     * Opens RuleInfoFragment for the given rule code on top of flContent, named with this
     * fragment's tag on the back stack, and hides this options menu until onResume.
     */
    public void openRuleEditor(int id) {

        getActivity()
                .getSupportFragmentManager()
                .beginTransaction().setCustomAnimations(
                android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.flContent, RuleInfoFragment.newInstance(id))
                .addToBackStack(Parental_Control_Fragment_EditClient_Rules)
                .commit();

        setHasOptionsMenu(false);
        return;
    }

    /**
     * value is the rule code that OK passes to deleteRule. value2 is not used; the message names
     * the client from clientProfile.
     */
    public void confirmDeleteRule(final int value, final String value2) {
        new AlertDialog.Builder(homeActivity)
                .setTitle(getResources().getString(R.string.menu_delete))
                .setMessage(String.format(getResources().getString(R.string.parental_control_delete_rule_client), clientProfile.name))


                .setPositiveButton(getResources().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                deleteRule(value);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    /**
     * Show a dialog to edit the client name
     */
    public void showEditNameDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(homeActivity);
        LinearLayout layout = new LinearLayout(homeActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(homeActivity);
        layout.addView(input);
        input.setText(clientName.getText().toString());
        input.setSingleLine();
        // The input keeps at most 16 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        final android.widget.TableLayout.LayoutParams params = new TableLayout.LayoutParams();
        params.setMargins(20, 0, 20, 0);
        input.setLayoutParams(params);

        alertDialog.setTitle(getResources().getString(
                R.string.parental_control_editclient_editname_title));
        alertDialog.setMessage("");
        alertDialog.setView(layout);
        alertDialog.setNegativeButton(
                getResources().getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.setPositiveButton(
                getResources().getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String srt = input.getText().toString();
                        // Only the text view changes. The server gets the new name on the next
                        // save or rule deletion, since both read it from clientName.
                        clientName.setText(srt);
                    }
                });
        alertDialog.show();
    }

    /**
     * clientId is the profile's mac. duration is a seconds string from blockDurationSeconds, or
     * "0" when unblocking.
     */
    private void setClientBlocked(final String clientId, final String duration,
                                  final boolean isBlock) {

        // Busy is set before the request. It is cleared here only if the request could not start;
        // otherwise onBlockDone clears it.
        homeActivity.setBusy(true);
        if (!MeshHttpConnector.BlockMeshClient(AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret, clientId,
                isBlock, duration, false, 0, 0, 0,
                0, "", handler, SET_USER_BLOCK)) {
            FileLogger.error(Parental_Control_Fragment_EditClient_Rules,
                    "setup client profile fail");
            homeActivity.setBusy(false);
        }

    }

    /**
     * Index selected in the block duration dialog
     */
    int selectedBlockIndex = 0;

    /**
     * Lists six durations, with the first one checked. On apply the chosen index goes to
     * blockDurationSeconds: "30 min" at index 1 sends "1800".
     */
    private void showBlockDurationDialog(final ConnectionConfig value) {
        selectedBlockIndex = 0;
        CharSequence charSequences[] = new CharSequence[]{"10 min", "30 min",
                "60 min", "8 hrs", "24 hrs", "24/7"};
        AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
        builder.setTitle(getResources().getString(
                R.string.parental_control_main_block_message1)
                + "\n"
                + getResources().getString(
                R.string.parental_control_main_block_message2));
        builder.setSingleChoiceItems(charSequences, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is reset to 0 each time the dialog opens, matching the list,
                        // which always opens with item 0 checked.
                        selectedBlockIndex = which;
                    }
                })
                .setPositiveButton(
                        getResources().getString(
                                R.string.parental_control_main_block_apply),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                setClientBlocked(value.mac,
                                        blockDurationSeconds(selectedBlockIndex),
                                        true);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The message shows the client's name, and OK deletes by the profile's index, not by its MAC.
     */
    private void confirmDeleteClient(String title, final ConnectionConfig value) {
        new AlertDialog.Builder(homeActivity)
                .setTitle(title)
                .setMessage(String.format(
                        getResources().getString(
                                R.string.parental_control_delete_message), value.name))

                .setPositiveButton(getResources().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                deleteClient(value.index);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();

    }

    /**
     * The DELETE_USER_PROFILE reply goes to onSaveDone, which leaves this screen on success.
     */
    private void deleteClient(final int index) {
        homeActivity.setBusy(true);
        if (!MeshHttpConnector.DeleteMeshClientProfile(AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret, index, handler,
                DELETE_USER_PROFILE)) {
            homeActivity.setBusy(false);
            if (debug)
                Log.d("error", "Login fail");

        }
    }

    /**
     * Removes one rule by saving the profile again with every displayed code except index: rows
     * [5, 7, 9] with index 7 send [5, 9]. Every row carrying that code is dropped. The reply goes
     * to onDeleteDone, which reloads.
     */
    private void deleteRule(final int index) {
        homeActivity.setBusy(true);
        String dname = clientName.getText().toString().trim();
        homeActivity.setBusy(true);
        // The name goes out with the profile, so the same empty-name check as saving applies.
        if (dname.isEmpty()) {
            showErrorDialog(
                    getResources().getString(
                            R.string.error_alert_title),
                    getResources().getString(
                            R.string.parental_control_user_name_invalid));
            homeActivity.setBusy(false);
            return;
        }
        homeActivity.setBusy(true);
        selectedClientIds.clear();


        for (int m = 0; m < displayedClients.size(); m++) {
            if (displayedClients.get(m).code != index)
                selectedClientIds.add(displayedClients.get(m).code);
        }

        MeshHttpConnector.SetMeshClientProfile(AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                clientProfile.index, dname,
                clientProfile.mac, clientProfile.relativeUserIndex, qosPriority,
                selectedClientIds, handler, DELETE_CLIENT_RULE_PROFILE);


    }

    /**
     * Maps a dialog index to a duration string. Indices 0 to 4 give seconds that match the labels;
     * index 3 ("8 hrs") gives "28800". Index 5 ("24/7") gives "*", and any other index gives "".
     */
    private String blockDurationSeconds(int index) {
        switch (index) {
            case 0:
                return "600";
            case 1:
                return "1800";
            case 2:
                return "3600";
            case 3:
                return "28800";
            case 4:
                return "86400";
            case 5:
                return "*";
            default:
                return "";

        }
    }

}
