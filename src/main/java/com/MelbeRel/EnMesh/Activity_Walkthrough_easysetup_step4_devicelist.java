/*
 * Lists the devices found by the easy-setup search and submits the ones the user checks so they
 * join the mesh. A Timer ticks every 10 seconds on a background thread and posts to pollHandler,
 * which asks MeshHttpConnector for candidates on the main thread. Each connector call is handed
 * uiHandler and a code, and handleUpdate routes what comes back: 101 for candidates, 103 for a
 * finished broadcast and 102 for the add-nodes result. The devices list is shared with the
 * adapter, and the SwipeRefreshLayout's refreshing flag decides whether candidate results are
 * accepted. A successful submit opens the sync screen with the checked devices.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import com.MelbeRel.EnMesh.adapter.EasySetupDeviceListAdapter;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.ClientInfo;
import connect.MeshHttpConnector.DeviceGroup;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own pull-to-refresh listener and as the adapter's item listener, so row taps and
 * checkbox changes arrive in onItemClick and onItemCheckedChanged.
 */
@SuppressWarnings("Duplicates")
public class Activity_Walkthrough_easysetup_step4_devicelist extends LocalizedActivity
        implements SwipeRefreshLayout.OnRefreshListener, EasySetupDeviceListAdapter.OnItemActionListener {

    private static final String LOG_TAG = "Activity_Walkthrough_easysetup_step4_devicelist";
    /**
     * Controls the verbose logging and the debug-only toasts, and decides whether onSubmitResult
     * shows failing device names or the generic message.
     */
    private static final boolean debug = AppConfig.isDebug;
    private Activity_Walkthrough_easysetup_step4_devicelist activity = null;
    private EasySetupDeviceListAdapter adapter;
    private MeshHttpConnector connector = null;
    /**
     * Holds the candidates merged and deduplicated by IP. The same list instance is given to the
     * adapter in onCreate, and every change here is followed by notifyDataSetChanged.
     */
    private ArrayList<ClientInfo> devices = new ArrayList<ClientInfo>();
    Boolean sessionValid = false;
    private Timer timer = null;
    /**
     * Counts poll ticks since the last start or stop. Ticks 1 to 6 request candidates and tick 7
     * ends the search.
     */
    private int pollCount = 0;
    /**
     * Group name from the latest candidate result, compared with each device's model when that
     * device is checked.
     */
    private String meshId="0";
    /**
     * Read from the "new" intent extra. In a new setup the stop button stays hidden, refresh and
     * search restart polling without broadcasting first, and polling ends as soon as any device is
     * found.
     */
    private boolean isNewSetup = false;
    /**
     * Reset to 0 by the next button and raised by each submitDevices call, so a failing submit is
     * sent three times before the error dialog appears.
     */
    public int retryCount=0;

    ImageView radioImage;
    private TextView bottomText;
    TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private ListView deviceList;
    private Button backButton;
    private LinearLayout nextLayout, stopLayout, searchLayout;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stopping the timers before navigating keeps queued poll and broadcast messages from
        // reaching a finishing screen.
        stopTimers();
        goToHome();
    }

    private void stopTimers() {
        // Drops queued candidate (101) and broadcast-ended (103) messages and cancels the poll
        // timer; add-node results (102) stay queued.
        uiHandler.removeMessages(101);
        uiHandler.removeMessages(103);
        this.timer.cancel();
    }

    private void handleUpdate(int msgwhat, Object result) {

        // Each case checks the payload type, so a missing or unexpected object reaches the handler
        // as null rather than failing a cast.
        switch (msgwhat) {

            // candidates received
            case 101:{
                if (result != null && result instanceof MeshHttpConnector.DeviceGroup)
                    updateCandidates((DeviceGroup)result);
                else
                    updateCandidates(null);
                break;
            }

            // broadcast ended
            case 103: {
                if (result != null && result instanceof Integer)
                    onCandidateCount((Integer)result);
                else
                    onCandidateCount(null);
                break;
            }

            // add mesh nodes result
            case 102:{
                // A Boolean is a final verdict on the add request; any other payload is treated as
                // a comma-separated string of device IPs and takes the retry path.
                if (result != null && result instanceof Boolean)
                    onConfirmResult((Boolean)result);
                else
                    onSubmitResult((String)result);
                break;
            }

            default: {
                FileLogger.error(LOG_TAG, "unknown update message: " + msgwhat + "!");
                break;
            }
        }

    }

    private void onCandidateCount(Integer result) {
        // Null or 3 only stops the spinner. Any other count starts a fresh poll through
        // refreshAll, so a broadcast reporting 1 is followed by six candidate requests.
        if (result == null || result == 3)
            setRefreshing(false);
        else
            refreshAll();
    }

    /**
     * Merges a candidate result into devices, keyed by IP. It is ignored unless the list is still
     * refreshing, so replies arriving after a stop or a timeout change nothing.
     */
    private void updateCandidates(MeshHttpConnector.DeviceGroup result) {
        int i, j;

        if(!refreshLayout.isRefreshing())
            return;

        if(result!=null){

            // Kept for the domain check in onDeviceChecked.
            meshId = result.groupName;
            if (debug) Log.e("info", "not = null");

            for (i=0; i<result.devices.size(); i++){

                // Entries with an empty name are never added.
                if(result.devices.get(i).name.equals("")) {
                    // device name is empty, skip
                    if (debug) Log.e("info", "i= "+i+" device name = empty");
                }
                else{
                    // The first entry needs no duplicate check.
                    if(devices.size()==0){
                        if (debug) Log.e("info", "mDeviceList size == 0 add " + result.devices.get(i).mac);
                        devices.add(result.devices.get(i));

                    } else {
                        if (debug) Log.e("info", "mDeviceList size ==" + devices.size());

                        // Each candidate is compared with every existing entry. With two entries
                        // and no IP match, j reaches 1, the last index, and the add makes the size
                        // 3; the next pass compares index 2, the entry just added, which matches
                        // and breaks, so the loop ends.
                        for(j=0; j<devices.size(); j++){
                            if(debug) Log.e("info", "j= "+j +" i= "+i);

                            if(devices.get(j).ip.equals(result.devices.get(i).ip)){
                                if(debug) Log.e("info", "mDeviceList " + j +" "+ devices.get(j).ip + "= " + result.devices.get(i).ip);
                                break;
                            }

                            if((j==devices.size()-1)){
                                if (debug) Log.e("info", "add " + result.devices.get(i).ip);
                                devices.add(result.devices.get(i));
                            }
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            adapter.initChecked(adapter.getCount());

            // In a new setup the first non-empty result ends the search early and shows the next
            // button disabled until a device is checked.
            if(isNewSetup && devices.size()!=0) {
                pollCount = 0;
                timer.cancel();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // show next button, hide search button
                nextLayout.setVisibility(View.VISIBLE);
                nextLayout.setClickable(false);
                nextLayout.setEnabled(false);
                nextLayout.setAlpha((float) 0.5);
                searchLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void onConfirmResult(Boolean result) {
        // The spinner turned on by submitDevices stops whatever the verdict is.
        setRefreshing(false);

        if (result != null && result) {

            // On true, the checked devices go to the sync screen as a serializable extra under
            // "selectedList". On false or null, the generic dialog is shown, and its OK restarts
            // the broadcast.
            ArrayList<ClientInfo> selectedList = adapter.getCheckedDevices();

            Intent intent = new Intent(activity, Activity_Walkthrough_easysetup_sync.class);
            Bundle b = new Bundle();
            b.putSerializable("selectedList", selectedList);
            intent.putExtras(b);
            startActivity(intent);
        } else {
            showToast("result1 " + (result==null? "null" : ""+result));
            showDialog(getResources().getString(R.string.device_settings_easy_devicelist_dialog_message));
        }
    }

    private void onSubmitResult(String result) {

        // retryCount is already 1 after the first send, so failures at 1 and 2 resend the same
        // checked IPs and the third failure lands here.
        if(retryCount>=3){
            setRefreshing(false);

            ArrayList<ClientInfo> selectedList = adapter.getCheckedDevices();
            String[] status = result.split(",");
            ArrayList<String> StatusArray = new ArrayList<String>();
            String error_list = "";

            // Splits the result on commas and matches each piece against the checked devices' IPs.
            // For a result of two IPs where only the first belongs to a checked device, error_list
            // holds just that device's name and a newline.
            for(int s=0; s<status.length; s++) {
                for(int m=0; m<selectedList.size(); m++){
                    if(status[s].equals(selectedList.get(m).ip)) {
                        error_list = error_list + selectedList.get(m).name + "\n";
                    }

                }
            }
            showToast("result2 " + result);
            // Per-device names appear only in debug builds. Release builds show the generic
            // message, whose OK restarts the broadcast.
            if (debug) {
                showDialog(error_list);
            } else showDialog(getResources().getString(R.string.device_settings_easy_devicelist_dialog_message));

            // to show dialog, then user try again
        } else {
            // Resends the current checked set without resetting retryCount, so every pass counts
            // toward the limit of three.
            ArrayList<ClientInfo> selectedList = adapter.getCheckedDevices();
            ArrayList<String> selectedIpList = new ArrayList<String>();

            for(int i=0;i<selectedList.size();i++){
                selectedIpList.add(selectedList.get(i).ip);
            }
            // do submit again
            submitDevices(selectedIpList);
        }
    }

    public void setRefreshing(Boolean flag) {
        if (flag) refreshLayout.setRefreshing(true);
        else refreshLayout.setRefreshing(false);
    }

    @Override public void onDestroy() {
        // The timer is stopped before teardown so its thread stops posting poll ticks.
        stopTimers();
        super.onDestroy();
    }

    @Override
    public void onItemClick(View itemView, int position, int id) {
        if (debug) {
            FileLogger.debug(LOG_TAG, "item clicked: " + position);
        }

        // A row tap only toggles the row's checkbox. Taps are ignored while refreshing because
        // refreshAll may still clear the list or updateCandidates may extend it.
        if (refreshLayout.isRefreshing()) {
            if (debug) {
                FileLogger.debug(LOG_TAG, "on refreshing, click aborted.");
            }
            return;
        }

        // toggle the checkbox
        AppCompatCheckBox check = (AppCompatCheckBox) itemView.findViewById(R.id.checkout);
        if (check != null) {
            check.setChecked(!check.isChecked());
        }
    }

    @Override
    public void onItemCheckedChanged(View itemView, int position, boolean selected) {
        if (debug) {
            FileLogger.debug(LOG_TAG, "checkbox " + (selected ? "checked: " : "unchecked: ")
                    + position);
        }

        // While refreshing, any check is undone, so nothing can be selected from a list that is
        // still changing.
        if (refreshLayout.isRefreshing()) {
            if (debug) {
                FileLogger.debug(LOG_TAG, "on refreshing, click aborted.");
            }
            AppCompatCheckBox check = (AppCompatCheckBox) itemView.findViewById(R.id.checkout);
            check.setChecked(false);
            return;
        }
        // Ignores positions with no matching entry in devices, such as after a clear.
        if(position<0 || position >= devices.size())
            return;

        onDeviceChecked(itemView, position, selected);
    }

    /**
     * Records a checkbox change in the adapter and refuses devices from another group. It then
     * enables the next button only when at least one device is checked.
     */
    public void onDeviceChecked(View itemView, int position, boolean selected) {

        if (debug) {
            FileLogger.debug(LOG_TAG, "detection " + (selected ? "checked: " : "unchecked: ")
                    + position);
        }

        ClientInfo current = null;
        try {
            current = devices.get(position);
        } catch (Exception e) {
            FileLogger.logException(LOG_TAG, e);
        }


        if (current != null) {
            // check domain
            AppCompatCheckBox check = (AppCompatCheckBox) itemView.findViewById(R.id.checkout);

            if (check != null) {

                // If a device's model differs from meshId, the box is forced off, the adapter
                // records false and the domain-error dialog appears; that dialog's OK does not
                // restart the broadcast.
                if (!current.model.equals(meshId)) {
                    // if not in the same domain, set checkbox unchecked
                    // show dialog
                    check.setChecked(false);
                    adapter.setChecked(position, check.isChecked());
                    showDialog(getResources().getString(R.string.device_settings_easy_devicelist_dialog_domain_error));
                } else {
                    adapter.setChecked(position, check.isChecked());
                }
            }
        }

        // check candidate list size
        ArrayList<ClientInfo> selectedList = adapter.getCheckedDevices();
        int size = selectedList.size();
        if (debug)
            FileLogger.debug(LOG_TAG, "list size=" + size);

        // enable next button only when something is selected
        if (size == 0) {
            nextLayout.setClickable(false);
            nextLayout.setEnabled(false);
            nextLayout.setAlpha((float) 0.5);
        } else {
            nextLayout.setClickable(true);
            nextLayout.setEnabled(true);
            nextLayout.setAlpha(1);
        }
    }


    /*onCreate section**********************************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_easysetup_step4_devicelist);

        this.activity = this;

        // The "new" flag defaults to false when the extras lack that key.
        isNewSetup =  activity.getIntent().getExtras().getBoolean("new", false);
        sessionValid = AppState.getLoggedIn();

        radioImage = (ImageView)findViewById(R.id.radio);
        bottomText = (TextView)findViewById(R.id.text_bottom);
        emptyView = (TextView)findViewById(R.id.textView_empty);

        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.basic_blue));
        refreshLayout.setProgressViewOffset(true, 0, 120);
        refreshLayout.setOnRefreshListener(this);
        // The spinner starts on because updateCandidates drops results while it is off; onResume
        // then starts the first poll.
        refreshLayout.setRefreshing(true);


        deviceList = (ListView) findViewById(R.id.list_devices);
        adapter = new EasySetupDeviceListAdapter(this.activity, deviceList, devices);
        deviceList.setAdapter(adapter);
        adapter.setListener(this);

        backButton = (Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels polling before leaving for the login or home screen.
                timer.cancel();
                goToHome();
                finish();
            }
        });

        // Click on next button to use the polling result
        nextLayout = (LinearLayout)findViewById(R.id.next_layout);
        // Submits the IPs of the checked devices. retryCount is reset first so each press gets the
        // full three attempts.
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ClientInfo> selectedList = adapter.getCheckedDevices();
                ArrayList<String> selectedIpList = new ArrayList<String>();

                for(int i=0;i<selectedList.size();i++){
                    selectedIpList.add(selectedList.get(i).ip);
                }

                retryCount = 0;
                // do submit again
                submitDevices(selectedIpList);
            }
        });


        // Click on stop button to stop searching
        stopLayout = (LinearLayout)findViewById(R.id.stop_layout);
        // A new setup ends on its own when a device appears, so no stop button is offered.
        if(isNewSetup)
            stopLayout.setVisibility(View.INVISIBLE);
        // Ends the search by hand: pollCount is reset, queued messages are dropped, and the screen
        // shows either the search button with the empty text or the disabled next button.
        stopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pollCount = 0;
                timer.cancel();
                stopLayout.setVisibility(View.INVISIBLE);
                nextLayout.setVisibility(View.VISIBLE);

                if(refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);

                stopTimers();

                if(devices.size()==0){
                    nextLayout.setVisibility(View.INVISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    nextLayout.setVisibility(View.VISIBLE);
                    nextLayout.setClickable(false);
                    nextLayout.setEnabled(false);
                    nextLayout.setAlpha((float) 0.5);
                    searchLayout.setVisibility(View.INVISIBLE);
                }

            }
        });

        // Click on search button to search Easy SetupDevice again
        searchLayout = (LinearLayout)findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Outside a new setup a broadcast goes out first, and its code 103 reply decides
                // in onCandidateCount whether polling restarts. If the call is refused, the
                // spinner is turned off.
                if(!isNewSetup){
                    if(!connector.EzSetupBcastPkts(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, uiHandler, 103))
                        setRefreshing(false);

                } else {
                    refreshAll();
                }
            }
        });

    }


    // Submit the selected devices to be added to the mesh
    public void submitDevices(ArrayList<String> devicesArray) {

        // Counted per send, including resends from onSubmitResult.
        retryCount++;
        Log.e("retry times", retryCount+"");
        setRefreshing(true);

        // The verdict arrives on uiHandler as code 102. A false return here only gives a debug
        // toast.
        if (!connector.EzSetupAddMeshNotes(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, devicesArray, uiHandler, 102))
            showToast("api failed");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen, including the first start after onCreate, clears the list
        // and restarts polling.
        refreshAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {

        // Pull-to-refresh follows the same rule as the search button.
        if(!isNewSetup){
            if(!connector.EzSetupBcastPkts(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, uiHandler, 103))
                setRefreshing(false);

        } else {
            refreshAll();
        }

    }

    /**
     * Resets the screen to searching. It hides the result controls, empties the list, restarts the
     * timer and turns the spinner on so updateCandidates accepts new results. It returns true.
     */
    private boolean refreshAll() {
        this.emptyView.setVisibility(View.INVISIBLE);
        if(isNewSetup)
            stopLayout.setVisibility(View.INVISIBLE);
        else stopLayout.setVisibility(View.VISIBLE);

        nextLayout.setVisibility(View.INVISIBLE);
        searchLayout.setVisibility(View.INVISIBLE);


        devices.clear();
        this.adapter.notifyDataSetChanged();
        this.startPolling();

        if (debug) FileLogger.debug(LOG_TAG, "refresh all now...");

        if (!refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(true);

        return true;
    }

    private void startPolling() {

        // A cancelled Timer cannot be rescheduled, so a new one replaces it and only one poller
        // runs. It fires at once and then every 10000 ms.
        if (this.timer != null)
            this.timer.cancel();
        this.timer = new Timer();

        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's thread, so it only posts a message and leaves view
                // and connector work to pollHandler.
                Message msg = new Message();
                msg.what = 1;
                pollHandler.sendMessage(msg);
            }
        }, 0, 10000);
    }

    /**
     * Built when the activity is constructed on the main thread, so handleMessage runs there and
     * may change views.
     */
    private Handler pollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {

                pollCount = pollCount + 1;
                // Stops on tick 7. With the first tick at 0 s, candidates are requested at 0, 10,
                // 20, 30, 40 and 50 s and the search ends at about 60 s.
                if (pollCount > 6) {
                    pollCount = 0;
                    timer.cancel();

                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);

                    stopLayout.setVisibility(View.INVISIBLE);
                    
                    if(devices.size()==0){
                        nextLayout.setVisibility(View.INVISIBLE);
                        searchLayout.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        nextLayout.setVisibility(View.VISIBLE);
                        nextLayout.setClickable(false);
                        nextLayout.setEnabled(false);
                        nextLayout.setAlpha((float) 0.5);
                        searchLayout.setVisibility(View.INVISIBLE);
                    }

                } else {

                    if(debug) Log.e("do candidate:", pollCount+"");
                    
                    // Replies arrive on uiHandler as code 101.
                    connector.EzSetupGetCandidates(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, uiHandler, 101);

                }
            }
        }
    };

    private void showDialog(String msg) {
        new AlertDialog.Builder(this.activity).setTitle(getResources().getString(R.string.device_settings_easy_devicelist_dialog_alert)).setMessage(msg).setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {

            // when press devicelist dialog ok, go to polling again.
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only the generic device-list message, compared by content, restarts the
                // broadcast; other dialogs such as the domain error just close.
                if(msg.equals(getResources().getString(R.string.device_settings_easy_devicelist_dialog_message))){
                    if(!connector.EzSetupBcastPkts(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, uiHandler, 103))
                        setRefreshing(false);
                }
            }
        }).show();

    }

    public void goToHome() {

        Intent intent;
        // With a pending count of 0, the login screen starts as a new task that replaces the back
        // stack. Otherwise the existing home screen is brought forward by clearing the activities
        // above it.
        if (AppState.pendingCount == 0) {
            intent = new Intent(this.activity, Activity_Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(this.activity, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
        finish();
    }

    public void showToast(String msg){

        // Toasts appear only in debug builds.
        if(debug)
            Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show();
    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Connector results are handled here on the main thread, so handleUpdate can update
            // views directly.
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };
}
