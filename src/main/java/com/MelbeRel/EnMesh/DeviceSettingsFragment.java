/*
 * Shows and changes the settings of one mesh device, passed in as a RoomInfo: an LED switch, a USB
 * sharing switch, and delete, restart and reset buttons. Each control calls a MeshHttpConnector
 * method with the shared handler and a reply code from 101 to 107, and handleUpdate routes the
 * reply object to the matching result callback. setBusy locks the controls from the request until
 * its reply. Successful delete, reboot and reset replies open a FirmwareUpdateNotifyDialogFragment
 * countdown whose result returns through onActivityResult with request code 1. roomInfo is set
 * only in onViewCreated, so setBusy and the request paths cannot run before it.
 */
package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import com.MelbeRel.EnMesh.gatt.RoomInfo;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

/**
 * The fragment is its own click and switch listener, so onClick and onCheckedChanged tell the
 * sources apart by view id.
 */
public class DeviceSettingsFragment extends Fragment implements View.OnClickListener , CompoundButton.OnCheckedChangeListener { // OnCheckedChangeListener for the LED / USB switches
	private static final String TAG = "DevicesSettingsFragment";
	private static final boolean DEBUG = AppConfig.isDebug;
	/**
	 * Bundle key under which newInstance stores the RoomInfo and onViewCreated reads it back.
	 */
	private final static String ARG_ROOM_INFO = "ARG_ROOM_INFO";
	
	/**
	 * Set in onCreate by casting the host, so this fragment must be hosted by a HomeActivity or
	 * the cast throws ClassCastException.
	 */
	private HomeActivity activity;
	private RoomInfo roomInfo;
	private ImageView roomImage;
	LinearLayout infoLayout;
	private SwitchCompat ledSwitch;
	private SwitchCompat sambaSwitch; // Samba on a single USB port.
	private TextView titleText;
	Button deleteButton, restartButton, resetButton;

	/**
	 * The three action codes are only compared with each other in showActionDialog and its confirm
	 * listener, so they must stay distinct.
	 */
	private int deleteAction = 0;
	private int restartAction = 1;
	private int resetAction = 2 ;
	
	private MeshHttpConnector connector = null;

	/**
	 * Set to false when the notify dialog returns RESULT_OK for request code 1.
	 */
	private boolean wifiConnected = false;
	/**
	 * Copied from node.rotation == 1 when the view is set up, and used as the LED switch's
	 * starting position.
	 */
	private boolean ledEnabled = false;
	
	/**
	 * Drops every reply code handleUpdate knows, so no result callback touches this fragment's
	 * views after it is destroyed.
	 */
	private void cancelPendingMessages() {
		this.handler.removeMessages(101);
		this.handler.removeMessages(102);
		this.handler.removeMessages(103);
		this.handler.removeMessages(104);
		this.handler.removeMessages(105);
		this.handler.removeMessages(106);
		this.handler.removeMessages(107);
	}

	/**
	 * A reply object of the wrong type, including null, reaches its callback as null, and every
	 * callback treats null as a failure. Code 102 is posted by the delete request, yet it is
	 * handled by onRestartResult.
	 */
	private void handleUpdate(int action, Object arg) {
		switch (action) {
		case 101:
			if (arg != null && arg instanceof Boolean) {
				this.onLedSetResult((Boolean) arg);
			} else {
				this.onLedSetResult(null);
			}
			break;
		case 102:
			if (arg != null && arg instanceof Boolean) {
				this.onRestartResult((Boolean) arg);
			} else {
				this.onRestartResult(null);
			}
			break;
		case 103:
			if (arg != null && arg instanceof Boolean) {
				this.onRebootResult((Boolean) arg);
			} else {
				this.onRebootResult(null);
			}
			break;
		case 104:
			if (arg != null && arg instanceof Boolean) {
				this.onResetDeviceResult((Boolean) arg);
			} else {
				this.onResetDeviceResult(null);
			}
			break;
		case 107:
			if (arg != null && arg instanceof Boolean) {
				this.onResetAllResult((Boolean) arg);
			} else {
				this.onResetAllResult(null);
			}
			break;
		case 105:
			if (arg != null && arg instanceof Boolean) {
				this.onUsbSetResult((Boolean) arg);
			} else {
				this.onUsbSetResult(null);
			}
			break;
		case 106:
			// Code 106 carries a TaggedFlag whose name holds the USB flag string, one character
			// per port.
			if (arg != null && arg instanceof MeshHttpConnector.TaggedFlag) {
				this.onUsbSettingsResult(((MeshHttpConnector.TaggedFlag) arg).name);
			} else {
				this.onUsbSettingsResult(null);
			}
			break;
		default:
			// Unknown codes are only logged, and the busy state is left as it is.
			FileLogger.error(TAG, "unknown update message: " + action + "!");
			break;
		}
	}


