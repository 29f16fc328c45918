/*
 * Shows the mesh nodes with their firmware versions, lets the user pick the nodes that have an
 * upgrade and open the device upgrade screen, and switches the automatic-upgrade setting.
 * loadFirmwareList gets the nodes either from the arguments or from a connector request that
 * replies with code 102. showFirmwareList builds the rows, then takes firmware info from the
 * arguments or runs a check through MeshCommandChannel, retrying on failure. onConnectorResult
 * then labels the rows through applyFirmwareInfo or refreshVersionLabels, and both ask for the
 * base status (code 100). That reply sets the auto-upgrade switch and sets loaded, so only later
 * switch changes send a request (reply code 101).
 */
package com.MelbeRel.EnMesh;

import app.common.NetworkHelper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import com.MelbeRel.EnMesh.adapter.EasySetupDeviceAdapter;
import com.MelbeRel.EnMesh.adapter.FirmwareItem;
import com.lorsara.log.FileLogger;

import connect.MeshCommandChannel;
import connect.MeshHttpConnector;
import connect.MeshHttpConnector.MeshDeviceEntry;
import connect.MeshHttpConnector.MeshInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Also serves as the row listener for its own list adapter, which reports row clicks, checkbox
 * changes and changelog actions back here.
 */
public class FirmwareSettingsFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        CompoundButton.OnCheckedChangeListener,
        EasySetupDeviceAdapter.OnDeviceCheckListener,
        EasySetupDeviceAdapter.OnDeviceActionListener {
    private static final boolean DEBUG = AppConfig.isDebug;
    /**
     * Set in onCreate so the static handler can pass connector replies to the fragment most
     * recently created.
     */
    private static FirmwareSettingsFragment instance = null;
    /**
     * Read from the PARAMS_UPGRADE_BY_DIALOG argument; when true, both the node list and the
     * firmware result come from the arguments instead of the network.
     */
    private boolean upgradeByDialog = false;
    private HomeActivity activity;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private EasySetupDeviceAdapter listAdapter;
    private MeshHttpConnector connector = null;
    private SwitchCompat autoUpdateSwitch;
    /**
     * Rebuilt in the same order as firmwareItems, so index i names the same node in both lists.
     */
    private ArrayList<MeshDeviceEntry> meshNodes = new ArrayList<>();
    /**
     * Backing list of listAdapter, passed to it in onCreateView, so clearing or editing it and
     * calling notifyDataSetChanged changes the rows on screen.
     */
    private ArrayList<FirmwareItem> firmwareItems = new ArrayList<>();
    private Button checkButton;
    TextView versionText;
    private boolean configLoaded = false;
    /**
     * retryCount goes up once per firmware-check result and is reset in loadFirmwareList, so with
     * 3 the third failed check in a row gives up.
     */
    private int maxRetries = 3;
    private int retryCount = 0;
    String nodeIds = "";
    /**
     * Goes true only after a base status reply of "ok" has set the switch, so that programmatic
     * setChecked does not send a new auto-upgrade request; loadFirmwareList clears it again.
     */
    boolean loaded = false;
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
    }

    /**
     * Replies from connector requests arrive here and go to the static instance, which is the
     * fragment most recently created. If no fragment has been created yet, or it is no longer
     * attached with a view, the message is logged and dropped.
     */
    private static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (instance == null || !instance.isAdded() || instance.getView() == null) {
                Log.e("Status", "fail to retrieve mThis!");
            } else
                instance.dispatchUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };


    /**
     * Each reply code is tied to the request that used it: 102 to GetSCMeshNodeSimplifyInfo, 101
     * to SetFWAutoUpgrade, 100 to GetBaseStatus. A payload of the wrong type is passed on as null,
     * so the handler takes its error path.
     */
    private void dispatchUpdate(int what, Object obj) {
        switch (what) {
            case 102: // mesh node info result
                if (obj != null && obj instanceof MeshDeviceEntry[])
                    showFirmwareList((MeshDeviceEntry[]) obj);
                else
                    showFirmwareList((MeshDeviceEntry[]) null);
                break;
            case 101: // auto upgrade setting result
                if (obj != null && obj instanceof Boolean)
                    updateCheckButton((Boolean) obj);
                else
                    updateCheckButton(null);
                break;
            case 100: // base status result
                if (obj != null && obj instanceof MeshHttpConnector.BaseStatus) {
                    MeshHttpConnector.BaseStatus resultObj =
                            (MeshHttpConnector.BaseStatus) obj;
                    applyAutoUpgradeResult(resultObj);
                } else
                    applyAutoUpgradeResult((MeshHttpConnector.BaseStatus) null);
                break;
            default:
                FileLogger.warn("SettingsFirmwareFragment",
                        "unknown update message: " + what + "!");
                break;
        }
    }

    /**
     * Ends the loading state that loadFirmwareList began and re-enables the switch it disabled. A
     * null status shows the network error dialog. A name other than "ok" leaves the switch and
     * loaded as they were, so toggling it later sends nothing.
     */
    private void applyAutoUpgradeResult(MeshHttpConnector.BaseStatus statusObj) {
        activity.setLoading(false, false);
        refreshLayout.setRefreshing(false);
        autoUpdateSwitch.setEnabled(true);
        if (statusObj == null) {
            NetworkHelper.showNetworkErrorDialog(activity);
        } else {
            String output = statusObj.name;
            // Case-insensitive, so "OK" and "Ok" are accepted too.
            if (output.toLowerCase().equals("ok")) {
                // Channel 1 turns the switch on; any other value turns it off.
                autoUpdateSwitch.setChecked(statusObj.channel == 1 ? true : false);
                configLoaded = true;
                loaded = true;
            } else {
                if (DEBUG)
                    Log.d("Result", "pw error");
            }
        }


    }
    /**
     * meshNodes and firmwareItems are rebuilt in the same order, so one index refers to the same
     * node in both lists. Later loops rely on this. nodeIds joins the LAN IP addresses with commas
     * and no trailing comma, e.g. "a,b,c" for three nodes.
     */
    private void showFirmwareList(MeshDeviceEntry[] meshDeviceEntries) {
        // On a missing node list the rows from the last load are kept and only the error dialog
        // shows.
        if (meshDeviceEntries == null) {
            NetworkHelper.showNetworkErrorDialog(activity);
        } else {
            if (this.meshNodes != null)
            {
                this.meshNodes.clear();
            }
            firmwareItems.clear();
            nodeIds = "";
            for ( int counter=0; counter<meshDeviceEntries.length; counter++){
                this.meshNodes.add(meshDeviceEntries[counter]);
                if (counter == meshDeviceEntries.length-1)
                    nodeIds = nodeIds + meshDeviceEntries[counter].ip;
                else
                    nodeIds = nodeIds + meshDeviceEntries[counter].ip + ",";
                int status = 0;
                // An empty id gives status 3; any other id is parsed as an integer.
                if( meshNodes.get(counter).id.equals(""))
                    status = 3;
                else
                    status = Integer.valueOf(meshNodes.get(counter).id);
                // Each new row starts with the "checking" text and upgradable false, so no row can
                // be selected until a firmware result relabels it.
                FirmwareItem item = new FirmwareItem(meshNodes.get(counter).name, getString(R.string.settings_firmware_download_checking),
                        status, meshNodes.get(counter).ip, meshNodes.get(counter).note,false, meshNodes.get(counter).productType, 0);
                firmwareItems.add(item);
            }
            listAdapter.notifyDataSetChanged();
            listAdapter.initSelection(listAdapter.getCount());
            // In dialog mode the firmware info stored by newInstance goes straight to
            // onConnectorResult as a success, so no network check runs; it still counts as one
            // result in retryCount.
            if (upgradeByDialog) {
                Bundle params = getArguments();
                MeshInfo result =
                        (MeshInfo) params.getSerializable("PARAMS_FW_INFO");
                onConnectorResult(true, "",result);
            }else {
                requestUpdate(1,nodeIds);
            }
        }
    }
    private void refreshVersionLabels() {
        for ( int counter =0 ; counter <firmwareItems.size(); counter++) {
            String val = "v"+meshNodes.get(counter).label;
            String[] fwArray = meshNodes.get(counter).label.split("\\.");
            if (fwArray.length >= 3 )
                val = "v"+fwArray[0]+"."+fwArray[1]+"."+fwArray[2];
            firmwareItems.get(counter).versionLabel = val;
            firmwareItems.get(counter).upgradable = false;
            listAdapter.notifyDataSetChanged();
            listAdapter.initSelection(listAdapter.getCount());

        }
        listAdapter.notifyDataSetChanged();
        listAdapter.initSelection(listAdapter.getCount());
        // GetBaseStatus returns false when the request was not sent, and then no reply will clear
        // the busy state, so it is cleared here.
        if (!connector.GetBaseStatus(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                handler, 100))
            activity.setBusy(false);
    }
    /**
     * A row is upgradable only when the result map holds its IP with updateFlag "1". Every other
     * row gets the no-update suffix and newFirmwareVersion 0.
     */
    private void applyFirmwareInfo(MeshInfo result) {
        for ( int counter =0 ; counter <firmwareItems.size(); counter++) {
            String val = "v"+meshNodes.get(counter).label;
            int newFirmVersion = 0;
            boolean needupgrade = false;
            if (result.devices.containsKey(meshNodes.get(counter).ip) ){
                if (result.devices.get(meshNodes.get(counter).ip).checkResult.equals("1")) {
                    // The version offered for the upgrade is read from the entry's opMode field.
                    newFirmVersion =  result.devices.get(meshNodes.get(counter).ip).opMode;
                    needupgrade = true;
                }
            }
            String[] fwArray = meshNodes.get(counter).label.split("\\.");
            if (fwArray.length >= 3 )
                 val = "v"+fwArray[0]+"."+fwArray[1]+"."+fwArray[2];
            // For example, "v1.2.3" becomes "v1.2.3 " followed by the no-update text.
            if (!needupgrade) {
                val +=  " " + getResources().getString(
                R.string.firmware_noneedupdate_items);
            }
            firmwareItems.get(counter).versionLabel = val;
            firmwareItems.get(counter).upgradable = needupgrade;
            firmwareItems.get(counter).newFirmwareVersion = newFirmVersion;
            listAdapter.notifyDataSetChanged();
            listAdapter.initSelection(listAdapter.getCount());
        }
        listAdapter.notifyDataSetChanged();
        listAdapter.initSelection(listAdapter.getCount());

        // Same base status request as in refreshVersionLabels; its reply sets the auto-upgrade
        // switch.
        if (!connector.GetBaseStatus(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                handler, 100))
            activity.setBusy(false);
    }
    /**
     * Handles the reply to setAutoUpgrade (code 101), or null when the request could not be sent.
     * Re-enables the list and switch that setAutoUpgrade locked, and enables the check button only
     * when at least one row is selected. The switch keeps its new position whether the result is
     * true, false or null.
     */
    private void updateCheckButton(Boolean isPassed) {
        activity.setBusy(false);
        int listsize = listAdapter.getSelectedDevices().size();
        if (DEBUG)
            FileLogger.debug("SettingsFirmwareFragment", "list size="
                    + listsize);
        if (listsize == 0) {
            checkButton.setClickable(false);
            checkButton.setEnabled(false);
            checkButton.setAlpha(0.5f);
        } else {
            checkButton.setClickable(true);
            checkButton.setEnabled(true);
            checkButton.setAlpha(1f);
        }
        listView.setClickable(true);
        autoUpdateSwitch.setClickable(true);
        if (isPassed == null)
            return;
        if (!isPassed) {
            if (DEBUG)
                Log.d("Result", "pw error");
        }
    }

    /**
     * The keys written here are the ones read by onCreate, loadFirmwareList and showFirmwareList.
     * The node array is stored as Parcelables and the firmware info as a Serializable.
     */
    public static FirmwareSettingsFragment newInstance(boolean upgradeByDlg,
                                                       MeshDeviceEntry[] meshInfos, MeshInfo fwInfo) {
        FirmwareSettingsFragment fragment = new FirmwareSettingsFragment();
        Bundle params = new Bundle();
        params.putBoolean("PARAMS_UPGRADE_BY_DIALOG", upgradeByDlg);
        params.putParcelableArray("PARAMS_MESH_INFO", meshInfos);
        params.putSerializable("PARAMS_FW_INFO", fwInfo);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.settings_firmwareupgrade);
        // Loads only when there are no rows, so coming back from a fragment added on top keeps the
        // current list; otherwise it only stops the spinner that onCreateView started.
        if( firmwareItems.size()==0)
            loadFirmwareList();
        else {
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The host must be a HomeActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (HomeActivity) getActivity();
        Bundle params = getArguments();
        if (params != null) {
            upgradeByDialog = params.getBoolean("PARAMS_UPGRADE_BY_DIALOG",
                    false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_firmware,
                container, false);
        refreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(
                activity, R.color.basic_blue));
        refreshLayout.setProgressViewOffset(true, 0, 120);
        refreshLayout.setOnRefreshListener(this);
        // Starts in the refreshing state, and row clicks are ignored until applyAutoUpgradeResult,
        // showAlert or onResume stops it.
        refreshLayout.setRefreshing(true);
        listView = (ListView) view.findViewById(R.id.list_view);
        listAdapter = new EasySetupDeviceAdapter(getActivity(), listView,
                firmwareItems);
        listView.setAdapter(listAdapter);
        listAdapter.setCheckListener(this);
        listAdapter.setDeviceActionListener(this);
        versionText = (TextView) view.findViewById(R.id.text_firmware_content);
        String appName = getResources().getString(R.string.app_name);
        // Puts the app name into the format string of the description text.
        String onlySupportedText = String.format(
                getResources().getString(
                        R.string.settings_firmware_content),
                appName);
        versionText.setText(onlySupportedText);

        checkButton = (Button) view.findViewById(R.id.btn_check_update);
        // Opens FirmwareDevicesFragment with the selected rows, added on top in flContent and put
        // on the back stack, so Back returns to this list.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<FirmwareItem> items = listAdapter.getSelectedDevices();
                int listsize = items.size();
                if (DEBUG)
                    FileLogger.debug("SettingsFirmwareFragment", "list size="
                            + listsize);
                String hosts = "";
                for (int i = 0; i < listsize; i++) {
                    FirmwareItem item = items.get(i);
                    hosts += item.deviceName + "\n";
                }
                getActivity().getSupportFragmentManager().
                        beginTransaction().
                        setCustomAnimations(android.R.anim.fade_in,
                                android.R.anim.fade_out,
                                android.R.anim.fade_in,
                                android.R.anim.fade_out).
                        add(R.id.flContent, FirmwareDevicesFragment.newInstance(items)).
                        addToBackStack(
                                "SettingsFirmwareFragment").commit();
                setHasOptionsMenu(false);
            }
        });
        autoUpdateSwitch = (SwitchCompat) view.findViewById(R.id.switch_auto_update);
        autoUpdateSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.restoreToolbar();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {
            case R.id.switch_auto_update:
                // Changes made before loaded is true are ignored, including the one caused by
                // applyAutoUpgradeResult.
                if (loaded)
                    setAutoUpgrade(isChecked);
                break;
            default:
                break;
        }
    }
    /**
     * Locks the check button, list and switch while the request is pending. Sends 1 for on and 0
     * for off with the stored login. If the request is not sent, updateCheckButton(null) unlocks
     * the controls at once.
     */
    public void setAutoUpgrade(Boolean value) {
        activity.setBusy(true);
        checkButton.setEnabled(false);
        checkButton.setAlpha(0.5f);
        listView.setClickable(false);
        autoUpdateSwitch.setClickable(false);

        if (!connector.SetFWAutoUpgrade(AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort, AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                value ? 1:0, handler, 101))
            updateCheckButton(null);
    }

    /**
     * A new channel is made for each attempt, and its callback calls onConnectorResult; retries
     * also come back through here.
     */
    private void requestUpdate(int idx, String ids) {
        MeshCommandChannel channel = new MeshCommandChannel();
        channel.callback = new MeshCommandChannel.ResultCallback() {
            @Override
            public void result(boolean success, String answer, MeshInfo result) {
                // A result that arrives after the fragment lost its view is dropped.
                if (!isAdded() || getView() == null) return;
                onConnectorResult(success, answer, result);
            }
        };
        channel.checkFirmware(idx, ids, 0);
    }

    /**
     * On failure with retryCount below maxRetries, the same nodeIds are checked again. For
     * example, failures 1 and 2 retry, and failure 3 (retryCount 3) shows the no-internet alert
     * and falls back to refreshVersionLabels. On success the rows are always relabelled. The
     * no-update alert shows first when the map is empty or no node has checkResult "1".
     */
    private void onConnectorResult(boolean success, String message, MeshInfo result) {
        retryCount++;
        if (!success) {
            if (retryCount >= maxRetries)
            {
                showAlert( getResources().getString(
                        R.string.Title_firmware_nointernet_title), getResources().getString(
                        R.string.Title_firmware_nointernet_message));
                refreshVersionLabels();
            }
            else
                requestUpdate(1, nodeIds);
            return;
        } else {
            boolean needupgrade = false;
            for (int counter =0; counter < meshNodes.size() ; counter++ )
            {
                if (result.devices.containsKey(meshNodes.get(counter).ip) &&
                        result.devices.get(meshNodes.get(counter).ip).checkResult.equals("1"))
                {
                    needupgrade = true;
                    break;
                }

            }
            if (result.devices.size() == 0 || !needupgrade)
            {
                showAlert( getResources().getString(
                        R.string.error_alert_title), getResources().getString(
                        R.string.Title_firmware_noneedupdate));
            }
            applyFirmwareInfo(result);
        }
    }
    /**
     * Stops the spinner first, which lets row clicks through again; the OK button only closes the
     * dialog.
     */
    private void showAlert(String _title, String _message) {
        refreshLayout.setRefreshing(false);
        new AlertDialog.Builder(activity).
            setTitle(_title).
                    setMessage(_message).
                    setNegativeButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
    }
    @Override
    public void onRefresh() {
        loadFirmwareList();
    }

    /**
     * Clears the rows, selection, retries and loaded flag before reloading, and disables the
     * switch until the base status reply. It runs from onResume on an empty list and from
     * pull-to-refresh.
     */
    public void loadFirmwareList() {
        loaded = false;
        retryCount = 0;
        activity.setLoading(true, false);
        checkButton.setEnabled(false);
        checkButton.setAlpha(0.5f);
        firmwareItems.clear();
        this.listAdapter.notifyDataSetChanged();
        this.listAdapter.initSelection(listAdapter.getCount());
        autoUpdateSwitch.setEnabled(false);
        if (upgradeByDialog) {
            Bundle params = getArguments();
            Parcelable[] devices = params.getParcelableArray("PARAMS_MESH_INFO");
            showFirmwareList(devices == null ? null
                    : Arrays.copyOf(devices, devices.length, MeshDeviceEntry[].class));
        } else {
            // If the node request is not sent, no 102 reply will arrive, so the busy state is
            // cleared and the check button re-enabled here.
            if (!connector.GetSCMeshNodeSimplifyInfo(
                    AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                    handler, 102)) {
                activity.setBusy(false);
                checkButton.setEnabled(true);
                checkButton.setAlpha(1f);
            }
        }

    }

    /**
     * Ignored while refreshing. A click flips the row's checkbox only when that row is upgradable.
     */
    @Override
    public void onItemClick(View view, int position, int viewType) {
        if (refreshLayout.isRefreshing()) {
            if (DEBUG) FileLogger.debug(
                    "SettingsFirmwareFragment", "on refreshing, click aborted.");
            return;
        }
        AppCompatCheckBox checkBox =
                (AppCompatCheckBox) view.findViewById(R.id.checkout);

        if (checkBox != null && firmwareItems.get(position).upgradable)
            checkBox.setChecked(!checkBox.isChecked());
    }

    @Override
    public void onItemChecked(View view, int position,
                                     boolean isChecked) {
        if (DEBUG) FileLogger.debug(
                "SettingsFirmwareFragment", "checkbox " +
                        (isChecked ? "checked: "
                                : "unchecked: ") + position);

        if (refreshLayout.isRefreshing()) {
            if (DEBUG) FileLogger.debug(
                    "SettingsFirmwareFragment", "on refreshing, click aborted.");
            return;
        }

        FirmwareItem item = firmwareItems.get(position);
        // Only upgradable rows inside the list's range go on to update the selection.
        boolean needCheck = position >= 0 &&
                position < firmwareItems.size() &&
                item.upgradable;

        if (needCheck) {
            updateCheckedItem(view, position, isChecked);
        }
    }

    /**
     * A bad position is logged and the item stays null. The selection is then skipped, but the
     * check button is still updated.
     */
    public void updateCheckedItem(
            View view, int pos, boolean checked) {
        if (DEBUG) FileLogger.debug(
                "SettingsFirmwareFragment", "detection " +
                        (checked ? "checked: "
                                : "unchecked: ") + pos);
        FirmwareItem item = null;
        try {
            item = firmwareItems.get(pos);
        } catch (Exception ex) {
            FileLogger.logException("SettingsFirmwareFragment", ex);
        }

        if (item != null) {
            AppCompatCheckBox checkBox =
                    (AppCompatCheckBox) view.findViewById(R.id.checkout);
            if (checkBox != null) {
                if (!item.upgradable) {
                    // Returns before the button update; onItemChecked already filters out such
                    // rows.
                    return;
                } else {
                    // Uses the checkbox's current state rather than the checked argument.
                    listAdapter.setSelected(pos, checkBox.isChecked());
                }
            }
        }
        int listsize = listAdapter.getSelectedDevices().size();
        if (DEBUG)
            FileLogger.debug("SettingsFirmwareFragment", "list size="
                    + listsize);
        // Same rule as updateCheckButton: the check button is usable only with at least one
        // selected row.
        if (listsize == 0) {
            checkButton.setClickable(false);
            checkButton.setEnabled(false);
            checkButton.setAlpha(0.5f);
        } else {
            checkButton.setClickable(true);
            checkButton.setEnabled(true);
            checkButton.setAlpha(1f);
        }
    }
    /**
     * Opens FirmwareChangelogFragment with the header, content and type from the adapter, added on
     * top and put on the back stack, in the same way as the check button.
     */
    @Override
    public void onDeviceAction(String header, String content, int type) {
        if (DEBUG) FileLogger.debug(
                "ChangeLog", header + " " + content);
        getActivity().
                getSupportFragmentManager().beginTransaction().
                setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out,
                        android.R.anim.fade_in,
                        android.R.anim.fade_out).
                add(R.id.flContent, FirmwareChangelogFragment.newInstance(header, content, type)).
                addToBackStack("SettingsFirmwareFragment").commit();
        setHasOptionsMenu(false);
    }
}
