/*
 * Runs a firmware check and upgrade for the devices handed in through the fragment arguments,
 * tracking each one as a DeviceItem whose status is 0 idle, 1 updating, 2 upgraded or 3 failed.
 * Once the view is built, sendRequest starts request code 3 through ManualFirmwareCheckProcess for
 * every device not yet upgraded. A "3ok" reply marks those devices updating and starts a 10 s
 * Timer whose ticks go through pollHandler to issue code 4 result queries, each answered in
 * handleResponse. When all devices reach 2, or the twentieth poll is answered, updateButtons shows
 * either Retry, which resends code 3, or Upgrade, which sends code 5 and opens the notify dialog
 * on success. deviceItems is the one list shared by the request builders, the response handlers
 * and the adapter.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import com.MelbeRel.EnMesh.adapter.FirmwareItem;
import com.MelbeRel.EnMesh.adapter.DeviceItem;
import com.MelbeRel.EnMesh.adapter.FirmwareDeviceAdapter;
import com.lorsara.log.FileLogger;

import connect.ManualFirmwareCheckProcess;
import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareDevicesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final boolean debugEnabled = AppConfig.isDebug;

    private HomeActivity activity;
    private RecyclerView recyclerView;
    private FirmwareDeviceAdapter adapter;
    private SwipeRefreshLayout swipeLayout;

    private static int defaultTimeout = 50;

    /**
     * Values stored in DeviceItem.status; handleResponse also writes the literals 1, 2 and 3,
     * which must stay equal to these.
     */
    private int statusIdle = 0;
    private int statusUpdating = 1;
    private int statusUpgraded = 2;
    private int statusFailed = 3;

    private Handler uiHandler = new Handler();

    Button retryButton, upgradeButton;

    /**
     * Kept so startPolling, updateButtons and onDestroy can cancel the running Timer.
     */
    private Timer pollTimer = null;
    /**
     * Counts poll ticks since the last startPolling; handleResponse reads it to decide when to
     * stop waiting.
     */
    private int pollCount = 0;
    private ArrayList<FirmwareItem> deviceInfos=new ArrayList<>();
    private ArrayList<DeviceItem> deviceItems=new ArrayList<>();



    /**
     * The list is stored under "DEVICES_INFO", the key onCreateView reads back.
     */
    public static FirmwareDevicesFragment newInstance(ArrayList<FirmwareItem> deviceInfos) {
        FirmwareDevicesFragment myFragment = new FirmwareDevicesFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("DEVICES_INFO", deviceInfos);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Passes each message's what and obj to onUpdateMessage; cancelPendingMessages drops codes 100
     * to 104 from this queue.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onUpdateMessage(msg.what, msg.obj);

            super.handleMessage(msg);
        }
    };

    /**
     * The Timer thread posts here, so each poll request is started from this handler's thread
     * rather than the Timer thread.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case 1:

                    // The counter rises before the check, so ticks 1 to 20 each send a query and
                    // the twenty-first resets it to 0 and cancels the Timer without querying.
                    pollCount++;
                    if (pollCount > 20) {
                        pollCount = 0;
                        pollTimer.cancel();
                    } else {
                        // query firmware upgrade result
                        ManualFirmwareCheckProcess upgradeCheck = new ManualFirmwareCheckProcess();
                        upgradeCheck.callback = new ManualFirmwareCheckProcess.ManualCheckCallback() {
                            @Override
                            public void onResult(boolean result, String message, MeshHttpConnector.GroupInfo groupInfo) {
                                handleResponse(result, message, groupInfo);
                            }
                        };
                        // Code 4 asks for the upgrade result with no device list and zero timeout;
                        // the reply goes to handleResponse like the first request.
                        upgradeCheck.startUpgrade(4, "", 0);
                    }
            }
        }
    };

    /**
     * The first tick comes 10 s after the call, then every 10 s. Each call cancels any previous
     * Timer and stores a new one in pollTimer.
     */
    private void startPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        // Resetting here means a new round, such as one started by Retry, gets a full 20 polls.
        pollCount = 0;
        pollTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                pollHandler.sendMessage(message);
            }
        };

        pollTimer.schedule(task, 10000, 10000);
    }

    /**
     * Busies the screen, greys out Upgrade and hides Retry until a response arrives, then asks for
     * requestCode over every device not already upgraded.
     */
    private void sendRequest(final int requestCode, final int timeout) {
        activity.setBusy(true);
        upgradeButton.setVisibility(View.VISIBLE);
        upgradeButton.setClickable(false);
        upgradeButton.setEnabled(false);
        upgradeButton.setAlpha((float)0.5);
        retryButton.setVisibility(View.GONE);

        String getSingleID="";

        for (int i = 0; i < deviceItems.size(); i++) {
            {
                // Upgraded devices keep status 2 and are left out of the ID list; every other
                // device goes back to idle.
                if (deviceItems.get(i).status != 2){
                    deviceItems.get(i).status = statusIdle;
                // Only the last index skips the comma, so when the last device is skipped the
                // earlier ones leave a trailing comma, e.g. A and B kept and C upgraded gives
                // "A,B,".
                if(i == deviceItems.size() - 1) {
                    getSingleID = getSingleID + deviceItems.get(i).subTitle;
                }else{
                    getSingleID = getSingleID + deviceItems.get(i).subTitle+ ",";
                }
                }
            }

        }

        // drop the trailing comma
        if (getSingleID.endsWith(",")) {
            // Turns "A,B," into "A,B".
            getSingleID = getSingleID.substring(0, getSingleID.length() - 1);
        }

        ManualFirmwareCheckProcess upgradeCheck = new ManualFirmwareCheckProcess();

        upgradeCheck.callback = new ManualFirmwareCheckProcess.ManualCheckCallback() {
            @Override
            public void onResult(boolean result, String message, MeshHttpConnector.GroupInfo info) {
                handleResponse(result, message, info);
            }
        };

        // Callers pass code 3 with a 50000 timeout on first load or 75000 from Retry.
        upgradeCheck.startUpgrade(requestCode, getSingleID, timeout);
    }

    private void showError(String message) {

        // Stops any refresh spinner before the alert; the OK button only dismisses it.
        swipeLayout.setRefreshing(false);
        String title = getResources().getString(R.string.error_alert_title);


        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

    }

    /**
     * Shared callback for the code 3 start request and every code 4 poll; it clears the busy state
     * first so a failure does not leave the screen blocked.
     */
    private void handleResponse(boolean result, String message, MeshHttpConnector.GroupInfo groupInfo) {

        activity.setBusy(false);

        if (!result) {
            showError(message);
            updateButtons();
            return;
        } else {
            // "3ok" acknowledges the start: idle and failed devices show as updating and the poll
            // loop begins, with no groupInfo read on this path.
            if (message.equals("3ok")){
                for (int i = 0; i < deviceItems.size(); i++) {
                    if (deviceItems.get(i).status ==  statusIdle || deviceItems.get(i).status ==  statusFailed) {
                        deviceItems.get(i).status = statusUpdating;
                    }
                }

                adapter.setDevices(deviceItems);
                startPolling();
                return;
            }else {

                // Any other reply is a poll result: a device present in groupInfo.devices under
                // its subTitle becomes 2 when checkResult is "1", else 3; an absent device becomes
                // 3 unless it was already 2.
                for (int i = 0; i < deviceItems.size(); i++) {
                    if (groupInfo.devices.containsKey(deviceItems.get(i).subTitle)) {
                        if (groupInfo.devices.get(deviceItems.get(i).subTitle).checkResult.equals("1")) {
                            deviceItems.get(i).status = 2;
                        } else {
                            deviceItems.get(i).status = 3;
                        }
                    } else {
                        if (deviceItems.get(i).status != 2) {
                            deviceItems.get(i).status = 3;
                        }
                    }
                }

                // All devices must be at 2 for the round to be finished; an empty list also counts
                // as finished.
                boolean allFinished = true;
                for (int i = 0; i < deviceItems.size(); i++) {
                    if (deviceItems.get(i).status != 2) {
                        allFinished = false;
                        break;
                    }
                }

                if (allFinished) {
                    refreshList();

                    return;
                } else if (pollCount >= 20) {
                    for (int i = 0; i < deviceItems.size(); i++) {
                        if (deviceItems.get(i).status != 2) {
                            deviceItems.get(i).status = 3;
                        }
                    }
                    adapter.setDevices(deviceItems);
                    refreshList();

                    return;
                } else {
                    // Devices not yet upgraded go back to updating, undoing the 3s written above,
                    // and the Timer keeps polling.
                    for (int i = 0; i < deviceItems.size(); i++) {
                        if (deviceItems.get(i).status != 2) {
                            deviceItems.get(i).status = 1;
                        }
                    }
                    adapter.setDevices(deviceItems);
                }
            }
        }
    }



    /**
     * Callback for the code 5 Upgrade request; a failure shows the error and resets the buttons.
     */
    private void handleUpgradeResponse(boolean result, String message, MeshHttpConnector.GroupInfo groupInfo) {

        activity.setBusy(false);

        if (!result) {
            showError(message);
            updateButtons();
            return;
        } else {

            // The dialog targets this fragment with request code 1 and is set up with
            // "FirmwareUpgrade" and 300 after it is shown.
            FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment.newInstance();
            dialog.setTargetFragment(FirmwareDevicesFragment.this, 1);
            dialog.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            dialog.setup(activity, "FirmwareUpgrade", 300);
        }
    }
    //called by pollHandler no activity setBusy
    private void refreshList(){
        adapter.setDevices(deviceItems);

        updateButtons();
    }

    /**
     * Retry appears while any device is not at 2; otherwise polling stops and Upgrade is shown and
     * re-enabled, which also happens for an empty list.
     */
    private void updateButtons() {
        // check if any device is not upgraded yet
        boolean anyFailed = false;
        for (int i = 0; i < deviceItems.size(); i++) {
            if (deviceItems.get(i).status != statusUpgraded){
                anyFailed = true;
                break;
            }
        }

        if (anyFailed) {
            retryButton.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.GONE);
        } else {
            pollCount = 0;
            if (pollTimer != null) {
                pollTimer.cancel();
            }

            retryButton.setVisibility((View.GONE));
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeButton.setClickable(true);
            upgradeButton.setEnabled(true);
            upgradeButton.setAlpha((float)1);
        }
    }

    /**
     * Receives what and obj from updateHandler; its body is empty.
     */
    private void onUpdateMessage(int message, Object extra) {
    }

    private void cancelPendingMessages() {
        updateHandler.removeMessages(100);
        updateHandler.removeMessages(101);
        updateHandler.removeMessages(102);
        updateHandler.removeMessages(103);
        updateHandler.removeMessages(104);
        updateHandler.removeMessages(103);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears queued messages and the Timer so nothing from this fragment runs after destroy.
        cancelPendingMessages();

        if (pollTimer != null) {
            pollTimer.cancel();
        }
        // A tick may already have queued message 1 before the Timer was cancelled.
        pollHandler.removeMessages(1);

        if (debugEnabled) {
            FileLogger.debug("RulesFragment", "destroying done.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // display title
        activity.setTitleRes(R.string.settings_firmwareupgrade);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the host is not a HomeActivity; later methods
        // depend on this reference.
        activity = (HomeActivity)getActivity();
    }

    public static boolean firstLaunch=true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_firmware_devices, container, false);

        // get parameter
        Bundle arguments = getArguments();
        // Without arguments the empty list from the field initializer is used.
        if (arguments != null) {
            deviceInfos = arguments.getParcelableArrayList("DEVICES_INFO");
        }

        // Every device starts idle; the constructor gets name, mac, model and status in that
        // order.
        for(int i=0; i < deviceInfos.size(); i++) {
            deviceItems.add(new DeviceItem(deviceInfos.get(i).deviceName, deviceInfos.get(i).mac,deviceInfos.get(i).model, statusIdle ));
        }

        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView_rules);
        adapter = new FirmwareDeviceAdapter(getActivity(), deviceItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipelayout);
        swipeLayout.setColorSchemeResources(R.color.greeny_blue);
        swipeLayout.setOnRefreshListener(this);
        // Pull-to-refresh stays off, and onRefresh does nothing.
        swipeLayout.setEnabled(false);

        retryButton = (Button)view.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry gives the start request a longer timeout than the 50000 used on first
                // load.
                sendRequest(3, 75000);
            }
        });

        upgradeButton = (Button) view.findViewById(R.id.btn_upgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setBusy(true);

                upgradeButton.setVisibility(View.VISIBLE);
                upgradeButton.setClickable(false);
                upgradeButton.setEnabled(false);
                upgradeButton.setAlpha((float)0.5);

                retryButton.setVisibility(View.GONE);

                String getSingleID="";

                // Unlike sendRequest, every device is included, upgraded or not, and no status is
                // reset.
                for (int i = 0; i < deviceItems.size(); i++) {
                        if(i== deviceItems.size() - 1){
                            getSingleID = getSingleID + deviceItems.get(i).subTitle;
                        }else {
                            getSingleID = getSingleID + deviceItems.get(i).subTitle + ",";
                        }

                    // the trimmed string is not stored
                    if (getSingleID.endsWith(",")) {
                        getSingleID.substring(0, getSingleID.length() - 2);
                    }

                }

                ManualFirmwareCheckProcess upgradeCheck = new ManualFirmwareCheckProcess();


                // The reply goes to handleUpgradeResponse, not handleResponse, so no polling
                // follows an Upgrade.
                upgradeCheck.callback = new ManualFirmwareCheckProcess.ManualCheckCallback() {
                    @Override
                    public void onResult(boolean result, String message, MeshHttpConnector.GroupInfo info) {
                        handleUpgradeResponse(result, message, info);
                    }
                };

                upgradeCheck.startUpgrade(5, getSingleID, 0);
            }
        });

        // The check starts as soon as the view exists, with buttons and list already wired.
        sendRequest(3, 50000);
        return view;
    }

    @Override
    public void onRefresh() {
    }
}
