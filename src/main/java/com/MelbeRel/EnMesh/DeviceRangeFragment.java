/*
 * Shows the nodes of a mesh network as tabs, one per node, and fills a detail panel for the
 * selected node with its name, address, signal, range diagnosis, firmware and connected clients
 * and guests. Loading is a chain of asynchronous connector requests: refresh() sends the first
 * one, and each reply comes back through the shared static handler to dispatchUpdate, whose
 * handler method sends the next request. The last reply builds the room list and the tabs. Click
 * and menu handlers rename the selected node, open settings, diagnosis or trace-route screens,
 * start node setup, or open a companion app. Failed replies stop the loading indicators and show a
 * network error dialog.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.adapter.ClientSelectAdapter2;
import com.MelbeRel.EnMesh.adapter.NonScrollListView;
import com.MelbeRel.EnMesh.gatt.GattData;
import com.MelbeRel.EnMesh.gatt.RoomInfo;
import com.MelbeRel.EnMesh.view.AlignTabLayout;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;

/**
 * Fragment state is spread across the list fields, which the request chain fills one reply at a
 * time, and across rooms, whose indexes match tab positions once populateTabs has run. Callbacks
 * from tabs, swipe refresh, clicks and tab-strip scrolling all land on this one instance.
 */
public class DeviceRangeFragment extends Fragment implements TabLayout.OnTabSelectedListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AlignTabLayout.ScrollListener {
    private static final boolean debug = AppConfig.isDebug;

    private MeshHttpConnector connector = null;
    /**
     * Connection targets from the history reply. Each entry's host is matched against node
     * gateways and client location values when the room list is built.
     */
    private ArrayList<MeshHttpConnector.ConnectionTarget> nodesInfo = new ArrayList<>();
    /**
     * Node details from the nodes reply. buildRoomList joins them to nodesInfo by address suffix.
     */
    private ArrayList<MeshHttpConnector.MeshNodeInfo> historyNodesInfo = new ArrayList<>();
    private int selectedIndexUnused = 0;
    private int selectedTabIndex = 0;
    /**
     * Clients of the selected room. showTabRoom replaces this reference with the room's own list,
     * so it does not stay the list first given to clientsAdapter.
     */
    ArrayList<MeshHttpConnector.DeviceDetail> clients = new ArrayList<>();
    ArrayList<MeshHttpConnector.DeviceDetail> guests = new ArrayList<>();
    /**
     * Client snapshot from the people reply. buildRoomList splits it per room into guests and
     * non-guests.
     */
    private ArrayList<MeshHttpConnector.DeviceDetail> connectedHistory = new ArrayList<>();
    /**
     * One RoomInfo per connection target, in tab order. The master node, if found, is inserted at
     * index 0.
     */
    private ArrayList<RoomInfo> rooms = new ArrayList<>();

    /**
     * Cleared by refresh() and handleNodeInfo.
     */
    private boolean refreshing = false;

    private int pendingCountUnused = 0;
    /**
     * Set true when a location-save reply arrives and reset in loadPeopleInfo, which reads it at
     * the start of the next load.
     */
    private boolean locationSaving = false;

    private EditText nameEdit;
    private TextView ipText;
    private TextView macText;

    private LinearLayout distanceLayout;
    private LinearLayout clientsLayout;
    private NonScrollListView clientsListView;
    private NonScrollListView guestsListView;
    private TextView clientsCountText;
    private TextView guestsCountText;
    private ClientSelectAdapter2 clientsAdapter;
    private ClientSelectAdapter2 guestsAdapter;
    private LinearLayout roomInfoLayout;
    private RelativeLayout changeNameLayout;
    private AlignTabLayout tabLayout;
    private ImageView routerImage;
    private ImageView masterIcon;

    private LinearLayout tqLayout;

    private TextView saveButton;
    private ImageButton editButton;
    private ImageButton settingButton;
    private ImageButton mapButton;
    private ImageButton infoButton;
    private ImageButton arrowRightButton;
    private ImageButton arrowLeftButton;

    private LinearLayout deviceIconLayout;
    private LinearLayout functionLayout;

    private ProgressBar signalProgress;

    private TextView signalStrengthText;
    private TextView internetStrengthText;
    private TextView outputPowerText;
    private SeekBar outputPowerSeekBar;
    private TextView firmwareText;
    private TextView rangeText;
    private TextView optimumMessage;

    private RelativeLayout bottomLayout;
    private LinearLayout connLayout;

    private RoomInfo roomInfo;
    private ScrollView scrollView;
    private SwipeRefreshLayout swipeLayout;
    Menu menu;
    MenuItem settingMenuItem;


    /**
     * Static so that a reply delivered after the fragment is recreated can still be routed. It
     * forwards each message to whichever instance is registered in currentInstance, and drops it
     * when none is. It is created without a Looper argument, so it binds to the looper of the
     * thread that loads the class.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (DeviceRangeFragment.currentInstance != null) {
                currentInstance.dispatchUpdate(msg.what, msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Set in onCreate. onDestroy clears it only if it still points to that instance, so a newer
     * instance created before the old one is destroyed keeps receiving replies.
     */
    private static DeviceRangeFragment currentInstance = null;

    /**
     * Drops every queued message with one of the seven update codes from the shared handler.
     * Replies already waiting in the queue are then never delivered to any instance. Called on
     * stop, on destroy, on failed node replies and before the automatic back navigation.
     */
    private void clearPendingMessages() {
        handler.removeMessages(UPDATE_NODE_INFO);
        handler.removeMessages(UPDATE_LOCATION_SAVED);
        handler.removeMessages(UPDATE_HISTORY_RESULT);
        handler.removeMessages(UPDATE_NODES_RESULT);
        handler.removeMessages(UPDATE_EMPTY_RESULT);
        handler.removeMessages(UPDATE_CONNECTED_HISTORY);
        handler.removeMessages(UPDATE_GET_PEEOPLE);
    }

