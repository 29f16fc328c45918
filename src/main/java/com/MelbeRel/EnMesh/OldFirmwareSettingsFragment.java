/*
 * Android fragment that lists the firmware of mesh nodes, offers a switch for automatic firmware
 * upgrade and a button that checks for a newer firmware. Each resume asks the server for base
 * status, and the reply comes back through a Handler. When that status is ok, the fragment sets
 * the switch, marks itself logged in and asks for the node list, which it turns into adapter rows.
 * Replies are routed by message id through a static reference to the live fragment into
 * dispatchMessage. While a request is pending, the host shows a busy state and the check button is
 * disabled at half opacity. Both are restored when a reply arrives or when a request cannot be
 * started.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.MelbeRel.EnMesh.adapter.FirmwareItem;
import com.MelbeRel.EnMesh.adapter.FirmwareVersionOldAdapter;
import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.AppState;

import connect.FirmwareCheckProcess;
import connect.MeshHttpConnector;

import java.util.ArrayList;

public class OldFirmwareSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Gates the Log.d calls, so non-ok results are logged only in debug builds.
     */
    private static final boolean DEBUG = AppConfig.isDebug;

    /**
     * Static so the anonymous Handler can reach the live fragment; it is set in onCreate and
     * cleared in onDestroy.
     */
    private static OldFirmwareSettingsFragment instance;

    private HomeActivity activity;

    private RecyclerView recyclerView;
    private SwitchCompat autoUpdateSwitch;
    private Button checkButton;

    private FirmwareVersionOldAdapter adapter;

    private MeshHttpConnector connector = null;
    /**
     * Holds the node records from the last list reply; refreshItems rebuilds the adapter rows from
     * it.
     */
    private ArrayList<MeshHttpConnector.NodeInfo> firmwareInfos = new ArrayList<>();
    private ArrayList<FirmwareItem> items = new ArrayList<>();

    /**
     * Stays false until an ok base status arrives, so switch changes made before then send no
     * request.
     */
    private boolean loggedIn = false;

    /**
     * Forwards what and obj to dispatchMessage, and drops messages when no fragment is registered.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (instance == null) {
                return;
            }

            instance.dispatchMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    // Opens the firmware detail page when a newer firmware is known, otherwise shows a notice
    final Handler updateCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            activity.setBusy(false);
            checkButton.setEnabled(true);
            checkButton.setAlpha(1.0f);
            if (AppConfig.remoteVersion.equals("")) {
                showNoUpdateDialog();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                ).add(R.id.flContent, FirmwareDetailFragment.newInstance()).addToBackStack(null).commit();
            }
        }
    };

    /**
     * Message ids are 100 for base status, 101 for the auto-upgrade set result, 102 for upgrade
     * info and 103 for the node list. A payload of the wrong type is passed on as null, so each
     * handler takes its null path.
     */
    private void dispatchMessage(int msgId, Object object) {
        switch (msgId) {
            case 100:
                if (object != null && object instanceof MeshHttpConnector.BaseStatus) {
                    handleBaseStatus((MeshHttpConnector.BaseStatus)object);
                } else {
                    handleBaseStatus(null);
                }

                break;
            case 102:
                if (object != null && object instanceof MeshHttpConnector.UpgradeInfo) {
                    handleUpgradeInfo((MeshHttpConnector.UpgradeInfo)object);
                } else {
                    handleUpgradeInfo(null);
                }

                break;
            case 103:
                if (object != null && object instanceof MeshHttpConnector.NodeInfo[]) {
                    handleFirmwareList((MeshHttpConnector.NodeInfo[])object);
                } else {
                    handleFirmwareList(null);
                }

                break;
            case 101:
                if (object != null && object instanceof Boolean) {
                    handleAutoUpgradeSet((Boolean)object);
                } else {
                    handleAutoUpgradeSet(null);
                }

                break;
            default:
                FileLogger.error("SettingsFirmwareFragment_old", "unknown update message: " + msgId + "!");
                break;
        }
    }

    /**
     * The status name is compared without regard to case, so "OK" and "ok" both pass; a null or
     * non-ok status returns early.
     */
    private void handleBaseStatus(MeshHttpConnector.BaseStatus dst) {
        if (dst == null) {
            return;
        }

        if (dst.name.toLowerCase().equals("ok") == false) {
            if (DEBUG) {
                Log.d("Result", "pw error");
            }
            return;
        }

        // The switch is set before loggedIn becomes true. On the first reply, any listener call
        // this programmatic change triggers therefore sends no request.
        autoUpdateSwitch.setChecked(dst.channel == 1);
        loggedIn = true;

        // Chains the node-list request. If it cannot be started, no 103 reply will come, so the UI
        // is restored here.
        if (!connector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, handler, 103)) {
            activity.setBusy(false);
            checkButton.setEnabled(true);
            checkButton.setAlpha(1.0f);
        }
    }

    /**
     * A null array returns after only unlocking the UI. Otherwise the old list is cleared and the
     * new nodes are copied in order, so three nodes give three rows.
     */
    private void handleFirmwareList(MeshHttpConnector.NodeInfo[] infoArray) {
        activity.setBusy(false);
        checkButton.setEnabled(true);
        checkButton.setAlpha(1.0f);

        this.activity.setBusy(false);

        if (infoArray == null) {
            return;
        }

        if (firmwareInfos != null) {
            firmwareInfos.clear();
        }

        if (infoArray.length > 0) {
            infoArray[0].id.equals("OK");
        }
        for (int i = 0; i < infoArray.length; i++) {
            this.firmwareInfos.add(infoArray[i]);

        }
        refreshItems();
    }

    /**
     * Each node becomes one row. Its label gets a "V " prefix, so "1.2" shows as "V 1.2". Its id
     * string is parsed with Integer.valueOf, which throws NumberFormatException for non-numeric
     * ids. With no nodes the loop body never runs, so the adapter keeps whatever list it had.
     */
    private void refreshItems() {
        items.clear();
        for (int i = 0; i < this.firmwareInfos.size(); i++) {

            FirmwareItem alertItem = new FirmwareItem(
                    this.firmwareInfos.get(i).note,
                    "V " + this.firmwareInfos.get(i).label,
                    Integer.valueOf(this.firmwareInfos.get(i).id),
                    this.firmwareInfos.get(i).mac,
                    this.firmwareInfos.get(i).name,
                    false,
                    this.firmwareInfos.get(i).productType,
                    0);

            items.add(alertItem);
            adapter.setVersions(items);
        }
    }

    /**
     * A true result pops this fragment off the back stack; false is only logged in debug builds.
     */
    private void handleAutoUpgradeSet(Boolean result) {
        activity.setBusy(false);
        checkButton.setEnabled(true);
        checkButton.setAlpha(1.0f);

        if (result == null) {
            return;
        }

        if (!result.booleanValue()) {
            if (DEBUG) {
                Log.d("Result", "pw error");
            }
        } else {

            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * A missing reply counts as no upgrade. Otherwise the enabled flag and ssid are stored in
     * AppState, and the flag takes the same result path as a button check.
     */
    private void handleUpgradeInfo(MeshHttpConnector.UpgradeInfo upgradeInfo) {
        if (upgradeInfo == null) {
            AppState.notified = false;
        } else {
            AppState.notified = upgradeInfo.enabled;
            AppState.ssid = upgradeInfo.ssid;
        }

        onUpdateCheckResult(AppState.notified.booleanValue());
    }

    public static OldFirmwareSettingsFragment newInstance() {
        return new OldFirmwareSettingsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // set title
        activity.setTitleRes(R.string.settings_firmwareupgrade);
        // Locks the UI before the status request; the 100 reply chain or the failure branch below
        // unlocks it.
        activity.setBusy(true);
        checkButton.setEnabled(false);
        checkButton.setAlpha(0.5f);

        // A false return means the request was not started and no reply will come, so the UI is
        // unlocked at once.
        if (!connector.GetBaseStatus(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, handler, 100)) {
            activity.setBusy(false);
            checkButton.setEnabled(true);
            checkButton.setAlpha(1.0f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment as the target for messages posted to the shared handler.
        instance = this;
        // Requires the host to be a HomeActivity; any other host throws ClassCastException here.
        activity = (HomeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_firmware_old, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.list_view);
        // Starts with a null list; refreshItems supplies the rows once the node list arrives.
        adapter = new FirmwareVersionOldAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        checkButton = (Button) v.findViewById(R.id.btn_check_update);
        // The click locks the UI and starts the check; onUpdateCheckResult unlocks it when the
        // callback fires.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setBusy(true);
                checkButton.setEnabled(false);
                checkButton.setAlpha(0.5f);

                checkUpdate();
            }
        });

        autoUpdateSwitch = (SwitchCompat)v.findViewById(R.id.switch_auto_update);
        autoUpdateSwitch.setOnCheckedChangeListener(this);

        return v;
    }

    // OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the auto-update switch is registered with this listener; any other id is ignored.
        switch (buttonView.getId()) {
            case R.id.switch_auto_update:
                setAutoUpgrade(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Requests are sent only after a successful status reply. The flag is sent as 1 or 0 together
     * with the stored user name and secret, and the reply arrives as message 101.
     */
    public void setAutoUpgrade(Boolean enabled){
        if(loggedIn){
            activity.setBusy(true);
            checkButton.setEnabled(false);
            checkButton.setAlpha(0.5f);
            if (!connector.SetFWAutoUpgrade(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, enabled ? 1 : 0, handler, 101)) {
                activity.setBusy(false);
                checkButton.setEnabled(true);
                checkButton.setAlpha(1.0f);
            }
        }


    }

    /**
     * The process reports through its callback into onUpdateCheckResult.
     */
    private void checkUpdate() {
        FirmwareCheckProcess process = new FirmwareCheckProcess();
        process.callback = new FirmwareCheckProcess.FirmwareCheckCallback() {
            @Override
            public void onResult(boolean result) {
                OldFirmwareSettingsFragment.this.onUpdateCheckResult(result);
            }
        };

        process.startUpgrade(1);
    }

    /**
     * A true result adds FirmwareDetailFragment over flContent with fades. It goes on the back
     * stack, so Back returns to this list.
     */
    private void onUpdateCheckResult(boolean result) {
        activity.setBusy(false);
        checkButton.setEnabled(true);
        checkButton.setAlpha(1.0f);

        if (!result) {
            showNoUpdateDialog();
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
            ).add(R.id.flContent, FirmwareDetailFragment.newInstance()).addToBackStack(null).commit();
        }
    }

    /**
     * Its only button has an empty listener, so pressing it just dismisses the dialog.
     */
    private void showNoUpdateDialog() {
        String title = getResources().getString(R.string.Title_firmware_upgrate);
        String content = getResources().getString(R.string.Title_firmware_noneedupdate);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points to this fragment, so a newer
        // instance that has already registered keeps receiving messages.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
}
