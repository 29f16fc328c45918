/*
 * Drives the mesh home screen: it shows the latest internet speed test, the internet link state
 * and the list of mesh nodes. Requests go out through MeshHttpConnector, and the replies come back
 * to the static updateHandler tagged with a message code; the handler forwards each reply to the
 * current instance. On the first launch the replies run as a chain: speed result (101), then
 * connection history (102), then node details (103), then internet status (105), then
 * updateMeshUI, which merges the two node lists and re-enables the controls. A speed test in
 * progress is followed by a timer that re-fetches the result until it finishes or about a dozen
 * attempts have come back. The static instance, the static initialLoad flag and AppState carry
 * state between these steps.
 */
package com.MelbeRel.EnMesh;

import app.common.LoginProfileStore;
import app.common.NetworkHelper;
import app.common.AppState;
import app.common.AppConfig;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MelbeRel.EnMesh.adapter.NodeMapAdapter;
import com.MelbeRel.EnMesh.gatt.DeviceInfo;
import com.MelbeRel.EnMesh.gatt.RoomInfo;
import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 顯示目前連線狀態
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{

    private static final boolean debug = AppConfig.isDebug;
    /**
     * Static, so it outlives a single fragment. It stays true until node details first arrive, and
     * while true each speed result reloads the connection history instead of only checking
     * internet status.
     */
    public static boolean initialLoad = true;
    /**
     * Set in onCreate and cleared in onDestroy. The static handlers reach the live fragment only
     * through this field and drop replies while it is null.
     */
    private static HomeFragment instance;
    private HomeActivity activity;
    private LinearLayout wifiLayout, deviceLayout, clientLayout, diagnosisLayout, networkLayout,speedButtonLayout;
    private RelativeLayout topoLayout,speedLoadingLayout,speedNormalLayout,mainLayout;
    private TextView refreshTimeText,uploadText,downloadText,uploadUnitText,downloadUnitText,deviceCountText,masterNameText;
    /**
     * Shared by every instance, since it is static and is handed to MeshHttpConnector as the reply
     * target. A no-argument Handler binds to the looper of the thread that initializes the class,
     * so replies are handled there.
     */
    private static Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (instance != null){
                instance.handleUpdate(msg.what, msg.obj);
            }
            super.handleMessage(msg);
        }
    };


    private SwipeRefreshLayout swipeLayout;
    /**
     * Reply codes carried in msg.what. History, node details and connect result use the literals
     * 102, 103 and 104 in handleUpdate and clearMessages.
     */
    private final int speedTestMessage = 100;
    private final int speedResultMessage = 101;

    private final int internetStatusMessage = 105;
    private MeshHttpConnector connector = null;

    /**
     * Used by handleSpeedResult to redraw the speed panel. The redraw is skipped if the fragment
     * has been unregistered by the time the message is handled.
     */
    Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (instance != null){
                refreshSpeedUI();
            }
        }
    };
    /**
     * Receives the what=1 ticks that SpeedPollTask posts from the timer thread, so
     * fetchSpeedResult starts on this handler's looper rather than on the Timer thread.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    fetchSpeedResult();
                    break;
            }
        }
    };
    /**
     * Same bridge as resultHandler, but for HistoryPollTask ticks, which call loadNodeInfo.
     */
    private Handler nodesHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadNodeInfo();
                    break;
            }
        }
    };

    public String statusText = "";
    /**
     * True while the speed polling timer is scheduled. fetchSpeedResult reads it to avoid
     * resetting retryCount and restarting the loading animation on every tick.
     */
    private boolean speedTestRunning = false;
    private boolean historyPolling = false;
    /**
     * Timer for speed-result polling; historyTimer below is the separate timer for node-detail
     * polling.
     */
    private Timer timer = null;
    private Timer historyTimer = null;
    private ImageView deviceLineImage;
    private ProgressBar progressBar;

    private TextView serverText,sponsorText,clientText;
    private ImageView sponsorInfoIcon;
    private ConstraintLayout serverLayout;
    /**
     * Filled from the history reply (102), while nodeDetails below is filled from the node-details
     * reply (103). mergeNodeLists needs both to be non-empty.
     */
    private ArrayList<MeshHttpConnector.HistoryInfo> nodeInfos = new ArrayList<>();
    private ArrayList<MeshHttpConnector.MeshDeviceEntry> nodeDetails = new ArrayList<>();
    private NestedScrollView scrollView;
    /**
     * Set by a tap on the topology area and consumed once by mergeNodeLists, which then scrolls to
     * that area after the list is rebuilt.
     */
    private boolean pendingScroll = false;
    private RecyclerView nodeMapsRecycler;
    private NodeMapAdapter nodeAdapter;
    /**
     * Kept in the same order as the adapter rows, because the item click listener indexes it by
     * adapter position.
     */
    ArrayList<RoomInfo> nodeItems = new ArrayList<>();
    /**
     * Counts speed results while polling. setSpeedPolling resets it to 0, so the 13th "still
     * running" reply (retryCount 13 > 12) ends polling. With the first tick at 25 s and one every
     * 3 s, that is about 25 + 12 × 3 = 61 s after polling began.
     */
    private int retryCount = 0;
    private NodeDetailsListener listener;
    /**
     * Null until a pick in the sponsor list returns PARAM_URL; runSpeedTest passes it as is, so
     * the first test may run with null.
     */
    private String speedTestUrl = null;

    /**
     * Drops queued replies with codes 100 to 104 from the shared handler so a failed chain does
     * not keep running. Queued internet-status replies (105) are not removed.
     */
    private void clearMessages() {
        if (debug) FileLogger.debug("HomeFragment","clear all messages");

        updateHandler.removeMessages(speedTestMessage);
        updateHandler.removeMessages(speedResultMessage);
        updateHandler.removeMessages(102);
        updateHandler.removeMessages(103);
        updateHandler.removeMessages(104);
    }

    /**
     * Fragments must keep a public no-argument constructor, because the framework uses it to
     * recreate them.
     */
    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {
        // Takes no arguments; all state comes from AppState and the server replies.
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }


    /**
     * Each case checks the payload type and passes null when it does not match. The handlers
     * therefore treat a wrong-typed payload the same as a failed request.
     */
    private void handleUpdate(int type,Object data){
        if (debug) Log.d("HomeFragment","handle update message: " + type);
        switch (type){
            case speedTestMessage:
                if (data != null && data instanceof String) {
                    handleStatus((String) data);
                } else {
                    handleStatus(null);
                }
                break;
            case speedResultMessage:
                if (data != null && data instanceof MeshHttpConnector.SpeedTestResult) {
                    handleSpeedResult((MeshHttpConnector.SpeedTestResult) data);
                } else {
                    handleSpeedResult((MeshHttpConnector.SpeedTestResult) null);
                }
                break;
            case 102:
                if (data != null && data instanceof MeshHttpConnector.HistoryInfo[]) {
                    handleNodesInfo((MeshHttpConnector.HistoryInfo[]) data);
                } else {
                    handleNodesInfo((MeshHttpConnector.HistoryInfo[]) null);
                }
                break;
            case 103:
                if (data != null && data instanceof MeshHttpConnector.MeshDeviceEntry[]) {
                    handleNodeDetails((MeshHttpConnector.MeshDeviceEntry[]) data);
                } else {
                    handleNodeDetails((MeshHttpConnector.MeshDeviceEntry[]) null);
                }
                break;


                case 104:
                    if (data != null && data instanceof Boolean) {
                        handleConnectResult((Boolean) data);
                    } else {
                        handleConnectResult((Boolean) null);
                    }
                    break;
            case internetStatusMessage:
                if (data != null && data instanceof Boolean) {
                    updateDeviceLine((Boolean) data);
                } else {
                    updateDeviceLine(null);
                }
                break;
            default:
                FileLogger.warn("HomeFragment","unknown update message: " + type + "!");
                break;
        }
    }
    /**
     * On success it waits 500 ms and then requests the connection history (reply 102). Both false
     * and null show the network error dialog.
     */
    private void handleConnectResult(Boolean status) {
        if(status != null && status){
            //success
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!connector.MeshConnectedHistory(AppState.getLoginInfo().serverUrl,AppConfig.controlPort, updateHandler,102) ) {
                        if (debug) Log.d("HomeFragment","Login fail");
                    }
                }
            },500);
        }else{
            //fail
            NetworkHelper.showNetworkErrorDialog(activity);
        }
    }

    /**
     * Handles the reply to runSpeedTest. "OK" and "ERROR_PROCESS_IS_RUNNING" both start result
     * polling. "ERROR_NO_INTERNET" stores a placeholder result and redraws. Null or any other
     * status sends the user to the login screen and closes this activity.
     */
    private void handleStatus(String status) {
        if (status == null) {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            // We no longer need the activity on the stack as we are moving to the login screen
            ActivityCompat.finishAfterTransition(getActivity());
        } else if (status.equals("OK") || status.equals("ERROR_PROCESS_IS_RUNNING")) {
            setSpeedPolling(true);
        } else if ( status.equals("ERROR_NO_INTERNET")){
            setLoading(false);

            // Stores a placeholder result carrying the no-internet marker, so refreshSpeedUI has a
            // state to draw when no measurement exists.
            AppState.setConnectParams(new MeshHttpConnector.SpeedTestResult(
                    "ERROR_NO_INTERNET",
                    "",
                    "",
                    "",
                    "",
                    "ERROR_NO_INTERNET",
                    "",
                    "",
                    false
            ));
            refreshSpeedUI();

        } else {

            startActivity(new Intent(getActivity(), Activity_Login.class));
            // We no longer need the activity on the stack as we are moving to the login screen
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Handles the reply to fetchSpeedResult; retryCount goes up before any branch. The "running"
     * marker is read from region and success from profileName. Apart from the null case, every
     * branch then either reloads the history (first load) or checks internet status, so the node
     * and status chain continues whatever the speed outcome.
     */
    private void handleSpeedResult(MeshHttpConnector.SpeedTestResult result){
        retryCount ++;

        if(result == null) {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            // We no longer need the activity on the stack as we are moving to the login screen
            ActivityCompat.finishAfterTransition(getActivity());
            return;
        } else if (result.region.equals("ERROR_PROCESS_IS_RUNNING")){
            // The first "running" reply starts polling, which resets retryCount to 0. Later
            // replies only count toward the limit of 12.
            if (!speedTestRunning){
                setSpeedPolling(true);
            }else {
                if (retryCount > 12){
                    if (speedTestRunning) {
                        if (debug) FileLogger.info("running?","close");
                        speedTestRunning = false;
                        // setLoading(false) also cancels the polling timer through
                        // setSpeedPolling(false).
                        setLoading(false);
                    }

                    AppState.setConnectParams(new MeshHttpConnector.SpeedTestResult(
                            "ERROR_PROCESS_IS_RUNNING",
                            "",
                            "",
                            "",
                            "",
                            "ERROR_PROCESS_IS_RUNNING",
                            "",
                            "",
                            false
                    ));
                }
            }
            if(initialLoad){
                loadMeshHistory();
            }else{
                checkStatus();
            }
        } else if (result.region.equals("ERROR_NO_INTERNET")){
            if (speedTestRunning){
                // setSpeedPolling(false) stops the timer and clears speedTestRunning.
                setSpeedPolling(false);
            }
            if (speedTestRunning) {
                if (debug) FileLogger.info("running?","close");
                speedTestRunning = false;
            }
            setLoading(false);

            AppState.setConnectParams(new MeshHttpConnector.SpeedTestResult(
                        "ERROR_NO_INTERNET",
                        "",
                        "",
                        "",
                        "",
                        "ERROR_NO_INTERNET",
                        "",
                        "",
                        false
                    ));
            if(initialLoad){
                loadMeshHistory();
            }else{
                checkStatus();
            }
            // The redraw is sent through refreshHandler so it does not run if the fragment has
            // been unregistered by then.
            Message msg = new Message();
            msg.what = 1;
            refreshHandler.sendMessage(msg);

        } else if (result.profileName.equals("OK") ){
            // Only here is the real result stored; the other branches store placeholders.
            AppState.setConnectParams(result);
            sponsorText.setText(result.sponsor);
            if (speedTestRunning) {
                if (debug) FileLogger.info("running?","close");
                speedTestRunning = false;
                setLoading(false);

            }
            if(initialLoad){
                loadMeshHistory();
            }else{
                checkStatus();
            }
            Message msg = new Message();
            msg.what = 1;
            refreshHandler.sendMessage(msg);
        }else {
            if (speedTestRunning){
                setSpeedPolling(false);
            }
            if (speedTestRunning) {

                if (debug) FileLogger.info("running?","close");
                speedTestRunning = false;
            }
            setLoading(false);
            AppState.setConnectParams(new MeshHttpConnector.SpeedTestResult(
                    "ELSE",
                    "",
                    "",
                    "",
                    "",
                    "ERROR_NO_INTERNET",
                    "",
                    "",
                    false
                    ));
            if(initialLoad){
                loadMeshHistory();
            }else{
                checkStatus();
            }
        }

        // Uses serverEnabled from the received result even when a placeholder was stored above.
        updateServerState(result.serverEnabled);

    }
    /**
     * When disabled, the server row is drawn at half opacity in another color and stops accepting
     * clicks, which blocks opening the sponsor list.
     */
    private void updateServerState(boolean enabled){
        float alpha = 1.0f;
        int colorId = ContextCompat.getColor(getContext(), R.color.basic_blue);
        if (!enabled) {
            alpha = 0.5f;
            colorId = ContextCompat.getColor(getContext(), R.color.wizard_line_next);
        }
        serverText.setAlpha(alpha);
        sponsorText.setAlpha(alpha);
        sponsorText.setTextColor(colorId);
        sponsorInfoIcon.setAlpha(alpha);
        serverLayout.setEnabled(enabled);
    }
    /**
     * Handles the history reply (102). A null or empty array, or a first host of "ERROR", shows
     * the error dialog and clears the queued replies. A first host of "size=0" stops silently.
     * Otherwise the rows are kept, AppState.nodeCount is set and node details (103) are requested.
     */
    private void handleNodesInfo(MeshHttpConnector.HistoryInfo[] result) {
        if (result == null ||result.length ==0){

            //error handle
            NetworkHelper.showNetworkErrorDialog(activity);

            clearMessages();

        } else {

            // Cleared before the marker checks, so an error or "size=0" reply leaves the history
            // list empty.
            nodeInfos.clear();

            if(result[0].host.equals("ERROR")){
                if (debug) Log.e("ERROR","ERROR");
                NetworkHelper.showNetworkErrorDialog(activity);

                clearMessages();

            }else if( result[0].host.equals("size=0")){
                if (debug) Log.e("size=0","size=0");
            }else{


                for(int i = 0 ;i < result.length ;i++){
                    nodeInfos.add(result[i]);
                }

                // Includes the master node; updateMeshUI shows this count minus one.
                AppState.nodeCount = nodeInfos.size();
                if (debug) Log.e("history next","getNodesInfo");
                loadNodeInfo();

            }

        }
    }

    /**
     * Handles the node-details reply (103). The host listener gets the raw array first, even when
     * it is null. An error or empty id in the first entry ends the first load and history polling.
     * Otherwise the entries are kept and the internet status check (105) follows.
     */
    private void handleNodeDetails(MeshHttpConnector.MeshDeviceEntry[] result) {
        listener.onNodeDetails(result);

        if (result == null){

            //error handle
            NetworkHelper.showNetworkErrorDialog(activity);

            clearMessages();

        } else {
            nodeDetails.clear();


            // The "error" match is case-insensitive, so "ERROR" and "Error" both count.
            if(result[0].id.toLowerCase().contains("error") || result[0].id.isEmpty()){

                initialLoad = false;
                setHistoryPolling(false);
                NetworkHelper.showNetworkErrorDialog(activity);
                clearMessages();

            }else{
                for (int i = 0; i < result.length; i++) {
                    nodeDetails.add(result[i]);
                    // If more than one entry has type "server", the last one's IP is the one kept.
                    if(result[i].type.equals("server")){
                        AppState.serverAddress = result[i].ip;
                    }

                }
                // From here on, later speed results go straight to checkStatus instead of
                // reloading the history.
                initialLoad = false;

                checkStatus();

            }

        }
    }

    /**
     * Handles the internet-status reply (105). Null closes the activity. Otherwise the image shows
     * online or offline, then updateMeshUI merges the node lists and re-enables the controls, so
     * this is the last step of the load chain.
     */
    private void updateDeviceLine(Boolean status) {
        if (status == null) {
            activity.finish();
        } else {
            if (!status) {
                deviceLineImage.setImageResource(R.drawable.img_main_typology_offline_2);
            } else {
                deviceLineImage.setImageResource(R.drawable.img_main_typology);
            }
            updateMeshUI();
            deviceLineReady = true;

            // With openWifiOnStart set, the Wi-Fi settings screen opens by itself 1 s after the
            // first status arrives.
            if(AppConfig.openWifiOnStart){
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        HomeFragment.this.wifiLayout.performClick();
                    }
                }, 1000);
            }
            // The delayed login launch happens only when NetworkHelper.isReady() and the debug
            // flag are both true.
            if(NetworkHelper.isReady()){
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        if(debug){
                            startActivity(new Intent(getActivity(), Activity_Login.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    }
                }, 1000);
            }
        }

    }

    /**
     * The timers are stopped and their queued ticks removed first. The static instance and the
     * shared replies are cleared only if this fragment is still the registered one, so a newer
     * instance keeps its pending replies.
     */
    @Override
    public void onDestroy() {
        setSpeedPolling(false);
        setHistoryPolling(false);
        resultHandler.removeMessages(1);
        nodesHandler.removeMessages(1);
        if (instance == this){
            instance = null;
            clearMessages();
        }
        super.onDestroy();
        if (debug) FileLogger.info("HomeFragment", "destroying done.");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (debug) FileLogger.info("HomeFragment", "stop done.");
    }

    /**
     * The host must be a HomeActivity or the cast throws. Registering here makes this fragment the
     * target of every later static-handler reply, replacing any earlier instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (HomeActivity) getActivity();
        instance = this;

    }

    /**
     * On HomeActivity's first launch the screen is dimmed and its controls disabled until
     * updateMeshUI re-enables them. The flag is cleared so the load chain starts once, and only
     * when saved login info has a server URL. On later resumes the stored speed result is redrawn
     * and the internet status is checked again, which again ends in updateMeshUI.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.app_name);
        setHasOptionsMenu(true);
        activity.setBusy(false);
        if(HomeActivity.firstLaunch){
            activity.setBusy(true);
            mainLayout.setEnabled(false);
            mainLayout.setAlpha(0.5f);
            mainLayout.setEnabled(false);
            wifiLayout.setEnabled(false);
            deviceLayout.setEnabled(false);

            clientLayout.setEnabled(false);

            speedButtonLayout.setEnabled(false);

            topoLayout.setEnabled(false);

            HomeActivity.firstLaunch = false;

            if(AppState.getLoginInfo() != null){
                if(AppState.getLoginInfo().serverUrl != null){
                    fetchSpeedResult();
                }
            }

        }else{
            refreshSpeedUI();
            checkStatus();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
    }

    /**
     * Binds the views, the node adapter and the click listeners. Pull-to-refresh stays disabled
     * and onRefresh does nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);

        wifiLayout = (LinearLayout) view.findViewById(R.id.main_wifi);
        deviceLayout = (LinearLayout) view.findViewById(R.id.main_device);
        clientLayout = (LinearLayout) view.findViewById(R.id.main_client);
        diagnosisLayout = (LinearLayout) view.findViewById(R.id.main_diagnosis);
        networkLayout = (LinearLayout) view.findViewById(R.id.layout_network);
        topoLayout = (RelativeLayout) view.findViewById(R.id.layout_topo);
        speedButtonLayout = (LinearLayout) view.findViewById(R.id.btn_layout_speed);
        speedLoadingLayout = (RelativeLayout) view.findViewById(R.id.layout_speed_loading);
        speedNormalLayout = (RelativeLayout) view.findViewById(R.id.layout_speed_normal);

        deviceLineImage = (ImageView) view.findViewById(R.id.img_deviceline);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        loadingGif = (ImageView)view.findViewById(R.id.loading_gif);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView_home);
        nodeMapsRecycler = (RecyclerView)view.findViewById(R.id.recyclerView_node_maps);
        nodeAdapter = new NodeMapAdapter(getActivity(), null);
        // Create LayoutManager for recyclerView
        nodeMapsRecycler.setNestedScrollingEnabled(false);
        nodeMapsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Inject the Adapter into recyclerView
        nodeMapsRecycler.setAdapter(nodeAdapter);
        nodeMapsRecycler.setHasFixedSize(true);

        // Set ClickEvent for AdapterView
        nodeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.flContent, DeviceRangeFragment.newInstance(nodeItems.get(position))).commit();
            }
        });

        wifiLayout.setOnClickListener(this);
        deviceLayout.setOnClickListener(this);


        clientLayout.setOnClickListener(this);

        diagnosisLayout.setOnClickListener(this);
        speedButtonLayout.setOnClickListener(this);

        topoLayout.setOnClickListener(this);
        refreshTimeText = (TextView)view.findViewById(R.id.text_refreshtime);
        downloadText = (TextView)view.findViewById(R.id.text_download);
        uploadText = (TextView)view.findViewById(R.id.text_upload);
        downloadUnitText = (TextView)view.findViewById(R.id.text_downloadunit);
        uploadUnitText = (TextView)view.findViewById(R.id.text_uploadunit);
        deviceCountText = (TextView)view.findViewById(R.id.textview_device_count);
        masterNameText = (TextView)view.findViewById(R.id.text_nodeMap_master_name);


        serverLayout = (ConstraintLayout)view.findViewById(R.id.cl_server);
        serverText = (TextView) view.findViewById(R.id.server);
        sponsorText = (TextView) view.findViewById(R.id.tv_sponsor);
        sponsorInfoIcon = (ImageView) view.findViewById(R.id.iv_sponsor_info);
        serverLayout.setOnClickListener(this);
        clientText = (TextView)view.findViewById(R.id.text_client);
        // With skipChecks set, the client tile is relabeled, and onClick opens the parental
        // control screen for it instead of the client list.
        if (NetworkHelper.skipChecks){
            clientText.setText(getResources().getString(R.string.parental_control_main_title));
        }

        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipelayout);
        swipeLayout.setColorSchemeResources(
                R.color.black_light);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setRefreshing(false);
        swipeLayout.setEnabled(false);

        return view;
    }

    /**
     * Request 10001 comes from the sponsor list opened by the server row. When it asks for a speed
     * test, the stored result is cleared, the chosen URL is kept, and the speed button click runs
     * runSpeedTest with that URL.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10001:
                boolean selected = data != null && data.getBooleanExtra("PARAM_IS_RUN_SPEED_TEST", false);
                if (selected) {
                    AppState.clearConnectParams();
                    speedTestUrl = data.getStringExtra("PARAM_URL");
                    speedButtonLayout.callOnClick();
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Requests the internet status as reply 105. A false return, meaning the request was not sent,
     * goes back to login.
     */
    private void checkInternetStatus(){
        if(!MeshHttpConnector.GetInternetStatus(AppState.getLoginInfo().serverUrl,AppConfig.controlPort,updateHandler,internetStatusMessage)){
            startActivity(new Intent(getActivity(), Activity_Login.class));
            // We no longer need the activity on the stack as we are moving to the login screen
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Shows the loading state and starts a test on the server. The reply arrives as 100 and is
     * handled by handleStatus, which decides whether to poll.
     */
    private void runSpeedTest(String url) {
        setLoading(true);
        if(!MeshHttpConnector.RunMeshInternetSpeedTest(AppState.getLoginInfo().serverUrl,AppConfig.controlPort,AppState.getLoginInfo().userName,AppState.getLoginInfo().secret, url, "",updateHandler,speedTestMessage)) {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            // We no longer need the activity on the stack as we are moving to the login screen
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * retryCount restarts at zero for a fetch outside a running test and when polling starts, and
     * handleSpeedResult increments it once per result.
     */
    private void fetchSpeedResult() {
        // During polling, the loading animation is not restarted and retryCount is not reset on
        // each tick.
        if(!speedTestRunning){
            setLoading(true);
            retryCount = 0;
        }
        // The reply arrives as 101 and is handled by handleSpeedResult.
        if(!MeshHttpConnector.GetMeshInternetSpeedTestResult(AppState.getLoginInfo().serverUrl,AppConfig.controlPort,AppState.getLoginInfo().userName,AppState.getLoginInfo().secret, "",updateHandler,speedResultMessage)) {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            // We no longer need the activity on the stack as we are moving to the login screen
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Clears the shown rows and shows the progress bar before asking for history (102). A false
     * return is only logged, so the progress bar stays visible until a later merge or updateMeshUI
     * hides it.
     */
    private void loadMeshHistory() {
        nodeAdapter.clearNodes();
        progressBar.setVisibility(View.VISIBLE);
        // check history

        if (!connector.MeshConnectedHistory(AppState.getLoginInfo().serverUrl,AppConfig.controlPort, updateHandler,102) ) {
            if (debug) Log.d("HomeFragment","Login fail");
        }

    }

    /**
     * Requests node details as reply 103. It is called after a good history reply and on each
     * history polling tick.
     */
    private void loadNodeInfo() {

        if (!connector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl,AppConfig.controlPort, updateHandler,103) ) {
            if (debug) FileLogger.info("HomeFragment","Login fail");
        }

    }



    private boolean deviceLineReady = false;
    @Override
    public void onRefresh() {
    }

    /**
     * Runs on the Timer's own thread and only posts a tick, so all UI and network work starts from
     * resultHandler.
     */
    private class SpeedPollTask extends TimerTask {

        @Override
        public void run() {
            Message m = new Message();
            m.what = 1;
            resultHandler.sendMessage(m);
        }

    }

    private class HistoryPollTask extends TimerTask {

        @Override
        public void run() {
            Message m = new Message();
            m.what = 1;
            nodesHandler.sendMessage(m);
        }

    }

    /**
     * Turning polling on cancels any earlier timer so only one runs, then resets retryCount. The
     * daemon timer first fires after 25 s and then every 3 s. Cancelling a timer does not remove
     * ticks already posted; onDestroy removes those from resultHandler.
     */
    public void setSpeedPolling(boolean on){
        if (on) {
            speedTestRunning = true;
            if (timer != null) {
                timer.cancel();
            }
            retryCount = 0;
            timer = new Timer(true);
            TimerTask timerTask = new SpeedPollTask();
            timer.schedule(timerTask, 25000, 3000);
            if (debug) FileLogger.info("HomeFragment","timer start");
        } else {
            speedTestRunning = false;
            if (timer != null){
                timer.cancel();
                timer = null;
                if (debug) FileLogger.info("HomeFragment","timer cancel");
            }
        }
    }
    /**
     * First tick after 1 s, then every 3 s. Unlike setSpeedPolling, turning it on does not cancel
     * an existing historyTimer.
     */
    public void setHistoryPolling(boolean on){
        if (on) {
            historyPolling = true;
            historyTimer = new Timer(true);
            TimerTask timerTask = new HistoryPollTask();
            historyTimer.schedule(timerTask, 1000, 3000);
            if (debug) FileLogger.info("HomeFragment","timer start");
        } else {
            historyPolling = false;
            if (historyTimer != null){
                historyTimer.cancel();
                historyTimer = null;
                if (debug) FileLogger.info("HomeFragment","timer cancel");
            }
        }
    }

    // Matches the connection history with the node details by MAC and fills the node list
    private void mergeNodeLists() {
        // If either list is empty it returns early, leaving the previous nodeItems and the
        // progress bar as they were.
        if (nodeInfos.isEmpty() || nodeDetails.isEmpty()) {
            Log.e("HomeFragment", "Got empty history and nodes results");
            return;
        }
        nodeItems.clear();
        for (int i = 0; i < nodeInfos.size(); i++) {
            MeshHttpConnector.HistoryInfo info = nodeInfos.get(i);
            String mac = info.host;
            boolean matched = false;
            for (int j = 0; j < nodeDetails.size(); j++) {
                MeshHttpConnector.MeshDeviceEntry entry = nodeDetails.get(j);
                // Entries with an empty gateway or IP are never matched.
                if (!entry.gateway.equals("") && !entry.ip.equals("")) {
                    // Compares from the fourth character onward, so the first three are ignored.
                    // For example "02:11:22:33:44:55" and "06:11:22:33:44:55" both give
                    // "11:22:33:44:55" and match.
                    String historySuffix = mac.substring(3);
                    String entrySuffix = entry.gateway.substring(3);
                    if (entrySuffix.equals(historySuffix)) {
                        // The matched server entry sets the master names and the firmware version
                        // shown elsewhere and is left out of the list, so the rows hold only
                        // non-server nodes.
                        if (entry.type.equals("server")) {
                            AppState.masterName = info.path;
                            AppState.masterDeviceName = entry.name;
                            NetworkHelper.setCurrentVersion(entry.label);
                        } else {
                            // entry.id must parse as an int, or Integer.parseInt throws
                            // NumberFormatException.
                            nodeItems.add(new RoomInfo(info.path, Integer.parseInt(entry.id),
                                    NetworkHelper.getSignalLevel(entry.note, entry.x), false, entry.type,
                                    entry.note, entry.gateway, entry.label, entry.x, entry,
                                    null, null, null, null, info.path2));
                        }
                        matched = true;
                        break;
                    }
                }
            }
            // History rows with no matching detail still appear, built from history data alone,
            // with "--" and 0 filled in for the missing fields.
            if (!matched) {
                nodeItems.add(new RoomInfo(info.path, info.port,
                        NetworkHelper.getSignalLevel(info.path2, -1), false, null, null, info.host, "--", 0,
                        null, null, null, null, null, info.path2));
            }
        }
        nodeAdapter.setNodes(nodeItems, true);
        progressBar.setVisibility(View.INVISIBLE);
        // The 100 ms delay gives the recycler time to lay out the new rows before scrolling to the
        // topology area.
        if (pendingScroll) {
            pendingScroll = false;
            nodeMapsRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NetworkHelper.scrollToView(scrollView, topoLayout);
                }
            }, 100);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement NodeDetailsListener; otherwise attaching throws at once.
        if (context instanceof NodeDetailsListener) {
            listener = (NodeDetailsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }



    /**
     * Receives the raw node-details array from each reply 103, including null when the request
     * failed.
     */
    public interface NodeDetailsListener {
        void onNodeDetails(MeshHttpConnector.MeshDeviceEntry[] data);
    }


    ImageView loadingGif;
    /**
     * Null until setLoading(true) first takes the animation from loadingGif's background.
     */
    private AnimationDrawable loadingAnimation;
    /**
     * Routes tile taps. The device and client tiles pick their screens by skipChecks. The client
     * and diagnosis screens are created by reflection, and a failed creation leaves the fragment
     * null. The topology tap sets pendingScroll and reloads history, which reaches mergeNodeLists
     * through replies 102, 103 and 105.
     */
    @Override
    public void onClick(View view){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        switch(view.getId()){
            case R.id.main_wifi:
                fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.flContent,NetworkSettingsFragment.newInstance()).commit();
                break;
            case R.id.main_device:
                if (NetworkHelper.skipChecks){
                    fm.beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(R.id.flContent,DeviceRangeFragment.newInstance((RoomInfo) null)).commit();
                }else {
                    fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent,DevicesFragment.newInstance((RoomInfo) null)).commit();
                }

                break;
            case R.id.main_client:

                Fragment fragment = null;
                Class fragmentClass = NetworkHelper.skipChecks?ParentalControlMainFragment.class:ClientsFragment.class;
                try {
                    fragment =  (Fragment) fragmentClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Insert the fragment by replacing any existing fragment
                fm.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.flContent, fragment).commit();
                break;
            case R.id.main_diagnosis:
                // Insert the fragment by replacing any existing fragment
                Fragment fragment2 = null;
                Class fragmentClass2 = DiagnosisFragment.class;
                try {
                    fragment2 =  (Fragment) fragmentClass2.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                fm.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.flContent, fragment2).commit();
                break;
            case R.id.btn_layout_speed:
                runSpeedTest(speedTestUrl);
                break;
            case R.id.cl_server:
                startActivityForResult(new Intent(getContext(), SponsorListActivity.class), 10001);
                break;
            case R.id.layout_topo:
                pendingScroll = true;
                loadMeshHistory();
                break;

        }

    }



    /**
     * A null stored result only disables the server row. The error states show dashes; the
     * "ERROR_NO_INTERNET" state also shows the no-internet text. A successful result shows each
     * "/" in region as "-", with password and ssid as the download and upload values and authMode
     * and encryptionKey as their units.
     */
    public void refreshSpeedUI(){

        final MeshHttpConnector.SpeedTestResult state = AppState.getConnectParams();

        if (state == null) {
            updateServerState(false);
            return;
        }
        updateServerState(state.serverEnabled);
        if (state.profileName.equals("ERROR_NO_INTERNET")){
            refreshTimeText.setText(getResources().getString(R.string.speedtest_nointernet));
            downloadText.setText("--");
            uploadText.setText("--");
            downloadUnitText.setText("--");
            uploadUnitText.setText("--");
            // While menuEnabled is true, it is switched off and the method returns early, skipping
            // setLoading(false) and the normal layout. A second call with the same state goes on
            // to the end.
            if(activity.menuEnabled){
                activity.menuEnabled = false;
                return;
            }
        } else if (state.profileName.equals("ERROR")) {
            refreshTimeText.setText("--");
            downloadText.setText("--");
            uploadText.setText("--");
            downloadUnitText.setText("--");
            uploadUnitText.setText("--");
            if(activity.menuEnabled){
                activity.menuEnabled = false;
                return;
            }
        }else{
            refreshTimeText.setText(getResources().getString(R.string.main_refresh_time) + " " + state.region.replace("/", "-"));
            downloadText.setText(state.password);



            uploadText.setText(state.ssid);
            downloadUnitText.setText(state.authMode);
            uploadUnitText.setText(state.encryptionKey);
            sponsorText.setText(state.sponsor);
        }
        setLoading(false);

        if(loadingGif != null){
            if(loadingAnimation != null){
                if (loadingAnimation.isRunning()) {
                    loadingAnimation.stop();
                }
            }
        }

        speedNormalLayout.setVisibility(RelativeLayout.VISIBLE);

    }

    /**
     * Only sends the internet status request; updateDeviceLine does the rest when reply 105
     * arrives.
     */
    public void checkStatus() {
        checkInternetStatus();
    }

    /**
     * Shows nodeCount minus one, so the master is not counted: a count of 3 shows "2". It then
     * merges the node lists and re-enables the controls disabled in onResume.
     */
    public void updateMeshUI() {

        if(AppConfig.isDebug) Log.e("node count",AppState.nodeCount - 1 +"" );
        deviceCountText.setText(AppState.nodeCount - 1 +"");

        mergeNodeLists();

        String str = AppState.masterName;
        masterNameText.setText(AppState.masterName);


        String device_default_info[] = NetworkHelper.loadLoginInfo(activity);
        // Runs only when field 2 of the saved login info is "1". The profile is rebuilt from
        // fields 1, 4, 5 and 7 and stored by remove-then-add, so one copy is kept with the current
        // master name.
        if(device_default_info[2].equals("1")){
            String ip =device_default_info[1];
            String mac =device_default_info[4];
            String name =device_default_info[5];
            String master = device_default_info[7];
            boolean isMaster = master.equals("1");
            if(NetworkHelper.useMasterDeviceName){
                name = AppState.masterDeviceName;
            }

            DeviceInfo device = new DeviceInfo(
                    name,
                    mac,
                    ip,
                    AppState.masterName,
                    isMaster);
            LoginProfileStore.removeProfile(activity,device);
            LoginProfileStore.addProfile(activity, device);
        }

        activity.setBusy(false);
        mainLayout.setEnabled(true);
        mainLayout.setClickable(true);
        mainLayout.setAlpha(1.0f);
        wifiLayout.setEnabled(true);
        deviceLayout.setEnabled(true);

        clientLayout.setEnabled(true);

        speedButtonLayout.setEnabled(true);

        topoLayout.setEnabled(true);

        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_main_fragment, menu);
    }

    /**
     * The info action replaces the content area with HomeInfoFragment; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement

        if (id == R.id.action_info) {
            FragmentManager fm= getActivity().getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent,HomeInfoFragment.newInstance()).commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turning loading off also stops speed polling, so every caller that ends the loading state
     * cancels the timer. Turning it on does not start polling.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            speedLoadingLayout.setVisibility(RelativeLayout.VISIBLE);
            speedNormalLayout.setVisibility(RelativeLayout.INVISIBLE);
            loadingGif.setVisibility(View.VISIBLE);
            loadingGif.setBackgroundResource(R.drawable.gif_enmesh_loading_blue);
            loadingAnimation = (AnimationDrawable) loadingGif.getBackground();
            loadingAnimation.start();

        }else{
            speedLoadingLayout.setVisibility(RelativeLayout.INVISIBLE);

            if(loadingGif != null){
                if(loadingAnimation != null){
                    if (loadingAnimation.isRunning()) {
                        loadingAnimation.stop();
                    }
                }
            }

            speedNormalLayout.setVisibility(RelativeLayout.VISIBLE);
            setSpeedPolling(false);
        }
    }

}
