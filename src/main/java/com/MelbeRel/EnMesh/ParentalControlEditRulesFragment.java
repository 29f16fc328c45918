/*
 * Shows the firewall rules from a mesh device snapshot and lets the user tick which of them apply
 * to one group profile or one client profile, then saves that choice. Loading is chained through a
 * single Handler. refreshAll asks for the snapshot (message 100), whose rules fill clientList and
 * reset checkedStates. That reply then requests the group profile (101) or the client profile
 * (103), which marks the matching rows. checkedStates runs parallel to clientList: 0 is unticked,
 * 1 is assigned, and in client mode 2 is a rule from relativeUserRules. Saving sends every nonzero
 * row's code along with the loaded profile's other fields; the reply pops the back stack and
 * resumes whatever fragment is then shown.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Melberel.EnMesh.R;

import com.MelbeRel.EnMesh.adapter.RuleSelectAdapter;
import com.MelbeRel.EnMesh.adapter.RuleSelectAdapter.RuleActionListener;
import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.AppState;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.ConnectionConfig;
import connect.MeshHttpConnector.DeviceSnapshot;
import connect.MeshHttpConnector.FirewallRuleIndex;
import connect.MeshHttpConnector.MeshUserProfile;

import java.util.ArrayList;

public class ParentalControlEditRulesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RuleActionListener, ListSelectionCallbacks
{
	private static final boolean DEBUG = AppConfig.isDebug;
	private static final String ARG_ISGROUP = "ARG_ISGROUP";
	private static final String ARG_INDEX = "ARG_INDEX";
	private static final String ARG_CLIENTMAC = "ARG_CLIENTMAC";
	/**
	 * Static reference set in onCreate and cleared in onDestroy only by the instance it points to;
	 * the factory below does not touch it.
	 */
	private static ParentalControlEditRulesFragment instance;
	private HomeActivity activity;
	private LinearLayout layoutAll;
	private ListView rulesList;
	private RuleSelectAdapter adapter;
	private Button addRuleButton;
	private SwipeRefreshLayout refreshLayout;
	private int loadState = 0;
	private boolean refreshing = false;
	private boolean groupLoaded = false;

	private MeshUserProfile groupInfo;
	/**
	 * Static, so shared by every instance. After a group load these point at the profile's own
	 * deviceMacs and rules lists rather than at copies.
	 */
	public static ArrayList<String> memberNames = new ArrayList<String>();
	public static ArrayList<Integer> memberIds = new ArrayList<Integer>();
	private int clientIndex;
	/**
	 * Rules from the last snapshot, in display order; checkedStates has one entry per element at
	 * the same index.
	 */
	ArrayList<FirewallRuleIndex> clientList = new ArrayList<FirewallRuleIndex>();
	ArrayList<Integer> checkedStates = new ArrayList<Integer>();

	private MeshHttpConnector.ConnectionConfig clientProfile = null;
	private boolean isGroupMode = true;
	private String clientMac = "";
	/**
	 * Uses the looper of the thread that creates the fragment, so connector replies reach
	 * dispatchMessage on that thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			ParentalControlEditRulesFragment.this.dispatchMessage(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};

	/**
	 * isGroupMode picks the group path, which uses index, or the client path, which uses mac. The
	 * local variable only shadows the static field.
	 */
	public static ParentalControlEditRulesFragment newInstance(boolean isGroupMode,int index,String mac)
	{
		 ParentalControlEditRulesFragment instance= new ParentalControlEditRulesFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_ISGROUP, isGroupMode);
		bundle.putInt(ARG_INDEX, index);
		bundle.putString(ARG_CLIENTMAC, mac);
		instance.setArguments(bundle);
		return  instance;

	}

	/**
	 * Drops queued replies 100 to 105 and stops this handler's connector requests, so no callback
	 * touches views after destroy.
	 */
	private void cancelRequests()
	{
		handler.removeMessages(100);
		handler.removeMessages(101);
		handler.removeMessages(102);
		handler.removeMessages(103);
		handler.removeMessages(104);
		handler.removeMessages(105);
		MeshHttpConnector.stopRequests(handler);
	}

	/**
	 * A missing or wrongly typed reply is passed on as null, so each callback handles failure in
	 * one place. The codes are 100 snapshot, 101 group load, 102 group save, 103 client load, 104
	 * client save and 105 delete.
	 */
	private void dispatchMessage(int state, Object result)
	{
		switch(state)
		{
		case 100:
			if(result != null && result instanceof DeviceSnapshot)
				onSimplePeopleLoaded((DeviceSnapshot) result);
			else
				onSimplePeopleLoaded((DeviceSnapshot) null);
			break;
		case 101:
			if(result != null && result instanceof MeshUserProfile)
				onGroupInfoLoaded((MeshUserProfile) result);
			else
				onGroupInfoLoaded((MeshUserProfile) null);
			break;
		case 102:
			if(result != null && result instanceof Boolean)
				onUserProfileSaved((Boolean) result);
			else
				onUserProfileSaved(null);
			break;
		case 103:
			if(result != null && result instanceof ConnectionConfig)
				onClientProfileLoaded((ConnectionConfig) result);
			else
				onClientProfileLoaded(null);
			break;
		case 104:
			if(result != null && result instanceof Boolean)
				onClientProfileSaved((Boolean) result);
			else
				onClientProfileSaved(null);
			break;
		case 105:
			if(result != null && result instanceof Boolean)
				onRuleDeleted((Boolean) result);
			else
				onRuleDeleted(null);
			break;
		default:
			FileLogger.error("Parental_Control_Fragment_Edit_Rules", "unknown update message: " + state + "!");
		}
	}

	/**
	 * The Boolean is not inspected; success and failure both clear busy and reload the whole list,
	 * and that reload sets busy again.
	 */
	private void onRuleDeleted(Boolean result)
	{
		activity.setBusy(false);
		refreshAll();
	}

	/**
	 * A null reply returns before busy is cleared and stays on this screen. Any Boolean, true or
	 * false, leaves the screen.
	 */
	private void onClientProfileSaved(Boolean result)
	{
		if(result == null)
			return;
		activity.setBusy(false);
		FragmentManager fm = getFragmentManager();
		fm.addOnBackStackChangedListener(createBackStackListener());
		fm.popBackStack();
	}

	/**
	 * Second stage of a client-mode load. It runs only after onSimplePeopleLoaded has filled
	 * clientList and zeroed checkedStates.
	 */
	private void onClientProfileLoaded(ConnectionConfig result)
	{
		if(result == null)
			FileLogger.error(
				"Parental_Control_Fragment_Edit_Rules",
				"cannot retrieve client profile!");
		else
		{
			// A refusal (for example "ERROR" for a client that is gone) carries no rules.
			if(!result.result.equalsIgnoreCase("OK"))
			{
				result = null;
			}
		}

		clientProfile = result;
		activity.setBusy(false);
		if(clientProfile == null)
		{
			refreshLayout.setRefreshing(false);
			return;
		}
		// Rebuilt here so the marks below always start from zero for the current clientList.
		checkedStates.clear();
		for(int i = 0; i < clientList.size(); i++)
		{
			checkedStates.add(i, 0);
		}
		// A code marks only the first row with that code because of the break.
		for(int i = 0; i < clientProfile.rules.length; i++)
		{
			for(int j = 0; j < clientList.size(); j++)
			{
				if(clientProfile.rules[i] == clientList.get(j).code)
				{
					checkedStates.set(j, 1);
					break;
				}
			}
		}
		// Runs after the own-rules pass, so a code present in both arrays ends as 2. For example,
		// codes [3,7,9] with rules [7] and relativeUserRules [9,7] give states [0,2,2].
		for(int i = 0; i < clientProfile.relativeUserRules.length; i++)
		{
			for(int j = 0; j < clientList.size(); j++)
			{
				if(clientProfile.relativeUserRules[i] == clientList.get(j).code)
				{
					checkedStates.set(j, 2);
					break;
				}
			}
		}
		adapter.updateData(clientList, checkedStates, clientProfile.relativeUserRules);

		refreshLayout.setRefreshing(false);
		// Replaced on each client load; the listener below gates pull-to-refresh on the list's
		// scroll position.
		rulesList.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int arg1, int arg2, int arg3)
			{
				// Uses the first visible child, not item 0. A partly scrolled top row such as top
				// -12 disables refresh so the swipe scrolls the list, while top 0 or an empty list
				// enables it.
				int topRowVerticalPosition =
					(view == null || view.getChildCount() == 0) ? 0 : rulesList
					.getChildAt(0).getTop();
				refreshLayout.setEnabled(topRowVerticalPosition >= 0);
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1)
			{
			}

		});
	}

	/**
	 * First stage of every load. On success busy is not cleared here; the follow-up profile reply
	 * clears it.
	 */
	private void onSimplePeopleLoaded(DeviceSnapshot result)
	{
		if(result == null)
		{
			activity.setBusy(false);
			refreshLayout.setRefreshing(false);
			return;
		}

		if(DEBUG)
			FileLogger.debug("Parental_Control_Fragment_Edit_Rules", "get simple people info: "
				+ result.clients.size());

		// Cleared first so a snapshot without rules leaves an empty list. Otherwise the list
		// object is replaced, and later clears act on the snapshot's own list.
		clientList.clear();
		if(result.rules != null)
		{
			clientList = result.rules;
		}
		int count = clientList.size();
		if(DEBUG)
			FileLogger.debug("Parental_Control_Fragment_Edit_Rules", "get rules count: " + count);
		// With 16 or more rules the add button is removed from the layout, so 16 gives GONE and 15
		// gives VISIBLE.
		addRuleButton.setVisibility(count >= 16 ? View.GONE : View.VISIBLE);
		// Rows start unticked; the profile reply requested below sets the marks.
		checkedStates.clear();
		for(int i = 0; i < clientList.size(); i++)
		{
			checkedStates.add(i, 0);
		}
		
		if(isGroupMode){
		if(!MeshHttpConnector.GetMeshUserProfile(
			AppState.getLoginInfo().serverUrl,
			AppConfig.controlPort,
			AppState.getLoginInfo().userName,
			AppState.getLoginInfo().secret,
			clientIndex,
			handler,
			101))
		{
			if(DEBUG)
				Log.d("KK", "Login fail");
		}
		}else {
			if(!MeshHttpConnector.GetMeshClientProfile(
					AppState.getLoginInfo().serverUrl,
					AppConfig.controlPort,
					AppState.getLoginInfo().userName,
					AppState.getLoginInfo().secret,
					clientMac,
					handler,
					103))
				{
					FileLogger.error(
						"Parental_Control_Fragment_Edit_Rules",
						"retrieve client profile fail!");
				}
		}
	}

	/**
	 * Second stage of a group-mode load, applied on top of the zeroed checkedStates.
	 */
	private void onGroupInfoLoaded(MeshUserProfile result)
	{
		if(!groupLoaded) // only at the first time
		{
			groupLoaded = true;
		}
		// Runs before the null check, so each setBusy(true) from a request is matched even when
		// loading fails.
		activity.setBusy(false);
		if(result == null)
		{
			refreshLayout.setRefreshing(false);
			return;
		}
		if(DEBUG)
			FileLogger.debug("Parental_Control_Fragment_Edit_Rules", "get Group info: " + result);

		groupInfo = result;
		// Replaces the index given in the arguments with the server's value, which the group save
		// then sends.
		clientIndex = result.index;
		
		memberNames.clear();
		memberIds.clear();
		if(result.deviceMacs != null)
		{
			memberNames = result.deviceMacs;
		}
		if(result.rules != null)
		{
			memberIds = result.rules;
		}
		if(memberIds != null && clientList != null)
		{
			for(int i = 0; i < memberIds.size(); i++)
			{
				for(int j = 0; j < clientList.size(); j++)
				{
					if(memberIds.get(i).intValue() == clientList.get(j).code)
					{
						checkedStates.set(j, 1);
						break;
					}
				}
			}
		}
		// Group mode passes no relative-rule array, so only states 0 and 1 occur here.
		adapter.updateData(clientList, checkedStates, null);

		refreshLayout.setRefreshing(false);
	}

	/**
	 * Same exit path as the client save. A null reply keeps busy and the screen, and any Boolean
	 * pops back.
	 */
	private void onUserProfileSaved(Boolean result)
	{
		if(result == null)
			return;
		activity.setBusy(false);
		FragmentManager fm = getFragmentManager();
		fm.addOnBackStackChangedListener(createBackStackListener());
		fm.popBackStack();
	}

	@Override
	public void onDestroy()
	{
		// Only the most recently created instance clears the reference. Every instance cancels its
		// own requests.
		if(instance == this)
		{
			instance = null;
		}
		cancelRequests();
		super.onDestroy();
		if(DEBUG)
			FileLogger.debug("Parental_Control_Fragment_Edit_Rules", "destroying done.");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setHasOptionsMenu(true);
		activity.setTitleRes(R.string.parental_control_creategroup_rulelist_title);
		// Reloads on every resume, including the direct onResume call made by the back-stack
		// listener after a RuleInfoFragment closes.
		refreshAll();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained instance is not created again on a configuration change, so onCreateView
		// looks up the activity again.
		setRetainInstance(true);
		activity = (HomeActivity) getActivity();
		ParentalControlEditRulesFragment.instance = this;
	}

	@Override
	public View onCreateView(
		final LayoutInflater inflater, final ViewGroup container,
		final Bundle savedInstanceState)
	{
		// Refreshed here because with a retained instance onCreate may have run under an earlier
		// activity.
		activity = (HomeActivity) getActivity();
		if(DEBUG)
			FileLogger.error("Parental_Control_Fragment_Edit_Rules", "onCreateView");

		setHasOptionsMenu(true);

		View rootView =
			inflater.inflate(
				R.layout.fragment_parentalcontrol_edit_rules,
				container,
				false);

		rulesList = (ListView) rootView.findViewById(R.id.list_rules);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipelayout);
		refreshLayout.setColorSchemeResources(R.color.basic_blue);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setEnabled(true);

		layoutAll = (LinearLayout) rootView.findViewById(R.id.layout_all);

		// Built on the current lists; later loads hand new lists to updateData because clientList
		// can be replaced.
		adapter =
			new RuleSelectAdapter(getActivity(), clientList, checkedStates);
		rulesList.setAdapter(adapter);
		adapter.setListener(this);

		addRuleButton =
			(Button) rootView.findViewById(R.id.btn_addnewrule);
		addRuleButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// Opens RuleInfoFragment with id 0. It is added on top of this fragment rather
				// than replacing it, so this one stays alive underneath.
				getActivity().getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(
						android.R.anim.fade_in,
						android.R.anim.fade_out,
						android.R.anim.fade_in,
						android.R.anim.fade_out)
					.add(R.id.flContent, RuleInfoFragment.newInstance(0))
					.addToBackStack("Parental_Control_Fragment_Edit_Rules")
					.commit();
				// Removes the save item while the other fragment is on top; onResume turns it back
				// on.
				setHasOptionsMenu(false);
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		isGroupMode = getArguments().getBoolean(ARG_ISGROUP);
		clientIndex = getArguments().getInt(ARG_INDEX);
		clientMac = getArguments().getString(ARG_CLIENTMAC);
		activity.setBusy(true);
	}

	@Override
	public void onCreateContextMenu(
		final ContextMenu menu, final View v,
		final ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.block_time_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu)
	{
	}

	/**
	 * Skips a pull when a refresh is flagged as running or a selection mode is active, stopping
	 * the spinner at once.
	 */
	@Override
	public void onRefresh()
	{
		if(refreshing || loadState != 0)
		{
			refreshLayout.setRefreshing(false);
			return;
		}
		if(!refreshAll())
		{
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Returns false only when the snapshot request could not be started. In that case busy is not
	 * set and the add button is shown again.
	 */
	private boolean refreshAll()
	{
		clientList.clear();
		checkedStates.clear();
		// Pushes empty data so the old rows disappear while the reload runs.
		adapter.updateData(clientList, checkedStates, null);

		refreshLayout.setRefreshing(true);
		// INVISIBLE keeps the button's space until onSimplePeopleLoaded decides between VISIBLE
		// and GONE.
		addRuleButton.setVisibility(View.INVISIBLE);
		if(DEBUG)
			FileLogger.debug("Parental_Control_Fragment_Edit_Rules", "refresh all now...");
		if(!MeshHttpConnector.GetMeshSimplePeopleInfo(
			AppState.getLoginInfo().serverUrl,
			AppConfig.controlPort,
			AppState.getLoginInfo().userName,
			AppState.getLoginInfo().secret,
			handler,
			100))
		{
			if(DEBUG)
				Log.d("KK", "Login fail");
			refreshLayout.setRefreshing(false);
			addRuleButton.setVisibility(View.VISIBLE);
			return false;
		}
		// Paired with setBusy(false) in the response callbacks.
		activity.setBusy(true);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(
		final Menu menu,
		final MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_save_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Builds a one-shot listener. The manager is captured now so the listener can still remove
	 * itself once this fragment's getFragmentManager returns null.
	 */
	private  OnBackStackChangedListener createBackStackListener() {
		final FragmentManager owner = getFragmentManager();
		return new OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				owner.removeOnBackStackChangedListener(this);
				FragmentManager fm = getFragmentManager();
				if(fm == null)
					return;
				// After the pop this is the fragment now shown in the content frame, and calling
				// onResume on it makes it reload.
				Fragment f =
					fm.findFragmentById(R.id.flContent);
				f.onResume();
			}
		};
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		int itemId = item.getItemId();

		if(DEBUG)
			FileLogger.debug("Parental_Control_Fragment_Edit_Rules", "options item: " + itemId);
		if(itemId == R.id.action_save)
		{
			Log.d("save","save");
			// Each save sends fields of the loaded group or client profile, so without it there is
			// nothing to send.
			if(isGroupMode ? groupInfo == null : clientProfile == null)
				return true;
			activity.setBusy(true);
			// Every nonzero row is sent, including state 2. For example, codes [3,7,9] with states
			// [0,2,1] give [7,9]. After a group load this list is groupInfo.rules itself, so the
			// clear also empties that list.
			memberIds.clear();
			for(int i = 0; i < checkedStates.size(); i++)
			{
				if(checkedStates.get(i) != 0)
				{
					memberIds.add(clientList.get(i).code);
				}
			}
			// Group mode sends the device lists and name from the last group load. Client mode sends
			// fields from the last client profile load.
			if(isGroupMode)
			{
				if(!MeshHttpConnector.SetMeshUserProfile(
						AppState.getLoginInfo().serverUrl,
						AppConfig.controlPort,
						AppState.getLoginInfo().userName,
						AppState.getLoginInfo().secret,
						clientIndex,
						groupInfo.name,
						memberNames,
						memberIds,
						handler,
						102))
				{
					if(DEBUG)
						Log.d("kk", "Login fail");
				}
			}else {
				if(!MeshHttpConnector.SetMeshClientProfile(
						AppState.getLoginInfo().serverUrl,
						AppConfig.controlPort,
						AppState.getLoginInfo().userName,
						AppState.getLoginInfo().secret,
						clientProfile.index,
						clientProfile.name,
						clientProfile.mac,
						clientProfile.relativeUserIndex,
						clientProfile.highQuality,
						memberIds,
						handler,
						104))
				{
					if(DEBUG)
						Log.d("TAG", "Login fail");
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean isSelectable()
	{
		return true;
	}

	/**
	 * Reports loadState, the same value onRefresh checks before allowing a pull.
	 */
	@Override
	public int getSelectionMode()
	{
		return loadState;
	}

	@Override
	public void onRuleSelected(int ruleId)
	{
		getActivity().getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(
				android.R.anim.fade_in,
				android.R.anim.fade_out,
				android.R.anim.fade_in,
				android.R.anim.fade_out)
			.add(R.id.flContent, RuleInfoFragment.newInstance(ruleId))
			.addToBackStack("Parental_Control_Fragment_Edit_Rules")
			.commit();
		setHasOptionsMenu(false);
	}

	@Override
	public void onRuleLongPressed(final int ruleId, String ruleName)
	{
		new AlertDialog.Builder(activity)
			.setTitle(getResources().getString(R.string.menu_delete))
			.setMessage(
				getResources().getString(
					R.string.parental_control_delete_rule))
			.setPositiveButton(
				getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						deleteRule(ruleId);
					}
				})
			.setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
			.show();
	}

	private void deleteRule(int ruleId)
	{
		activity.setBusy(true);
		// When the request cannot be started no reply will come, so busy is cleared here instead
		// of in onRuleDeleted.
		if(!MeshHttpConnector.DeleteMeshFirewallRule(
			AppState.getLoginInfo().serverUrl,
			AppConfig.controlPort,
			AppState.getLoginInfo().userName,
			AppState.getLoginInfo().secret,
			ruleId,
			handler,
			105))
		{
			activity.setBusy(false);
			if(DEBUG)
				Log.d("error", "Login fail");
		}
	}
}
