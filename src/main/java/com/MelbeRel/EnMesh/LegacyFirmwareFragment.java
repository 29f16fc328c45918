/*
 * Upgrades firmware node by node on a mesh, with every MeshHttpConnector reply coming back through
 * responseHandler as what code 100 to 104 and routed by dispatchMessage. onResume fetches the node
 * list (100), and buildItems marks each node done when its ip is the login serverUrl or its label
 * equals AppState.firmwareVersion, otherwise idle. downloadNext then sends firmware to each idle
 * node in turn (101), and retryDelaySec after the last one queryStatusNext checks each node's
 * download status (102), marking it done or failed. Upgrade records the node count, refetches the
 * list (104) and re-checks statuses; if every item is done it sends the mesh upgrade (103) and
 * opens the notify dialog. Progress lives in the shared nodes and items lists (same order, one
 * item per node), the downloadIndex and statusIndex cursors, and the queryFinished and
 * upgradeRequested flags.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import com.MelbeRel.EnMesh.adapter.DeviceItem;
import com.MelbeRel.EnMesh.adapter.OldFirmwareDeviceAdapter;
import com.lorsara.connector.HttpConnectorBase;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class LegacyFirmwareFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private static final boolean debugEnabled = AppConfig.isDebug;

    private HomeActivity activity;
    private RecyclerView recyclerView;
    private OldFirmwareDeviceAdapter adapter;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Values kept in DeviceItem.status; only statusDone enables Upgrade, and any statusPending
     * item disables pull-to-refresh.
     */
    private int statusIdle = 0;
    private int statusPending = 1;
    private int statusDone = 2;
    private int statusFailed = 3;


    /**
     * Wait between the end of the download pass and the start of the status pass.
     */
    private static int retryDelaySec = 40;
    /**
     * Wait before re-checking a node whose download was accepted after the status pass finished,
     * 80 s or 80000 ms.
     */
    private static int statusDelaySec = 80;

    /**
     * Set in onCreate and cleared in onDestroy, so it refers to this fragment only while it is
     * alive.
     */
    private static LegacyFirmwareFragment instance = null;

    public static LegacyFirmwareFragment newInstance() {
        LegacyFirmwareFragment myFragment = new LegacyFirmwareFragment();

        return myFragment;
    }
    Button cancelButton, upgradeButton;

    private Handler handler = new Handler();
    private ArrayList<MeshHttpConnector.MeshNodeInfo> nodes = new ArrayList<MeshHttpConnector.MeshNodeInfo>();
    private ArrayList<DeviceItem> items = new ArrayList<DeviceItem>();
    /**
     * Cursor into nodes for the download pass, advanced on each accepted download.
     */
    private int downloadIndex = 0;
    /**
     * Cursor into nodes for the status pass, advanced on every status reply, success or not.
     */
    private int statusIndex = 0;
    /**
     * Set when a status pass ends without an Upgrade request; after that, download replies take
     * the delayed re-check path in handleDownloadResult.
     */
    private boolean queryFinished = false;
    /**
     * Node count at the moment Upgrade was pressed, compared with the refetched list.
     */
    private int nodeCountBefore = 0;
    /**
     * True from the Upgrade press until queryStatusNext judges the result.
     */
    private boolean upgradeRequested = false;

    /**
     * Posted on handler by downloadNext after the last node and removed in cancelPending.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            queryStatusNext();
        }
    };

    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LegacyFirmwareFragment.this.dispatchMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Receives the delayed index message from handleDownloadResult; the status reply is tagged
     * 101, so it returns to handleDownloadResult and not to handleStatusResult.
     */
    private final Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // query the download status of the node at index
            int index = (int)msg.obj;
            // A node that keeps answering success is re-queued each statusDelaySec and stays
            // pending; a failure marks it failed.
            if (!MeshHttpConnector.DownloadMeshDeviceFirmwareStatus(nodes.get(index).ip, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, AppState.ssid, responseHandler, 101, index)) {
                if (debugEnabled) {
                    Log.d("RulesFragment", "Login fail");
                }
                return;
            }
        }
    };

    /**
     * Each case type-checks obj; anything unexpected becomes a null result, which the handlers
     * treat as no response or failure.
     */
    private void dispatchMessage(int message, Object obj) {
        switch(message) {
            case 100:

                Object response = obj;
                if (response != null && response instanceof MeshHttpConnector.MeshNodeInfo[]) {
                    handleNodeList((MeshHttpConnector.MeshNodeInfo[]) response);
                } else {
                    handleNodeList(null);
                }
                break;
            case 101:

                Object one_response = obj;
                if (one_response != null && one_response instanceof HttpConnectorBase.Pair2) {
                    // Pair2 carries the node index first and the success flag second.
                    HttpConnectorBase.Pair2<Integer, Boolean> pair = (HttpConnectorBase.Pair2<Integer, Boolean>) one_response;
                    if (pair.first instanceof Integer) {
                        handleDownloadResult(pair.first.intValue(), pair.second.booleanValue());
                    } else {
                        handleDownloadResult(0, null);
                    }
                } else {
                    handleDownloadResult(0, null);
                }
                break;
            case 102:

                Object two_response = obj;
                if (two_response != null && two_response instanceof HttpConnectorBase.Pair2) {
                    HttpConnectorBase.Pair2<Integer, Boolean> pair = (HttpConnectorBase.Pair2<Integer, Boolean>) two_response;
                    if (pair.first instanceof Integer) {
                        handleStatusResult(pair.first.intValue(), pair.second.booleanValue());
                    } else {
                        handleStatusResult(0, null);
                    }
                } else {
                    handleStatusResult(0, null);
                }
                break;
            case 103:

                Object upgradeResponse = obj;
                if (upgradeResponse != null && upgradeResponse instanceof Boolean) {
                    showUpgradeDialog((Boolean) upgradeResponse);
                } else {
                    showUpgradeDialog(null);
                }
                break;
            case 104:

                Object upgrade_response = obj;
                if (upgrade_response != null && upgrade_response instanceof MeshHttpConnector.MeshNodeInfo[]) {
                    handleNodeListUpgrade((MeshHttpConnector.MeshNodeInfo[]) upgrade_response);
                } else {
                    handleNodeListUpgrade(null);
                }
                break;
            default:
                FileLogger.error("RulesFragment", "unknown update message: " + message + "!");
                break;
        }
    }

    /**
     * A null list only clears the busy state and keeps the previous nodes.
     */
    private void handleNodeList(MeshHttpConnector.MeshNodeInfo[] array) {

        activity.setBusy(false);

        if (array == null) {
            // no response
            return;
        }

        if (nodes != null) {
            nodes.clear();
        }

        if (array.length > 0 && array[0].id.equals("OK")) {
        }

        // Replaces the node list in server order, which items and the two cursors rely on.
        for (int i = 0; i < array.length; i++) {
            nodes.add(array[i]);
        }

        buildItems();
    }

    /**
     * Handles code 104 from startUpgrade and retryQuery; unlike handleNodeList, it leads to a
     * status pass rather than a download pass.
     */
    private void handleNodeListUpgrade(MeshHttpConnector.MeshNodeInfo[] array) {

        activity.setBusy(false);

        if (array == null) {
            // no response
            return;
        }

        if (nodes != null) {
            nodes.clear();
        }

        if (array.length > 0 && array[0].id.equals("OK")) {
        }

        for (int i = 0; i < array.length; i++) {
            nodes.add(array[i]);
        }


        // Check node count
        if (upgradeRequested) {
            if (nodeCountBefore != nodes.size()) {
                showDownloadFailed();
            } else {
                refreshItems();
            }
        } else {
            refreshItems();
        }

    }

    /**
     * Before queryFinished this is the download pass: success marks the node pending and moves on,
     * while failure stops the pass and asks the user to retry.
     */
    private void handleDownloadResult(int index, Boolean result) {

        activity.setBusy(false);

        if (result != null && result) {
            if (!queryFinished) {
                // mark item as pending
                setItemStatus(index, statusPending);

                downloadIndex++;
                // go download next
                downloadNext();
            } else {
                setItemStatus(index, statusPending);

                // retry later by query status
                Message msg = downloadHandler.obtainMessage(1, index);
                downloadHandler.sendMessageDelayed(msg, statusDelaySec * 1000);
            }

        } else {
            if (!queryFinished) {
                // ask if retry or not
                showDownloadFailed();
            } else {
                setItemStatus(index, statusFailed);
            }
        }
    }

    /**
     * The cursor advances on failure too, so one bad node does not stall the pass.
     */
    private void handleStatusResult(int index, Boolean result) {

        activity.setBusy(false);

        if (result != null && result) {
            setItemStatus(index, statusDone);
            statusIndex++;
        } else {
            setItemStatus(index, statusFailed);
            statusIndex++;
        }

        queryStatusNext();

    }

    private void showUpgradeDialog(Boolean result) {

        activity.setBusy(false);

        // A refused or missing reply only clears the busy state, with no message shown.
        if (result == null || !result) {
            return;
        } else {

            FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment.newInstance();
            dialog.setTargetFragment(LegacyFirmwareFragment.this, 1);
            dialog.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            dialog.setup(activity, "FirmwareUpgrade", 300);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null;

        // Drops queued replies, the delayed status pass and delayed re-checks so none reach this
        // fragment after destroy.
        cancelPending();

        if (debugEnabled) {
            FileLogger.debug("RulesFragment", "destroying done.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // display title
        activity.setTitleRes(R.string.settings_firmwareupgrade);

        // Every resume fetches the nodes again and restarts both passes from index 0.
        queryNodes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (HomeActivity)getActivity();

        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_firmware_devices_old, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView_rules);
        // Starts with no list; buildItems supplies it once the nodes arrive.
        adapter = new OldFirmwareDeviceAdapter(getActivity(), null);
        adapter.setOnItemClickListener(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipelayout);
        swipeLayout.setColorSchemeResources(R.color.greeny_blue);
        swipeLayout.setOnRefreshListener(this);

        upgradeButton  = (Button)view.findViewById(R.id.btn_upgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before startUpgrade so handleNodeListUpgrade compares counts and
                // queryStatusNext upgrades instead of ending.
                upgradeRequested = true;
                startUpgrade();
            }
        });


        cancelButton = (Button)view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds HomeFragment over this one in flContent with fades and puts it on the back
                // stack, so Back returns here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent, HomeFragment.newInstance())
                        .addToBackStack("RulesFragment")
                        .commit();
            }
        });

        return view;
    }

    /**
     * Removes codes 100 to 104 from responseHandler along with the retry runnable and every
     * downloadHandler message.
     */
    private void cancelPending() {
        responseHandler.removeMessages(100);
        responseHandler.removeMessages(101);
        responseHandler.removeMessages(102);
        responseHandler.removeMessages(103);
        responseHandler.removeMessages(104);
        responseHandler.removeMessages(103);

        handler.removeCallbacks(retryRunnable);
        downloadHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Resets the cursors and flag, blocks refresh and Upgrade, and asks for the node list as code
     * 100; a false return undoes the busy state at once.
     */
    private void queryNodes() {
        queryFinished = false;
        downloadIndex = 0;
        statusIndex = 0;

        swipeLayout.setEnabled(false);

        activity.setBusy(true);
        upgradeButton.setClickable(false);
        upgradeButton.setEnabled(false);
        upgradeButton.setAlpha((float)0.5);
        if (!MeshHttpConnector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, responseHandler, 100)) {
            if (debugEnabled) {
                Log.d("RulesFragment", "Login fail");
            }
            activity.setBusy(false);
            updateUpgradeButton();
            return;
        }
    }

    /**
     * Same as queryNodes but tagged 104, so the new list leads to a status pass instead of new
     * downloads.
     */
    private void retryQuery() {
        queryFinished = false;
        downloadIndex = 0;
        statusIndex = 0;

        swipeLayout.setEnabled(false);

        activity.setBusy(true);
        upgradeButton.setClickable(false);
        upgradeButton.setEnabled(false);
        upgradeButton.setAlpha((float)0.5);
        if (!MeshHttpConnector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, responseHandler, 104)) {
            if (debugEnabled) {
                Log.d("RulesFragment", "Login fail");
            }
            activity.setBusy(false);
            updateUpgradeButton();
            return;
        }
    }

    private void startUpgrade() {
        // Taken from the list shown before the refetch, for the count check in
        // handleNodeListUpgrade.
        nodeCountBefore = nodes.size();
        queryFinished = false;
        downloadIndex = 0;
        statusIndex = 0;

        swipeLayout.setEnabled(false);

        activity.setBusy(true);
        upgradeButton.setClickable(false);
        upgradeButton.setEnabled(false);
        upgradeButton.setAlpha((float)0.5);
        if (!MeshHttpConnector.GetSCMeshNodeSimplifyInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, responseHandler, 104)) {
            if (debugEnabled) {
                Log.d("RulesFragment", "Login fail");
            }
            activity.setBusy(false);
            updateUpgradeButton();
            return;
        }
    }

    /**
     * Builds one item per node, in order, using the same done rule as downloadNext and
     * queryStatusNext, e.g. gateway at serverUrl done and node B on an older label idle.
     */
    private void buildItems() {
        items.clear();

        for (int i = 0; i < nodes.size(); i++) {
            DeviceItem item;

            if (nodes.get(i).ip.equals(AppState.getLoginInfo().serverUrl) || nodes.get(i).label.equals(AppState.firmwareVersion)) {
                item = new DeviceItem(nodes.get(i).name, nodes.get(i).ip, nodes.get(i).gateway, statusDone);
            } else {
                item = new DeviceItem(nodes.get(i).name, nodes.get(i).ip, nodes.get(i).gateway, statusIdle);
            }
            items.add(item);
        }

        adapter.setDevices(items);

        boolean completed = true;
        for (int i = 0; i <= items.size() - 1; i++) {
            if (items.get(i).status != statusDone) {
                completed = false;
            }
        }

        // With a single node or nothing left to upgrade, no downloads start and only the button
        // state is set.
        if (nodes.size() == 1 || completed) {
            updateUpgradeButton();
            return;
        }
        downloadNext();
    }

    /**
     * Rebuilds items from the done rule, dropping earlier pending or failed marks before the
     * status pass sets them again.
     */
    private void refreshItems() {
        items.clear();

        for (int i = 0; i < nodes.size(); i++) {
            DeviceItem item;

            if (nodes.get(i).ip.equals(AppState.getLoginInfo().serverUrl) || nodes.get(i).label.equals(AppState.firmwareVersion)) {
                item = new DeviceItem(nodes.get(i).name, nodes.get(i).ip, nodes.get(i).gateway, statusDone);
            } else {
                item = new DeviceItem(nodes.get(i).name, nodes.get(i).ip, nodes.get(i).gateway, statusIdle);
            }

            items.add(item);
        }

        // Without an Upgrade request, the adapter gets the rebuilt list only when the first
        // setItemStatus pushes it.
        if (upgradeRequested) {
            adapter.setDevices(items);
        }

        // query status
        queryStatusNext();
    }

    private void downloadNext() {
        if (downloadIndex <= nodes.size() - 1) {
            String ip = nodes.get(downloadIndex).ip;
            String label = nodes.get(downloadIndex).label;

            // Nodes counted as done are skipped by recursion, so a run of them is passed in one
            // call.
            if (ip.equals(AppState.getLoginInfo().serverUrl) || label.equals(AppState.firmwareVersion)) {
                downloadIndex++;
                downloadNext();
                return;
            }
            // try download to node
            if (!MeshHttpConnector.DownloadMeshDeviceFirmware(ip, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, AppState.getLoginInfo().serverUrl, responseHandler, 101, downloadIndex)) {
                if (debugEnabled) {
                    Log.d("RulesFragment", "Login fail");
                }
            }
        } else {
            // query status after retryDelaySec
            handler.postDelayed(retryRunnable, retryDelaySec * 1000);
        }
    }

    private void queryStatusNext() {
        if (statusIndex <= nodes.size() - 1) {
            String ip = nodes.get(statusIndex).ip;
            String label = nodes.get(statusIndex).label;

            if (ip.equals(AppState.getLoginInfo().serverUrl) || label.equals(AppState.firmwareVersion)) {
                statusIndex++;
                queryStatusNext();
                return;
            }
            // try get status
            if (!MeshHttpConnector.DownloadMeshDeviceFirmwareStatus(ip, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, AppState.ssid, responseHandler, 102, statusIndex)) {
                if (debugEnabled) {
                    Log.d("RulesFragment", "Login fail");
                }
            }
        } else {
            // Reached once every node has been checked; with an Upgrade request pending, any item
            // not done shows the failure dialog and only an all-done list triggers the upgrade.
            if (upgradeRequested) {
                // check result of upgrade
                boolean allDone = true;
                for (int i = 0; i <= items.size() - 1; i++) {
                    if (items.get(i).status != statusDone) {
                        allDone = false;

                        showDownloadFailed();

                        upgradeRequested = false;
                        break;
                    }
                    // Whenever items is non-empty the flag is cleared here, so each Upgrade press
                    // is judged once.
                    upgradeRequested = false;
                }
                if (allDone) {
                    // upgrade!
                    startUpgradeRequest();
                }
            } else {
                // stop refresh
                swipeLayout.setRefreshing(false);

                updateUpgradeButton();

                // From now on download replies take the post-pass branch of handleDownloadResult.
                queryFinished = true;
            }
        }
    }

    /**
     * index must be valid for items; the whole list is pushed to the adapter and refresh is
     * re-evaluated.
     */
    private void setItemStatus(int index, int status) {
        DeviceItem item = items.get(index);
        item.status = status;
        adapter.setDevices(items);

        // update swipe refresh button
        updateRefreshEnabled();
    }

    /**
     * The local enabled means some item is not done; the button is enabled only when every item is
     * done, and pull-to-refresh is turned back on either way.
     */
    private void updateUpgradeButton() {

        // check if completed
        boolean enabled = false;
        for (int i = 0; i <= items.size() - 1; i++) {
            if (items.get(i).status != statusDone) {
                enabled = true;

                break;
            }
        }

        if (enabled) {
            upgradeButton.setClickable(!enabled);
            upgradeButton.setEnabled(!enabled);
            upgradeButton.setAlpha((float)0.5);
        } else {
            upgradeButton.setClickable(!enabled);
            upgradeButton.setEnabled(!enabled);
            upgradeButton.setAlpha((float)1);
        }

        // allow refresh
        swipeLayout.setEnabled(true);
    }

    /**
     * The reply comes back as 103 and goes to showUpgradeDialog.
     */
    private void startUpgradeRequest() {
        if (!MeshHttpConnector.DoMeshDeviceFirmwareUpgrade(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, responseHandler, 103)) {
            if (debugEnabled) {
                Log.d("RulesFragment", "Login fail");
            }
        }
    }

    /**
     * position indexes both items and nodes, which are built in the same order.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // retry download if failed
        if (items.get(position).status == statusFailed) {
            // A tapped failed node turns pending and is downloaded again alone; after
            // queryFinished its reply schedules a delayed status check.
            setItemStatus(position, statusPending);

            if (!MeshHttpConnector.DownloadMeshDeviceFirmware(nodes.get(position).ip, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, AppState.getLoginInfo().serverUrl, responseHandler, 101, position)) {
                if (debugEnabled) {
                    Log.d("RulesFragment", "Login fail");
                }
                return;
            }
        } else {
            // Any other status only shows the node's ip.
            Toast.makeText(activity.getApplicationContext(), nodes.get(position).ip, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDownloadFailed() {
        String title = getResources().getString(R.string.settings_firmware_downloading_fail_title);
        String message = getResources().getString(R.string.settings_firmware_downloading_fail_message);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK refetches with code 104, which leads to a status pass rather than a
                        // new download pass.
                        retryQuery();
                    }
                })
                .show();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh re-checks statuses through retryQuery instead of downloading again.
        retryQuery();
    }

    /**
     * Pull-to-refresh stays off while any node is pending, so a retry cannot start over replies
     * still in flight.
     */
    private void updateRefreshEnabled() {
        boolean enabled = true;
        for (int i = 0; i <= items.size() - 1; i++) {
            if (items.get(i).status == statusPending) {
                enabled = false;
                break;
            }
        }

        swipeLayout.setEnabled(enabled);
    }
}
