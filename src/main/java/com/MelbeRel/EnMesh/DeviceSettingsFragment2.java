/*
 * Shows and changes the settings of one mesh device passed in through newInstance: an LED switch,
 * a USB sharing switch, a WPS button, delete, restart and reset actions, and an internet speed
 * test panel. Every request goes through connector with updateHandler and a numeric reply code,
 * and the reply comes back as a Message whose what is that code, which dispatchMessage routes to
 * the matching handler method. Most requests first call setControlsBusy(true), and their reply
 * handler calls setControlsBusy(false), so the controls stay disabled while a request is open. The
 * speed test starts as request 108, then a timer posts ticks to timerHandler that repeat request
 * 109 until a final result or the poll limit, and showLoading(false) ends the polling. onDestroy
 * stops the timer, removes queued ticks and, when this is still the current instance, queued
 * replies.
 */
package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

import com.MelbeRel.EnMesh.gatt.RoomInfo;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own click and checked-change listener, and the view id decides which action runs.
 */
public class DeviceSettingsFragment2 extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{

    /**
     * Gates the debug logging only; the FileLogger error in dispatchMessage is written regardless.
     */
    private static final boolean logEnabled = AppConfig.isDebug;
    /**
     * Set in onCreate; onDestroy clears it and the pending replies only when it still points to
     * the fragment being destroyed.
     */
    private static DeviceSettingsFragment2 currentInstance = null;
    private final int runSpeedTestWhat = 108;
    private final int getSpeedTestResultWhat = 109;
    private final int checkWpsWhat = 110;
    private final int setWpsWhat = 111;

    private ImageView roomImage;
    private TextView roomTitleText;
    LinearLayout infoLayout;
    private SwitchCompat ledSwitch;
    private SwitchCompat sambaSwitch;
    private RelativeLayout wpsLayout;
    private ImageButton wpsButton;
    Button restartButton;
    Button deleteButton;
    Button resetButton;
    private TextView refreshTimeText;
    private TextView downloadText;
    private TextView uploadText;
    private TextView downloadUnitText;
    private TextView uploadUnitText;
    private LinearLayout refreshTimeLayout;
    private RelativeLayout speedLoadingLayout;
    private RelativeLayout speedNormalLayout;
    private LinearLayout speedButtonLayout;

    private AnimationDrawable loadingAnimation;
    ImageView loadingGif;
    private HomeActivity homeActivity;
    /**
     * True while the poll timer is scheduled. fetchSpeedTestResult skips showLoading(true) then,
     * and handleSpeedTestResult uses it to choose between starting and stopping the poll.
     */
    private boolean pollingActive = false;
    private Timer pollTimer = null;

    private RoomInfo roomInfo;
    private ArrayList<RoomInfo> rooms = new ArrayList<>();
    /**
     * Selectors that onClick passes to showActionDialog; the dialog text and its OK handler
     * compare against these to choose delete, restart or reset.
     */
    private int deleteAction = 0;
    private int restartAction = 1;
    private int resetAction = 2;
    private MeshHttpConnector connector = null;
    private boolean wifiOn = false;


    /**
     * Initial LED switch state, true when the device node reports rotation 1.
     */
    private boolean ledEnabled = false;
    /**
     * Counts every code 109 reply since startSpeedTest last reset it to zero, and
     * handleSpeedTestResult gives up on a still-running test once it passes 12.
     */
    private int pollCount = 0;

    /**
     * Copied from the enabled flag of the USB settings reply. When true, triggerWps shows an error
     * instead of sending the WPS check.
     */
    private boolean wpsHiddenSsid = false;

    /**
     * Removes every reply code from 101 to 112 that dispatchMessage handles, so replies still
     * queued are not delivered to a destroyed fragment.
     */
    private void removePendingMessages()
    {
        updateHandler.removeMessages(101);
        updateHandler.removeMessages(102);
        updateHandler.removeMessages(103);
        updateHandler.removeMessages(104);
        updateHandler.removeMessages(105);
        updateHandler.removeMessages(106);
        updateHandler.removeMessages(107);
        updateHandler.removeMessages(108);
        updateHandler.removeMessages(109);
        updateHandler.removeMessages(110);
        updateHandler.removeMessages(111);
        updateHandler.removeMessages(112);
    }