    /**
     * Checks the payload type for each code. A null payload or one of the wrong type is passed on
     * as null, and every handler treats null as a failed request. Unknown codes are only logged.
     */
    private void dispatchUpdate(int msgCode, Object msgData) {
        switch(msgCode) {
            case UPDATE_NODE_INFO:
                if (msgData != null && (msgData instanceof MeshHttpConnector.WifiInfoResponse)) {
                    MeshHttpConnector.WifiInfoResponse nodeInfo = (MeshHttpConnector.WifiInfoResponse) msgData;
                    handleNodeInfo(nodeInfo);
                } else {
                    handleNodeInfo(null);
                }
                break;
            case UPDATE_HISTORY_RESULT:
                if (msgData != null && (msgData instanceof MeshHttpConnector.ConnectionTarget[])) {
                    MeshHttpConnector.ConnectionTarget[] mesh = (MeshHttpConnector.ConnectionTarget[]) msgData;
                    handleHistoryResult(mesh);
                } else {
                    handleHistoryResult(null);
                }
                break;

            case UPDATE_NODES_RESULT:
                if (msgData != null && (msgData instanceof MeshHttpConnector.MeshNodeInfo[])) {
                    MeshHttpConnector.MeshNodeInfo[] mesh = (MeshHttpConnector.MeshNodeInfo[]) msgData;
                    handleNodesResult(mesh);
                } else {
                    handleNodesResult(null);
                }
                break;

            case UPDATE_LOCATION_SAVED:
                if (msgData != null && (msgData instanceof Boolean)) {
                    Boolean result = (Boolean) msgData;
                    handleLocationSaved(result);
                } else {
                    handleLocationSaved(null);
                }
                break;

            case UPDATE_EMPTY_RESULT:
                if (msgData != null && (msgData instanceof MeshHttpConnector.EntryLists)) {
                    MeshHttpConnector.EntryLists entries = (MeshHttpConnector.EntryLists) msgData;
                    handleEmptyResult(entries);
                } else {
                    handleEmptyResult(null);
                }
                break;
            case UPDATE_CONNECTED_HISTORY:
                if (msgData != null && (msgData instanceof MeshHttpConnector.DeviceSnapshot)) {
                    MeshHttpConnector.DeviceSnapshot mesh = (MeshHttpConnector.DeviceSnapshot) msgData;
                    handleConnectedHistory(mesh);
                } else {
                    handleConnectedHistory(null);
                }
                break;
            case UPDATE_GET_PEEOPLE:
                if (msgData != null && msgData instanceof Boolean) {

                    loadPeopleInfo((Boolean) msgData);
                } else {
                    loadPeopleInfo(null);
                }


                break;
            default:
                FileLogger.error("DevicesFragment_Range", "unknown update message: " + msgCode + "!");
                break;
        }
    }

    /**
     * Third step of the load chain, after the people request. It stores the snapshot's client list
     * as connectedHistory, replacing the cleared list rather than copying it, then asks for the
     * connection history, whose reply goes to handleHistoryResult.
     */
    private void handleConnectedHistory(MeshHttpConnector.DeviceSnapshot result) {
        if (result == null) {
            stopLoading();
            NetworkHelper.showNetworkErrorDialog(this.homeActivity);
            return;
        } else {
            connectedHistory.clear();
            if (result != null)
                connectedHistory = result.clients;

            if (debug) {
                Log.e("API-", "MeshConnectedHistory");
            }
            // A false return means the connector did not start the request. The fragment then
            // opens the login screen and finishes the host activity.
            if (!connector.MeshConnectedHistory(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, handler, UPDATE_HISTORY_RESULT)) {
                if (debug) {
                    Log.d("DevicesFragment_Range", "Login fail");
                }
                startActivity(new Intent(getActivity(), Activity_Login.class));
                ActivityCompat.finishAfterTransition(getActivity());
            }
        }
    }


