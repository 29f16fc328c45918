/*
 * Shows the devices of a mesh network as a row of tabs, one per device in the connection history,
 * with a detail panel for the selected tab. A load is a chain of MeshHttpConnector requests that
 * post their replies to the fragment's handler under message codes, which dispatchUpdate routes: a
 * node update (102), then half a second later the connection history (100), then the node list
 * (101). buildRooms joins history and nodes into RoomInfo entries, buildTabs adds one tab per
 * entry, and selecting a tab fills the panel through showTab; tab positions index the rooms list.
 * The options menu and the save button start two further requests (103, 104), leading to the setup
 * walkthrough or another reload. Any request that cannot be started sends the user to the login
 * screen, except the location save.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MelbeRel.EnMesh.view.AlignTabLayout;
import com.MelbeRel.EnMesh.gatt.RoomInfo;
import com.MelbeRel.EnMesh.gatt.GattData;
import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class DevicesFragment extends Fragment implements TabLayout.OnTabSelectedListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AlignTabLayout.ScrollListener {
    /**
     * Set to the newest fragment in onCreate; onDestroy resets it only while it still refers to
     * the fragment being destroyed, so an older fragment cannot clear a newer one's entry.
     */
    private static DevicesFragment instance;
    private static final boolean debug = AppConfig.isDebug;
    private AlignTabLayout tabLayout;
    private TextView signalStrengthText;
    private TextView internetStrengthText;
    private TextView outputPowerText;
    private TextView devicesSizeText;
    private TextView firmwareText;
    private EditText titleEdit;
    private TextView ipText;
    private TextView macText;
    private ImageView masterIcon;
    private HomeActivity homeActivity;
    private SwipeRefreshLayout swipeLayout;
    private ImageView routerImage;
    private ImageButton editImageButton;
    private ImageButton settingButton;
    private ImageButton mapButton;
    private ProgressBar signalProgress;
    private SeekBar outputPowerSeekBar;
    private RelativeLayout bottomLayout;
    private TextView saveText;
    private RoomInfo selectedRoom;
    private ImageButton arrowRight;
    private ImageButton arrowLeft;
    private LinearLayout deviceIconLayout;
    private LinearLayout tqLayout;
    private LinearLayout connLayout;
    private LinearLayout functionLayout;
    private LinearLayout roomInfoLayout;
    private RelativeLayout changeNameLayout;
    private MeshHttpConnector connector = null;
    /**
     * History records from code 100 replies; cleared as soon as a non-empty reply arrives, even
     * one carrying the ERROR marker, and joined with nodeList in buildRooms.
     */
    private ArrayList<MeshHttpConnector.HistoryInfo> historyList = new ArrayList<>();
    /**
     * Node records from code 101 replies; replaced only by a valid reply, so a failed one leaves
     * the previous nodes in place.
     */
    private ArrayList<MeshHttpConnector.MeshNodeInfo> nodeList = new ArrayList<>();
    private int lastPosition = 0;
    /**
     * Position of the tab last shown by showTab; onClick uses it as the index into rooms for the
     * map, settings and device icon actions.
     */
    private int selectedPosition = 0;
    /**
     * Rebuilt by buildRooms with the master first; entry i belongs to tab i because refresh
     * removes all tabs and buildTabs adds one per entry in list order.
     */
    private ArrayList<RoomInfo> rooms = new ArrayList<>();
    /**
     * Guards the wifi info request of the options menu against a second tap while a reply is
     * pending; the reply, a failed start and refresh all reset it.
     */
    private boolean loading = false;
    private int pendingCount = 0;

    /**
     * Made with the default constructor, so it runs on the looper of the thread that creates the
     * fragment; every connector reply and the delayed history step arrive here one at a time, with
     * the message code in what and the reply in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dispatchUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Drops queued replies and delayed steps so they are not dispatched into a destroyed fragment.
     */
    private void clearMessages() {
        // A null token removes every pending callback and message of this handler, which also
        // covers the delayed history request posted by onNodesUpdated.
        handler.removeCallbacksAndMessages(null);
        handler.removeMessages(103);
        handler.removeMessages(104);
        handler.removeMessages(100);
        handler.removeMessages(101);
    }

    /**
     * Maps each message code to its handler. A missing reply and a reply of an unexpected type
     * both reach the handler as null, so each handler has a single failure path for both; an
     * unknown code is only logged.
     */
    private void dispatchUpdate(int action, Object obj) {
        switch (action) {
            case 100:
                if (obj != null && obj instanceof MeshHttpConnector.HistoryInfo[]) {
                    onHistoryReceived((MeshHttpConnector.HistoryInfo[]) obj);
                    break;
                }
                onHistoryReceived((MeshHttpConnector.HistoryInfo[]) null);
                break;
            case 101:
                if (obj != null && obj instanceof MeshHttpConnector.MeshNodeInfo[]) {
                    onNodesReceived((MeshHttpConnector.MeshNodeInfo[]) obj);
                    break;
                }
                onNodesReceived((MeshHttpConnector.MeshNodeInfo[]) null);
                break;
            case 102:
                if (obj != null && obj instanceof Boolean) {
                    onNodesUpdated((Boolean) obj);
                    break;
                }
                onNodesUpdated(null);
                break;
            case 103:
                if (obj != null && obj instanceof MeshHttpConnector.WifiInfoResponse) {
                    onWifiInfoReceived((MeshHttpConnector.WifiInfoResponse) obj);
                    break;
                }
                onWifiInfoReceived((MeshHttpConnector.WifiInfoResponse) null);
                break;
            case 104:
                if (obj != null && obj instanceof Boolean) {
                    onLocationSaved((Boolean) obj);
                    break;
                }
                onLocationSaved(null);
                break;
            default:
                FileLogger.warn("DevicesFragment", "unknown update message: " + action + "!");
                break;
        }
    }

    /**
     * Second stage of a load: a true result starts the history request after a delay, and anything
     * else, including null, ends the load with the network error dialog.
     */
    private void onNodesUpdated(Boolean success) {
        if (success != null && success) {
            // give the device a moment before asking for the connection history
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // False means the request could not be sent; the user goes to the login screen
                    // and the host activity is finished.
                    if (!MeshHttpConnector.MeshConnectedHistory(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                            handler, 100)) {
                        if (debug) {
                            Log.d("DevicesFragment", "Login fail");
                        }
                        startActivity(new Intent(getActivity(), Activity_Login.class));
                        ActivityCompat.finishAfterTransition(getActivity());
                    }
                }
            }, 500L);
            return;
        }
        // Both indicators are stopped here because no later reply will arrive to stop them.
        stopLoading();
        NetworkHelper.showNetworkErrorDialog(homeActivity);
    }

    /**
     * Handles the reply to saveLocation. The busy state set there is cleared first on every path;
     * only true triggers refresh, which rebuilds the tabs so the new name shows, while false is
     * only logged.
     */
    private void onLocationSaved(Boolean success) {
        homeActivity.setBusy(false);
        if (success == null) {
            return;
        }
        if (!success) {
            if (debug) {
                Log.d("Result", "pw error");
            }
        } else {
            refresh();
        }
    }

    /**
     * Third stage: stores the history and requests the node list under code 101. A null or empty
     * reply ends the load with the error dialog.
     */
    private void onHistoryReceived(MeshHttpConnector.HistoryInfo[] history) {
        if (history != null && history.length != 0) {
            historyList.clear();
            int i = 0;
            // A first record whose host is ERROR marks a failed query; loading stops without a
            // dialog, and historyList stays empty because it was cleared just above.
            if (history[0].host.equals("ERROR")) {
                if (debug) {
                    Log.d("DevicesFragment", "api error");
                }
                stopLoading();
                return;
            }
            for (; i < history.length; i++) {
                historyList.add(history[i]);
            }
            // The reply to this request arrives as code 101 and is handled by onNodesReceived.
            if (!MeshHttpConnector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, handler, 101)) {
                if (debug) {
                    Log.d("DevicesFragment", "Login fail");
                }
                startActivity(new Intent(getActivity(), Activity_Login.class));
                ActivityCompat.finishAfterTransition(getActivity());
            }
            return;
        }
        stopLoading();
        NetworkHelper.showNetworkErrorDialog(homeActivity);
    }

    /**
     * Last stage: a valid node list replaces nodeList, is counted into AppState.nodeCount and is
     * joined with the history by buildRooms. A null or empty list, or a first node with id error,
     * ends the load with the error dialog and keeps the old nodes.
     */
    private void onNodesReceived(MeshHttpConnector.MeshNodeInfo[] nodes) {
        if (nodes == null || nodes.length == 0 || "error".equals(nodes[0].id)) {
            stopLoading();
            NetworkHelper.showNetworkErrorDialog(homeActivity);
            return;
        }
        nodeList.clear();
        for (int i = 0; i < nodes.length; i++) {
            nodeList.add(nodes[i]);
        }
        AppState.nodeCount = nodeList.size();
        buildRooms();
        // Posted so it runs after the new tabs are laid out; onScrolled, registered as the
        // layout's scroll listener, is where the arrows hidden in onCreateView can be shown again.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.scrollBy(1, 0);
            }
        });
    }

    /**
     * Reply to the wifi info request of the options menu. Busy state and the loading guard are
     * cleared before anything else, so a failed reply still allows a new attempt; null shows the
     * error dialog.
     */
    private void onWifiInfoReceived(MeshHttpConnector.WifiInfoResponse info) {
        homeActivity.setBusy(false);
        loading = false;
        if (info == null) {
            NetworkHelper.showNetworkErrorDialog(homeActivity);
            return;
        }
        AppState.pendingCount = 1;
        AppState.setRegularDomain(info.channel);
        // resetConfig runs before the assignments so the values set below are the ones left in
        // GattData; the walkthrough starts only after they are set and the app state is marked
        // logged in.
        GattData.resetConfig();
        GattData.meshId = AppState.getLoginInfo().meshId;
        GattData.wanWlanSsid = info.bssid;
        GattData.wanWlanPassword = info.macAddress;
        GattData.loginUsername = AppState.getLoginInfo().userName;
        GattData.loginPassword = AppState.getLoginInfo().secret;
        GattData.mesh5gChannel = String.valueOf(AppState.getConnectConfig().wifiChannel);
        GattData.countryCode = String.valueOf(AppState.getConnectConfig().countryCode);
        AppState.setLoggedIn(true);
        startActivity(new Intent(getActivity(), Activity_Walkthrough_step_1_pager.class));
    }

    /**
     * The room is stored under ARG_ROOM_INFO, which onViewCreated reads back and buildTabs uses to
     * pick the initial tab; onViewCreated expects these arguments, so the fragment must be created
     * here.
     */
    public static DevicesFragment newInstance(RoomInfo room) {
        DevicesFragment fragment = new DevicesFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ARG_ROOM_INFO", room);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Every resume starts a full reload through refresh, which clears the tabs and the detail
     * panel first.
     */
    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        homeActivity.setTitleRes(R.string.device_title);
        refresh();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Pending replies are removed before teardown, since their handlers touch views and the
        // host activity.
        clearMessages();
        super.onDestroy();
        if (debug) {
            FileLogger.debug("DevicesFragment", "destroying done.");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // The host must be a HomeActivity or the cast fails; the loading, busy and title calls
        // throughout go through this reference.
        homeActivity = (HomeActivity) getActivity();
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_rooms, group, false);
        arrowRight = (ImageButton) view.findViewById(R.id.arrow_right);
        arrowLeft = (ImageButton) view.findViewById(R.id.arrow_left);
        // Both scroll arrows start hidden; only onScrolled shows them.
        arrowRight.setVisibility(View.GONE);
        arrowLeft.setVisibility(View.GONE);
        tabLayout = (AlignTabLayout) view.findViewById(R.id.tabLayout_rooms);
        tabLayout.setScrollViewListener(this);
        titleEdit = (EditText) view.findViewById(R.id.text_content_title);
        masterIcon = (ImageView) view.findViewById(R.id.icon_master);
        roomInfoLayout = (LinearLayout) view.findViewById(R.id.rl_room_info);
        changeNameLayout = (RelativeLayout) view.findViewById(R.id.layout_changename);
        bottomLayout = (RelativeLayout) view.findViewById(R.id.botton_layout);
        saveText = (TextView) view.findViewById(R.id.btn_save);
        saveText.setOnClickListener(this);
        outputPowerSeekBar = (SeekBar) view.findViewById(R.id.seekBar_outputpower);
        signalStrengthText = (TextView) view.findViewById(R.id.text_siganlstrength);
        internetStrengthText = (TextView) view.findViewById(R.id.text_internetstrength);
        outputPowerText = (TextView) view.findViewById(R.id.text_outputpower);
        devicesSizeText = (TextView) view.findViewById(R.id.text_devices_size);
        firmwareText = (TextView) view.findViewById(R.id.text_firmware);
        editImageButton = (ImageButton) view.findViewById(R.id.btn_edit);
        editImageButton.setOnClickListener(this);
        settingButton = (ImageButton) view.findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);
        mapButton = (ImageButton) view.findViewById(R.id.btn_map);
        mapButton.setVisibility(View.INVISIBLE);
        mapButton.setOnClickListener(this);
        routerImage = (ImageView) view.findViewById(R.id.img_router);
        deviceIconLayout = (LinearLayout) view.findViewById(R.id.device_icon);
        functionLayout = (LinearLayout) view.findViewById(R.id.function_layout);
        deviceIconLayout.setOnClickListener(this);
        signalProgress = (ProgressBar) view.findViewById(R.id.pb_signalstrength);
        tqLayout = (LinearLayout) view.findViewById(R.id.tq_layout);
        connLayout = (LinearLayout) view.findViewById(R.id.conn_layout);
        // the output power bar is display only
        outputPowerSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Consuming every touch keeps the bar from moving under the finger; showTab sets
                // its progress in code.
                return true;
            }
        });
        // Pull-to-refresh calls onRefresh, which runs the same reload as onResume.
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        swipeLayout.setColorSchemeResources(R.color.basic_blue);
        swipeLayout.setOnRefreshListener(this);
        ipText = (TextView) view.findViewById(R.id.text_ip);
        macText = (TextView) view.findViewById(R.id.text_mac);
        return view;
    }

    /** Stops both loading indicators, as a failed load must. */
    private void stopLoading() {
        homeActivity.setLoading(false, false);
        swipeLayout.setRefreshing(false);
    }

    /**
     * Joins history and nodes into rooms. For each history record it scans nodeList for the first
     * node with a non-empty gateway and ip whose gateway equals the record's host from the fourth
     * character on; for example XX:11:22:33:44:55 and YY:11:22:33:44:55 match. A match gives an
     * online room and no match an offline one, so rooms gets exactly one entry per history record.
     */
    private void buildRooms() {
        // The indicators stop here whatever the outcome, since this is the end of the request
        // chain.
        homeActivity.setLoading(false, false);
        swipeLayout.setRefreshing(false);
        if (!historyList.isEmpty() && !nodeList.isEmpty()) {
            rooms.clear();
            for (int i = 0; i < historyList.size(); i++) {
                String mac = historyList.get(i).host;
                int index = 0;
                boolean found;
                while (true) {
                    if (index >= nodeList.size()) {
                        found = false;
                        break;
                    }
                    MeshHttpConnector.MeshNodeInfo node = nodeList.get(index);
                    // Both strings need at least three characters or substring throws; the first
                    // three are left out of the comparison.
                    if (node.gateway.equals("") || node.ip.equals("")
                            || !node.gateway.substring(3).equals(mac.substring(3))) {
                        index++;
                        continue;
                    }
                    // A server node with an id other than 4 becomes the master and is inserted at
                    // index 0; if several qualify, the last one processed ends up first.
                    // Integer.valueOf needs a numeric id and throws otherwise.
                    if (node.type.equals("server") && !node.id.equals("4")) {
                        // the mesh master is always the first tab
                        rooms.add(0, new RoomInfo(historyList.get(i).path, Integer.valueOf(node.id).intValue(),
                                signalLevel(node.x), true, node.type, node.mac, node.gateway, node.gateway,
                                node.x, node, null, null, node.label, node.note, historyList.get(i).path2));
                        // The master's label becomes the current version held by NetworkHelper.
                        NetworkHelper.setCurrentVersion(node.label);
                    } else {
                        rooms.add(new RoomInfo(historyList.get(i).path, Integer.valueOf(node.id).intValue(),
                                signalLevel(node.x), false, node.type, node.mac, node.gateway, node.gateway,
                                node.x, node, null, null, node.label, node.note, historyList.get(i).path2));
                    }
                    found = true;
                    break;
                }
                // No node matched: the entry gets signal level 0 and no node, and takes the
                // history port where online rooms take the node id; showTab fills such a room with
                // placeholders and onClick ignores its device icon.
                if (!found) {
                    // known device that is currently offline
                    rooms.add(new RoomInfo(historyList.get(i).path, historyList.get(i).port, 0, false, null, null,
                            historyList.get(i).host, "--", 0, null, null, null, null, null, ""));
                }
            }
            buildTabs();
            return;
        }
        // With either list empty nothing is rebuilt and no tab is added, so the tab row stays
        // empty after refresh cleared it.
        Log.e("DevicesFragment", "Got empty history and nodes results");
    }

    /**
     * Adds one tab per room, fills each tab's icon, name, signal and master badge, then selects
     * the tab of the room passed in through the arguments, or the first tab.
     */
    private void buildTabs() {
        int position = 0;
        for (int i = 0; i < rooms.size(); i++) {
            AlignTabLayout layout = tabLayout;
            // Each tab's tag is its index; showTab treats a tag of -1 as a special entry, which
            // these tabs never carry.
            layout.addTab(layout.newTab().setCustomView(R.layout.view_tab_room).setTag(Integer.valueOf(i)));
        }
        if (debug) {
            Log.e("Debug", tabLayout.getTabCount() + " " + rooms.size());
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View view = tabLayout.getTabAt(i).getCustomView();
            if (view != null && !tabLayout.getTabAt(i).getTag().equals(-1)) {
                RoomInfo room = rooms.get(i);
                ImageView tabImage = (ImageView) view.findViewById(R.id.img_tab);
                ImageView signalIcon = (ImageView) view.findViewById(R.id.signal_icon);
                ImageView masterBadge = (ImageView) view.findViewById(R.id.master_icon);
                // Level 0 (offline) and level 1 (weak) get their own link icon; level 2 keeps the
                // layout's default.
                switch (room.signalLevel) {
                    case 0:
                        signalIcon.setImageResource(R.drawable.btn_main_link_r);
                        break;
                    case 1:
                        signalIcon.setImageResource(R.drawable.btn_main_link_y);
                        break;
                    default:
                        break;
                }
                if (room.type == 4) {
                    tabImage.setImageResource(R.drawable.btn_main_list_cam_normal);
                } else {
                    tabImage.setImageResource(R.drawable.btn_main_list_mesh_normal);
                }
                ((TextView) view.findViewById(R.id.text_tab)).setText(room.name);
                if (room.isMaster) {
                    masterBadge.setVisibility(View.VISIBLE);
                }
            }
        }
        // Registered only after every tab view is filled in: TabLayout selects the first tab as it
        // is added, and showTab must not run on a half-built row.
        tabLayout.setOnTabSelectedListener(this);
        if (selectedRoom != null) {
            for (int i = 0; i < rooms.size(); i++) {
                // Rooms are matched by meshMac from the fourth character on, as in buildRooms;
                // with no match position stays 0.
                if (selectedRoom.meshMac.substring(3).equals(rooms.get(i).meshMac.substring(3))) {
                    position = i;
                    break;
                }
            }
            tabLayout.getTabAt(position).select();
            return;
        }
        // Tab 0 was already selected by the first addTab, so this is reported as a reselection,
        // which is why onTabReselected also calls showTab.
        tabLayout.getTabAt(0).select();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // getArguments returns null for a fragment not made by newInstance.
        selectedRoom = (RoomInfo) getArguments().getParcelable("ARG_ROOM_INFO");
        // Posted so the spinner is set once the layout has run; the reload itself starts in
        // onResume.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Updates tab icons and the detail panel for the chosen tab; a tab tagged -1 opens the setup
     * walkthrough instead.
     */
    private void showTab(TabLayout.Tab tab) {
        if (!tab.getTag().equals(-1)) {
            // Every tab is reset to the normal icon first, so only the selected one shows the
            // pressed icon afterwards.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                View view = tabLayout.getTabAt(i).getCustomView();
                RoomInfo room = rooms.get(i);
                ImageView tabImage = (ImageView) view.findViewById(R.id.img_tab);
                if (room.type == 4) {
                    tabImage.setImageResource(R.drawable.btn_main_list_cam_normal);
                } else {
                    tabImage.setImageResource(R.drawable.btn_main_list_mesh_normal);
                }
            }
            // selectedPosition comes from the layout while the room below comes from
            // tab.getPosition(); both name the same tab when called from the selection callbacks.
            selectedPosition = tabLayout.getSelectedTabPosition();
            ImageView view = (ImageView) tabLayout.getTabAt(selectedPosition).getCustomView().findViewById(R.id.img_tab);
            RoomInfo room = rooms.get(tab.getPosition());
            if (room.type == 4) {
                view.setImageResource(R.drawable.btn_main_list_cam_pressed);
            } else {
                view.setImageResource(R.drawable.btn_main_list_mesh_pressed);
            }
            titleEdit.setText(room.name);
            titleEdit.setEnabled(false);
            if (room.type == 4) {
                routerImage.setImageResource(R.drawable.icn_device_camera_enviewer);
            } else {
                routerImage.setImageResource(R.drawable.icn_device_emr3000);
            }
            if (room.isMaster) {
                masterIcon.setVisibility(View.VISIBLE);
                routerImage.setImageResource(R.drawable.icn_device_emr3000_enfile);
                mapButton.setVisibility(View.INVISIBLE);
            } else {
                masterIcon.setVisibility(View.INVISIBLE);
            }
            connLayout.setVisibility(View.VISIBLE);
            // A room without a node is offline: placeholders replace every value, renaming is
            // disabled and the master icon is hidden even for a master room.
            if (room.node == null) {
                ipText.setText("--");
                macText.setText("--");
                titleEdit.setEnabled(false);
                editImageButton.setEnabled(false);
                signalStrengthText.setText("0%");
                signalProgress.setProgress(0);
                outputPowerText.setText(getResources().getString(R.string.device_offline));
                outputPowerSeekBar.setProgress(0);
                devicesSizeText.setText("0");
                firmwareText.setText("--");
                masterIcon.setVisibility(View.INVISIBLE);
                mapButton.setVisibility(View.INVISIBLE);
            } else {
                ipText.setText(room.node.ip);
                macText.setText(room.mac.toUpperCase());
                titleEdit.setEnabled(false);
                editImageButton.setEnabled(true);
                // signalPercent maps the node's x value to 0 to 100, for example 57 gives 72.
                signalStrengthText.setText(signalPercent(room.node.x) + "%");
                signalProgress.setProgress(signalPercent(room.node.x));
                powerPercent(room.node.level);
                if (room.isMaster) {
                    connLayout.setVisibility(View.GONE);
                    mapButton.setVisibility(View.INVISIBLE);
                }
                // Output power is shown as a fixed 100 percent, with the bar at progress 4.
                outputPowerText.setText("100%");
                outputPowerSeekBar.setProgress(4);
                devicesSizeText.setText(String.valueOf(room.node.z));
                firmwareText.setText(room.node.label);
            }
            roomInfoLayout.setVisibility(View.VISIBLE);
            routerImage.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.VISIBLE);
            changeNameLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            // pendingCount is set to 1 before each walkthrough start in this class.
            AppState.pendingCount = 1;
            startActivity(new Intent(getActivity(), Activity_Walkthrough_easysetup_1to3.class));
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showTab(tab);
    }

    /**
     * Reselection also redraws the panel; this is the path taken when buildTabs selects a tab that
     * addTab had already selected.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        showTab(tab);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_edit:
                {
                    titleEdit.setEnabled(true);
                    titleEdit.requestFocus();
                    EditText text = titleEdit;
                    // The caret goes to the end of the current name before the soft keyboard is
                    // requested for the field.
                    text.setSelection(text.getText().length());
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(titleEdit, InputMethodManager.SHOW_IMPLICIT);
                    break;
                }
            case R.id.btn_map:
                {
                    // The trace route screen is added on top of flContent rather than replacing
                    // this fragment, and goes on the back stack so Back returns here; the options
                    // menu is hidden while it shows.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out);
                    ArrayList<RoomInfo> list = rooms;
                    transaction.add(R.id.flContent, TraceRouteFragment.newInstance(list, list.get(selectedPosition)))
                            .addToBackStack("DevicesFragment").commit();
                    setHasOptionsMenu(false);
                    break;
                }
            case R.id.btn_save:
                {
                    // Only a name NetworkHelper finds non-blank is saved, trimmed; otherwise a
                    // dialog with a no-op OK button reports it as invalid.
                    if (NetworkHelper.isNotBlank(titleEdit.getText().toString())) {
                        saveLocation(titleEdit.getText().toString().trim());
                        break;
                    }
                    new AlertDialog.Builder(homeActivity).setTitle(getResources().getString(R.string.wizard_dialog_title))
                            .setMessage(getResources().getString(R.string.wizard_dialog_location_invalid))
                            .setPositiveButton(getResources().getString(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    }).show();
                    break;
                }
            case R.id.btn_setting:
                // With a compatible version and a room whose type is not 4, the settings screen
                // gets the whole room list and the selected room; otherwise the single-room
                // settings screen is used.
                if (NetworkHelper.isCurrentVersionCompatible(NetworkHelper.sdkVersion) && rooms.get(selectedPosition).type != 4) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out);
                    ArrayList<RoomInfo> list = rooms;
                    transaction.add(R.id.flContent, DevicesSettingsFragment.newInstance(list, list.get(selectedPosition)))
                            .addToBackStack("DevicesFragment").commit();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out)
                            .add(R.id.flContent, DeviceSettingsFragment.newInstance(rooms.get(selectedPosition)))
                            .addToBackStack("DevicesFragment").commit();
                }
                setHasOptionsMenu(false);
                break;
            case R.id.device_icon:
                // Offline rooms (signal level 0) ignore the tap. A type 4 room and a master room
                // each open their own external app, and a room that is both runs both blocks.
                if (rooms.get(selectedPosition).signalLevel != 0) {
                    if (rooms.get(selectedPosition).type == 4) {
                        String[] credentials = NetworkHelper.loadLoginInfo(homeActivity);
                        String user = credentials[4];
                        String password = credentials[1];
                        Intent launchIntent = homeActivity.getPackageManager()
                                .getLaunchIntentForPackage("com.Melberel.ipcameraviewer");
                        if (launchIntent != null) {
                            boolean supported = false;
                            // The other package's preferences are read through a context created
                            // for it; if the package is not found, supported stays false and the
                            // store dialog is shown.
                            try {
                                supported = homeActivity.createPackageContext("com.Melberel.ipcameraviewer", 0)
                                        .getSharedPreferences("EnMesh", 1)
                                        .getBoolean("support_EnMesh", false);
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("Not data shared", e.toString());
                            }
                            // The room's node name, ip and dns are passed along with entries 4 and
                            // 1 of the stored login array as user and password.
                            if (supported) {
                                launchIntent.putExtra("EventMesh", true);
                                launchIntent.putExtra("etName", rooms.get(selectedPosition).node.name);
                                launchIntent.putExtra("strIP", rooms.get(selectedPosition).node.ip);
                                launchIntent.putExtra("strUser", user);
                                launchIntent.putExtra("strPassword", password);
                                launchIntent.putExtra("strUID", rooms.get(selectedPosition).node.dns);
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(launchIntent);
                            } else {
                                showEnViewerDialog(getResources().getString(R.string.enviewer_redirect_title),
                                        getResources().getString(R.string.enviewer_redirect_message));
                            }
                        } else {
                            showEnViewerDialog(getResources().getString(R.string.enviewer_redirect_title),
                                    getResources().getString(R.string.enviewer_redirect_message));
                        }
                    }
                    if (rooms.get(selectedPosition).isMaster) {
                        String[] credentials = NetworkHelper.loadLoginInfo(homeActivity);
                        String user = credentials[4];
                        String password = credentials[1];
                        Intent launchIntent = homeActivity.getPackageManager()
                                .getLaunchIntentForPackage("com.lorsara.cloud");
                        // Same extras as above plus isLocal, with CLEAR_TOP added; without a
                        // launch intent a store dialog is shown instead.
                        if (launchIntent != null) {
                            launchIntent.putExtra("EventMesh", true);
                            launchIntent.putExtra("etName", rooms.get(selectedPosition).node.name);
                            launchIntent.putExtra("strIP", rooms.get(selectedPosition).node.ip);
                            launchIntent.putExtra("strUser", user);
                            launchIntent.putExtra("strPassword", password);
                            launchIntent.putExtra("strUID", rooms.get(selectedPosition).node.dns);
                            launchIntent.putExtra("isLocal", NetworkHelper.localLogin);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(launchIntent);
                            break;
                        }
                        showEnFileDialog(getResources().getString(R.string.enviewer_redirect_title),
                                getResources().getString(R.string.enfile_redirect_message));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Clears the panel and the tabs, then starts the load chain with code 102, which
     * onNodesUpdated continues. Called on resume, on pull-to-refresh and after a successful
     * location save.
     */
    public void refresh() {
        if (!swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(true);
        }
        roomInfoLayout.setVisibility(View.INVISIBLE);
        bottomLayout.setVisibility(View.INVISIBLE);
        titleEdit.setText("");
        titleEdit.setEnabled(false);
        routerImage.setVisibility(View.INVISIBLE);
        changeNameLayout.setVisibility(View.INVISIBLE);
        functionLayout.setVisibility(View.INVISIBLE);
        masterIcon.setVisibility(View.INVISIBLE);
        // Removing all tabs keeps tab positions aligned with the rooms buildRooms is about to
        // rebuild.
        tabLayout.removeAllTabs();
        // Clearing the guard here lets the options menu send a wifi info request again even if an
        // earlier one never replied.
        loading = false;
        homeActivity.setLoading(true, false);
        if (!MeshHttpConnector.UpdateMeshNodesInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, handler, 102)) {
            if (debug) {
                Log.d("DevicesFragment", "Login fail");
            }
            startActivity(new Intent(getActivity(), Activity_Login.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Uses the selected tab's room and does nothing if it has no node. If the request cannot start, the
     * indicator is removed here; otherwise onLocationSaved removes it.
     */
    public void saveLocation(String location) {
        RoomInfo room = rooms.get(tabLayout.getSelectedTabPosition());
        if (room.node == null) {
            return;
        }
        homeActivity.setBusy(true);
        // The node's gateway value is sent with the new name; the reply arrives as code 104 in
        // onLocationSaved.
        if (!MeshHttpConnector.SetMeshWifiLocation(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, room.node.gateway, location, handler, 104)) {
            homeActivity.setBusy(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_rooms_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a compatible tool version the setup walkthrough starts at once and logged-in state
        // is cleared; otherwise the wifi info is fetched first and onWifiInfoReceived starts the
        // walkthrough.
        if (item.getItemId() == R.id.action_setting) {
            if (NetworkHelper.isCurrentVersionCompatible(NetworkHelper.toolVersion)) {
                AppState.setLoggedIn(false);
                AppState.pendingCount = 1;
                startActivity(new Intent(getActivity(), Activity_Walkthrough_easysetup_1to3.class));
                setHasOptionsMenu(false);
            } else {
                // A request is already pending, so the tap is consumed without sending another.
                if (loading) {
                    return true;
                }
                loading = true;
                homeActivity.setBusy(true);
                if (!MeshHttpConnector.GetWifiInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                        AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, handler, 103)) {
                    if (debug) {
                        Log.d("DevicesFragment", "Login fail");
                    }
                    homeActivity.setBusy(false);
                    loading = false;
                    startActivity(new Intent(getActivity(), Activity_Login.class));
                    ActivityCompat.finishAfterTransition(getActivity());
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScrolled(AlignTabLayout layout, int x, int y, int oldX, int oldY) {
        // show the scroll arrows only when more tabs lie in that direction
        if (x <= 15) {
            arrowLeft.setVisibility(View.GONE);
        } else {
            arrowLeft.setVisibility(View.VISIBLE);
        }
        // The largest scroll offset is content width minus visible width; with 1000 and 400 the
        // right arrow hides once x reaches 585, the same 15-pixel margin as the left edge.
        if (x >= layout.getChildAt(0).getMeasuredWidth() - layout.getMeasuredWidth() - 15) {
            arrowRight.setVisibility(View.GONE);
        } else {
            arrowRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offers the store page of the package that type 4 rooms launch; Cancel only dismisses the
     * dialog.
     */
    private void showEnViewerDialog(String title, String message) {
        new AlertDialog.Builder(homeActivity).setTitle(title).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.Melberel.ipcameraviewer"));
                startActivity(intent);
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).show();
    }

    /**
     * Same dialog for the package that master rooms launch.
     */
    private void showEnFileDialog(String title, String message) {
        new AlertDialog.Builder(homeActivity).setTitle(title).setMessage(message)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.lorsara.cloud"));
                startActivity(intent);
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).show();
    }

    // 2 for a good link, 1 for a weak one
    private int signalLevel(int rssi) {
        // Any rssi above 26 gives level 2: 30 yields -66 and level 2, 20 yields -76 and level 1.
        // Level 0 is never returned here; only offline rooms get it.
        if (rssi - 96 > -70) {
            return 2;
        }
        return 1;
    }

    /**
     * Scales by 120/95 and caps at 100: 57 gives 72, while 80 gives 101 and is capped to 100.
     * Negative input gives a negative result.
     */
    private int signalPercent(int rssi) {
        float percent = rssi / 95.0F * 120.0F;
        return (int) (percent >= 100.0F ? 100.0F : percent);
    }

    private int powerPercent(int power) {
        return (int) (power > 255 ? 0.0F : 100.0F * (power / 255.0F));
    }

    /**
     * Nothing to undo here, since showTab resets every tab icon itself.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}
}