	/**
	 * A Handler built without a Looper binds to the thread that creates the fragment; the
	 * callbacks update views, so that must be the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleUpdate(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};

	/**
	 * Only success opens the countdown, with a length of 240, and both outcomes clear the busy
	 * state first. Request code 1 sends the dialog's result back to onActivityResult.
	 */
	private void onResetAllResult(Boolean isSuccess){
		setBusy(false);
		if(DEBUG) FileLogger.debug(TAG, "ResetAllDevicesResult: " + isSuccess);
		if (isSuccess != null && isSuccess) {
			FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment
					.newInstance();
			dialog.setTargetFragment(DeviceSettingsFragment.this, 1);
			dialog.show(getActivity().getSupportFragmentManager(),
					"FirmwareUpdateNotifyDialogFragment");
			dialog.setup(activity, "Reset", 240);
		} else {
			return;
		}
	
	}	
	/**
	 * Each character of usbSettings is one port flag, where "1" means enabled. A null reply or
	 * "111" leaves the switch untouched. For example, "100" gives true, false, false and checks
	 * the switch. A string shorter than three characters makes substring throw.
	 */
	private void onUsbSettingsResult(String usbSettings){
		setBusy(false);
		Boolean mSambaSettings1 = false;
		Boolean mSambaSettings2 = false;
		Boolean mSambaSettings3 = false;
		
		if(usbSettings == null )
			return ;

		if(usbSettings.equals("111") )
			return ;


		mSambaSettings1 = (usbSettings.substring(0,1).equals("1") ) ? true : false;
		mSambaSettings2 = (usbSettings.substring(1,2).equals("1") ) ? true : false;
		mSambaSettings3 = (usbSettings.substring(2,3).equals("1") ) ? true : false;
		// Only the first port's flag moves the switch, since updateSambaSwitch reads only
		// isEnabled1.
		updateSambaSwitch(mSambaSettings1,mSambaSettings2,mSambaSettings3);

    }
	/**
	 * On success and failure alike this only clears the busy state, logging failures in debug
	 * builds. The switch stays where the user put it even when the request failed.
	 */
	private void onUsbSetResult(Boolean isSuccess) {
		setBusy(false);
		if (isSuccess != null && isSuccess) {
			return;
		} else {
			if (DEBUG) Log.e(TAG, "SetMeshDeviceUSBResult: " + isSuccess);
			return;
		}
	}

	/**
	 * Same handling as the USB reply: the LED switch is never rolled back on failure.
	 */
	private void onLedSetResult(Boolean isSuccess) {
		setBusy(false);
		if (isSuccess != null && isSuccess) {
			return;
		} else {
			if (DEBUG) Log.e(TAG, "SetMeshDeviceUSBResult: " + isSuccess);
			return;
		}
	}

	/**
	 * Receives the delete reply (code 102); on success it shows a countdown labelled "ReStart"
	 * with a length of 10.
	 */
	private void onRestartResult(Boolean isSuccess) {
		setBusy(false);
		if (isSuccess != null && isSuccess) {
			FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment
					.newInstance();
			dialog.setTargetFragment(DeviceSettingsFragment.this, 1);
			dialog.show(getActivity().getSupportFragmentManager(),
					"FirmwareUpdateNotifyDialogFragment");
			dialog.setup(activity, "ReStart", 10);
		} else {
			return;
		}
	}

	/**
	 * The countdown is 120, or 240 when the node's type is "server", ignoring case.
	 */
	private void onRebootResult(Boolean isSuccess) {
		setBusy(false);
		if (isSuccess != null && isSuccess) {
			int mLaunchTime = 120 ;
			if(roomInfo.node.type.equalsIgnoreCase("server") )
				mLaunchTime = 240 ;
			FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment
					.newInstance();
			dialog.setTargetFragment(DeviceSettingsFragment.this, 1);
			dialog.show(getActivity().getSupportFragmentManager(),
					"FirmwareUpdateNotifyDialogFragment");
			dialog.setup(activity, "ReStart", mLaunchTime);
		} else {
			return;
		}
	}