    /**
     * Receives all connector replies. It is built with the no-argument Handler constructor, so it
     * runs on the looper of the thread that creates the fragment.
     */
    private Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            DeviceSettingsFragment2.this.dispatchMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Each case checks the payload type, and a missing or wrongly typed payload is passed on as
     * null, so each handler must cope with null. Codes 107 and 112 share onResetAllResult. Unknown
     * codes are only logged.
     */
    private void dispatchMessage(int messageId, Object obj) {
        switch (messageId) {
            case 101:
                if(obj == null || !(obj instanceof Boolean)) {
                    onLedResult(null);
                } else {
                    onLedResult((Boolean)obj);
                }
                break;
            case 102:
                if(obj == null || !(obj instanceof Boolean)) {
                    onDeleteResult(null);
                } else {
                    onDeleteResult((Boolean)obj);
                }
                break;
            case 103:
                if(obj == null || !(obj instanceof Boolean)) {
                    onRestartResult(null);
                } else {
                    onRestartResult((Boolean)obj);
                }
                break;
            case 104:
                if(obj == null || !(obj instanceof Boolean)) {
                    onResetResult(null);
                } else {
                    onResetResult((Boolean)obj);
                }
                break;
            case 105:
                if(obj == null || !(obj instanceof Boolean)) {
                    onUsbSettingResult(null);
                } else {
                    onUsbSettingResult((Boolean) obj);
                }

                break;
            case 106:
                if(obj == null || !(obj instanceof MeshHttpConnector.TaggedFlag)) {
                    applyUsbSettings(null);
                } else {
                    applyUsbSettings((MeshHttpConnector.TaggedFlag)obj);
                }
                break;
            case 107:
                if(obj == null || !(obj instanceof Boolean)) {
                    onResetAllResult(null);
                } else {
                    onResetAllResult((Boolean)obj);
                }
                break;
            case 108:
                if(obj == null || !(obj instanceof String)) {
                    handleSpeedTestStatus(null);
                } else {
                    handleSpeedTestStatus((String)obj);
                }
                break;
            case 109:
                if(obj == null || !(obj instanceof MeshHttpConnector.InternetSpeedResult)) {
                    handleSpeedTestResult(null);
                } else {
                    handleSpeedTestResult((MeshHttpConnector.InternetSpeedResult)obj);
                }
                break;
            case 110:
                if(obj == null || !(obj instanceof String)) {
                    handleCheckWpsResult(null);
                } else {
                    handleCheckWpsResult((String)obj);
                }
                break;
            case 111:
                if(obj == null || !(obj instanceof Boolean)) {
                    handleWpsStatus(null);
                } else {
                    handleWpsStatus((Boolean)obj);
                }
                break;
            case 112:
                if(obj == null || !(obj instanceof Boolean)) {
                    onResetAllResult(null);
                } else {
                    onResetAllResult((Boolean)obj);
                }
                break;
            default:
                FileLogger.error("DevicesSettingsFragment", "unknown update message: " + messageId + "!");
                break;
        }
    }