    /**
     * Second step of the chain, reached from refresh(). A null or false result ends the load with
     * an error dialog. On success it posts the people request with a delay of 0, so the request
     * runs after this message has been handled rather than inside it.
     */
    private void loadPeopleInfo(Boolean result) {
        if (result == null || !result) {
            stopLoading();
            NetworkHelper.showNetworkErrorDialog(this.homeActivity);
        } else {
            boolean isResult = locationSaving;
            locationSaving = false;
            int delay = 0;
            if (debug)
                Log.e("Delay", delay + "");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!connector.GetMeshSimplePeopleInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                            AppState.getLoginInfo().meshId,
                            AppState.getLoginInfo().meshKey, handler, UPDATE_CONNECTED_HISTORY)) {
                        if (debug)
                            Log.d("error", "Login fail");
                    }
                }
            }, delay);


        }
    }

    /**
     * Reply to setRoomLocation. It always clears the busy state and marks locationSaving. A null
     * or false result shows the network error dialog, and true starts a full refresh() so the new
     * name is reloaded from the network.
     */
    private void handleLocationSaved(Boolean locationSaved) {
        locationSaving = true;
        homeActivity.setBusy(false);
        if ((locationSaved == null || !locationSaved)) {
            NetworkHelper.showNetworkErrorDialog(this.homeActivity);
        } else if (!locationSaved) {
            if (debug)
                Log.d("Result", "pw error");
        } else {
            refresh();
        }
    }


    /**
     * Fourth step of the chain. An empty or null array shows the error dialog. A first entry whose
     * host is "ERROR" ends loading without a dialog. Otherwise all targets are copied into
     * nodesInfo and the node details are requested, with the reply going to handleNodesResult.
     */
    private void handleHistoryResult(MeshHttpConnector.ConnectionTarget[] mesh) {
        if (debug) {
            Log.e("API-", "MeshConnectedHistoryResult");
        }
        if (mesh == null || mesh.length == 0) {
            stopLoading();
            NetworkHelper.showNetworkErrorDialog(this.homeActivity);
        } else {
            nodesInfo.clear();
            if (mesh[0].host.equals("ERROR")) {
                if (debug) {
                    Log.d("DevicesFragment_Range", "api error");
                }
                stopLoading();
                return;
            }
            for (int i = 0; i < mesh.length; i++) {
                nodesInfo.add(mesh[i]);
            }
            // Set to the number of connection targets received, for example 3 for three targets.
            AppState.retryLimit = nodesInfo.size();
            if (debug) {
                Log.e("API-", "GetSCMeshNodeSimplifyInfo");
            }
            if (!connector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, handler, UPDATE_NODES_RESULT)) {
                if (debug) {
                    Log.d("DevicesFragment_Range", "Login fail");
                }
                startActivity(new Intent(getActivity(), Activity_Login.class));
                ActivityCompat.finishAfterTransition(getActivity());
            }

        }
    }

    /**
     * Last reply of the chain. A first node whose id contains "error" in any letter case, or is
     * empty, is treated like a missing reply: loading stops, an error dialog appears and queued
     * updates are dropped. Otherwise the nodes are copied and buildRoomList joins them with the
     * earlier replies.
     */
    private void handleNodesResult(MeshHttpConnector.MeshNodeInfo[] mesh) {
        if (debug) {
            Log.e("API-", "GetSCMeshNodesInfoResult");
        }
        if (mesh == null || mesh.length == 0) {
            stopLoading();
            NetworkHelper.showNetworkErrorDialog(this.homeActivity);
            this.clearPendingMessages();
        } else {
            historyNodesInfo.clear();
            if (mesh[0].id.toLowerCase().contains("error") || mesh[0].id.isEmpty()) {
                stopLoading();
                NetworkHelper.showNetworkErrorDialog(this.homeActivity);
                this.clearPendingMessages();
                return;
            }
            for (int i = 0; i < mesh.length; i++) {
                historyNodesInfo.add(mesh[i]);
            }
            buildRoomList();
        }
    }


    /**
     * Messages with this code are type-checked by dispatchUpdate and then have no further effect.
     */
    private void handleEmptyResult(MeshHttpConnector.EntryLists mesh) {
    }


    /**
     * Reply to the Wi-Fi info request made from the options menu. It clears the busy and
     * refreshing state. On success it resets GattData, fills it from the stored login info, the
     * connection config and fields of the reply, marks the session logged in and opens the first
     * step of the setup walkthrough.
     */
    private void handleNodeInfo(MeshHttpConnector.WifiInfoResponse nodesInfo) {

        homeActivity.setBusy(false);
        this.refreshing = false;
        if (nodesInfo == null) {
            NetworkHelper.showNetworkErrorDialog(this.homeActivity);
            return;
        } else {
            AppState.pendingCount = 1;
            AppState.setRegularDomain(nodesInfo.channel);


            GattData.resetConfig();
            GattData.loginPassword = AppState.getLoginInfo().secret;
            GattData.wanWlanSsid = nodesInfo.bssid;
            GattData.wanWlanPassword = nodesInfo.macAddress;
            GattData.meshId = AppState.getLoginInfo().meshId;
            GattData.meshPassword = AppState.getLoginInfo().meshKey;
            GattData.mesh5gChannel = String.valueOf(AppState.getConnectConfig().wifiChannel);
            GattData.countryCode = String.valueOf(AppState.getConnectConfig().countryCode);

            AppState.setLoggedIn(true);

            startActivity(new Intent(getActivity(), Activity_Walkthrough_step_1_pager.class));
            return;
        }



    }


    /**
     * Taken from getActivity() in onCreate with a cast, so this fragment must be hosted by a
     * HomeActivity or onCreate throws ClassCastException.
     */
    private HomeActivity homeActivity;

    public DeviceRangeFragment() {
    }

    /**
     * The given room is stored in the arguments. onViewCreated reads it back, and populateTabs
     * uses it to choose which tab to select first.
     */
    public static DeviceRangeFragment newInstance(RoomInfo roomInfo) {
        DeviceRangeFragment fragment = new DeviceRangeFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ROOM_INFO, roomInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (debug) {
            FileLogger.error("Status", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (debug) {
            FileLogger.error("Status", "onResume");
        }
    }

    /**
     * Pending messages are dropped and the static registration is released before the superclass
     * call, so the handler stops routing to this instance from here on.
     */
    @Override
    public void onDestroy() {
        clearPendingMessages();
        if (DeviceRangeFragment.currentInstance == this) {
            DeviceRangeFragment.currentInstance = null;
        }
        super.onDestroy();
        if (debug)
            FileLogger.debug("Status", "onDestroy");
    }

    /**
     * Clears queued update messages, so a load in progress loses any reply that is already in the
     * queue. currentInstance stays set, so replies posted later are still delivered.
     */
    @Override
    public void onStop() {
        clearPendingMessages();
        super.onStop();
        if (debug)
            FileLogger.error("Status", "onStop");
    }

    /**
     * Registers this instance as the handler's target before any request is sent. The first
     * request goes out from onCreateView, which runs after this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        homeActivity = (HomeActivity) getActivity();
        DeviceRangeFragment.currentInstance = this;
        if (debug)
            FileLogger.error("Status", "onCreate");
    }

    /**
     * Binds all views and wires listeners, then calls refresh(), so the first request is sent
     * while the view is still being created. onCreateView must run before refresh(), because
     * refresh() touches swipeLayout, the layouts and tabLayout.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rooms_range, container, false);

        arrowRightButton = (ImageButton) rootView.findViewById(R.id.arrow_right);
        arrowLeftButton = (ImageButton) rootView.findViewById(R.id.arrow_left);

        arrowRightButton.setVisibility(View.GONE);
        arrowLeftButton.setVisibility(View.GONE);

        tabLayout = (AlignTabLayout) rootView.findViewById(R.id.tabLayout_rooms);
        tabLayout.setScrollViewListener(this);

        nameEdit = (EditText) rootView.findViewById(R.id.text_content_title);

        masterIcon = (ImageView) rootView.findViewById(R.id.icon_master);

        roomInfoLayout = (LinearLayout) rootView.findViewById(R.id.rl_room_info);
        changeNameLayout = (RelativeLayout) rootView.findViewById(R.id.layout_changename);

        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.botton_layout);

        saveButton = (TextView) rootView.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        outputPowerSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_outputpower);
        signalStrengthText = (TextView) rootView.findViewById(R.id.text_siganlstrength);
        internetStrengthText = (TextView) rootView.findViewById(R.id.text_internetstrength);
        outputPowerText = (TextView) rootView.findViewById(R.id.text_outputpower);
        firmwareText = (TextView) rootView.findViewById(R.id.text_firmware);

        editButton = (ImageButton) rootView.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);

        settingButton = (ImageButton) rootView.findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);

        mapButton = (ImageButton) rootView.findViewById(R.id.btn_map);
        mapButton.setVisibility(View.INVISIBLE);
        mapButton.setOnClickListener(this);

        routerImage = (ImageView) rootView.findViewById(R.id.img_router);

        deviceIconLayout = (LinearLayout) rootView.findViewById(R.id.device_icon);
        functionLayout = (LinearLayout) rootView.findViewById(R.id.function_layout);
        deviceIconLayout.setOnClickListener(this);

        signalProgress = (ProgressBar) rootView.findViewById(R.id.pb_signalstrength);

        tqLayout = (LinearLayout) rootView.findViewById(R.id.tq_layout);

        connLayout = (LinearLayout) rootView.findViewById(R.id.conn_layout);



        // The output power bar is display-only
        outputPowerSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipelayout);
        swipeLayout.setColorSchemeResources(R.color.basic_blue);
        swipeLayout.setOnRefreshListener(this);

        ipText = (TextView) rootView.findViewById(R.id.text_ip);
        macText = (TextView) rootView.findViewById(R.id.text_mac);
        rangeText = (TextView) rootView.findViewById(R.id.textview_range);

        infoButton = (ImageButton) rootView.findViewById(R.id.btn_info);

        infoButton.setOnClickListener(this);

        distanceLayout = (LinearLayout) rootView.findViewById(R.id.distance_layout);
        clientsLayout = (LinearLayout) rootView.findViewById(R.id.clients_layout);
        clientsListView = (NonScrollListView) rootView.findViewById(R.id.listview_clients);
        // clients starts empty here, so the list view is blank until showTabRoom installs a new
        // adapter for the selected room.
        clientsAdapter = new ClientSelectAdapter2(getActivity(), clients, false);
        clientsListView.setAdapter(clientsAdapter);

        clientsCountText = (TextView) rootView.findViewById(R.id.textview_count_clients);

        guestsListView = (NonScrollListView) rootView.findViewById(R.id.listview_guests);
        guestsAdapter = new ClientSelectAdapter2(getActivity(), guests, true);

        guestsListView.setAdapter(guestsAdapter);

        guestsCountText = (TextView) rootView.findViewById(R.id.textview_count_guests);


        optimumMessage = (TextView) rootView.findViewById(R.id.optimum_message);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView_home);

        if (debug)
            FileLogger.error("Status", "onCreateView");
        setHasOptionsMenu(true);
        homeActivity.setTitleRes(R.string.device_title);
        this.refresh();

        return rootView;
    }


    /** Stops both loading indicators, as a failed load must. */
    private void stopLoading() {
        homeActivity.setLoading(false, false);
        swipeLayout.setRefreshing(false);
    }

    /**
     * Joins the three replies into one RoomInfo per connection target and then builds the tabs.
     * Loading indicators stop first, so an empty nodesInfo or historyNodesInfo only logs and
     * leaves the screen without tabs. Because each target adds exactly one room, either a matched
     * one or an offline placeholder, rooms.size() equals nodesInfo.size().
     */
    private void buildRoomList() {
        homeActivity.setLoading(false, false);
        swipeLayout.setRefreshing(false);
        if (nodesInfo.isEmpty() || historyNodesInfo.isEmpty()) {
            Log.e("DevicesFragment_Range", "Got empty history and nodes results");
            return;
        }
        rooms.clear();
        for (int i = 0; i < this.nodesInfo.size(); i++) {
            String lanMac = this.nodesInfo.get(i).host;
            boolean master = false;
            for (int j = 0; j < historyNodesInfo.size(); j++) {
                // Nodes with an empty gateway or an empty ip are never matched to a target.
                if (!historyNodesInfo.get(j).gateway.equals("") && !historyNodesInfo.get(j).ip.equals("")) {
                    String wanMac = historyNodesInfo.get(j).gateway;
                    // Compares from the fourth character on, ignoring the first three. For example
                    // "02:11:22:33:44:55" and "00:11:22:33:44:55" both give "11:22:33:44:55" and
                    // match. Every compared string must be at least three characters long or
                    // substring throws.
                    if (historyNodesInfo.get(j).gateway.substring(3).equals(lanMac.substring(3))) {
                        ArrayList<MeshHttpConnector.DeviceDetail> client = new ArrayList<>();
                        ArrayList<MeshHttpConnector.DeviceDetail> guest = new ArrayList<>();
                        for (int k = 0; k < connectedHistory.size(); k++) {
                            // Clients with an empty locationMac are skipped. The rest are assigned
                            // to this room by the same suffix comparison, then split on isGuest.
                            if (!connectedHistory.get(k).locationMac.equals("") && lanMac.substring(3).equals(connectedHistory.get(k).locationMac.substring(3))) {
                                if (connectedHistory.get(k).isGuest) {
                                    guest.add(connectedHistory.get(k));
                                } else {
                                    client.add(connectedHistory.get(k));
                                }
                            }
                        }

                        // Only a node of type "server" whose id is not "4" becomes the master
                        // room. It is inserted at the front so it gets the first tab, and its
                        // label is recorded as the current version. Integer.valueOf throws
                        // NumberFormatException for an id that is not numeric.
                        if (historyNodesInfo.get(j).type.equals("server") && !historyNodesInfo.get(j).id.equals("4")) {
                            rooms.add(0, new RoomInfo(historyNodesInfo.get(j).name, Integer.valueOf(historyNodesInfo.get(j).id), NetworkHelper.getSignalLevel(historyNodesInfo.get(j).note, historyNodesInfo.get(j).x), true, historyNodesInfo.get(j).type, historyNodesInfo.get(j).mac, historyNodesInfo.get(j).gateway, historyNodesInfo.get(j).gateway, historyNodesInfo.get(j).x, historyNodesInfo.get(j), client, guest, historyNodesInfo.get(j).label, historyNodesInfo.get(j).tag, nodesInfo.get(i).path2));

                            NetworkHelper.setCurrentVersion(historyNodesInfo.get(j).label);

                        } else
                            rooms.add(new RoomInfo(historyNodesInfo.get(j).name, Integer.valueOf(historyNodesInfo.get(j).id), NetworkHelper.getSignalLevel(historyNodesInfo.get(j).note, historyNodesInfo.get(j).x), false, historyNodesInfo.get(j).type, historyNodesInfo.get(j).mac, historyNodesInfo.get(j).gateway, historyNodesInfo.get(j).gateway, historyNodesInfo.get(j).x, historyNodesInfo.get(j), client, guest, historyNodesInfo.get(j).label, historyNodesInfo.get(j).tag, nodesInfo.get(i).path2));


                        // Despite its name, this local only records that some node matched this
                        // target, whatever its type. The break keeps the first matching node.
                        master = true;
                        break;
                    }


                }
            }
            // A target with no matching node gets a placeholder room with a null node. showTabRoom
            // renders such a room as offline.
            if (!master) {
                rooms.add(new RoomInfo(this.nodesInfo.get(i).path, this.nodesInfo.get(i).port, NetworkHelper.getSignalLevel(this.nodesInfo.get(i).path2,-1), false, null, null, this.nodesInfo.get(i).host, "--", 0, null, null, null, null, null, this.nodesInfo.get(i).path2));


            }
        }
        populateTabs();
    }

    //Populate tabLayouts from rooms loaded
    private void populateTabs() {
        int defaultIndex = 0;
        for (int i = 0; i < rooms.size(); i++) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.view_tab_room).setTag(i));
        }
        if (debug)
            Log.e("Debug", tabLayout.getTabCount() + " " + rooms.size());
        for (int i = 0; i < tabLayout.getTabCount(); i++)
        {

            View customView = tabLayout.getTabAt(i).getCustomView();
            // Tags are room indexes here, so only a tag of -1 would skip styling a tab.
            if (customView != null && !tabLayout.getTabAt(i).getTag().equals(-1)) {
                RoomInfo r = rooms.get(i);
                ImageView image = (ImageView) customView.findViewById(R.id.img_tab);
                ImageView signal = (ImageView) customView.findViewById(R.id.signal_icon);
                ImageView master = (ImageView) customView.findViewById(R.id.master_icon);

                if (r.role != null && r.role.equals("server")) {
                    signal.setImageResource(R.drawable.btn_main_link_g);
                } else {
                    // Signal level -1 gives red, 0 and 1 give green, and 2 gives yellow. Any other
                    // value leaves the icon from the tab layout as it is. The server-role case
                    // above is always green.
                    switch (r.signalLevel) {
                        case -1:
                            signal.setImageResource(R.drawable.btn_main_link_r);
                            break;
                        case 0:
                        case 1:
                            signal.setImageResource(R.drawable.btn_main_link_g);
                            break;
                        case 2:
                            signal.setImageResource(R.drawable.btn_main_link_y);
                            break;
                    }
                }

                image.setImageResource(NetworkHelper.getListButtonRes(1, r.type, r.model));
                TextView text = (TextView) customView.findViewById(R.id.text_tab);
                text.setText(r.name);
                if (r.isMaster) {
                    master.setVisibility(View.VISIBLE);
                }

            }

        }
        // Adding the first tab to an empty TabLayout already selects it. The select() call below
        // therefore reaches onTabReselected when index 0 is chosen, which is why reselection also
        // calls showTabRoom.
        tabLayout.setOnTabSelectedListener(this);
        if (roomInfo != null) {
            for (int i = 0; i < rooms.size(); i++) {
                if (roomInfo.meshMac.substring(3).equals(rooms.get(i).meshMac.substring(3))) {
                    defaultIndex = i;
                    break;
                }
            }
            // The initial tab is the room whose meshMac matches the argument room's meshMac from
            // the fourth character on, or the first tab when nothing matches. rooms is non-empty
            // here, because buildRoomList returns early when nodesInfo is empty.
            tabLayout.getTabAt(defaultIndex).select();
        } else {
            tabLayout.getTabAt(0).select();
        }
        if (debug)
            Log.e("AutoTest", "api finish");
        setHasOptionsMenu(true);
        // In legacy mode the screen goes back by itself one second after the tabs are built.
        // Queued updates are cleared first.
        if (AppConfig.legacyMode) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (debug)
                        Log.e("AutoTest", "go back");

                    clearPendingMessages();
                    homeActivity.onBackPressed();
                }
            }, 1000);
        }


    }

    /**
     * The argument room is read here, after onCreateView has started the request chain, and
     * populateTabs reads it when the chain finishes. The refreshing indicator is posted to the
     * view's queue, so it is set after the view has been laid out.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        roomInfo = getArguments().getParcelable(ARG_ROOM_INFO);
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Renders the detail panel for the selected tab. A tab tagged -1 starts the easy-setup
     * walkthrough instead. Every tab image is reset to variant 1, then the selected one is
     * switched to variant 2. A room with a null node is shown offline and its name cannot be
     * edited. Otherwise the panel shows its address, signal, range diagnosis, client lists and
     * firmware.
     */
    private void showTabRoom(TabLayout.Tab listener) {
        if (!listener.getTag().equals(-1)) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View customView = tabLayout.getTabAt(i).getCustomView();
                RoomInfo r = rooms.get(i);
                ImageView image = (ImageView) customView.findViewById(R.id.img_tab);
                image.setImageResource(NetworkHelper.getListButtonRes(1, r.type, r.model));
            }
            // selectedTabIndex is stored for the click handlers, which use it to index rooms. The
            // room shown is taken from the tab's own position.
            selectedTabIndex = tabLayout.getSelectedTabPosition();
            View customView = tabLayout.getTabAt(selectedTabIndex).getCustomView();
            ImageView image = (ImageView) customView.findViewById(R.id.img_tab);
            RoomInfo room = rooms.get(listener.getPosition());
            image.setImageResource(NetworkHelper.getListButtonRes(2, room.type, room.model));


            nameEdit.setText(room.name);
            routerImage.setImageResource(NetworkHelper.getListButtonRes(3, room.type, room.model));

            // The master room gets its badge and one of two router images. The 5000-class image is
            // used for the three listed models and the 3000-class image for all others.
            if (room.isMaster) {
                masterIcon.setVisibility(View.VISIBLE);
                if (room.model.equals(NetworkHelper.modelEmr5000) || room.model.equals(NetworkHelper.modelEsr530) || room.model.equals(NetworkHelper.modelEsr580)) {
                    routerImage.setImageResource(R.drawable.icn_device_emr5000_enfile);
                } else {
                    routerImage.setImageResource(R.drawable.icn_device_emr3000_enfile);
                }

                mapButton.setVisibility(View.INVISIBLE);
            } else {
                masterIcon.setVisibility(View.INVISIBLE);
            }



            // Offline placeholder. All values show dashes or zero and the client and distance
            // sections are hidden.
            if (room.node == null) {
                ipText.setText("--");
                macText.setText("--");
                nameEdit.setEnabled(false);
                editButton.setEnabled(false);

                signalStrengthText.setText("0%");
                signalProgress.setProgress(0);

                outputPowerText.setText(getResources().getString(R.string.device_offline));
                outputPowerSeekBar.setProgress(0);
                firmwareText.setText("--");

                masterIcon.setVisibility(View.INVISIBLE);
                mapButton.setVisibility(View.INVISIBLE);
                distanceLayout.setVisibility(View.INVISIBLE);
                clientsLayout.setVisibility(View.INVISIBLE);

            } else {
                ipText.setText(room.node.ip);
                macText.setText(room.mac.toUpperCase());
                nameEdit.setEnabled(true);
                nameEdit.clearFocus();
                editButton.setEnabled(true);
                // Signal percent is derived from node.x through toSignalPercent. For example x =
                // 50 gives 63%.
                signalStrengthText.setText(toSignalPercent(room.node.x) + "%");
                signalProgress.setProgress(toSignalPercent(room.node.x));

                int outputPower = toOutputPercent(room.node.level);

                // The diagnosis defaults to the too-far message and color. Only the cases below
                // replace it, and level 2 keeps this default.
                String message = getResources().getText(R.string.diagnosis_toofar).toString();
                int color = getResources().getColor(R.color.diagnosis_toofar);

                optimumMessage.setVisibility(View.INVISIBLE);


                // A server-role node is always reported as optimum range. A node with a non-empty
                // uplink is graded by NetworkHelper.getSignalLevel from its model and rssi. A node
                // with an empty uplink hides the distance section here.
                if (room.role.equals("server")) {


                    optimumMessage.setVisibility(View.VISIBLE);
                    message = getResources().getText(R.string.diagnosis_optimumrange).toString();
                    color = getResources().getColor(R.color.diagnosis_optimumrange);
                } else if (!room.uplink.equals("")) {

                    int level = NetworkHelper.getSignalLevel(room.model,room.rssi);
                    switch (level) {
                        case 0:
                            message = getResources().getText(R.string.diagnosis_tooclose).toString();
                            color = getResources().getColor(R.color.diagnosis_tooclose);
                            break;
                        case 1:
                            optimumMessage.setVisibility(View.VISIBLE);
                            message = getResources().getText(R.string.diagnosis_optimumrange).toString();
                            color = getResources().getColor(R.color.diagnosis_optimumrange);
                            break;
                        case 2:
                            break;
                    }
                } else {
                    distanceLayout.setVisibility(View.INVISIBLE);
                }
                rangeText.setText(message);
                rangeText.setTextColor(color);

                // New adapters are created over the room's own lists instead of updating the old
                // ones, and the count labels show their sizes, for example "(3)".
                clients = room.clients;
                guests = room.guests;
                clientsCountText.setText("(" + clients.size() + ")");
                guestsCountText.setText("(" + guests.size() + ")");
                clientsAdapter = new ClientSelectAdapter2(getActivity(), clients, false);
                clientsListView.setAdapter(clientsAdapter);
                guestsAdapter = new ClientSelectAdapter2(getActivity(), guests, true);
                guestsListView.setAdapter(guestsAdapter);
                clientsListView.clearFocus();
                clientsListView.setFocusable(true);
                guestsListView.clearFocus();
                guestsListView.setFocusable(true);

                // Output power is shown as a fixed 100% with the bar at 4. The value computed into
                // outputPower above does not reach the view.
                outputPowerText.setText("100%");
                outputPowerSeekBar.setProgress(4);

                firmwareText.setText(room.node.label);


            }

            roomInfoLayout.setVisibility(View.VISIBLE);
            routerImage.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.VISIBLE);
            changeNameLayout.setVisibility(View.VISIBLE);

            // Final visibility for an online node: the master hides the connection and distance
            // sections, any other node shows both, and the clients section is shown for every
            // online node.
            if (room.node != null) {
                if (room.isMaster) {
                    connLayout.setVisibility(View.GONE);
                    mapButton.setVisibility(View.INVISIBLE);
                    distanceLayout.setVisibility(View.INVISIBLE);
                } else {
                    connLayout.setVisibility(View.VISIBLE);
                    distanceLayout.setVisibility(View.VISIBLE);
                }

                clientsLayout.setVisibility(View.VISIBLE);
            }





        } else {
            // Only a tab tagged -1 reaches this branch. It starts the easy-setup flow with
            // pendingCount set to 1.
            AppState.pendingCount = 1;
            startActivity(new Intent(getActivity(), Activity_Walkthrough_easysetup_1to3.class));
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab listener) {
        showTabRoom(listener);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab listener) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab listener) {
        showTabRoom(listener);
    }


    /**
     * Each case adds its screen over flContent on the back stack with fade animations, or acts on
     * the room at selectedTabIndex, so the tabs must already be built when these buttons are used.
     */
    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.btn_info:
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent, DiagnosisIntroFragment.newInstance()).addToBackStack("DevicesFragment_Range").commit();
                break;
            // The trace-route screen receives the full room list and the selected room. The
            // options menu is hidden while that screen is on top.
            case R.id.btn_map:

                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent, TraceRouteFragment.newInstance(rooms, rooms.get(selectedTabIndex))).addToBackStack("DevicesFragment_Range").commit();

                setHasOptionsMenu(false);

                break;
            case R.id.btn_edit:

                // The edit and save buttons behave the same way. A non-blank name is trimmed and
                // sent through setRoomLocation, and a blank one shows an invalid-location dialog
                // whose OK button only closes it.
                if (NetworkHelper.isNotBlank(nameEdit.getText().toString())) {
                    setRoomLocation(nameEdit.getText().toString().trim());
                } else {
                    new AlertDialog.Builder(homeActivity)
                            .setTitle(getResources().getString(R.string.wizard_dialog_title))
                            .setMessage(getResources().getString(R.string.wizard_dialog_location_invalid))
                            .setPositiveButton(getResources().getString(R.string.btn_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                            .show();
        }
        break;
        case R.id.btn_save:
        if (NetworkHelper.isNotBlank(nameEdit.getText().toString())) {
            setRoomLocation(nameEdit.getText().toString().trim());
        } else {
            new AlertDialog.Builder(homeActivity)
                    .setTitle(getResources().getString(R.string.wizard_dialog_title))
                    .setMessage(getResources().getString(R.string.wizard_dialog_location_invalid))
                    .setPositiveButton(getResources().getString(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                    .show();
        }
        break;
        case R.id.btn_setting:
        // The full settings screen, DeviceSettingsFragment2, opens only when the app passes the
        // sdkVersion check and the room's firmware passes a check. That firmware check uses
        // appVersion for type 4 rooms and sdkVersion for all others. Every other case opens the
        // basic settings screen.
        if (NetworkHelper.isCurrentVersionCompatible(NetworkHelper.sdkVersion)) {
            if (NetworkHelper.isVersionCompatible(rooms.get(selectedTabIndex).firmwareVersion, rooms.get(selectedTabIndex).type ==4 ? NetworkHelper.appVersion : NetworkHelper.sdkVersion)) {
                openRoomFragment(true);
            } else {
                openRoomFragment(false);
            }
        } else {
            openRoomFragment(false);
        }
        break;

        case R.id.device_icon:
        // Tapping the device icon of an offline room does nothing.
        if (rooms.get(selectedTabIndex).node == null)
        {

        } else {
            // A type 4 room opens a companion viewer app, but only if the app is installed and its
            // shared preferences report support for this app. Credentials come from the saved
            // login info, with the user at index 4 and the password at index 1. In every other
            // case a dialog offers the app's store page.
            if (rooms.get(selectedTabIndex).type == 4) {
                String[] strConf = NetworkHelper.loadLoginInfo(homeActivity);
                String user = strConf[4];
                String password = strConf[1];
                Intent intent = homeActivity.getPackageManager().getLaunchIntentForPackage("com.Melberel.ipcameraviewer" + "");
                if (intent != null) {
                    Boolean isConnected = false;
                    try {
                        // Reads a preferences file of the other package through that package's
                        // context. NameNotFoundException is only logged, so isConnected stays
                        // false and the store dialog is shown.
                        Context otherContext = homeActivity.createPackageContext("com.Melberel.ipcameraviewer" + "", 0);
                        SharedPreferences pm = otherContext.getSharedPreferences("EnMesh", Context
                                .MODE_WORLD_READABLE);
                        isConnected = pm.getBoolean("support_EnMesh", false);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("Not data shared", e.toString());
                    }

                    if (isConnected) {
                        intent.putExtra("EventMesh", true);
                        intent.putExtra("etName", rooms.get(selectedTabIndex).node.name);
                        intent.putExtra("strIP", rooms.get(selectedTabIndex).node.ip);
                        intent.putExtra("strUser", user);
                        intent.putExtra("strPassword", password);
                        intent.putExtra("strUID", rooms.get(selectedTabIndex).node.dns);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        showViewerRedirectDialog(getResources().getString(R.string.enviewer_redirect_title),
                                getResources().getString(R.string.enviewer_redirect_message));
                    }
                } else {
                    //No intent available, redirect to Play Store
                    showViewerRedirectDialog(getResources().getString(R.string.enviewer_redirect_title),
                            getResources().getString(R.string.enviewer_redirect_message));
                }

            }


            // This is a separate check from the type 4 case above, so a type 4 room that is also
            // the master opens both apps in turn. The master opens a second companion app, passing
            // the local-login flag as well, or shows that app's store dialog.
            if (rooms.get(selectedTabIndex).isMaster) {
                String[] strConf = NetworkHelper.loadLoginInfo(homeActivity);
                String user = strConf[4];
                String password = strConf[1];
                Intent intent = homeActivity.getPackageManager().getLaunchIntentForPackage("com.lorsara.cloud" + "");
                if (intent != null) {
                    intent.putExtra("EventMesh", true);
                    intent.putExtra("etName", rooms.get(selectedTabIndex).node.name);
                    intent.putExtra("strIP", rooms.get(selectedTabIndex).node.ip);
                    intent.putExtra("strUser", user);
                    intent.putExtra("strPassword", password);
                    intent.putExtra("strUID", rooms.get(selectedTabIndex).node.dns);
                    intent.putExtra("isLocal", NetworkHelper.localLogin);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    //No intent available, redirect to Play Store
                    showCloudRedirectDialog(getResources().getString(R.string.enviewer_redirect_title),
                            getResources().getString(R.string.enfile_redirect_message));

                }
            }
        }
        break;
        default:
        break;
    }
}

    /**
     * isRoot chooses between the two settings screens. The root screen receives the whole room
     * list and the other receives only the selected room. Both go on the back stack, and the
     * options menu is hidden while they are shown.
     */
    private void openRoomFragment(boolean isRoot) {
        if(isRoot) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.flContent, DeviceSettingsFragment2.newInstance(rooms, rooms.get(selectedTabIndex))).addToBackStack("DevicesFragment_Range").commit();
        } else  {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.flContent, DeviceSettingsFragment.newInstance(rooms.get(selectedTabIndex))).addToBackStack("DevicesFragment_Range").commit();
        }

        setHasOptionsMenu(false);
    }

    @Override
    public void onRefresh() {
        this.refresh();
    }

    /**
     * Starts the load chain. It shows the refresh spinner, hides every detail section, clears the
     * name and removes all tabs, so the old rooms are not shown while the new ones load. Its first
     * request's reply goes to loadPeopleInfo.
     */
    public void refresh() {
        setHasOptionsMenu(true);
        if (!swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(true);
        }
        roomInfoLayout.setVisibility(View.INVISIBLE);
        nameEdit.setText("");
        nameEdit.setEnabled(false);
        routerImage.setVisibility(View.INVISIBLE);
        changeNameLayout.setVisibility(View.INVISIBLE);
        functionLayout.setVisibility(View.INVISIBLE);
        masterIcon.setVisibility(View.INVISIBLE);
        clientsLayout.setVisibility(View.INVISIBLE);
        distanceLayout.setVisibility(View.INVISIBLE);
        tabLayout.removeAllTabs();


        refreshing = false;
        homeActivity.setLoading(true, false);
        // A false return means the request was not started. The login screen is opened and the
        // host activity finishes, as at every step of the chain.
        if (!connector.UpdateMeshNodesInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, handler, UPDATE_GET_PEEOPLE)) {
            if (debug)
                Log.d("DevicesFragment_Range", "Login fail");
            startActivity(new Intent(getActivity(), Activity_Login.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }

    }

    /**
     * Sends the new name for the selected node, keyed by the node's gateway. The reply goes to
     * handleLocationSaved, which refreshes on success. Offline rooms are skipped. If no tab is
     * selected the position is -1 and rooms.get throws.
     */
    public void setRoomLocation(String location) {
        final RoomInfo room = rooms.get(tabLayout.getSelectedTabPosition());
        if (room.node == null) {
            return;
        }
        homeActivity.setBusy(true);
        if (!connector.SetMeshWifiLocation(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().meshId,
                AppState.getLoginInfo().meshKey,
                room.node.gateway,
                location, handler, UPDATE_LOCATION_SAVED)) {
            // The busy state is cleared here only when the request was not started. Otherwise
            // handleLocationSaved clears it.
            homeActivity.setBusy(false);
        }
    }

    private static final String ARG_ROOM_INFO = "ARG_ROOM_INFO";

    /**
     * Message codes shared by the static handler, dispatchUpdate and clearPendingMessages. Each
     * code must be unique among these seven for the switch to route replies correctly.
     */
    private static final int UPDATE_NODE_INFO = 103;
    private static final int UPDATE_LOCATION_SAVED = 104;
    private static final int UPDATE_HISTORY_RESULT = 100;
    private static final int UPDATE_NODES_RESULT = 101;
    private static final int UPDATE_EMPTY_RESULT = 105;
    private static final int UPDATE_CONNECTED_HISTORY = 106;
    private static final int UPDATE_GET_PEEOPLE = 102;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_rooms_fragment, menu);
        this.menu = menu;
        settingMenuItem = menu.findItem(R.id.action_setting);
        // The setup item is removed when the room count is above AppConfig.maxItems. The count is
        // taken when the menu is created, so it reflects the rooms loaded at that time.
        if (rooms.size() > AppConfig.maxItems && menu != null) {
            menu.removeItem(R.id.action_setting);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches start adding a node. When the app fails the toolVersion check, the Wi-Fi
        // info request is sent statically and its reply goes to handleNodeInfo. Otherwise the
        // session is marked logged out and the easy-setup walkthrough opens.
        if (item.getItemId() == R.id.action_setting && !NetworkHelper.isCurrentVersionCompatible(NetworkHelper.toolVersion)) {
            // Firmware without easy setup: the node is added over BLE, from the Wi-Fi info (handleNodeInfo).
            homeActivity.setBusy(true);
            MeshHttpConnector.GetWifiInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                    AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, handler, UPDATE_NODE_INFO);
        } else if (item.getItemId() == R.id.action_setting) {
            AppState.setLoggedIn(false);
            AppState.pendingCount = 1;
            startActivity(new Intent(getActivity(), Activity_Walkthrough_easysetup_1to3.class));
            setHasOptionsMenu(false);
        } else {

            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shows each scroll arrow only while the tab strip can still scroll that way, with a 15-pixel
     * margin. For a strip 1000 wide in a view 400 wide the maximum scroll is 600. The right arrow
     * hides from scrollX 585 on, and the left arrow hides at 15 or less.
     */
    @Override
    public void onScrolled(AlignTabLayout view, int l, int t, int oldl, int oldt) {
        int scrollX = l;
        int item = 15;
        if (scrollX <= item) {
            arrowLeftButton.setVisibility(View.GONE);
        } else {
            arrowLeftButton.setVisibility(View.VISIBLE);
        }

        if (scrollX >= view.getChildAt(0).getMeasuredWidth() - view.getMeasuredWidth() - item) {
            arrowRightButton.setVisibility(view.GONE);
        } else {
            arrowRightButton.setVisibility(view.VISIBLE);
        }
    }

    /**
     * Offers to open the viewer app's page in the store app. Cancel only closes the dialog.
     */
    private void showViewerRedirectDialog(String title, String message) {

        new AlertDialog.Builder(homeActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse("market://details?id=com.Melberel.ipcameraviewer"));
                                startActivity(i);
                            }
                        })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Same dialog pattern as showViewerRedirectDialog, but it opens the cloud app's page in the
     * store.
     */
    private void showCloudRedirectDialog(String title, String message) {

        new AlertDialog.Builder(homeActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.setData(Uri.parse("market://details?id=com.lorsara.cloud"));
                                startActivity(i);
                            }
                        })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Scales the value by 120/95 and caps the result at 100. For example 50 gives 63.16 and then
     * 63, while 80 gives 101.05 and is capped at 100. Only the upper end is clamped, so -10 gives
     * -12 after truncation toward zero.
     */
    private int toSignalPercent(int rssi) {
        float p = ((rssi / 95f) * 120f);
        return (int) (p >= 100 ? 100f : p);
    }

    /**
     * Maps 0 to 255 linearly onto 0 to 100 with truncation. For example 128 gives 50 and 255 gives
     * 100. Any value above 255 returns 0.
     */
    private int toOutputPercent(int outputPower) {
        if (outputPower > 0xFF) {
            return 0;
        }
        return (int) ((outputPower / 255f) * 100f);
    }
}
