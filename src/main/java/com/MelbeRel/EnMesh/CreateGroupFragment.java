/*
 * Lets the user name a new group and tick the clients to put in it. onCreateView builds the list
 * and starts a people-info request that reports back through messageHandler with code 100.
 * handleUpdate passes the reply to showClients, which refills the shared clients and clientChecked
 * lists and stops the loading indicators. The Next menu item checks the name, copies the checked
 * clients' addresses into selectedClients and adds ParentalControlRulesFragment on top. The
 * position argument picks the group icon and is passed on to the next fragment.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.NetworkHelper;
import app.common.AppState;

import connect.MeshHttpConnector;

import java.util.ArrayList;

/**
 * Parental control - create group fragment
 */
public class CreateGroupFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener,
        ListSelectionCallbacks{
    private static final boolean debugEnabled = AppConfig.isDebug;

    /**
     * The most recently created instance. onDestroy clears it only while it points to this one.
     */
    private static CreateGroupFragment instance=null;

    private SwipeRefreshLayout refreshLayout;
    private ListView clientList;
    private ImageView iconView;
    private HomeActivity homeActivity;
    private Menu optionsMenu;
    private com.MelbeRel.EnMesh.adapter.ClientSelectAdapter clientAdapter;
    private EditText groupNameInput;
    /**
     * Read from ARG_POSITION in onViewCreated; it chooses the icon and is handed to the rules
     * fragment.
     */
    private int position;

    /**
     * getSelectionMode returns this, and onRefresh starts a request only while it is 0 and
     * isLoading is false.
     */
    private int loadState = 0;
    private boolean isLoading = false;
    /**
     * Set by the first showClients call; the runnable posted in onViewCreated checks it so a reply
     * that came first is not covered by a spinner.
     */
    private boolean hasLoaded = false;

    /**
     * Parallel lists: clientChecked.get(i) is the tick for clients.get(i). Both objects are handed
     * to the adapter when it is built.
     */
    ArrayList<MeshHttpConnector.DeviceDetail> clients = new ArrayList<MeshHttpConnector.DeviceDetail>();
    ArrayList<Boolean> clientChecked = new ArrayList<Boolean>();

    /**
     * Static, so every instance shares it; the Next action appends to it and passes it to the
     * rules fragment.
     */
    public static ArrayList<String> selectedClients = new ArrayList<String>();

    /**
     * The position is stored under ARG_POSITION so it survives re-creation and is read back in
     * onViewCreated.
     */
    public static CreateGroupFragment newInstance(int position){
        CreateGroupFragment createGroupFragment = new CreateGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_POSITION", position);
        createGroupFragment.setArguments(bundle);
        return createGroupFragment;
    }

    /**
     * Forwards each message's what and obj to handleUpdate on the thread that created the handler.
     */
    private Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Drops queued code-100 replies and asks the connector to stop work for this handler, so no
     * reply reaches views after destroy.
     */
    private void cancelRequests()
    {
        messageHandler.removeMessages(100);
        MeshHttpConnector.stopRequests(messageHandler);
    }

    /**
     * Code 100 is the people-info reply. Any other payload, including null, is passed on as null
     * so the loading indicators still stop.
     */
    private void handleUpdate(int msgWhat, Object data) {
        switch (msgWhat) {
            case 100: {
                if (data != null && data instanceof MeshHttpConnector.PeopleInfo) {
                    showClients((MeshHttpConnector.PeopleInfo) data);
                } else {
                    showClients(null);
                }
                break;
            }
            default:
                FileLogger.debug("Parental_Control", "unknown update message: " + msgWhat + "!");
                break;
        }
    }


    /**
     * show clients on the list view.
     */
    private void showClients(MeshHttpConnector.PeopleInfo peopInfo) {
        // Undoes the hiding done in refreshAllData and stops both loading indicators before the
        // null check, so a failed request still ends the loading state.
        clientList.setVisibility(View.VISIBLE);
        if (!hasLoaded) {
            hasLoaded = true;
        }
        homeActivity.setLoading(false, false);
        refreshLayout.setRefreshing(false);

        if (peopInfo == null)
            return;
        if (debugEnabled)
            FileLogger.info("Parental_Control", "get simple people info: " + peopInfo.clients.size());

        // The old list is cleared, then the field points at the reply's list; updateData gives the
        // adapter the new reference.
        clients.clear();
        clients = peopInfo.clients;


        // initial clientChecked
        clientChecked.clear();
        // One false flag per client, so nothing starts ticked: three clients give [false, false,
        // false].
        for (int i = 0; i < clients.size(); i++) {
            clientChecked.add(i, false);
        }
        clientAdapter.updateData(clients, clientChecked);
    }

    @Override
    public void onDestroy() {
        // Only clears the static reference if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        // Cancelled before super.onDestroy so pending replies cannot touch the views.
        cancelRequests();
        super.onDestroy();
        if (debugEnabled)
            FileLogger.info("Parental_Control", "destroying done.");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (debugEnabled) FileLogger.debug("Status", "onResume");
        homeActivity.setTitleRes(R.string.parental_control_creategroup_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugEnabled) FileLogger.debug("Status", "onCreate");

        // The fragment object outlives configuration changes, so homeActivity is fetched again in
        // onCreateView for the possibly new activity.
        setRetainInstance(true);
        homeActivity = (HomeActivity)getActivity();
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        homeActivity = (HomeActivity)getActivity();
        if (debugEnabled) FileLogger.debug("Status", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_parentalcontrol_creategroup, container, false);
        clientList = (ListView)view.findViewById(R.id.list_clients);
        groupNameInput = (EditText)view.findViewById(R.id.EditText_DeviceName);
        iconView = (ImageView)view.findViewById(R.id.icon);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipelayout);
        refreshLayout.setColorSchemeResources(R.color.basic_blue);
        refreshLayout.setOnRefreshListener(this);
        // The swipe gesture is turned off; the spinner is only driven from code.
        refreshLayout.setEnabled(false);
        clientAdapter = new com.MelbeRel.EnMesh.adapter.ClientSelectAdapter(getActivity(), clients, clientList, clientChecked);
        clientList.setAdapter(clientAdapter);
        clientList.setOnItemClickListener(this);
        // If the request could not be started, showClients(null) shows the list again and clears
        // the loading state.
        if (!refreshAllData())
            showClients(null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        if (debugEnabled) FileLogger.debug("Status", "onViewCreated");
        Bundle args = getArguments();
        position = args.getInt("ARG_POSITION");
        iconView.setImageResource(NetworkHelper.getGroupIconRes(getContext(), position));

        // Posted so it runs after layout, when setRefreshing can take effect.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if(!hasLoaded)
                    refreshLayout.setRefreshing(true);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (debugEnabled) FileLogger.debug("Status", "onCreateContextMenu");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(debugEnabled) FileLogger.info("Parental_Control", "context item: " + item.getItemId());

        AdapterView.AdapterContextMenuInfo menuItemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId())
        {
            default:
                break;

        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Refuses a second request while one is running or loadState is not 0, and stops the
        // spinner so it does not hang.
        if (isLoading || loadState != 0) {
            refreshLayout.setRefreshing(false);
            return;
        }
        boolean isSuccess = refreshAllData();
        if (!isSuccess)
            refreshLayout.setRefreshing(false);
    }

    private boolean refreshAllData() {
        if (debugEnabled) FileLogger.debug("Status", "refreshAllData");

        clientList.setVisibility(View.INVISIBLE);

        if(debugEnabled) FileLogger.info("Parental_Control", "refresh all now..." );
        // Starts the request with the stored login; true only means it was started, and the result
        // comes later as code 100.
        if (!MeshHttpConnector.GetMeshSimplePeopleInfo(
                AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                messageHandler,
                100)) {
            if (debugEnabled) Log.d("Parental_Control", "Login fail");
            return false;
        }
        else
        {
            homeActivity.setLoading(true, false);
        }

        if (!refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(true);
        return true;
    }

    //options menu
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        if (debugEnabled) FileLogger.debug("Status", "onPrepareOptionsMenu");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_next_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
        if (debugEnabled) FileLogger.debug("Status", "onCreateOptionsMenu");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (debugEnabled) FileLogger.info("Parental_Control", "options item: " + id);

        // Menu actions are ignored while the list is loading.
        if (refreshLayout.isRefreshing())
            return true;

        if (id == R.id.action_next){
            Log.d("next", "next");
            InputMethodManager inputMethodManager=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard so the error dialog or next fragment is not covered.
            if(inputMethodManager.isAcceptingText())
                inputMethodManager.hideSoftInputFromWindow(groupNameInput.getWindowToken(),0);


            // Trimming rejects whitespace-only names: "   " gives an empty string and shows the
            // error dialog.
            if(groupNameInput.getText().toString().trim().isEmpty()){
                showErrorDialog(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.parental_control_group_name_invalid));

                return true;
            }

            // Maps ticks to addresses by index: flags [true, false, true] add the addresses of
            // clients 0 and 2.
            for(int i=0;i<clientChecked.size();i++){
                if(clientChecked.get(i)){
                    selectedClients.add(clients.get(i).address);
                }
            }

            FragmentManager fmgr = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fmgr.beginTransaction();

            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // Uses add rather than replace, so this fragment stays underneath and the back stack
            // entry returns to it.
            ft.add(R.id.flContent, ParentalControlRulesFragment.newInstance(selectedClients, 0, groupNameInput.getText().toString(), position));
            ft.addToBackStack("Parental_Control");
            ft.commit();

            // Stops this fragment adding its Next menu while the rules fragment is on top.
            setHasOptionsMenu(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3)
    {
    }

    /**
     * The OK button has an empty handler, so pressing it only closes the dialog.
     */
    private void showErrorDialog(String title, String msg)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(homeActivity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int which) {   }
        });
        alertDialog.show();
    }

    @Override
    public int getSelectionMode() {
        return loadState;
    }

    @Override
    public boolean isSelectable() {
        // Pops the top back stack entry as a side effect, then always reports true.
        getFragmentManager().popBackStack();
        return true;
    }

}
