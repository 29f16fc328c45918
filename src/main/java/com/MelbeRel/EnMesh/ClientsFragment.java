/*
 * Shows the mesh network's clients in a swipe-to-refresh list and lets the user delete chosen
 * client profiles, unblock all clients, or open one client's block rules. Each server call goes
 * through MeshHttpConnector with this fragment's handler and a message id, and returns false when
 * the request cannot be started; replies arrive later on the handler and dispatchMessage routes
 * them to showClients, onDeleteResult or onUnblockResult. Shared state is the mode, the deleting
 * flag, the clients list that also backs the adapter, and the refresh spinner, which doubles as a
 * busy flag that blocks clicks and mode changes. onCreate must run before the views are built, and
 * onResume starts a fresh fetch.
 */
package com.MelbeRel.EnMesh;

import app.common.AppState;
import app.common.AppConfig;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeRel.EnMesh.adapter.ClientItem;
import com.MelbeRel.EnMesh.adapter.DeviceListAdapter2;
import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;

public class ClientsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DeviceListAdapter2.OnItemActionListener, ListSelectionCallbacks {
    //----- static config
    private static final boolean debug = AppConfig.isDebug;
    /**
     * Set in onCreate. onDestroy clears it only when it still points at this fragment, so an
     * already superseded fragment leaves the newer one untouched.
     */
    private static ClientsFragment instance;

    //----- const definition
    private static final int MODE_VIEW = 0;
    /**
     * Selection mode reached from view mode through the options menu; the discard button becomes a
     * "next step" button that needs at least one checked item.
     */
    private static final int MODE_EDIT = 1;
    /**
     * Confirmation step after MODE_EDIT: the delete and cancel buttons replace the discard button.
     */
    private static final int MODE_DELETE = 2;

    /**
     * Used as Message.what for replies from MeshHttpConnector; cancelRequests removes any queued
     * ones by these ids.
     */
    private static final int MSG_CLIENT_INFO = 100;
    private static final int MSG_DELETE = 103;
    private static final int MSG_UNBLOCK = 104;

    // only this many block entries are matched against the clients
    private static final int MAX_BLOCK_COUNT = 12;

    //----- private variable declaration
    private HomeActivity activity;
    private SwipeRefreshLayout refreshLayout;
    private MeshHttpConnector.PeopleInfo peopleInfo;

    //-----storage
    private boolean loaded;

    // view
    private ListView listView;
    private DeviceListAdapter2 adapter;
    private TextView discardButton, deleteButton, cancelButton;
    private ArrayList<ClientItem> clients = new ArrayList<>();
    /**
     * Kept across refreshes; showClients passes it back to setMode so the buttons match the new
     * list.
     */
    private int mode = MODE_VIEW;
    /**
     * True from the start of a delete request until onDeleteResult; while set, setMode, onClick
     * and onRefresh do nothing.
     */
    private boolean deleting = false;

    //----- private method declaration
    public static ClientsFragment newInstance() {
        return new ClientsFragment();
    }

    /**
     * Called from onDestroy so no reply reaches a destroyed fragment: queued messages are dropped
     * and the connector is asked to stop requests tied to this handler.
     */
    private void cancelRequests() {

        // remove all hint update messages
        handler.removeMessages(MSG_CLIENT_INFO);
        handler.removeMessages(MSG_DELETE);
        handler.removeMessages(MSG_UNBLOCK);
        MeshHttpConnector.stopRequests(handler);
    }

