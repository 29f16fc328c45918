/*
 * Runs a mesh traceroute from the current device to the master room and lists the hops.
 * onViewCreated picks the source and target and calls RunMeshTraceRoute (reply code 101). Its
 * success starts a timer that posts to timerHandler every 3 seconds, and each tick calls
 * GetMeshTraceRouteSimpleResult (reply code 102). A RouteList reply stops polling and is drawn by
 * showRoutes, while Boolean replies count toward a limit of 20. A null or false reply sends the
 * user to Activity_Login and finishes the host. Pulling to refresh clears the list and starts
 * again.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import com.MelbeRel.EnMesh.adapter.TracerouteAdapter;
import com.MelbeRel.EnMesh.gatt.RoomInfo;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.RouteInfo;
import connect.MeshHttpConnector.RouteList;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TraceRouteFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {
	private static final String TAG = "DevicesSettingsFragment_TraceRoute";
	private static final boolean DEBUG = AppConfig.isDebug;
	private final static String ARG_ROOM_INFO = "ARG_ROOM_INFO";
	private final static String ARG_ROOM_LIST = "ARG_ROOM_LIST";
	
	private HomeActivity activity;
	private SwipeRefreshLayout swipeLayout;
	private RelativeLayout contentLayout;
	
	private RoomInfo roomInfo;
	private ImageView roomImage;
	private TextView titleText;
	private ListView routeList;
	private ArrayList<RoomInfo> rooms = new ArrayList<RoomInfo>();
	/**
	 * Set from roomInfo.node.gateway and sent as both the first and third id of each traceroute
	 * request.
	 */
	private String meshId;//Traceroute source id, current device id
	private String targetId;//Traceroute target id
	
	/**
	 * True while the poll timer is running; fetchTraceRouteResult uses it to skip setBusy(true) on
	 * timer ticks.
	 */
	private boolean polling = false;
	/**
	 * The timer is created as a daemon, so it does not keep the process alive.
	 */
	private Timer pollTimer = null;
	private MeshHttpConnector connector = null;
	/**
	 * Reset to 0 by runTraceRoute and increased by every code 102 reply, whether Boolean or
	 * RouteList.
	 */
	private int retryCount = 0;
	private boolean routeLoaded = false;
	
	private ArrayList<RouteInfo> routeEntries;
	private TracerouteAdapter routeAdapter;
	
	/**
	 * Only the two reply codes are removed here; onDestroy removes the timer's own message
	 * separately.
	 */
	private void cancelPendingMessages() {
		this.updateHandler.removeMessages(101);
		this.updateHandler.removeMessages(102);
	}
	
	/**
	 * A code 101 reply of any type other than Boolean, including null, reaches onRunResult as null
	 * and leads to the login screen.
	 */
	private void handleUpdate(int action, Object arg) {
		switch (action) {
		case 101:
			if (arg != null && arg instanceof Boolean) {
				this.onRunResult((Boolean) arg);
			} else {
				this.onRunResult(null);
			}
			break;
		case 102:
			// Only a RouteList ends the trace with a result; a null reply falls through to
			// onTraceRouteResult(null).
			if (arg != null && arg instanceof RouteList) {
				this.onTraceRouteResult((RouteList) arg);
			} else if (arg instanceof Boolean) {
				// Any reply but OK: the trace is still running, so polling goes on until the
				// 20th such reply.
				if (++retryCount > 19) setBusy(false);
			} else {
				this.onTraceRouteResult(null);
			}
			break;
		default:
			FileLogger.error(TAG, "unknown update message: " + action + "!");
			break;
		}
	}
	
	/**
	 * Like timerHandler, this is bound to the creating thread's Looper, so the connector replies
	 * run there.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleUpdate(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Only an explicit true starts polling. Both null and false restart login and finish the host
	 * activity.
	 */
	private void onRunResult(Boolean isSuccess) {
		if (isSuccess == null) {
			Intent intent=new Intent(getActivity(), Activity_Login.class);
			startActivity(intent);
			ActivityCompat.finishAfterTransition(getActivity());
		} else if (isSuccess) {
			// The first fetch happens 3 seconds from now, when the timer first fires.
			setPolling(true);
			return;
		} else {
			Intent intent=new Intent(getActivity(), Activity_Login.class);
			startActivity(intent);
			ActivityCompat.finishAfterTransition(getActivity());
		}
	}		
	
	/**
	 * A null list means the fetch failed and goes to login. Any other list turns polling off,
	 * clears busy and is drawn.
	 */
	private void onTraceRouteResult(RouteList routes) {
		retryCount++;
		if(routes == null){
			Intent intent=new Intent(getActivity(), Activity_Login.class);
			startActivity(intent);
			ActivityCompat.finishAfterTransition(getActivity());
		}
		else{
			if (routes == null && polling == false) {
				setPolling(true);
				return;
			} else if(routes == null && polling == true){
				if (retryCount > 19) {
					if (polling) {
						if(DEBUG) FileLogger.debug("running?", "close");
						polling = false;
						setBusy(false);
					}
					showRoutes(null);
				} else {
					return;
				}
			} else { //normal
				
				// polling is set false here, and setBusy(false) also cancels the timer, so no
				// further fetches are made.
				if (polling) {
					if(DEBUG) FileLogger.debug("running?", "close");
					polling = false;
					setBusy(false);
				}
				// Draw traceroute line
				showRoutes(routes);
			}
		}
	}
	
	/**
	 * true starts a fresh timer; false cancels the current one and drops the reference so it is
	 * not cancelled twice.
	 */
	public void setPolling(boolean open) {
		if (open) {

			polling = true;
			// Each call to setPolling(true) creates a new Timer; setBusy(true) in runTraceRoute
			// cancels the previous one before a new run starts.
			pollTimer = new Timer(true);
			PollTimerTask pollTimerTask = new PollTimerTask();
			// The task fires after 3 seconds and then every 3 seconds until it is cancelled.
			pollTimer.schedule(pollTimerTask, 3000, 3000);
			if(DEBUG) {
				FileLogger.debug(TAG, "timer start");
			}
		} else {

			polling = false;
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer = null;
				if(DEBUG) FileLogger.debug(TAG, "timer cancel");
			}
		}
	}

	/**
	 * Runs on timerHandler's thread for each tick. polling is true during ticks, so the busy state
	 * is not set again.
	 */
	private void fetchTraceRouteResult() {
		if(!polling)
			setBusy(true);
		// A false return means no request was started, so the user is sent to login instead of
		// waiting for a reply.
		if (!connector.GetMeshTraceRouteSimpleResult(
				AppState.getLoginInfo().serverUrl,
				AppConfig.controlPort,
				AppState.getLoginInfo().userName,
				AppState.getLoginInfo().secret,
				meshId,
				targetId,
				meshId,
				updateHandler,
				102
				)) {
			startActivity(new Intent(getActivity(), Activity_Login.class));
			ActivityCompat.finishAfterTransition(getActivity());
		}
	}

	/**
	 * Starts a new run: the spinner is shown, busy is set, which also stops any earlier poll
	 * timer, and the retry count is reset.
	 */
	private void runTraceRoute() {
		if (!swipeLayout.isRefreshing()) {
			swipeLayout.setRefreshing(true);
		}
		
		setBusy(true);
		retryCount = 0;
		if(!connector.RunMeshTraceRoute(
				AppState.getLoginInfo().serverUrl,
				AppConfig.controlPort,
				AppState.getLoginInfo().userName,
				AppState.getLoginInfo().secret,
				meshId, 
				targetId, 
				meshId, 
				updateHandler, 
				101
				)) {
			startActivity(new Intent(getActivity(), Activity_Login.class));
			ActivityCompat.finishAfterTransition(getActivity());
		}
	}

	/**
	 * The room list is stored with putSerializable, and onViewCreated reads it back with
	 * getParcelableArrayList.
	 */
	public static TraceRouteFragment newInstance(ArrayList<RoomInfo> roomsList, RoomInfo roomInfo) {
		TraceRouteFragment fragment = new TraceRouteFragment();
		Bundle bd = new Bundle();
		bd.putSerializable(ARG_ROOM_LIST, roomsList);
		bd.putParcelable(ARG_ROOM_INFO, roomInfo);
		fragment.setArguments(bd);
		return fragment;
	}
	
	
	@Override
    public void onDestroy() {    
        // Removes both the connector replies and the timer's what=1 message, and cancels the
        // timer, so no fetch runs after destruction.
        this.cancelPendingMessages();
		setPolling(false);
		timerHandler.removeMessages(1);
		super.onDestroy();
		if (DEBUG) FileLogger.debug(TAG, "destroying done.");
    }
	
	@Override
	public void onResume() {
		super.onResume();
		activity.setTitleRes(R.string.user_setting_traceroute);
	}  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (HomeActivity) getActivity();      
	}	

	@Override
	public void onRefresh() { 
		// The adapter is emptied first so the previous route is not left on screen while the new
		// trace runs.
		ArrayList<RouteInfo> emptyEntries = new ArrayList<RouteInfo>();
		if (routeAdapter != null)
			routeAdapter.setDevices(emptyEntries);
		
		runTraceRoute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rooms_settings_traceroute, container, false);
		
		roomImage = (ImageView)view.findViewById(R.id.img_rooms);
		titleText = (TextView) view.findViewById(R.id.text_rooms_title);
		routeList = (ListView) view.findViewById(R.id.list_routes);
		contentLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
		
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        swipeLayout.setColorSchemeResources(R.color.basic_blue);		
        swipeLayout.setOnRefreshListener(this);
        
		return view;

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Requires roomInfo.node to be non-null, because the gateway is read from it just below.
		roomInfo = (RoomInfo) getArguments().getParcelable(ARG_ROOM_INFO);
		rooms = getArguments().getParcelableArrayList(ARG_ROOM_LIST);
		
		if(roomInfo != null){
			this.titleText.setText(roomInfo.name);
			
			// Source id for the trace, taken from the selected device's node.
			meshId = roomInfo.node.gateway; 
			// The target is the first room marked master. If none is, targetId stays null.
			for(int i = 0 ; i < rooms.size() ; i++){
				if(rooms.get(i).isMaster == true){
					targetId = rooms.get(i).meshMac;
					break;
				}
			}
			
			// The spinner is set again in a posted Runnable so that it runs after the view has
			// been laid out.
			this.runTraceRoute();
			swipeLayout.post(new Runnable() {
		         @Override
				public void run() {
		            swipeLayout.setRefreshing(true);
		         }
		     });
		}
	}

	/**
	 * Builds the list as the source, then each hop that matches a room, then the source again. For
	 * example, if hops X and Y come back and only Y matches a room's meshMac, the list is source
	 * (index 0), Y (index 2), then source (index -1).
	 */
	public void showRoutes(MeshHttpConnector.RouteList routes) {
		ArrayList<RouteInfo> routeData;
		
		if(routes.results == null)// no route results
		{		
			 return;
		}
		else
		{
			routeData = routes.results;
		}		
		
		// A new adapter is built for each result instead of updating the old one.
		routeEntries = new ArrayList<RouteInfo>();
		
		RouteInfo source = new RouteInfo(meshId,"",0,roomInfo.name,roomInfo.type);//first node: Current device
		routeEntries.add(source);
		
		for(int i = 0 ; i < routeData.size() ; i++){
			for(int j = 0 ; j < rooms.size() ; j++){
				// Hop MACs are upper-cased before comparison, so a room matches only if its
				// meshMac is stored in upper case. Hops with no matching room are left out but
				// still use up an index.
				if(routeData.get(i).mac.toUpperCase().equals(rooms.get(j).meshMac)){
					RouteInfo route = new RouteInfo(routeData.get(i).mac, routeData.get(i).traceTime, i+1, rooms.get(j).name,rooms.get(j).type);
					routeEntries.add(route);
				}
			}
		}
		
		RouteInfo target = new RouteInfo(meshId, "", -1, roomInfo.name,roomInfo.type);//last node: back at the current device
		routeEntries.add(target);
				
		// Replaces the adapter that onRefresh emptied earlier.
		routeAdapter = new TracerouteAdapter(getActivity(), routeList, routeEntries);
		routeList.setAdapter(routeAdapter);
		
		setBusy(false);
	}
	
	/**
	 * Runs on the Timer's thread and only posts what=1, so the fetch itself runs on timerHandler's
	 * thread.
	 */
	private class PollTimerTask extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			timerHandler.sendMessage(msg);
		}
	}

	/**
	 * Ignores every message except what=1.
	 */
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				fetchTraceRouteResult();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Every call, even with isBusy true, also stops polling. The spinner is hidden only when
	 * isBusy is false.
	 */
	private void setBusy(boolean isBusy) {	
		if(!isBusy)
			swipeLayout.setRefreshing(false);
		swipeLayout.setClickable(!isBusy);
		activity.setLoading(isBusy, false);
		setPolling(false);	
	}
}