    /**
     * Handles the reply to the WPS check, code 110. "OK" goes straight on to setWpsTrigger, which
     * sends code 111. Null shows a generic error. Any other status is upper-cased and compared
     * with each room's mac, and the first match shows that room's name before the message; for
     * example, status "ab12" matches a room whose mac is "AB12". With no match, nothing is shown.
     */
    private void handleCheckWpsResult(String status)
    {
        int count = 0;
        // The controls are released here even on success; setWpsTrigger disables them again for
        // its own request.
        setControlsBusy(false);

        if(status == null || !status.equals("OK")) {
            if(status == null) {
                showMessageDialog(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.wps_check_message));
            }
            else {
                for(count = 0; count < rooms.size(); count++) {
                    if(status.toUpperCase().equals(rooms.get(count).mac)) {
                        showMessageDialog(getResources().getString(R.string.error_alert_title), rooms.get(count).name + " " + getResources().getString(R.string.wps_check_message));
                        break;
                    }
                }
            }
        }
        else {
            setWpsTrigger();
        }
    }

    /**
     * Null or false only re-enables controls. Success names the device from node.
     */
    private void handleWpsStatus(Boolean status)
    {
        setControlsBusy(false);

        if(status == null || !status.booleanValue()) {
            return;
        }

        // The running message uses roomInfo.node.name rather than roomInfo.name, which the title
        // shows.
        showMessageDialog(getResources().getString(R.string.wps_title), roomInfo.node.name + " " + getResources().getString(R.string.wps_running_message));
    }

    /**
     * Handles the reply to starting the test, code 108. "OK" and an already running test both
     * start polling for the result. A null or unrecognised status opens the login screen and
     * closes this activity.
     */
    private void handleSpeedTestStatus(String status) {
        if(status == null) {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            ActivityCompat.finishAfterTransition(getActivity());
            return;
        }

        if(status.equals("OK") || status.equals("ERROR_PROCESS_IS_RUNNING")) {
            setPolling(true);
        }
        else if(status.equals("ERROR_NO_INTERNET")) {
            // With no internet, the test ends without polling; the result carries the error marker
            // that showSpeedTestResult checks.
            showSpeedTestResult(new MeshHttpConnector.InternetSpeedResult("ERROR_NO_INTERNET", "", "", "", "", "ERROR_NO_INTERNET"));
        }
        else {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Handles each result reply, code 109, whether it comes from a poll tick or from
     * applyUsbSettings, and every reply raises pollCount. A still-running test starts polling if
     * it is not active. Once polling, the reply that takes pollCount to 13 gives up and shows no
     * internet. If only timer ticks fetch after a reset, that is the tick at 20 + 12 × 10 = 140
     * seconds. A final status stops polling and the loading view.
     */
    private void handleSpeedTestResult(MeshHttpConnector.InternetSpeedResult result) {
        pollCount++;

        if(result == null) {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
        else if(result.profileName.equals("ERROR_PROCESS_IS_RUNNING")) {
            if(!pollingActive) {
                setPolling(true);
            }
            else {
                if (pollCount > 12) {
                    if (pollingActive) {
                        if (logEnabled) FileLogger.debug("running?", "close");
                        pollingActive = false;
                        // showLoading(false) also calls setPolling(false), which cancels the
                        // timer.
                        showLoading(false);
                    }
                    showSpeedTestResult(new MeshHttpConnector.InternetSpeedResult(result.profileName, "", "", "", "", "ERROR_NO_INTERNET"));
                }

            }
        }
        else if(result.profileName.equals("ERROR_NO_INTERNET")) {
            if(pollingActive) {
                if(logEnabled) FileLogger.debug("running?", "close");
                pollingActive = false;
                setPolling(false);
            }
            showLoading(false);
            showSpeedTestResult(new MeshHttpConnector.InternetSpeedResult(result.profileName, "", "", "", "", "ERROR_NO_INTERNET"));
        }
        else if(result.profileName.equals("OK")) {
            // A finished test closes the loading view here only when polling was active; for a
            // result that is shown normally, showSpeedTestResult calls showLoading(false) anyway.
            if(pollingActive) {
                if(logEnabled) FileLogger.debug("running?", "close");
                pollingActive = false;
                showLoading(false);
            }
            showSpeedTestResult(result);
        }
        else {
            if(pollingActive) {
                if(logEnabled) FileLogger.debug("running?", "close");
                pollingActive = false;
                setPolling(false);
            }
            showLoading(false);
            // Any other status shows a result with empty fields.
            showSpeedTestResult(new MeshHttpConnector.InternetSpeedResult(result.profileName, "", "", "", "", ""));
        }
    }

    /**
     * Handles both the reset-all reply (107) and the reboot-all reply (112). On success, both open
     * the notify dialog labelled "Reset" with 240, registered under request code 1, the code
     * onActivityResult checks.
     */
    private void onResetAllResult(Boolean statusMessage)
    {
        setControlsBusy(false);

        if(logEnabled) FileLogger.debug("DevicesSettingsFragment", "ResetAllDevicesResult: " + statusMessage);

        if((statusMessage != null && statusMessage.booleanValue())) {
            FirmwareUpdateNotifyDialogFragment local_message = FirmwareUpdateNotifyDialogFragment.newInstance();
            local_message.setTargetFragment(this, 1);
            local_message.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            local_message.setup(homeActivity, "Reset", 240);
        }
    }

    /**
     * Handles the reply to loadUsbSettings, code 106. The name holds one '0' or '1' character per
     * position and must be at least three characters long, but only the first sets the USB switch;
     * for example, "100" checks it. "222" returns after wpsHiddenSsid is stored, leaving the
     * switch alone and skipping the fetch. Any other value fetches the speed result right after,
     * so the panel fills once the settings are in.
     */
    private void applyUsbSettings(MeshHttpConnector.TaggedFlag usbSettings) {
        setControlsBusy(false);

        Boolean btRead = false;
        Boolean btWrite = false;
        Boolean btDownload = false;
        if(usbSettings == null) return;
        String flag = usbSettings.name;
        wpsHiddenSsid = usbSettings.enabled;

        if(flag.equals("222")) return;
        updateSambaState(flag.substring(0, 1).equals("1"), flag.substring(1, 2).equals("1"), flag.substring(2, 3).equals("1"));

        fetchSpeedTestResult();
    }

    /**
     * Handles the reply to the USB switch change, code 105. A failure is only logged, and the
     * switch keeps the state the user chose.
     */
    private void onUsbSettingResult(Boolean responseResult) {
        setControlsBusy(false);
        if((responseResult != null && responseResult.booleanValue())) {

        }
        else {
            if(logEnabled) Log.e("DevicesSettingsFragment", "SetMeshDeviceUSBResult: " + responseResult);
        }
    }

    /**
     * Handles the reply to the LED switch change, code 101, the same way as the USB reply,
     * including the log tag.
     */
    private void onLedResult(Boolean responseResult) {
        setControlsBusy(false);
        if((responseResult != null && responseResult.booleanValue())) {

        }
        else {
            if(logEnabled) Log.e("DevicesSettingsFragment", "SetMeshDeviceUSBResult: " + responseResult);
        }
    }

    /**
     * Handles the reply to delete, code 102. On success it opens the notify dialog labelled
     * "Delete" with 10, under request code 1.
     */
    private void onDeleteResult(Boolean statusMessage)
    {
        setControlsBusy(false);
        if((statusMessage != null && statusMessage.booleanValue())){
            FirmwareUpdateNotifyDialogFragment local_message = FirmwareUpdateNotifyDialogFragment.newInstance();
            local_message.setTargetFragment(this, 1);
            local_message.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            local_message.setup(homeActivity, "Delete", 10);
        }
    }

    /**
     * Handles the reply to a single-device reboot, code 103. The dialog value is 120, or 240 when
     * the node type is "server", compared ignoring case.
     */
    private void onRestartResult(Boolean statusMessage)
    {
        setControlsBusy(false);
        if((statusMessage != null && statusMessage.booleanValue())) {
            int time = 120;
            if (roomInfo.node.type.equalsIgnoreCase("server")) {
                time = 240;
            }
            FirmwareUpdateNotifyDialogFragment local_message = FirmwareUpdateNotifyDialogFragment.newInstance();
            local_message.setTargetFragment(this, 1);
            local_message.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            local_message.setup(homeActivity, "ReStart", time);
        }
    }

    /**
     * Same wait rule as restart, but a null node keeps 120.
     */
    private void onResetResult(Boolean statusMessage)
    {
        setControlsBusy(false);
        if((statusMessage != null && statusMessage.booleanValue())) {
            int time = 120;
            if (roomInfo.node != null) {
                if (roomInfo.node.type.equalsIgnoreCase("server")) {
                    time = 240;
                }
            }
            FirmwareUpdateNotifyDialogFragment local_message = FirmwareUpdateNotifyDialogFragment.newInstance();
            local_message.setTargetFragment(this, 1);
            local_message.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            local_message.setup(homeActivity, "Reset", time);
        }
    }

    /**
     * Packs the room list and the selected room under the keys that onViewCreated reads back;
     * create the fragment through this method so that the arguments exist.
     */
    public static DeviceSettingsFragment2 newInstance(ArrayList<RoomInfo> rooms, RoomInfo meshDetail) {
        DeviceSettingsFragment2 fragment = new DeviceSettingsFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARG_ROOM_LIST",rooms);
        bundle.putParcelable("ARG_ROOM_INFO",meshDetail);
        fragment.setArguments(bundle);
        return fragment;
    }
    public DeviceSettingsFragment2() {
        // Required empty public constructor
    }

    /**
     * True replaces any running timer with a new daemon Timer that first fires after 20 seconds
     * and then every 10 seconds, so only one poll runs at a time. False cancels it. pollingActive
     * follows the state either way.
     */
    public void setPolling(boolean newState) {
        if(newState) {
            pollingActive = true;
            if (pollTimer != null) pollTimer.cancel();
            pollTimer = new Timer(true);
            PollTask pollTask = new PollTask();
            pollTimer.schedule(pollTask, 20000, 10000);
            if(logEnabled) FileLogger.debug("DevicesSettingsFragment", "timer start");
        }
        else {
            pollingActive = false;
            if(pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
                if(logEnabled) FileLogger.debug("DevicesSettingsFragment", "timer cancel");
            }
        }
    }

    /**
     * Runs on the Timer's background thread, so it only posts message 1 to timerHandler, and the
     * request is made on that handler's thread.
     */
    private class PollTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            timerHandler.sendMessage(msg);
        }
    }

    /**
     * Requests the speed test result, reply code 109. While polling, the loading view is already
     * up, so it is only turned on here for a one-off fetch. A false return from the connector
     * opens the login screen.
     */
    private void fetchSpeedTestResult() {
        if(!pollingActive) {
            showLoading(true);
        }

        if(!connector.GetMeshInternetSpeedTestResult(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.node.gateway, updateHandler, 109)) {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Starts a new test, reply code 108, and resets pollCount so that the poll limit counts from
     * this run.
     */
    private void startSpeedTest() {
        pollCount = 0;
        showLoading(true);
        if(!connector.RunMeshInternetSpeedTest(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.node.gateway, updateHandler, 108)) {
            startActivity(new Intent(getActivity(), Activity_Login.class));
            ActivityCompat.finishAfterTransition(getActivity());
        }
    }

    /**
     * Turns each timer tick, what 1, into a result request.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1) {
                fetchSpeedTestResult();
            }
        }
    };

    /**
     * Stops the timer and removes its queued ticks in every case, so that no fetch runs after the
     * fragment is gone. Queued replies are dropped only when currentInstance still refers to this
     * fragment.
     */
    @Override
    public void onDestroy()
    {
        if(currentInstance == this) {
            currentInstance = null;
            removePendingMessages();
        }
        setPolling(false);
        timerHandler.removeMessages(1);
        super.onDestroy();
        if(logEnabled) FileLogger.debug("DevicesSettingsFragment", "destroying done.");
    }

    @Override
    public void onResume() {
        super.onResume();
        homeActivity.setTitleRes(R.string.devicesetting_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a HomeActivity, or the cast throws. The busy state, dialogs and title
        // all go through homeActivity.
        homeActivity = (HomeActivity)getActivity();
        currentInstance = this;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Looks up every view and registers this fragment as listener for the two switches, the
        // WPS, restart, delete and reset buttons, and the speed test area; onViewCreated fills
        // them in afterwards.
        View view = inflater.inflate(R.layout.fragment_rooms_settings_speedtest, container, false);
        roomImage = (ImageView)view.findViewById(R.id.img_rooms);
        infoLayout = (LinearLayout)view.findViewById(R.id.layout_info);

        //led
        ledSwitch = (SwitchCompat)view.findViewById(R.id.switch_led);
        ledSwitch.setOnCheckedChangeListener(this);
        //samba
        sambaSwitch = (SwitchCompat)view.findViewById(R.id.switch_samba);
        sambaSwitch.setOnCheckedChangeListener(this);
        //wps
        wpsLayout = (RelativeLayout)view.findViewById(R.id.layout_wps);
        wpsButton = (ImageButton)view.findViewById(R.id.btn_wps);
        wpsButton.setOnClickListener(this);
        roomTitleText = (TextView)view.findViewById(R.id.text_rooms_title);
        restartButton = (Button)view.findViewById(R.id.btn_restart);
        restartButton.setOnClickListener(this);
        deleteButton = (Button)view.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        resetButton = (Button)view.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(this);

        //speedtest

        refreshTimeText = (TextView)view.findViewById(R.id.text_refreshtime);
        downloadText = (TextView)view.findViewById(R.id.text_download);
        uploadText = (TextView)view.findViewById(R.id.text_upload);
        downloadUnitText = (TextView)view.findViewById(R.id.text_downloadunit);
        uploadUnitText = (TextView)view.findViewById(R.id.text_uploadunit);
        speedButtonLayout = (LinearLayout)view.findViewById(R.id.btn_layout_speed);
        speedButtonLayout.setOnClickListener(this);
        speedLoadingLayout = (RelativeLayout)view.findViewById(R.id.layout_speed_loading);
        speedNormalLayout = (RelativeLayout)view.findViewById(R.id.layout_speed_normal);
        refreshTimeLayout = (LinearLayout)view.findViewById(R.id.layout_refresh_time);
        loadingGif = (ImageView)view.findViewById(R.id.loading_gif);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reads the room passed to newInstance. With a null room, the views keep their layout
        // defaults.
        this.roomInfo = (RoomInfo)getArguments().getParcelable("ARG_ROOM_INFO");
        rooms = getArguments().getParcelableArrayList("ARG_ROOM_LIST");
        if(roomInfo != null) {
            roomTitleText.setText(roomInfo.name);

            // A signal level of -1 marks the device offline. Only delete stays usable, and the
            // speed fields show dashes.
            if (roomInfo.signalLevel == -1) {
                //offline
                deleteButton.setVisibility(View.VISIBLE);
                ledSwitch.setEnabled(false);
                sambaSwitch.setEnabled(false);
                wpsButton.setEnabled(false);
                speedButtonLayout.setEnabled(false);
                restartButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
                downloadText.setText("--");
                uploadText.setText("--");
                downloadUnitText.setText("--");
                uploadUnitText.setText("--");
            }
            else {
                //online
                loadUsbSettings();
                ledEnabled = (roomInfo.node.rotation == 1);
                // The listener is detached while the switch is set, so setChecked does not fire
                // onCheckedChanged and send an LED request back to the device.
                ledSwitch
                    .setOnCheckedChangeListener(null);
                ledSwitch.setChecked(ledEnabled);
                ledSwitch.setOnCheckedChangeListener(this);

                // WPS is hidden when the API version is not compatible.
                if (!NetworkHelper.isCurrentVersionCompatible(NetworkHelper.apiVersion))
                    wpsLayout.setVisibility(View.GONE);
            }

            // Chooses the image. Without a model, only type 4 gets the camera icon and hides the
            // info area. With a model, the image comes from type and model, and the two listed
            // models hide the info area.
            if(roomInfo.model == null) {
                if(roomInfo.type == 4) {
                    roomImage.setImageResource(R.drawable.icn_device_camera);
                    infoLayout.setVisibility(View.INVISIBLE);
                }
            }
            else {
                if (roomInfo.model.isEmpty()) {
                    if(roomInfo.type == 4) {
                        roomImage.setImageResource(R.drawable.icn_device_camera);
                        infoLayout.setVisibility(View.INVISIBLE);
                    }

                } else {
                    roomImage.setImageResource(NetworkHelper.getImageResForModel(roomInfo.type, roomInfo.model));
                    if(roomInfo.model.equals(NetworkHelper.modelEws1025cam) || roomInfo.model.equals(NetworkHelper.modelEmd1)) {
                        infoLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }
    /**
     * Controls stay disabled until reply 106 arrives. A false return re-enables them.
     */
    private void loadUsbSettings() {
        setControlsBusy(true);
        if (!connector.GetMeshDeviceUSB(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.node.gateway, updateHandler, 106)) {
            if (logEnabled) Log.d("GetUSBSettings", "Login fail");
            setControlsBusy(false);
        }
    }

    /**
     * Sets the USB switch from btRead with the listener detached, so the update is not sent back
     * to the device.
     */
    private void updateSambaState(Boolean btRead, Boolean btWrite, Boolean btDownload) {
        sambaSwitch.setOnCheckedChangeListener(null);
        sambaSwitch.setChecked(btRead);
        sambaSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Starts WPS in two steps: this sends the check, code 110, and handleCheckWpsResult sends the
     * trigger on "OK". With wpsHiddenSsid set, no request is made.
     */
    private void triggerWps() {
        if(wpsHiddenSsid) {
            showMessageDialog(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.device_settings_wps_hiddenssid));
        }
        else {
            setControlsBusy(true);
            if (!connector.CheckMeshWifiTriggerWps(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.node.gateway, updateHandler, 110)) {
                if (logEnabled) Log.d("CheckMeshWifiTriggerWps", "Login fail");
                setControlsBusy(false);
            }
        }
    }

    /**
     * Second WPS step, with reply code 111 going to handleWpsStatus.
     */
    private void setWpsTrigger() {
        setControlsBusy(true);
        if (!connector.SetMeshWifiTriggerWps(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.node.gateway, updateHandler, 111)) {
            if (logEnabled) Log.d("SetMeshWifiTriggerWps", "Login fail");
            setControlsBusy(false);
        }
    }

    /**
     * Stores and logs the state only when it changes.
     */
    private void setWifiState(boolean newState) {
        if (wifiOn != newState) {
            wifiOn = newState;
            Log.d("DevicesSettingsFragment", "Wifi state: " + newState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK)
                setWifiState(false);
        }
    }

    /********************************************************************************
     * Listener
     *******************************************************************************/
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {

        if (button.getId() == R.id.switch_led) {
            setControlsBusy(true);
            if (!connector.SetMeshLedDisabled(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, checked ? "1" : "0", roomInfo.node.gateway, updateHandler, 101)) {
                if (logEnabled) Log.d("DevicesSettingsFragment", "Login fail");
                setControlsBusy(false);
            }

        } else if (button.getId() == R.id.switch_samba) {
            setControlsBusy(true);
            String bits = checked ? "1" : "0";
            bits = bits + "00";

            if (!connector.SetMeshDeviceUSB(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, bits, roomInfo.node.gateway, updateHandler, 105)) {
                if (logEnabled) Log.d("DevicesSettingsFragment", "Login fail");
                setControlsBusy(false);
            }
        }
    }

    /********************************************************************************
     * Listener
     *******************************************************************************/
    @Override
    public void onClick(View view) {
        // Restart, delete and reset only open a confirmation dialog, while the speed test and WPS
        // start at once.
        switch (view.getId())
        {
            case R.id.btn_restart:
                showActionDialog(restartAction);
                break;
            case R.id.btn_delete:
                showActionDialog(deleteAction);
                break;
            case R.id.btn_reset:
                showActionDialog(resetAction);
                break;
            case R.id.btn_layout_speed:
                startSpeedTest();
                break;
            case R.id.btn_wps:
                triggerWps();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a confirmation dialog for one of the three action selectors and sends the request
     * when OK is pressed. rebootTime is 4 for a server node and 2 otherwise, including a null
     * node, and is formatted into the restart message. The reset text differs for a server node,
     * which resets every device.
     */
    public void showActionDialog(final int selDialog)
    {
        String dialogTitle = "";
        String dialogMessage = "";
        int rebootTime = 2;
        if (roomInfo.node != null) {
            if (roomInfo.node.type.equalsIgnoreCase("server")) {
                rebootTime = 4;
            }
        }

        if(selDialog == deleteAction)
        {
            dialogTitle = getResources().getString(R.string.devicesetting_delete_title);
            dialogMessage = getString(R.string.devicesetting_delete_message);
        }
        else if(selDialog == restartAction)
        {
            dialogTitle = getResources().getString(R.string.devicesetting_restart_title);
            dialogMessage = String.format(getString(R.string.devicesetting_restart_message), rebootTime);
        }
        else if(selDialog == resetAction)
        {
            dialogTitle = getResources().getString(R.string.devicesetting_resettodefault_title);
            // With a null node the reset message stays empty.
            if (roomInfo.node != null){
                if (roomInfo.node.type.equalsIgnoreCase("server")) {
                    dialogMessage = String.format(getString(R.string.devicesetting_resettodefault_all_message));
                } else {
                    dialogMessage = String.format(getString(R.string.devicesetting_resettodefault_message));
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Disables the controls before any request; each branch re-enables
                                // them only when the connector call returns false, and otherwise
                                // the reply handler does.
                                setControlsBusy(true);
                                if(selDialog == deleteAction)
                                {
                                    // Delete, reboot and reset address the device by roomInfo.mac,
                                    // while the switch, WPS and speed test requests use
                                    // roomInfo.node.meshMac.
                                    if (!connector.DeleteMeshDevice(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.mac, updateHandler, 102)) {
                                        if(logEnabled) Log.d("DevicesSettingsFragment", "Login fail");
                                        setControlsBusy(false);
                                    }
                                }
                                else if(selDialog == restartAction)
                                {
                                    if (roomInfo.node != null) {
                                        if (roomInfo.node.type.equalsIgnoreCase("server")) {
                                            // The server role reboots every device, and that call
                                            // takes no credentials. setControlsBusy(false) undoes the
                                            // earlier true when the request cannot be issued.
                                            homeActivity.setBusy(true);
                                            if (!connector.RebootAllDevices(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, updateHandler, 112)) {
                                                if (logEnabled) Log.d("DevicesSettingsFragment", "Login fail");
                                                setControlsBusy(false);
                                            }
                                        } else {
                                            if (!connector.SetMeshDeviceReboot(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.mac, updateHandler, 103)) {
                                                if (logEnabled)
                                                    Log.d("DevicesSettingsFragment", "Login fail");
                                                setControlsBusy(false);
                                            }
                                        }
                                    }
                                }
                                else if(selDialog == resetAction)
                                {
                                    if (roomInfo.node != null) {
                                        if (roomInfo.node.type.equalsIgnoreCase("server")) {
                                            // As with reboot, a server node resets every device
                                            // through a call without credentials, and its reply,
                                            // 107, goes to onResetAllResult.
                                            if (!connector.ResetAllDevices(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, updateHandler, 107)) {
                                                if (logEnabled)
                                                    Log.d("DevicesSettingsFragment", "Login fail");
                                                setControlsBusy(false);
                                            }
                                        } else {
                                            // Other nodes are reset one at a time by roomInfo.mac,
                                            // with reply 104.
                                            if (!connector.MeshResetTargetDevice(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.mac, updateHandler, 104)) {
                                                if (logEnabled)
                                                    Log.d("DevicesSettingsFragment", "Login fail");
                                                setControlsBusy(false);
                                            }
                                        }
                                    }
                                }
                            }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * One-button dialog, whose OK only closes it.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Ignored when null or when the fragment is no longer attached, since getResources needs an
     * attached fragment. The fields map as they stand: the refresh time comes from region with "/"
     * replaced by "-", so "a/b" becomes "a-b", download from password, upload from ssid, and the
     * units from authMode and encryptionKey.
     */
    public void showSpeedTestResult(MeshHttpConnector.InternetSpeedResult result) {
        if(result == null) return;
        if(!isAdded()) {
            return;
        }

        if(result.region.equals("ERROR_NO_INTERNET")) {
            refreshTimeText.setText(getResources().getString(R.string.speedtest_nointernet));
            downloadText.setText("--");
            uploadText.setText("--");
            downloadUnitText.setText("");
            uploadUnitText.setText("");

            // With menuEnabled set, the flag is cleared and the method returns before
            // showLoading(false), so the loading view is left as it is.
            if(homeActivity.menuEnabled) {
                homeActivity.menuEnabled = false;
                return;
            }
        }
        else if(result.region.equals("ERROR") || result.region.equals("")) {
            refreshTimeText.setText("");
            downloadText.setText("--");
            uploadText.setText("--");
            downloadUnitText.setText("");
            uploadUnitText.setText("");

            if(homeActivity.menuEnabled) {
                homeActivity.menuEnabled = false;
                return;
            }
        }
        else {
            refreshTimeText.setText(getResources().getString(R.string.main_refresh_time) + " " + result.region.replace("/", "-"));
            downloadText.setText(result.password);
            uploadText.setText(result.ssid);
            downloadUnitText.setText(result.authMode);
            uploadUnitText.setText(result.encryptionKey);
        }

        // Closes the loading view, which also stops polling.
        showLoading(false);
    }

    /**
     * Busy state for a single request. The switches are enabled only when not busy and the room
     * has a node, and the three action buttons are dimmed to half opacity while busy. The WPS
     * button and the speed test area are not touched.
     */
    private void setControlsBusy(boolean newState) {
        homeActivity.setBusy(newState);

        float alphaVal = !newState ? 1.0f : 0.5f;
        sambaSwitch.setEnabled(!newState && roomInfo.node != null);
        ledSwitch.setEnabled(!newState && roomInfo.node != null);
        deleteButton.setClickable(!newState);
        deleteButton.setEnabled(!newState);
        deleteButton.setAlpha(alphaVal);
        restartButton.setClickable(!newState);
        restartButton.setEnabled(!newState);
        restartButton.setAlpha(alphaVal);
        resetButton.setClickable(!newState);
        resetButton.setEnabled(!newState);
        resetButton.setAlpha(alphaVal);
    }

    /**
     * Busy state for the speed test. It also toggles the WPS button without dimming anything, and
     * swaps the speed panel for the animated loading image. Closing it stops the animation and
     * always cancels polling, so any path that hides the loading view also ends the timer.
     */
    public void showLoading(boolean newState) {
        //controls
        homeActivity.setBusy(newState);

        sambaSwitch.setEnabled(!newState);
        ledSwitch.setEnabled(!newState);
        deleteButton.setClickable(!newState);
        deleteButton.setEnabled(!newState);
        restartButton.setClickable(!newState);
        restartButton.setEnabled(!newState);
        resetButton.setClickable(!newState);
        resetButton.setEnabled(!newState);
        wpsButton.setClickable(!newState);
        wpsButton.setEnabled(!newState);

        if(newState) {
            //loading
            speedLoadingLayout.setVisibility(View.VISIBLE);
            speedNormalLayout.setVisibility(View.INVISIBLE);
            refreshTimeLayout.setVisibility(View.INVISIBLE);

            loadingGif.setVisibility(View.VISIBLE);
            // The drawable is set as the background and read back as an AnimationDrawable, so the
            // cast requires this resource to be an animation list.
            loadingGif.setBackgroundResource(R.drawable.gif_enmesh_loading_blue);
            loadingAnimation = (AnimationDrawable) loadingGif.getBackground();
            loadingAnimation.start();

        } else {
            //close loading
            speedLoadingLayout.setVisibility(View.INVISIBLE);
            if(loadingGif != null) {
                if (loadingAnimation.isRunning())
                {
                    loadingAnimation.stop();
                }
            }
            speedNormalLayout.setVisibility(View.VISIBLE);
            refreshTimeLayout.setVisibility(View.VISIBLE);
            setPolling(false);
        }

    }

}