    /**
     * Any payload of the wrong type, null included, counts as failure: showClients gets null and
     * the result handlers get false.
     */
    private void dispatchMessage(int msgId, Object content) {
        switch (msgId) {
            case MSG_CLIENT_INFO:
                if (content != null && content instanceof MeshHttpConnector.PeopleInfo) {
                    showClients((MeshHttpConnector.PeopleInfo) content);
                } else
                    showClients(null);
                break;
            case MSG_UNBLOCK:
                if (content != null && content instanceof Boolean)
                    onUnblockResult((boolean) content);
                else
                    onUnblockResult(false);
                break;
            case MSG_DELETE:
                if (content != null && content instanceof Boolean)
                    onDeleteResult((boolean) content);
                else
                    onDeleteResult(false);
                break;

            default:
                // no dispatching...
                FileLogger.warn("ClientsFragment", "unknown update message: " + msgId + "!");
        }
    }

    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment, and every reply is handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            ClientsFragment.this.dispatchMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Runs for every client-info reply, success or not: loading indicators are cleared first, and
     * a null reply leaves the current list untouched.
     */
    private void showClients(MeshHttpConnector.PeopleInfo people) {
        if (!loaded)
            loaded = true;

        activity.setLoading(false, false);
        // Must come before setMode at the end, because setMode does nothing while the spinner is
        // shown.
        refreshLayout.setRefreshing(false);
        if (people == null)
            return;

        if (debug)
            FileLogger.info("ClientsFragment", "get simple people info: " + people.clients.size());

        this.peopleInfo = new MeshHttpConnector.PeopleInfo(people.users, people.clients, people.rules);

        // adapt to view
        clients.clear();

        // check block
        for (int i = 0; i < peopleInfo.clients.size(); i++) {
            // Only the first min(users.size(), 12) users are searched. With 20 users, a client
            // whose owner is the 15th keeps the blockAll value it arrived with; a client with
            // ownerIndex 3 whose owner is user id 3 with block true gets blockAll true.
            for (int j = 0; j < (peopleInfo.users.size() < MAX_BLOCK_COUNT ? peopleInfo.users.size() : MAX_BLOCK_COUNT);
                 j++) {
                if (peopleInfo.clients.get(i).ownerIndex == peopleInfo.users.get(j).id) {
                    peopleInfo.clients.get(i).blockAll = peopleInfo.users.get(j).block;
                    break;
                }
            }
        }

        for (MeshHttpConnector.DeviceDetail cInfo : peopleInfo.clients) {
            // A blocked client is always listed with status false, whatever status the server
            // reported.
            if (cInfo.blockAll) {
                clients.add(new ClientItem(cInfo.index, cInfo.ownerIndex, cInfo.address, false, cInfo.name, cInfo.locationMac,
                        cInfo.ownerIndex, cInfo.ownerIndex, cInfo.location));
            } else {
                clients.add(new ClientItem(cInfo.index, cInfo.ownerIndex, cInfo.address, cInfo.status, cInfo.name, cInfo.locationMac,
                        cInfo.ownerIndex, cInfo.ownerIndex, cInfo.location));
            }
        }
        // The adapter holds this same clients list, so the clear and the adds above take effect on
        // screen here.
        adapter.notifyDataSetChanged();
        setMode(mode); // refresh status
    }

    /**
     * Also called straight from deleteSelected with true when no checked item had a profile id. On
     * success a fresh instance replaces this one and the "ClientsFragment" back-stack entry is
     * popped inclusively, closing any block-rule screen opened from here.
     */
    private void onDeleteResult(boolean result) {
        if (deleting) {
            deleting = false;
            activity.setLoading(false, false);
            refreshLayout.setRefreshing(false);
        }

        if (!result) {
            Toast.makeText(activity, "Fail to delete clients!", Toast.LENGTH_SHORT).show();
            return;
        }

        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.flContent, newInstance())
                .commit();
        getFragmentManager().popBackStack("ClientsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    //----- override method declaration

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Buttons are found before setMode(MODE_VIEW) runs, since setMode uses all three of them
        // and the adapter.
        View v = inflater.inflate(R.layout.fragment_clients, container, false);

        listView = (ListView) v.findViewById(R.id.list_devices);
        adapter = new DeviceListAdapter2(getActivity(), listView, clients);
        adapter.setListener(this);

        listView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipelayout);
        refreshLayout.setColorSchemeResources(R.color.basic_blue);
        refreshLayout.setOnRefreshListener(this);

