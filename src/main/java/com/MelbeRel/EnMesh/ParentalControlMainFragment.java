/*
 * Loads a snapshot of users, clients and rules from the mesh device and shows the clients in an
 * expandable list, one group per user plus two trailing groups for unowned non-guest and unowned
 * guest clients. Requests go through MeshHttpConnector with this fragment's handler and a message
 * code; each reply reaches handleMessage, then dispatchMessage, then showPeopleInfo,
 * handleSaveResult or handleSyncResult. refreshAll hides the list and starts a load, and
 * showPeopleInfo rebuilds groups and childLists and rebinds the adapter and listeners. Dragging a
 * client between groups edits childLists locally until OK saves it through saveProfiles or Cancel
 * reloads it. Group, client, set-rule and add actions push another fragment onto the back stack
 * and hide this fragment's options menu.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

import com.MelbeRel.EnMesh.adapter.ClientExpandableAdapter;
import com.MelbeRel.EnMesh.adapter.SwipeDetector;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.Map;

public class ParentalControlMainFragment extends Fragment
		implements SwipeRefreshLayout.OnRefreshListener, ListSelectionCallbacks {
	
	/**
	 * Used as the log tag and as the back stack name for every fragment pushed from here.
	 */
	private static final String TAG = "Parental_Control_Fragment_Main";
	private static final boolean DEBUG = AppConfig.isDebug;
	
	/**
	 * Request codes passed to MeshHttpConnector; a reply comes back with the same value in
	 * Message.what, and dispatchMessage switches on it.
	 */
	private static final int msgGetSimplePeopleInfo = 100;
	private static final int msgSetProfiles = 102;
	private static final int msgSyncResult = 103;
	private static final int msgBlockTime = 104;
		
	private ExpandableListView groupList;
	
	private LinearLayout setRuleLayout;
	private LinearLayout editLayout;
	
	private TextView cancelButton;
	private TextView okButton;
	private TextView setRuleButton;


	private View colorView;
	
	private ClientExpandableAdapter groupAdapter;
	
	/**
	 * Copy of the last snapshot that loaded; showPeopleInfo builds the groups from it and
	 * onOptionsItemSelected reads its user count.
	 */
	private MeshHttpConnector.DeviceSnapshot peopleInfo;
	
	private SwipeRefreshLayout swipeRefresh;
	
	/**
	 * onRefresh refuses a pull-to-refresh while this is non-zero, and getSelectionMode returns it.
	 */
	private int refreshCount = 0;
	private boolean loadPending = false;
	/**
	 * Set by the first snapshot that loads or by a load that could not start; onViewCreated starts
	 * the spinner only while it is false.
	 */
	private boolean initialLoaded = false;
	
	/**
	 * Set in onCreate and cleared in onDestroy only by the instance that set it.
	 */
	private static ParentalControlMainFragment instance;
	
	private HomeActivity homeActivity;

	private Menu optionsMenu;
	private MenuItem addItem;
	
	public static ParentalControlMainFragment newInstance() {
		ParentalControlMainFragment f = new ParentalControlMainFragment();
		
		return f;
	}
	
	/**
	 * Removes queued replies for all four codes and asks the connector to stop any running
	 * requests tied to this handler, so that replies are dropped before the views go away.
	 */
	private void stopPendingRequests() {
		// remove all this fragment's pending messages
		
		handler.removeMessages(msgGetSimplePeopleInfo);
		handler.removeMessages(msgSetProfiles);
		handler.removeMessages(msgSyncResult);
		handler.removeMessages(msgBlockTime);
		
		// stop already running requests
		MeshHttpConnector.stopRequests(handler);
	}
	
	/**
	 * A missing or wrongly typed payload becomes null, or false for msgBlockTime; the handlers
	 * treat either as a failed request and show the network error dialog.
	 */
	private void dispatchMessage(int msg, Object obj) {
		switch(msg) {
			case msgGetSimplePeopleInfo:
				if(obj != null && obj instanceof MeshHttpConnector.DeviceSnapshot) {
					showPeopleInfo((MeshHttpConnector.DeviceSnapshot)obj);
				}
				else {
					showPeopleInfo(null);
				}
				break;
				
			case msgSetProfiles:
				if(obj != null && obj instanceof Boolean) {
					handleSaveResult((Boolean)obj);
				}
				else {
					handleSaveResult(null);
				}				
				break;
				
			case msgSyncResult:
				if(obj != null && obj instanceof Boolean) {
					handleSyncResult((Boolean)obj);
				}
				else {
					handleSyncResult(null);
				}				
				break;
				
			case msgBlockTime:
				if(obj != null && obj instanceof Boolean) {
					handleSyncResult((Boolean)obj);
				}
				else {
					handleSyncResult(false);
				}				
				break;
				
			default:
				FileLogger.error(TAG, "unknown update message: " + msg + "!");
				break;
		}
	}
	/**
	 * Only Boolean.TRUE reloads the list; null and false both show the network error dialog.
	 */
	private void handleSyncResult(Boolean result) {
		if(result != null && result == true) {
			refreshAll();
		}
		else {
			NetworkHelper.showNetworkErrorDialog(homeActivity);
		}
	}
	/**
	 * Clears the busy state and shows the bottom bar again before looking at the result, so a
	 * failed save does not leave the screen blocked or the bar hidden after okButton hid it.
	 */
	private void handleSaveResult(Boolean result) {
		homeActivity.setBusy(false);
		setRuleLayout.setVisibility(View.VISIBLE);
		if(result != null && result == true) {
			// saveProfiles calls setBusy(true) before sending, and a successful save calls
			// setBusy(false) before reloading.
			homeActivity.setBusy(false);
	
			if(result == true) {
				// A successful save reloads from the device, and showPeopleInfo then resets the
				// edit bar.
				refreshAll();
			}
			else {
				if(DEBUG) FileLogger.debug(TAG, "pw error");
				homeActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(homeActivity,
								"Restore network info failed!", Toast.LENGTH_LONG)
								.show();
					}
				});
			}
		}
		else {
			NetworkHelper.showNetworkErrorDialog(homeActivity);
		}
	}
	
	/**
	 * On null, stops both loading indicators and shows the error dialog; the list stays hidden
	 * from refreshAll until a later load succeeds.
	 */
	private void showPeopleInfo(MeshHttpConnector.DeviceSnapshot info) {
		
		if(info == null) {
			homeActivity.setLoading(false, false);
			swipeRefresh.setRefreshing(false);
			NetworkHelper.showNetworkErrorDialog(homeActivity);			
			return;
		}
		
		groupList.setVisibility(View.VISIBLE);
		setRuleLayout.setVisibility(View.VISIBLE);
		colorView.setVisibility(View.VISIBLE);

		
		
		if(!initialLoaded)
			initialLoaded = true;
		
		homeActivity.setLoading(false, false);
		swipeRefresh.setRefreshing(false);
		if(info == null)
			return;
		
		if(DEBUG) FileLogger.debug(TAG, "get simple people info: " + info.clients.size());
		
		// Keeps the users, clients and rules of this reply in peopleInfo for the grouping below
		// and for onOptionsItemSelected.
		this.peopleInfo = new MeshHttpConnector.DeviceSnapshot(info.users, info.clients, info.rules);
		// disable add user feature when having too much users
		hasManyUsers = info.users.size() >= 12;
		
		
		
		
		
		// groups holds the reply's users list itself, and the two pseudo groups are appended to it
		// with id 0, so they always sit at positions size-2 and size-1, which onGroupClick depends
		// on.
		groups = info.users;
		
		groups.add(new MeshHttpConnector.ChannelInfo(0,getResources().getString(R.string.parental_control_individual_users), false, false, false));
		groups.add(new MeshHttpConnector.ChannelInfo(0,getResources().getString(R.string.parental_control_guest_users), false, false, false));
		
		childLists.clear();
		int i,j;
		for( i = 0 ; i < peopleInfo.users.size() ; i++) {	
			ArrayList<MeshHttpConnector.DeviceDetail> child = new ArrayList<MeshHttpConnector.DeviceDetail>();
			for( j = 0 ; j < peopleInfo.clients.size() ; j++) {
				// ownerIndex 0 marks a client with no owner; such clients are skipped here and
				// placed by the second pass, which also keeps them from matching the id-0 pseudo
				// groups.
				if(peopleInfo.clients.get(j).ownerIndex == 0)
					continue;
				// For example, a client with ownerIndex 5 goes into the list of the user whose id
				// is 5; a client whose owner id matches no user ends up in no group.
				if(peopleInfo.clients.get(j).ownerIndex == peopleInfo.users.get(i).id) {
					child.add(peopleInfo.clients.get(j));
				}
			}
			// childLists is kept parallel to groups: the adapter and the click and drag handlers
			// read the children of group i at childLists index i.
			childLists.add(i, child);
		}
		
		// entries without a group go to the individual (last but one) or guest (last) group
		ArrayList<MeshHttpConnector.DeviceDetail> temp = new ArrayList<MeshHttpConnector.DeviceDetail>();
		ArrayList<MeshHttpConnector.DeviceDetail> temp1 = new ArrayList<MeshHttpConnector.DeviceDetail>();
		// Second pass over the same clients: unowned ones split by isGuest into temp1 (guest) and
		// temp (non-guest).
		for(i = 0; i < peopleInfo.clients.size(); i++){
			if(peopleInfo.clients.get(i).ownerIndex == 0){
				if(peopleInfo.clients.get(i).isGuest){
					temp1.add(peopleInfo.clients.get(i));
				}
				else{
					temp.add(peopleInfo.clients.get(i));
				}
			}
		}
		// Ungrouped non-guest entries fill the individual slot, guest ones the guest slot;
		// childLists needs at least two entries here.
		childLists.set(childLists.size()-2, temp);
		childLists.set(childLists.size()-1, temp1);
		
		// pull-to-refresh only works while the list is scrolled to the top
		groupList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first visible row's top is negative once the list has scrolled; for example,
                // a top of -40 turns swipe refresh off and 0 turns it back on.
                int topRowVerticalPosition =
                        (view == null || view.getChildCount() == 0) ?
                                0 : groupList.getChildAt(0).getTop();
                swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
            }
        });
		
				
		
		
		groupList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{

			@Override
			public boolean onGroupClick(ExpandableListView arg0, View arg1, int groupPosition, long arg3) {
				//when group's data is null
				if(groups.get(groupPosition) == null){
					return false;
				}
				//don't handle onGroupClick to group "guest" and "individual users"
				if(groupPosition == groups.size()-1 || groupPosition == groups.size()-2){
					return false;
				}
		        // Opens the rule page for this user, passing its id and position, added on top of
		        // this fragment and popped with the back key.
		        getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent, GroupRulesFragment.newInstance(groups.get(groupPosition).id, groupPosition))
                        .addToBackStack(TAG)
                        .commit();
	            // The menu is turned back on in onResume.
	            setHasOptionsMenu(false);
		        return true;
			}
			
		});
		// The adapter stores a map under each arrow view's tag, and its groupPosition entry
		// decides which group to toggle.
		this.arrowClickListener = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {

		    	int gPosition = (Integer) ((Map<String, Object>)v.getTag()).get("groupPosition");
		        boolean isGroupExpanded = groupList.isGroupExpanded(gPosition);
		        Log.d("arrow click",""+gPosition);
		        groupList.getDrawingTime();
		        if(isGroupExpanded)
		            groupList.collapseGroup(gPosition);
		        else
		            groupList.expandGroup(gPosition);
		    }

		 };
		// A fresh adapter is built on every load so it sees the rebuilt groups and childLists.
		this.groupAdapter = new ClientExpandableAdapter(groups,childLists,homeActivity,arrowClickListener);
		groupList.setAdapter(groupAdapter);
		
		// Every group starts expanded after a load, including the two pseudo groups.
		for(int idx=0; idx < groupAdapter.getGroupCount(); idx++) {
	        groupList.expandGroup(idx);
	    }
		
		touchListener = new SwipeDetector();
		groupList.setOnTouchListener(touchListener);
		groupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{

			@Override
			public boolean onChildClick( ExpandableListView arg0, View arg1, int groupPosition, int childPosition, long arg4) {
				// Looks up the client through childLists with the list's group and child
				// positions, then opens its rule page keyed by the client's address.
				MeshHttpConnector.DeviceDetail client = childLists.get(groupPosition).get(childPosition);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent, ClientRulesFragment.newInstance(client.address))
                        .addToBackStack(TAG)
                        .commit();
	            setHasOptionsMenu(false);
	            return false;
			}
			
		});
		//在group之間拖曳
		this.groupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the item id as a packed group/child value; the pair is kept in
				// selectedGroup and selectedChild so that ACTION_DROP knows which entry to move.
				selectedGroup = ExpandableListView.getPackedPositionGroup(id);
				selectedChild = ExpandableListView.getPackedPositionChild(id);
				if(ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					Log.d("long click","child " + "Group "+ selectedGroup+" "+selectedChild);
				
					// Only child rows start a drag, with the row itself as the shadow and the list
					// item as local state.
					view.startDrag(null, new View.DragShadowBuilder(view), groupList.getItemAtPosition(position), 0);
				}
				else {
					Log.d("long click","is Group "+selectedGroup);
				}
				
				// Returning true consumes the long click for group rows as well.
				return true;
			}
			
		});
		
		// ACTION_DRAG_LOCATION only logs the row under the pointer; ACTION_DROP moves the dragged
		// client in childLists.
		groupList.setOnDragListener(new View.OnDragListener()
		{

			@Override
			public boolean onDrag(View v, DragEvent event) {
				int dragEvent = event.getAction();
				switch (dragEvent) {
				case DragEvent.ACTION_DRAG_STARTED:
					Log.i("msg", "Action is DragEvent.ACTION_DRAG_STARTED");
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					Log.i("msg",	"Action is DragEvent.ACTION_DRAG_ENTERED");
					float x = event.getX();
					float y = event.getY();
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					Log.i("msg", "Action is DragEvent.ACTION_DRAG_EXITED");
					x = event.getX();
					y = event.getY();
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					Log.i("msg", "Action is DragEvent.ACTION_DRAG_LOCATION");
					int XCoord = (int) event.getX();
					int YCoord = (int) event.getY();
					Log.i("msg", Integer.toString(XCoord) + "," + Integer.toString(YCoord));
					// pointToPosition gives a flat list position, which is turned into a group and
					// child; a child of -1 means the point is on a group header.
					int position = groupList.pointToPosition(XCoord,YCoord);
					if(groupList.getItemAtPosition(position) != null) {
						int gp = ExpandableListView.getPackedPositionGroup(groupList.getExpandableListPosition(position));
						int ch = ExpandableListView.getPackedPositionChild(groupList.getExpandableListPosition(position));
						Log.d("Draging", gp+" "+ch);
					}
					break;
				case DragEvent.ACTION_DROP:
					Log.i("msg", "ACTION_DROP event");
					XCoord = (int) event.getX();
					YCoord = (int) event.getY();
					Log.i("msg", Integer.toString(XCoord) + "," + Integer.toString(YCoord));
					position = groupList.pointToPosition(XCoord,YCoord);
					if(groupList.getItemAtPosition(position) != null) {
						int gp = ExpandableListView.getPackedPositionGroup(groupList.getExpandableListPosition(position));
						int ch = ExpandableListView.getPackedPositionChild(groupList.getExpandableListPosition(position));
						Log.d("End", gp+" "+ch);
						//copy data
						MeshHttpConnector.DeviceDetail temp = childLists.get(selectedGroup).get(selectedChild);

						// The entry is removed before it is inserted, so within one group indexes
						// shift: dragging A from [A,B,C] onto C (child 2) gives [B,C] and then
						// [B,C,A].
						childLists.get(selectedGroup).remove(selectedChild);
						// Dropping on a group header appends the client to that group's end.
						if(ch == -1)
							childLists.get(gp).add(temp);
						else
							childLists.get(gp).add(ch,temp);
						// Switches the bar to OK/Cancel until the edit is saved or cancelled; both
						// paths reload, and the end of showPeopleInfo switches it back.
						editLayout.setVisibility(View.VISIBLE);
						setRuleButton.setVisibility(View.GONE);
						// set new list 
						groupAdapter.setChildren(childLists);
					}
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					Log.i("msg", "Action is DragEvent.ACTION_DRAG_ENDED");
				default:
					break;
				}
				return true;

			}

		});
		
		// Every load leaves the screen in viewing mode, which drops any unsaved drag edits.
		setRuleLayout.setVisibility(View.VISIBLE);
		editLayout.setVisibility(View.GONE);
		setRuleButton.setVisibility(View.VISIBLE);

	}

	
	/**
	 * Created without a Looper argument, so it runs dispatchMessage on the thread that builds this
	 * fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ParentalControlMainFragment.this.dispatchMessage(msg.what, msg.obj);
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Wraps refreshAll as a Runnable so a reload can be posted.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshAll();
		}
	};
	
	

	int counter = 0;
	private View.OnClickListener arrowClickListener;
	private SwipeDetector touchListener;
	/**
	 * groups and childLists are read by the adapter and the list listeners and sent together by
	 * saveProfiles, so their indexes must stay aligned.
	 */
	ArrayList<MeshHttpConnector.ChannelInfo> groups = new ArrayList<MeshHttpConnector.ChannelInfo>();
	ArrayList<ArrayList<MeshHttpConnector.DeviceDetail>> childLists = new ArrayList<ArrayList<MeshHttpConnector.DeviceDetail>>();
	private int selectedGroup;
	private int selectedChild;
	private boolean hasManyUsers = false;
	
	@Override
	public void onDestroy() {
		// Only the registered instance clears the static reference. Every instance cancels its own requests.
		if(instance == this) {
			instance = null;
		}
		// Pending requests are stopped before the fragment is torn down.
		stopPendingRequests();
		
		super.onDestroy();
		
		if(DEBUG) FileLogger.error(TAG, "destroying done.");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume forgets the old menu, turns the options menu back on and starts a fresh
		// load.
		optionsMenu = null;
		setHasOptionsMenu(true);
		homeActivity.setTitleRes(R.string.parental_control_main_title);
		refreshAll();
		
		if(DEBUG) FileLogger.error(TAG, "onResume");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Requires the host to be a HomeActivity; the cast fails with ClassCastException
		// otherwise.
		homeActivity = (HomeActivity) getActivity();
		
		instance = this;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View root = inflater.inflate(R.layout.fragment_parentalcontrol_main,
				container, false);
		
		groupList = (ExpandableListView)root.findViewById(R.id.list_groups);
		
		this.swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipelayout);
		this.swipeRefresh.setColorSchemeResources(R.color.basic_blue);		
		this.swipeRefresh.setOnRefreshListener(this);
		
		ArrayList<MeshHttpConnector.ChannelInfo> temp1 = new ArrayList<MeshHttpConnector.ChannelInfo>();
		ArrayList<ArrayList<MeshHttpConnector.DeviceDetail>> temp2 = new ArrayList<ArrayList<MeshHttpConnector.DeviceDetail>>();
		
		// An empty adapter is bound until the first snapshot arrives, and showPeopleInfo then
		// replaces it.
		this.groupAdapter = new ClientExpandableAdapter(temp1,temp2,homeActivity,arrowClickListener);
		groupList.setAdapter(groupAdapter);
		
		
		setRuleLayout = (LinearLayout)root.findViewById(R.id.layout_setrule);
		
		editLayout = (LinearLayout)root.findViewById(R.id.layout_edit);
		cancelButton = (TextView)root.findViewById(R.id.text_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel throws away local drag edits by reloading from the device.
				refreshAll();
			}
		});
		okButton = (TextView)root.findViewById(R.id.text_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The bar stays hidden while the save runs; handleSaveResult shows it again
				// whatever the result.
				setRuleLayout.setVisibility(View.INVISIBLE);
				saveProfiles();			}
		});
		setRuleButton = (TextView)root.findViewById(R.id.text_setrule);
		setRuleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.flContent, RuleListFragment.newInstance())
                        .addToBackStack(TAG)
                        .commit();
	            setHasOptionsMenu(false);
			}
		});
		
		
		colorView = (View)root.findViewById(R.id.view_color);
		// Hidden until a load shows it, the same as the list.
		colorView.setVisibility(View.INVISIBLE);
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Show spinner until first load comes through
		this.swipeRefresh.post(new Runnable() {
			@Override
			public void run() {
				if(!initialLoaded)
					swipeRefresh.setRefreshing(true);
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.block_time_menu, menu);
        
    }
	private void saveProfiles() {
		// Marks the activity busy before sending; handleSaveResult clears it when the
		// msgSetProfiles reply arrives.
		homeActivity.setBusy(true);
		
		// Sends the full group list and the parallel client lists with the login name and secret.
		if(!MeshHttpConnector.SetMeshUserProfileList(AppState.getLoginInfo().userName,AppState.getLoginInfo().secret, groups, childLists,
				handler, msgSetProfiles)) {
			
			// A false return means the request was not started, and the user is sent back to the
			// login screen while this activity finishes.
			startActivity(new Intent(getActivity(), Activity_Login.class));
            ActivityCompat.finishAfterTransition(getActivity());
		}
	}
	
	@Override
	public void onRefresh() {
		// A pull that cannot start a load only stops the spinner it just showed.
		if(loadPending || refreshCount != 0) {
			this.swipeRefresh.setRefreshing(false);
		}
		else if(!refreshAll()) {
			this.swipeRefresh.setRefreshing(false);
		}
		
	}
	
	/**
	 * Hides the list until the snapshot arrives; returns false, showing the list again and stopping
	 * the spinner, when the request cannot be started.
	 */
	private boolean refreshAll() {
		colorView.setVisibility(View.INVISIBLE);
		setRuleLayout.setVisibility(View.INVISIBLE);
		groupList.setVisibility(View.INVISIBLE);
		
		if(DEBUG) FileLogger.debug(TAG, "refresh all now...");
		
		// Starts the snapshot request; its reply comes back as msgGetSimplePeopleInfo and is
		// handled by showPeopleInfo.
		if(!MeshHttpConnector.GetMeshSimplePeopleInfo(AppState.getLoginInfo().serverUrl,AppConfig.controlPort, AppState.getLoginInfo().userName,AppState.getLoginInfo().secret, handler, msgGetSimplePeopleInfo)) {
			if(DEBUG) Log.d("error", "Login fail");
			colorView.setVisibility(View.VISIBLE);
			setRuleLayout.setVisibility(View.VISIBLE);
			groupList.setVisibility(View.VISIBLE);
			// Marking the load done stops onViewCreated's posted runnable from starting the
			// spinner again.
			initialLoaded = true;
			this.swipeRefresh.setRefreshing(false);
			return false;
		}
		
		homeActivity.setLoading(true, false);
		// Sets the spinner only when it is not already running, as during a pull-to-refresh.
		if(!this.swipeRefresh.isRefreshing())
			this.swipeRefresh.setRefreshing(true);
		
		return true;
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The add item is looked up each time the menu is prepared, so hasManyUsers from the
		// latest load decides whether it shows.
		this.optionsMenu = menu;
		this.addItem = optionsMenu.findItem(R.id.action_add);
		
		// disable add user feature when having too much users
		if(hasManyUsers) addItem.setVisible(false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.menu_group_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        int id = item.getItemId();
        
        if(DEBUG) FileLogger.debug(TAG, "options item: " + id);
        
        // can't do anything while refreshing
        if(swipeRefresh.isRefreshing())
        	return true;
        
        if(id == R.id.action_add) {
            // Passes the user count minus two to the new page; for example, 5 entries in
            // peopleInfo.users give index 3.
            int index = peopleInfo.users.size() - 2;
            getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                            .add(R.id.flContent, ParentalControlFragment.newInstance(index))
                            .addToBackStack(TAG)
                            .commit();

            setHasOptionsMenu(false);
            return true;
        }
        
        return super.onOptionsItemSelected(item);
	}
	

	@Override
	public int getSelectionMode() {
		// Reports refreshCount as the selection mode for ListSelectionCallbacks.
		return this.refreshCount;		
	}

	@Override
	public boolean isSelectable() {
		return true;
	}
}