	private void onResetDeviceResult(Boolean isSuccess) {
		setBusy(false);
		if (isSuccess != null && isSuccess) {
			int mLaunchTime = 120 ;
			// Without a node record, or for any type other than "server", the countdown stays at
			// 120.
			if(roomInfo.node != null && 
				roomInfo.node.type.equalsIgnoreCase("server") ){
				mLaunchTime = 240 ;
			}
			FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment
					.newInstance();
			dialog.setTargetFragment(DeviceSettingsFragment.this, 1);
			dialog.show(getActivity().getSupportFragmentManager(),
					"FirmwareUpdateNotifyDialogFragment");
			dialog.setup(activity, "Reset", mLaunchTime);
		} else {
			return;
		}
	}

	/**
	 * Stores the RoomInfo as a parcelable argument, which the fragment manager keeps if the
	 * fragment is recreated.
	 */
	public static DeviceSettingsFragment newInstance(RoomInfo roomInfo) {
		DeviceSettingsFragment fragment = new DeviceSettingsFragment();
		Bundle bd = new Bundle();
		bd.putParcelable(ARG_ROOM_INFO, roomInfo);
		fragment.setArguments(bd);
		return fragment;
	}

	@Override
	public void onDestroy() {
		// Pending replies are removed before the fragment goes away, so none of them runs a
		// callback afterwards.
		this.cancelPendingMessages();
		super.onDestroy();
		if (DEBUG) FileLogger.debug(TAG, "destroying done.");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the host activity's title each time this fragment resumes.
		activity.setTitleRes(R.string.devicesetting_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (HomeActivity) getActivity();
	}

	/**
	 * Only binds views and registers listeners here; the room data is applied later in
	 * onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rooms_settings,
				container, false);
		this.roomImage = (ImageView) view.findViewById(R.id.img_rooms);
		this.infoLayout = (LinearLayout) view.findViewById(R.id.layout_info);

		this.ledSwitch = (SwitchCompat) view.findViewById(R.id.switch_led);
		this.ledSwitch.setOnCheckedChangeListener(this);
		this.sambaSwitch = (SwitchCompat) view.findViewById(R.id.switch_samba);
		this.sambaSwitch.setOnCheckedChangeListener(this);
		
		this.titleText = (TextView) view.findViewById(R.id.text_rooms_title);

		this.restartButton = (Button) view.findViewById(R.id.btn_restart);
		this.restartButton.setOnClickListener(this);

		this.deleteButton = (Button) view.findViewById(R.id.btn_delete);
		this.deleteButton.setOnClickListener(this);
		
		this.resetButton = (Button) view.findViewById(R.id.btn_reset);
		this.resetButton.setOnClickListener(this);

		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The first point where roomInfo is set; setBusy, the switches and the dialogs all read
		// it.
		roomInfo = (RoomInfo) getArguments().getParcelable(ARG_ROOM_INFO);

		if(this.roomInfo != null){
			this.titleText.setText(roomInfo.name);
	
			// An offline node (no node record) offers only delete: both switches are disabled and
			// restart/reset are hidden. Online nodes load the USB state and show the LED state.
			if(roomInfo.node == null){
				deleteButton.setVisibility(View.VISIBLE);
				ledSwitch.setEnabled(false);
				sambaSwitch.setEnabled(false);
				restartButton.setVisibility(View.GONE);
				resetButton.setVisibility(View.GONE);
			}
			else{
				// This calls setBusy(true), which disables both switches until the code 106 reply
				// clears busy again.
				fetchUsbSettings();
				ledEnabled = (roomInfo.node.rotation == 1);
				// The listener is taken off while the switch is set in code, so that setChecked
				// does not fire onCheckedChanged and send an LED request.
				ledSwitch.setOnCheckedChangeListener(null);
				ledSwitch.setChecked(ledEnabled);
				ledSwitch.setOnCheckedChangeListener(this);
			}
			
			// Rooms whose type is 4 get a different icon, and the info layout is hidden but keeps
			// its space.
			if(roomInfo.type == 4){
				roomImage.setImageResource(R.drawable.icn_device_camera);
				infoLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * The reply arrives as code 106 and goes to onUsbSettingsResult.
	 */
	private void fetchUsbSettings() {
		setBusy(true);

		if(!connector.GetMeshDeviceUSB(
					AppState.getLoginInfo().serverUrl,
					AppConfig.controlPort,
					AppState.getLoginInfo().userName,
					AppState.getLoginInfo().secret,
					roomInfo.node.gateway,
					handler,
					106
					)){
			// A false return means no request was started, so no reply will come to clear the busy
			// state, and it is cleared here.
			setBusy(false);
			if(DEBUG) Log.d("GetUSBSettings", "Login fail");
		}
	}

	/**
	 * Takes the listener off during setChecked for the same reason as the LED switch, so a reply
	 * does not send a new USB request.
	 */
	private void updateSambaSwitch(Boolean isEnabled1, Boolean isEnabled2, Boolean isEnabled3) {
		sambaSwitch.setOnCheckedChangeListener(null);
		sambaSwitch.setChecked(isEnabled1);
		sambaSwitch.setOnCheckedChangeListener(this);
	}

	/**
	 * Only logs when the value actually changes.
	 */
	private void setWifiState(boolean enabled) {
		if (wifiConnected != enabled) {
			wifiConnected = enabled;
			Log.d(TAG, "Wifi state: " + enabled);
		}
	}

	/**
	 * Only request code 1 with RESULT_OK is acted on; every other result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK)
				setWifiState(false);
			break;
		}
	}

	/**
	 * Both switches start a request, hold the busy state and reply with codes 101 (LED) or 105
	 * (USB). A false return from the connector clears the busy state at once.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.switch_led) {
			setBusy(true);
			// A checked switch sends "1" and an unchecked one sends "0".
			if(!connector.SetMeshLedDisabled(
					AppState.getLoginInfo().serverUrl,
					AppConfig.controlPort,
					AppState.getLoginInfo().userName,
					AppState.getLoginInfo().secret,
					isChecked ? "1" : "0",
					roomInfo.node.gateway,
					handler,
					101
					)){
				setBusy(false);
				if(DEBUG) Log.d(TAG, "Login fail");
			}
		} 
		else if (buttonView.getId() == R.id.switch_samba) {
			setBusy(true);
			// For example, checked gives "100" and unchecked gives "000"; ports two and three are
			// always sent as "0".
			String usbSettings = (isChecked ? "1" : "0") +"00";

			if(!connector.SetMeshDeviceUSB(
					AppState.getLoginInfo().serverUrl,
					AppConfig.controlPort,
					AppState.getLoginInfo().userName,
					AppState.getLoginInfo().secret,
					usbSettings,// one flag per USB port, only the first is set
					roomInfo.node.gateway,
					handler,
					105
					)){
				setBusy(false);
				if(DEBUG) Log.d(TAG, "Login fail");
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each button only opens a confirmation; nothing is sent until the user presses OK.
		switch (v.getId()) {
		case R.id.btn_restart:
			this.showActionDialog(restartAction);
			break;
		case R.id.btn_delete:
			this.showActionDialog(deleteAction);
			break;
		case R.id.btn_reset:
			this.showActionDialog(resetAction);
			break;
		}
	}
	
	public void showActionDialog(int action) {
		String title = "";
		String msg = "";
		// The value filled into the restart message: 2, or 4 for a node whose type is "server".
		int doSomthingTime = 2 ;
		if(roomInfo.node != null && 
				roomInfo.node.type.equalsIgnoreCase("server") ){
			doSomthingTime = 4 ;
		}
		// For delete and restart the title and message come from string resources, and the restart
		// message takes doSomthingTime. For reset, a server node gets the "all" message and any
		// other node the single-device message.
		if (action == deleteAction) {
			title = getResources().getString(R.string.devicesetting_delete_title);
			msg = getString(R.string.devicesetting_delete_message);
		} else if (action == restartAction) {
			title = getResources().getString(R.string.devicesetting_restart_title);
			msg = String.format(getString(R.string.devicesetting_restart_message),doSomthingTime);
		} else if (action == resetAction){
			title = getResources().getString(R.string.devicesetting_resettodefault_title);
			
			// A room without a node leaves the reset message empty, and confirming it only sets
			// and then clears the busy state.
			if(roomInfo.node != null ){
				if(roomInfo.node.type.equalsIgnoreCase("server") ){
					msg = String.format(getString(R.string.devicesetting_resettodefault_all_message));
				}else{
					msg = String.format(getString(R.string.devicesetting_resettodefault_message));
				}
			}
		}
		// Cancel only closes the dialog. OK runs the chosen request with the reply codes 102, 103,
		// 104 or 107.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// isSuccess means a request was started and a reply will clear the
								// busy state. When it is false, the block at the end clears the
								// busy state itself.
								boolean isSuccess = true;
								setBusy(true);
								if(action == deleteAction){
									// Delete and restart both address the device by roomInfo.mac.
									if(!connector.DeleteMeshDevice(
											AppState.getLoginInfo().serverUrl,
											AppConfig.controlPort,
											AppState.getLoginInfo().userName,
											AppState.getLoginInfo().secret,
											roomInfo.mac,
											handler,
											102
											)){
										isSuccess = false ;
										if(DEBUG) Log.d(TAG, "Login fail in delete");
										Toast.makeText(activity, "Login failed.", Toast.LENGTH_SHORT).show();
									}
								}
								else if(action == restartAction){
									if(!connector.SetMeshDeviceReboot(
											AppState.getLoginInfo().serverUrl,
											AppConfig.controlPort,
											AppState.getLoginInfo().userName,
											AppState.getLoginInfo().secret,
											roomInfo.mac,
											handler,
											103
											)){
										isSuccess = false ;
										if(DEBUG) Log.d(TAG, "Login fail in restart");
										Toast.makeText(activity, "Login failed.", Toast.LENGTH_SHORT).show();
									}
								}
								else if(action == resetAction){
									if(roomInfo.node != null)
									{
										if(roomInfo.node.type.equalsIgnoreCase("server") ){
											// For a server node, reset goes to ResetAllDevices
											// with only the URL and port, and its reply is code
											// 107.
											if(!connector.ResetAllDevices( 
													AppState.getLoginInfo().serverUrl,
													AppConfig.controlPort,
													handler,
													107)){
												isSuccess = false ;
												if(DEBUG) Log.d(TAG, "Login fail in reset");
												Toast.makeText(activity, "Login failed.", Toast.LENGTH_SHORT).show();
											}
										}else{
											if(!connector.MeshResetTargetDevice(
													AppState.getLoginInfo().serverUrl, 
													AppConfig.controlPort, 
													AppState.getLoginInfo().userName, 
													AppState.getLoginInfo().secret, 
													roomInfo.mac, 
													handler, 
													104)){
												isSuccess = false ;
												if(DEBUG) Log.d(TAG, "Login fail in reset");
												Toast.makeText(activity, "Login failed.", Toast.LENGTH_SHORT).show();
											}
										}
									}
									else
			 							isSuccess = false;
								}
								else
									isSuccess = false;
								// This is reached on every path without a pending request, so the
								// controls are never left locked.
								if(!isSuccess){
									setBusy(false);
								}								
							}
						})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Requires onViewCreated to have run, since it reads roomInfo and every bound view. It also
	 * forwards the state to the host activity.
	 */
	private void setBusy(boolean isBusy) {
		activity.setBusy(isBusy);
		float transparency = isBusy ? (float) 0.5 : 1;

		// The switches stay disabled for a room without a node even when not busy, which keeps the
		// offline layout from onViewCreated.
		this.sambaSwitch.setEnabled(!isBusy && roomInfo.node != null);
		this.ledSwitch.setEnabled(!isBusy && roomInfo.node != null);
		this.deleteButton.setClickable(!isBusy);
		this.deleteButton.setEnabled(!isBusy);
		// The buttons are dimmed to half opacity while busy and restored to full opacity
		// afterwards.
		this.deleteButton.setAlpha(transparency);
		this.restartButton.setClickable(!isBusy);
		this.restartButton.setEnabled(!isBusy);
		this.restartButton.setAlpha(transparency);
		this.resetButton.setClickable(!isBusy);
		this.resetButton.setEnabled(!isBusy);
		this.resetButton.setAlpha(transparency);

	}

}
