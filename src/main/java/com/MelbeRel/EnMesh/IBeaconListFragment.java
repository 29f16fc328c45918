/*
 * Lists the iBeacon entries of the logged-in user's mesh devices with pull-to-refresh, and hands a
 * tapped entry to IBeaconSettingsFragment for editing. Loading runs as two MeshHttpConnector
 * requests whose replies arrive on this fragment's Handler. refreshAll sends the first with reply
 * code 100; a true reply makes requestDeviceList send the second with code 101; the returned
 * client list replaces roomList and feeds the adapter. onResume starts this cycle each time the
 * fragment resumes, and onDestroy drops queued replies and asks the connector to stop its
 * requests. An export button passes the list as text lines to another app.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Melberel.EnMesh.R;

import com.MelbeRel.EnMesh.adapter.DeviceListAdapter;
import com.MelbeRel.EnMesh.gatt.DeviceInfo3;
import com.lorsara.log.FileLogger;
import app.common.AppConfig;
import app.common.AppState;
import connect.MeshHttpConnector;

import java.util.ArrayList;

/**
 * Shows the list of iBeacons of the mesh devices
 */
public class IBeaconListFragment extends Fragment implements
   SwipeRefreshLayout.OnRefreshListener,
   View.OnClickListener,
   DeviceListAdapter.DeviceClickListener,
   ListSelectionCallbacks
{

    private static final boolean DEBUG = AppConfig.isDebug;
    private static final String TAG = "Activity_iBeaconList";

    private SwipeRefreshLayout swipeRefresh;
    private ListView deviceList;
    private DeviceListAdapter adapter;

    private HomeActivity activity;

    private LinearLayout exportLayout;

    /**
     * Backing data for the adapter and for the export lines. showDeviceList swaps it for the list
     * in each successful reply, and refreshAll empties it before each reload.
     */
    private ArrayList<DeviceInfo3> roomList = new ArrayList<DeviceInfo3>();

    /**
     * Set when refreshAll's request is refused, so the delayed spinner start in onViewCreated
     * stays off. Nothing in this class sets it back to false.
     */
    private boolean suppressInitialRefresh = false;

    /**
     * Holds the live instance. onDestroy clears it only while it still points to the
     * fragment being destroyed, so a newer instance stays referenced.
     */
    private static IBeaconListFragment instance;

    /**
     * Removes queued replies with codes 100 and 101 and asks the connector to stop requests that
     * would post to this handler, so no reply reaches the views of a destroyed fragment.
     */
    private void cancelRequests() {
        handler.removeMessages(100);
        handler.removeMessages(101);
        MeshHttpConnector.stopRequests(handler);
    }

    // update the messages from other threads
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * A payload of the wrong type is passed on as null, so both handlers treat it as a failed
     * reply.
     */
    private void handleUpdateMessage(int code, Object object)
    {
        switch(code) {
            case 100:
                if(object == null || !(object instanceof Boolean)) {
                    requestDeviceList(null);
                } else {
                    requestDeviceList((Boolean)object);
                }
                break;

            case 101:
                if(object == null || !(object instanceof MeshHttpConnector.ClientList)) {
                    showDeviceList((MeshHttpConnector.ClientList)null);
                } else {
                    showDeviceList((MeshHttpConnector.ClientList)object);
                }
                break;

            default:
                FileLogger.error(TAG, "unknown update message: " + code + "!");
                break;
        }
    }

    /**
     * Only a true reply starts the second request. Null, false or a refused request fall through
     * to showDeviceList(null), which stops the spinners and hides the export button. When the
     * request is accepted, the method returns and waits for code 101.
     */
    private void requestDeviceList(Boolean result) {
        if(result != null && result) {
            if (!MeshHttpConnector.GetMeshDeviceIbeacon(
                    AppState.getLoginInfo().userName,
                    AppState.getLoginInfo().secret,
                    1,
                    handler,
                    101)) {
                if (DEBUG) Log.d(TAG, "Login fail");
            } else {
                return;
            }
        }
        showDeviceList(null);
    }

    private void showDeviceList(MeshHttpConnector.ClientList result) {
        // Loading indicators are cleared first, so they stop on both success and failure.
        activity.setLoading(false, false);

        swipeRefresh.setRefreshing(false);

        if(result == null) {
            exportLayout.setVisibility(View.INVISIBLE);
            return;
        }

        if(DEBUG) FileLogger.debug(TAG ,"get iBeacon info: " + result.beacons.size());
        exportLayout.setVisibility(View.VISIBLE);

        roomList.clear();
        roomList = result.beacons;
        adapter.setDevices(roomList);
    }

    @Override
    public void onDestroy() {
        if(instance == this) {
            instance = null;
        }
        cancelRequests();
        super.onDestroy();
        if(DEBUG) FileLogger.debug(TAG ,"destroying done.");
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitleRes(R.string.ibeaconlist_title);

        // Starts a fresh load every time the fragment resumes.
        refreshAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (HomeActivity)getActivity();
        instance = this;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Inflate the layout container for this fragment
        View view = inflater.inflate(
                R.layout.fragment_ibeacons, container, false);

        deviceList = (ListView) view.findViewById(R.id.list_devices);
        exportLayout = (LinearLayout) view.findViewById(R.id.export_layout);

        adapter = new DeviceListAdapter(getActivity(), deviceList, roomList);
        adapter.setClickListener(this);
        deviceList.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        swipeRefresh.setColorSchemeResources(R.color.basic_blue);
        swipeRefresh.setOnRefreshListener(this);

        exportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Looks up the launch intent of the separate app named here. It is null when that
                // app is not installed, which leads to the message dialog instead.
                Intent we = activity.getPackageManager().getLaunchIntentForPackage("com.Melberel.ibeacon_detector");
                if (we != null) {
                    we.putExtra("supportMesh", true);

                    ArrayList<String> bList = new ArrayList<String>();
                    for (int i = 0; i < roomList.size(); i++) {
                        // Each line joins uuid (upper-cased), location and text with commas. For example,
                        // uuid "ab12", location "Hall" and text "x" give "AB12,Hall,x".
                        bList.add(roomList.get(i).uuid.toUpperCase() + "," + roomList.get(i).location + "," + roomList.get(i).text);
                    }
                    we.putStringArrayListExtra("bList", bList);
                    startActivity(we);
                } else {
                    showMessageDialog(getResources().getString(R.string.enviewer_redirect_title), "No iBeacon App");
                }
            }
        });

        return view;
    }

    /**
     * The OK button's listener does nothing; pressing the button still closes the dialog, as
     * AlertDialog does for its buttons.
     */
    private void showMessageDialog(String title, String msg){
        AlertDialog.Builder abDialog = new AlertDialog.Builder(activity);
        abDialog.setTitle(title).setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The runnable runs later on the UI thread and reads suppressInitialRefresh as it stands
        // then, so a request refused in refreshAll keeps the spinner from being switched on.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (!suppressInitialRefresh) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(View view, int position, int id) {
        if(DEBUG) FileLogger.debug(TAG ,"item clicked: " + position);
        // Taps are ignored while a load is in progress, since roomList may be emptied or swapped
        // during that time.
        if(swipeRefresh.isRefreshing()) {
            if(DEBUG) FileLogger.debug(TAG ,"on refreshing, click aborted.");
            return;
        }

        DeviceInfo3 item = null;
        // A position outside roomList is logged and leaves item null, so nothing opens.
        try {
            item = roomList.get(position);
        } catch (Exception e) {
            FileLogger.logException(TAG, e);
        }
        if(item != null) {
            // The settings page is added above this list with a back-stack entry. This fragment's
            // options menu is then switched off while the list is covered.
            this.getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out)
                    .add(R.id.flContent, IBeaconSettingsFragment.newInstance(item)).addToBackStack(TAG).commit();
            this.setHasOptionsMenu(false);// disable menus
        }
    }

    @Override
    public void onItemCheck(View view, int position, boolean which) {
        if(DEBUG) FileLogger.debug(TAG ,"item " + (which ? "checked: " : "unchecked: ") + position);
    }

    @Override
    public int getSelectionMode() {
        return 0;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.block_time_menu, menu);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if(DEBUG) FileLogger.debug(TAG ,"context item: " + item.getItemId());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();

        return super.onContextItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture first rebinds the adapter to roomList. refreshAll then empties that
        // list and sends the first request.
        adapter.setDevices(roomList);
        refreshAll();
    }

    /**
     * Returns false when the connector refuses the first request; in that case the spinner is
     * stopped and suppressInitialRefresh is set. Otherwise it returns true, with the activity's
     * loading indicator and the swipe spinner running until showDeviceList stops them. The list
     * and the export button are cleared beforehand, so stale entries are neither shown nor
     * exported during the reload.
     */
    private boolean refreshAll() {
        roomList.clear();
        exportLayout.setVisibility(View.INVISIBLE);
        if(DEBUG) FileLogger.debug(TAG ,"refresh all now...");
        if (!MeshHttpConnector.GetMeshDeviceIbeacon(AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, 0, handler, 100)) {
            if (DEBUG) Log.d(TAG, "Login fail");
            suppressInitialRefresh = true;
            swipeRefresh.setRefreshing(false);
            return false;
        }

        activity.setLoading(true, false);
        // The spinner is already on when the refresh came from the swipe gesture. It is only
        // switched on here for other callers, such as onResume.
        if(!swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_devices_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(DEBUG) FileLogger.debug(TAG, "options item: " + id);

        // The delete item is consumed here in both states without further action, so it never
        // reaches the superclass.
        if (id == R.id.action_delete) {
            if(swipeRefresh.isRefreshing()) {
                return true;
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