        discardButton = (TextView) v.findViewById(R.id.tv_discard);
        deleteButton = (TextView) v.findViewById(R.id.tv_delete);
        cancelButton = (TextView) v.findViewById(R.id.tv_cancel);

        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);

        setMode(MODE_VIEW);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Posted so it runs after the layout is attached; the spinner starts only if no reply has
        // set loaded in the meantime.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    refreshLayout.setRefreshing(true);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host activity is not a HomeActivity.
        activity = (HomeActivity) getActivity();
        instance = this;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (debug) {
            FileLogger.info("ClientsFragment", "context item: " + item.getItemId());
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        item.getItemId();

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.block_time_menu, menu);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Must run on every destroy, since queued replies would otherwise call into this
        // fragment's views after it is gone.
        cancelRequests();
        super.onDestroy();
        if (debug) {
            FileLogger.info("ClientsFragment", "destroying done.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The options menu, which holds the delete action, is offered only in view mode.
        setHasOptionsMenu(mode == MODE_VIEW);

        activity.setTitleRes(R.string.user_setting);
        refreshAll();
    }

    @Override
    public void onRefresh() {
        // A swipe during a pending delete or in a selection mode only stops the spinner and starts
        // no request.
        if (!deleting && mode == MODE_VIEW) {
            if (!refreshAll())
                refreshLayout.setRefreshing(false);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Returns false when the request could not be started, in which case the spinner is stopped.
     */
    private boolean refreshAll() {
        if (debug) {
            FileLogger.info("ClientsFragment", "refresh all now...");
        }

        // Returns false when the request could not be started; loaded is then set so the runnable
        // posted in onViewCreated does not start the spinner.
        if (false == MeshHttpConnector.GetMeshSimplePeopleInfo(
                AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret, handler, MSG_CLIENT_INFO)) {
            if (debug)
                Log.d("ClientsFragment", "Login fail");
            loaded = true;
            refreshLayout.setRefreshing(false);
            return false;
        }

        activity.setLoading(true, false);
        if (!refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(true);

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_devices_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (debug)
            FileLogger.info("ClientsFragment", "options item: " + id);

        // Ignored while a refresh is running; setMode would drop the change anyway.
        if (id == R.id.action_delete) {
            if (refreshLayout.isRefreshing()) {
                return true;
            }

            if (!deleting) {
                setMode(MODE_EDIT);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until the pending delete finishes.
        if (deleting) {
            if (debug) {
                FileLogger.info("ClientsFragment", "on deleting, click op aborted.");
            }
            return;
        }

        if (debug) {
            FileLogger.info("ClientsFragment", "on click: " + v.getId());
        }

        switch (v.getId()) {
            // The discard button has two roles: in view mode it unblocks all clients, in edit mode
            // it moves on to the delete step. In delete mode it is hidden.
            case R.id.tv_discard:
                if (mode == MODE_VIEW) {
                    unblockAll();
                } else if (mode == MODE_EDIT) {
                    setMode(MODE_DELETE);
                }
                break;
            case R.id.tv_delete:
                deleteSelected();
                break;
            case R.id.tv_cancel:
                setMode(MODE_VIEW);
                break;
        }
    }

    /**
     * Handles the unblock-all reply the same way onDeleteResult handles a delete: a fresh instance
     * on success, a toast on failure.
     */
    private void onUnblockResult(boolean result) {
        activity.setLoading(false, false);
        refreshLayout.setRefreshing(false);

        if (result) {
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.flContent, newInstance())
                    .commit();
            getFragmentManager().popBackStack("ClientsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            Toast.makeText(activity, "Fail to unblock all clients!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checked items whose profileId is 0 or below are skipped. Checked items with profile ids 5, 0
     * and 7 give [5, 7]; if every id is 0 or below, this counts as success and no request is sent.
     */
    private void deleteSelected() {
        if (refreshLayout.isRefreshing()) {
            if (debug) {
                FileLogger.info("ClientsFragment", "cannot delete due to refreshing.");
            }
            return;
        }

        ArrayList<ClientItem> list = adapter.getCheckedItems();
        if (list == null) {
            if (debug) {
                FileLogger.warn("ClientsFragment", "cannot delete with null list!");
            }
            return;
        }

        if (list.size() == 0) {
            Toast.makeText(activity, "No items are selected!", Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<Integer> bi_list = new ArrayList<Integer>();

        for (int i = 0; i < list.size(); i++) {
            ClientItem item = list.get(i);
            if (item.profileId <= 0) {
                continue;
            }

            bi_list.add(item.profileId);
        }

        if (bi_list.size() == 0) {
            onDeleteResult(true);
            return;
        }

        // If the request cannot be started, deleting stays false, so the screen stays usable.
        if (false == MeshHttpConnector.DeleteMeshClientProfileList(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, bi_list, handler, MSG_DELETE)) {
            Toast.makeText(activity, "Fail to delete clients!", Toast.LENGTH_SHORT).show();
            return;
        }

        activity.setLoading(true, false);
        refreshLayout.setRefreshing(true);
        // Set only once the request is under way; onDeleteResult clears it.
        deleting = true;
    }

    @Override
    public void onItemClick(View v, int itemPosition, int position) {
        if (debug) {
            FileLogger.info("ClientsFragment", "item clicked: " + itemPosition);
        }

        if (refreshLayout.isRefreshing()) {
            if (debug) {
                FileLogger.info("ClientsFragment", "on refreshing, click aborted.");
            }
            return;
        }

        ClientItem item = null;

        try {
            item = clients.get(itemPosition);
        } catch (Exception e) {
            FileLogger.logError("ClientsFragment", e);
        }
        if (item == null) {
            return;
        }

        String cli_mac = item.mac;

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.flContent, ClientBlockRuleFragment.newInstance(cli_mac))
                .addToBackStack("ClientsFragment")
                .commit();

        // Hides this fragment's delete action while the block-rule screen covers it.
        setHasOptionsMenu(false);
    }

    /**
     * Checking an item enables the current mode's button; unchecking disables it only when the
     * adapter reports no checked items left.
     */
    @Override
    public void onItemCheckedChanged(View v, int itemPosition, boolean isChecked) {
        if (debug) {
            FileLogger.info("ClientsFragment", "item " + (isChecked ? "checked: " : "unchecked: ") + itemPosition);
        }

        if (itemPosition < 0 || itemPosition >= clients.size()) {
            return;
        }

        if (isChecked) {
            if (mode == MODE_EDIT && !discardButton.isEnabled()) {
                setButtonEnabled(discardButton, true);
            } else if (mode == MODE_DELETE && !deleteButton.isEnabled()) {
                setButtonEnabled(deleteButton, true);
            }
            return;
        }

        if (adapter.hasCheckedItems()) {
            return;
        }

        if (mode == MODE_EDIT && discardButton.isEnabled()) {
            setButtonEnabled(discardButton, false);
        } else if (mode == MODE_DELETE && deleteButton.isEnabled()) {
            setButtonEnabled(deleteButton, false);
        }
    }

    /**
     * Does nothing while a delete is pending or the spinner is shown, so a mode change asked for
     * then is lost. Swipe refresh is allowed only in view mode.
     */
    private void setMode(int mode) {
        if (deleting) {
            return;
        }

        if (refreshLayout.isRefreshing()) {
            return;
        }

        this.mode = mode;

        refreshLayout.setEnabled(mode == MODE_VIEW);
        setHasOptionsMenu(mode == MODE_VIEW);

        boolean enable = false;
        switch (mode) {
            case MODE_VIEW:
                discardButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                discardButton.setText(R.string.btn_stoprules); // default discard
                // Unblock-all is enabled only when at least one client is listed.
                enable = clients.size() > 0;
                setButtonEnabled(discardButton, enable);
                break;
            case MODE_EDIT:
                discardButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                enable = adapter.hasCheckedItems();
                discardButton.setText(R.string.btn_nextstep);
                setButtonEnabled(discardButton, enable);
                break;
            case MODE_DELETE:
                discardButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                enable = adapter.hasCheckedItems();
                setButtonEnabled(deleteButton, enable);
                break;
        }
        // The adapter is in edit mode for both selection modes and leaves it only in view mode.
        adapter.setEditMode(mode != MODE_VIEW);
    }

    @Override
    public int getSelectionMode() {
        return mode;
    }

    /**
     * Returns false in view mode; in a selection mode it returns the screen to view mode and
     * returns true.
     */
    @Override
    public boolean isSelectable() {
        if (mode == MODE_VIEW)
            return false;

        setMode(MODE_VIEW);
        return true;
    }

    /**
     * The text colour follows the enabled state: blue when enabled, grey when disabled.
     */
    private void setButtonEnabled(TextView btn, boolean enable) {
        btn.setEnabled(enable);
        btn.setTextColor(ContextCompat.getColor(activity, enable ? R.color.basic_blue : R.color.cool_grey_50));
    }

    /**
     * If the request cannot be started, a toast is shown; otherwise the spinner runs until
     * onUnblockResult.
     */
    private void unblockAll() {
        if (false == MeshHttpConnector.ResetAllBlockedMeshClient(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, handler, MSG_UNBLOCK)) {
            if (debug)
                Log.d("ClientsFragment", "Login fail");
            Toast.makeText(activity, "Fail to unblock all clients!", Toast.LENGTH_SHORT).show();
            return;
        }

        activity.setLoading(true, false);
        refreshLayout.setRefreshing(true);
    }
}
