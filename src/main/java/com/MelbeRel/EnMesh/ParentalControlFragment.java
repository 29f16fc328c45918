/*
 * Lets the user name a new parental-control group and pick which client devices belong to it. On
 * view creation the fragment asks the mesh connector for the client list and gets the reply as
 * message 100 on its handler. handleUpdate then passes it to showClients, which refills the
 * adapter and resets all selection flags. The "next" menu action checks the group name and copies
 * the addresses of the checked clients into the static selectedClients list. It then stacks the
 * rules fragment on top, passing the name and the group position.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;
import com.MelbeRel.EnMesh.adapter.ClientSelectAdapter;
import com.lorsara.log.FileLogger;
import connect.MeshHttpConnector;

import java.util.ArrayList;

public class ParentalControlFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,ListSelectionCallbacks
{
    private static final boolean debug = AppConfig.isDebug;
    private SwipeRefreshLayout swipeLayout;
    private HomeActivity homeActivity;
    private static ParentalControlFragment instance;
    private ListView clientList;
    private ClientSelectAdapter clientAdapter;
    /**
     * Parallel to selections by index; showClients rebuilds both together so selections.get(i)
     * always refers to clients.get(i).
     */
    ArrayList<MeshHttpConnector.DeviceDetail> clients = new ArrayList<MeshHttpConnector.DeviceDetail>();
    ArrayList<Boolean> selections = new ArrayList<Boolean>();
    /**
     * Static and public, so it outlives this fragment; it is cleared and refilled on each "next"
     * and the same list object is handed to the rules fragment.
     */
    public static ArrayList<String> selectedClients = new ArrayList<String>();
    private EditText deviceNameInput;  
    private ImageView iconView;
    private int position;
    private Menu optionsMenu;
    /**
     * Selection mode reported through getSelectionMode; refresh is only allowed while it is 0, and
     * this file never assigns it another value.
     */
    private int state=0;
    private boolean busy = false;  
    private boolean loaded = false;
      
    /**
     * The position goes into the arguments bundle so it survives recreation; onViewCreated reads
     * it back for the group icon, and it is passed on to the rules fragment.
     */
    public static ParentalControlFragment newInstance(int position)
    {
        ParentalControlFragment f = new ParentalControlFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_POSITION", position);
        f.setArguments(args);
        return f;
    }
     
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment; connector replies arrive here with what set to the request code.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };
     
    private void cancelRequests()
    {
        // Drops any reply already queued, then asks the connector to stop requests tied to this
        // handler, so no result reaches views after destroy.
        updateHandler.removeMessages(100);
        
        MeshHttpConnector.stopRequests(updateHandler); 
    }
     
    private void handleUpdate(int what, Object result)
    {
        switch (what) {
            case 100: {
                // A missing or wrongly typed result still goes through showClients(null), which
                // stops the spinners and shows the list without changing its data.
                if ((result == null) || (!(result instanceof MeshHttpConnector.DeviceSnapshot)))
                    showClients(null);
                else
                    showClients((MeshHttpConnector.DeviceSnapshot)result);
                break;
            }

            default:
                FileLogger.error("Parental_Control", "unknown update message: " + what + "!");
        }
    }
    
    private void showClients(MeshHttpConnector.DeviceSnapshot scanResult)
    {
        // Undoes the INVISIBLE set by requestClients; this and the spinner reset run before the
        // null check so a failed request never leaves the screen stuck loading.
        clientList.setVisibility(View.VISIBLE);  
        // Once set, loaded stops the posted runnable in onViewCreated from restarting the refresh
        // spinner after data has arrived.
        if(!loaded) loaded = true;
        homeActivity.setLoading(false,false); 		
        swipeLayout.setRefreshing(false);
        if (scanResult == null)
            return;
        if (debug)
            FileLogger.debug("Parental_Control", "get simple people info: " + scanResult.clients.size());
        clients.clear();
        clients = scanResult.clients; 
        selections.clear();
        // One false per client, e.g. 3 clients give [false, false, false], so a new scan always
        // starts with nothing checked.
        for(int i=0;i<clients.size();i++) selections.add(i,false);
        clientAdapter.updateData(clients,selections);  
    }
	
    @Override
    public void onDestroy()
    {
        // Only the instance still registered as current clears the reference. Every instance cancels.
        if (instance == this) {
            instance = null;
        }
        // Cancelling before super.onDestroy keeps a late reply from calling showClients on views
        // that are being torn down.
        cancelRequests();
        super.onDestroy();
        if (debug)
            FileLogger.debug("Parental_Control", "destroying done.");
    }
	 
    @Override
    public void onResume()
    {
        super.onResume();
        if (debug)
            FileLogger.error("Status", "onResume");
        homeActivity.setTitleRes(R.string.parental_control_creategroup_title);        
    }
	
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        if (debug)
            FileLogger.error("Status", "onCreate");	
        // With a retained instance onCreate is not run again on configuration change, which is why
        // onCreateView fetches the activity again.
        setRetainInstance(true);	
        homeActivity = (HomeActivity) getActivity();  
        instance = this;
    }
	 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        if (debug)
            FileLogger.error("Status", "onCreateView");	
        homeActivity = (HomeActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_parentalcontrol_creategroup, container, false);
        clientList = (ListView) view.findViewById(R.id.list_clients);
        deviceNameInput = (EditText)view.findViewById(R.id.EditText_DeviceName);          
        iconView = (ImageView) view.findViewById(R.id.icon);  
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        swipeLayout.setColorSchemeResources(R.color.basic_blue);
        swipeLayout.setOnRefreshListener(this);
        // Pull-to-refresh is disabled, so the layout serves only as the loading indicator driven
        // by requestClients and showClients.
        swipeLayout.setEnabled(false);
      
        // The adapter starts on the field lists; after each scan, updateData supplies the new
        // pair.
        clientAdapter = new ClientSelectAdapter(getActivity(), clients, clientList, selections);      
        clientList.setAdapter(clientAdapter);	  
        clientList.setOnItemClickListener(this);
      
        // A fresh request runs every time the view is created, including after the fragment is
        // shown again from the back stack.
        requestClients();
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        if (debug)
            FileLogger.error("Status", "onViewCreated");
        Bundle args = getArguments();
        position = args.getInt("ARG_POSITION");
        iconView.setImageResource(NetworkHelper.getGroupIconRes (getContext(),position));
         
        final Runnable update = new Runnable() 
        {
            public void run() 
            {	      
                if(!loaded) swipeLayout.setRefreshing(true);
            }
        };
         
        // Posting defers setRefreshing until the layout is attached, when the indicator can show;
        // if the reply came first, loaded skips it.
        swipeLayout.post(update); 
         
    }
   
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (debug)
        FileLogger.error("Status", "onCreateContextMenu");
    }
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (debug)
        FileLogger.debug("Parental_Control", "context item: " + item.getItemId());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
        switch(item.getItemId())
        {
           
            default:
                break;
        }
		
        return  super.onContextItemSelected(item);
    }
	
    @Override
    public void onRefresh()
    {
        // When busy or state blocks a refresh, or the request cannot be started, the spinner is
        // switched off so it does not spin with no request behind it.
        if (!busy && (state == 0)) {
            if (!requestClients())
                swipeLayout.setRefreshing(false);
        } else
            swipeLayout.setRefreshing(false);
    }
    private boolean requestClients()
    {
        if (debug)
            FileLogger.error("Status", "refreshAllData");
        // Hidden until the reply arrives; showClients makes it visible again on success or
        // failure.
        clientList.setVisibility(View.INVISIBLE);	
        if (debug)
            FileLogger.debug("Parental_Control", "refresh all now...");		
        // Returns false when the request cannot be started; then showClients(null) resets the UI
        // at once and the handler gets no message 100.
        if (!MeshHttpConnector.GetMeshSimplePeopleInfo(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, updateHandler, 100)) {
            if (debug)
                Log.d("Parental_Control", "Login fail");
            showClients(null);
            return false;
        }
        homeActivity.setLoading(true,false);
        if (!swipeLayout.isRefreshing())
            swipeLayout.setRefreshing(true);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {	
        this.optionsMenu = menu;
        if (debug)
            FileLogger.error("Status", "onPrepareOptionsMenu");				
    }  
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {	
        menu.clear();
        inflater.inflate(R.menu.menu_next_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
        if (debug)
            FileLogger.error("Status", "onCreateOptionsMenu");
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {	
        int id = item.getItemId();
        if (debug)
            FileLogger.debug("Parental_Control", "options item: " + id);
		
        // Menu actions are ignored while a load is in progress, so "next" cannot act on a list
        // that is about to be replaced.
        if (swipeLayout.isRefreshing())
            return true;
		
        if (id == R.id.action_next) {
            Log.d("next","next");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) 
                imm.hideSoftInputFromWindow(deviceNameInput.getWindowToken(), 0);
                         
          
            // Trimmed first, so a name of only spaces, e.g. "   ", is rejected like an empty one.
            if(deviceNameInput.getText().toString().trim().isEmpty()){
                showAlert(getResources().getString(R.string.error_alert_title),getResources().getString(R.string.parental_control_group_name_invalid));
                return true;
            } 
          
            selectedClients.clear();
            // Addresses are collected in list order; with selections [true, false, true] the first
            // and third clients' addresses are added.
            for(int i=0;i<selections.size();i++){                
                if(selections.get(i)){
                    selectedClients.add(clients.get(i).address);                    
                }
            }
            // add rather than replace keeps this fragment and its typed name beneath the rules
            // screen, so Back returns to it through the back stack.
            getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.flContent, ParentalControlRulesFragment.newInstance(selectedClients,0,deviceNameInput.getText().toString(),position))
                .addToBackStack("Parental_Control")
                .commit();
            // Stops this fragment adding its "next" item to the menu while the rules fragment is
            // on top.
            setHasOptionsMenu(false);
            return true;
        }					
        return super.onOptionsItemSelected(item);
    }
    private void showAlert(String title,String message){
        new AlertDialog.Builder(homeActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
            .show(); 
         
    }
    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3)
    {   
    }
    @Override
    public int getSelectionMode() {
        return state;
    }
    @Override
    public boolean isSelectable() {
        // Pops the top back-stack entry as a side effect before reporting true.
        getFragmentManager().popBackStack();
        return true;
       
    }
      
}
