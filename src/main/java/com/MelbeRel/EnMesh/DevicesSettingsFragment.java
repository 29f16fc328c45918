/*
 * Drives the settings screen for one mesh device: it shows the device, toggles its LED and USB
 * sharing, triggers WPS, runs and polls an internet speed test, and deletes, restarts or resets
 * it. Each network action goes through a static MeshHttpConnector call that is handed
 * messageHandler and a numeric code. handleUpdate then routes the reply by that code to a result
 * method on the handler's thread. setBusy and setLoadingState lock the controls while a request or
 * speed test is pending. A daemon Timer posts to timerHandler to poll for speed test results until
 * a final result arrives or the retry limit is passed.
 */
package com.MelbeRel.EnMesh;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MelbeRel.EnMesh.gatt.RoomInfo;
import app.common.AppConfig;
import app.common.NetworkHelper;
import app.common.AppState;
import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;
import connect.MeshHttpConnector.SpeedTestResult;
import connect.MeshHttpConnector.UsbStatus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Works only inside a HomeActivity, because onCreate casts the host and nearly every UI method
 * calls into it. Its room data comes from the arguments written by newInstance and read back in
 * onViewCreated.
 */
public class DevicesSettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    /**
     * Gates every FileLogger.debug and most Log calls. The Wi-Fi state log in setWifiState is not
     * gated.
     */
    private static final boolean DEBUG = AppConfig.isDebug;
    
    private TextView roomsTitle;
    
    private RoomInfo roomInfo;
    private SwitchCompat sambaSwitch;
    private SwitchCompat ledSwitch;
    private RelativeLayout wpsLayout;
    private ImageButton wpsButton;
    
    /**
     * Set to the most recently created instance in onCreate, and cleared in onDestroy only if it
     * still points to the fragment being destroyed.
     */
    private static DevicesSettingsFragment instance = null;
	private static final String ARG_ROOM_LIST = "ARG_ROOM_LIST";
	private static final String ARG_ROOM_INFO = "ARG_ROOM_INFO";
	
	/**
	 * Request codes for the speed test and WPS calls. Other calls pass bare numbers (101–107,
	 * 112), and handleUpdate and cancelPendingMessages must list the same values.
	 */
	private final int MSG_RUN_SPEED_TEST = 108;
	private final int MSG_SPEED_TEST_RESULT = 109;
	private final int MSG_CHECK_WPS = 110;
	private final int MSG_SET_WPS = 111;
    
    LinearLayout infoLayout;
    private ImageView roomImage;
    private LinearLayout refreshTimeLayout;
    private TextView refreshTimeText, downloadText, uploadText;
    private TextView downloadUnitText, uploadUnitText;
    private LinearLayout speedLayout;
    private RelativeLayout speedLoadingLayout, speedNormalLayout;
    ImageView loadingGif;
    private AnimationDrawable loadingAnimation;
    private ConstraintLayout serverLayout;
    private TextView serverText, sponsorText;
    private ImageView sponsorInfoImage;
    
    Button restartButton, deleteButton, resetButton;
    private HomeActivity activity;
    
    /**
     * True while the polling timer is scheduled. fetchSpeedTestResult reads it to skip showing the
     * loading view again, and handleSpeedTestResult reads it to decide whether polling should
     * stop.
     */
    private boolean timerRunning = false;
    private Timer refreshTimer = null;
    
    /**
     * Passed to showConfirmDialog and compared again inside its OK listener. The three values must
     * stay distinct.
     */
    private int ACTION_DELETE = 0;
    private int ACTION_RESTART = 1;
    private int ACTION_RESET = 2;

    private MeshHttpConnector connector = null;
    private ArrayList<RoomInfo> roomList =new ArrayList<RoomInfo>();
    /**
     * Changed only by setWifiState, which runs when the dialog's result comes back to request code
     * 1 with RESULT_OK.
     */
    private boolean wifiConnected = false;
    private boolean ledEnabled = false;
    /**
     * Reset to zero by startSpeedTest and raised once for every speed test result, including the
     * fetch chained after the USB settings load. handleSpeedTestResult gives up on a still-running
     * test once this passes 12.
     */
    private int speedTestRetries = 0;
    /**
     * Null until SponsorListActivity returns a URL through onActivityResult. After that, every tap
     * on the speed area reuses the last URL received.
     */
    private String speedTestServerUrl = null;
    /**
     * Copied from UsbStatus.enabled in applyUsbSettings. While true, triggerWps shows an alert and
     * sends no request.
     */
    private boolean hiddenSsid = false;

    /**
     * Removes every code handleUpdate dispatches, so no reply arrives after onDestroy. A new
     * request code must be added here as well as in handleUpdate.
     */
    private void cancelPendingMessages()
    {
      messageHandler.removeMessages(101);
      messageHandler.removeMessages(102);
      messageHandler.removeMessages(103);
      messageHandler.removeMessages(104);
      messageHandler.removeMessages(105);
      messageHandler.removeMessages(106);
      messageHandler.removeMessages(107);
      messageHandler.removeMessages(MSG_RUN_SPEED_TEST);
      messageHandler.removeMessages(MSG_SPEED_TEST_RESULT);
      messageHandler.removeMessages(MSG_CHECK_WPS);
      messageHandler.removeMessages(MSG_SET_WPS);
      messageHandler.removeMessages(112);
    }
    
    /**
     * Each case checks that the payload has the type its handler expects. A null or mismatched
     * payload is passed on as null, so every handler treats null as a failed or missing reply.
     */
    private void handleUpdate(int paramInt, Object paramObject)
    {
      switch (paramInt) {
      default:
        FileLogger.warn("DevicesSettingsFragment", "unknown update message: " + paramInt + "!");
        break;
      case 101:
    	  if(paramObject !=null && paramObject instanceof Boolean)
    		  onSetLedResult((Boolean)paramObject);
    	  else
    		  onSetLedResult(null);
    	  break;
      case 105:
    	  if(paramObject !=null && paramObject instanceof Boolean)
    		  onSetUsbResult((Boolean)paramObject);
    	  else
    		  onSetUsbResult(null);
    	  break;
      case 102:
        if(paramObject !=null && paramObject instanceof Boolean)
          showDeleteResult((Boolean)paramObject);
        else
        	showDeleteResult(null);
        break;
      case 103:
        if(paramObject !=null && paramObject instanceof Boolean)
        	showRestartResult((Boolean)paramObject);
        else
        	showRestartResult(null);
        break;
      case 104:
    	  if(paramObject !=null && paramObject instanceof Boolean)
        	showResetResult((Boolean)paramObject);
          else
           	showResetResult(null);
    	  break;
      case 106:
        if(paramObject !=null && paramObject instanceof UsbStatus)
        	applyUsbSettings((UsbStatus)paramObject);
        else
        	applyUsbSettings((UsbStatus) null);
        break;
      case 107:
          if(paramObject !=null && paramObject instanceof Boolean)
        	showResetAllResult((Boolean)paramObject);
          else
           	showResetAllResult(null);
          break;
      case MSG_RUN_SPEED_TEST:
          if(paramObject !=null && paramObject instanceof String)
        	handleSpeedTestRunResult((String)paramObject);
          else
           	handleSpeedTestRunResult(null);
          break;
      case MSG_SPEED_TEST_RESULT:
          if(paramObject !=null && paramObject instanceof SpeedTestResult)
        	handleSpeedTestResult((SpeedTestResult)paramObject);
          else
           	handleSpeedTestResult((SpeedTestResult) null);
          break;
      case MSG_CHECK_WPS:
          if(paramObject !=null && paramObject instanceof String)
        	handleWpsCheckResult((String)paramObject);
          else
           	handleWpsCheckResult(null);
    	  break;
      case MSG_SET_WPS:
          if(paramObject !=null && paramObject instanceof Boolean)
        	  showWpsRunning((Boolean)paramObject);
          else
           	  showWpsRunning(null);
    	  break;
      // Code 112 is the whole-network reboot sent by showConfirmDialog for a server. Like 107
      // (reset all), it ends in showResetAllResult.
      case 112:
          if(paramObject !=null && paramObject instanceof Boolean)
        	  showResetAllResult((Boolean)paramObject);
          else
           	  showResetAllResult(null);
    	  break;
      }
    }

	/**
	 * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
	 * creates the fragment. It forwards what and obj unchanged to handleUpdate.
	 */
	private Handler messageHandler = new Handler() {
	    public void handleMessage(Message paramAnonymousMessage)
	    {
	      DevicesSettingsFragment.this.handleUpdate(paramAnonymousMessage.what, paramAnonymousMessage.obj);
	      super.handleMessage(paramAnonymousMessage);
	    }
	  };
	
	  /**
	   * Second step of WPS after triggerWps. "OK" moves on to setWpsTrigger. Any other string is
	   * upper-cased and matched against each room's mac, and the first match names that room in
	   * the alert. If nothing matches, no alert is shown.
	   */
	  private void handleWpsCheckResult(String data)
	  {
		  setBusy(false);
		  // A null reply shows the generic WPS alert without naming any device.
		  if(data  == null){
	        	showAlert(getResources().getString(R.string.error_alert_title), getResources().getString(R.string.wps_check_message));
	        	return;
	      }
	      
		  if(!data.equals("OK"))
		  {
			  for(int i=0;i<roomList.size();i++)
		      {
		        	if(data.toUpperCase().equals(this.roomList.get(i).mac) )
		        	{
		        		showAlert(getResources().getString(R.string.error_alert_title), roomList.get(i).name + " " + getResources().getString(R.string.wps_check_message));
		        		break;
		        	}
		      }
		  }
		  else
		  {
			  setWpsTrigger();
		  }

	  }

	  /**
	   * Last step of WPS. Only a true reply shows the running message. False or null just clears
	   * the busy state.
	   */
	  private void showWpsRunning(Boolean status)
	  {
		  setBusy(false);
	      if(status != null && status == true)
	      {
	    	  showAlert(getResources().getString(R.string.wps_title), roomInfo.node.name + " " + getResources().getString(R.string.wps_running_message));
	      }
	  }
	  	
	  /**
	   * Handles the reply that starts a speed test. A null reply or an unknown status sends the
	   * user to Activity_Login and finishes the host activity. "OK" or an already running test
	   * starts polling, and the loading view shown by startSpeedTest stays up until a result
	   * arrives.
	   */
	  private void handleSpeedTestRunResult(String _status)
	  {
	      String str2 = null;

	      if(_status == null){
	    	  Intent intent = new Intent(getActivity(), Activity_Login.class);
	    	  startActivity(intent);
	    	  ActivityCompat.finishAfterTransition(getActivity());
	    	  return;
	      }
	      else if(_status.equals("OK") || _status.equals("ERROR_PROCESS_IS_RUNNING"))
	      {
	            // Starts the timer only. The first poll happens after the timer's 20 second delay.
	            setRefreshing(true);
	            return;
	      }
	      else if(_status.equals("ERROR_NO_INTERNET"))
	      {
	            str2 = _status;
	            // Builds a synthetic result with the ERROR_NO_INTERNET markers and empty values,
	            // so showSpeedTestResult shows the no-internet text and dashes, then closes the
	            // loading view.
	            SpeedTestResult speedTestResult = new SpeedTestResult(str2, "", "", "", "", "ERROR_NO_INTERNET", "", "", false);
	            showSpeedTestResult(speedTestResult);
	            return;
	      }
	      else
	      {
	    	  	  Intent intent = new Intent(getActivity(), Activity_Login.class);
		    	  startActivity(intent);
		    	  ActivityCompat.finishAfterTransition(getActivity());
	    		  return;
	        }
		}
	  
	  /**
	   * Handles each polled result. The counter is raised before the null check, so every reply
	   * counts toward the retry limit.
	   */
	  private void handleSpeedTestResult(SpeedTestResult _result)
	  {
	      this.speedTestRetries++;
	      if(_result == null)
	      {
	    	  Intent intent = new Intent(getActivity(), Activity_Login.class);
	    	  startActivity(intent);
	    	  ActivityCompat.finishAfterTransition(getActivity());
	    	  return;
	      }
	      else if(_result.profileName.equals("ERROR_PROCESS_IS_RUNNING"))
	      {
	            // A test still running with no timer starts polling. With the timer already
	            // running, nothing changes until the thirteenth result. If every result came from
	            // the timer, that is about 20 + 12 × 10 = 140 seconds after the start.
	            if(this.timerRunning != true)
	                setRefreshing(true);
	            else if(this.speedTestRetries > 12 && true == this.timerRunning)
	            {
	                  // setLoadingState(false) also calls setRefreshing(false), so this cancels
	                  // the timer as well as hiding the loading view.
	                  if(true == this.timerRunning)
	                  {
	                	  if(DEBUG) FileLogger.debug("running?", "close");
	                        this.timerRunning = false;
	                        setLoadingState(false);
	                  }
	                  // After the retry limit, a still-running test is shown as having no
	                  // internet.
	                  SpeedTestResult speedTestResult = new SpeedTestResult(_result.profileName, "", "", "", "", "ERROR_NO_INTERNET", "", "", false);
	                  showSpeedTestResult(speedTestResult);
	            }
	      }
	      else if(_result.profileName.equals("ERROR_NO_INTERNET"))
	      {
	            // Cancels polling first, then setLoadingState(false) restores the controls.
	            if(true == this.timerRunning)
	            {
		              if(DEBUG) FileLogger.debug("running?", "close");
		                this.timerRunning = false;
		                setRefreshing(false);
	            }
	            
	            setLoadingState(false);
	            SpeedTestResult speedTestResult = new SpeedTestResult(_result.profileName, "", "", "", "", "ERROR_NO_INTERNET", "", "", false);
	            showSpeedTestResult(speedTestResult);
	      }
	      else if(_result.profileName.equals("OK"))
	      {
	            // Only the gateway's result is kept in AppState, and onActivityResult clears
	            // it before a new run.
	            if(roomInfo.isMaster) AppState.setConnectParams(_result);

	            // The timer only runs on the polling path. If this result came from the first
	            // fetch after the USB settings load, the loading view set by fetchSpeedTestResult
	            // is cleared by showSpeedTestResult.
	            if(true == this.timerRunning)
	            {
		              if(DEBUG) FileLogger.debug("running?", "close");
		                timerRunning = false;
		                setLoadingState(false);
	            }
	            
	            showSpeedTestResult(_result);
	      }
	      else
	      {
	            if(true == this.timerRunning)
	            {
		              if(DEBUG) FileLogger.debug("running?", "close");
		                this.timerRunning = false;
		                this.setRefreshing(false);
	            }

	            setLoadingState(false);
	            // Any other status is shown with an empty region, which showSpeedTestResult treats
	            // as a plain error: empty refresh text and dashes.
	            SpeedTestResult speedTestResult = new SpeedTestResult(_result.profileName, "", "", "", "", "", "", "", false);
	            showSpeedTestResult(speedTestResult);
	      }
	      
	      // Reached for every non-null result, so each reply refreshes whether the sponsor server
	      // row can be tapped.
	      updateServerItem(_result.serverEnabled);
	  }

	  /**
	   * Dims the server row to half alpha, switches the sponsor text colour and turns off the
	   * row's click when the speed test server cannot be chosen.
	   */
	  private void updateServerItem(boolean enable) {
		  int colorNormal = ContextCompat.getColor(getContext(), R.color.basic_blue);
		  int colorDisable = ContextCompat.getColor(getContext(), R.color.wizard_line_next);
		  float alpha;
		  int color;
		  if(!enable) {
			  alpha = 0.5f;
			  color = colorDisable;
		  }  else {
			  alpha = 1f;
			  color = colorNormal;
		  }
		  serverText.setAlpha(alpha);
		  sponsorText.setAlpha(alpha);
		  sponsorText.setTextColor(color);
		  sponsorInfoImage.setAlpha(alpha);
          serverLayout.setEnabled(enable);
	  }
	  
	  /**
	   * Reached for code 107 (reset all) and code 112 (reboot all). Both show the "Reset" notice
	   * with a value of 240.
	   */
	  private void showResetAllResult(Boolean success)
	  {
		  setBusy(false);
		  if(DEBUG) FileLogger.debug("DevicesSettingsFragment", "ResetAllDevicesResult: " + success);
	      if(success != null && success == true)
	      {
	          // The target fragment with request code 1 ties the dialog to the case 1 branch of
	          // onActivityResult. setup is called after show with the host activity.
	          FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment.newInstance();
	          dialog.setTargetFragment(this, 1);
	          dialog.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
	          dialog.setup(this.activity, "Reset", 240);
	      }
	  }
	  /**
	   * The status name holds one character flag per position, for example "100". The switch is
	   * set from the first character. "222" returns before any switch is set and before the speed
	   * test fetch, but only after hiddenSsid has been updated.
	   */
	  private void applyUsbSettings(UsbStatus pack){
        setBusy(false);
        Boolean isChecked = false;
        Boolean isChecked_2g = false;
        Boolean isChecked_5g = false;
        
        // A null status returns before hiddenSsid is set and before the speed test fetch.
        if(pack == null)
            return;
        String ret =pack.name;
        hiddenSsid = pack.enabled;
        if(ret.equals("222"))return;

        // Except for "222", the name must have at least three characters, or substring throws.
        isChecked = ret.substring(0, 1).equals("1")?true:false;
        isChecked_2g = ret.substring(1, 2).equals("1")?true:false;
        isChecked_5g = ret.substring(2, 3).equals("1")?true:false;
        
        setSambaChecked(isChecked, isChecked_2g, isChecked_5g);
        // The speed test fetch is chained here, so the saved speed result is only loaded after a
        // USB reply with usable flags.
        fetchSpeedTestResult();
	}
	  
	/**
	 * Failure only logs. The switch is not reverted, so it keeps whatever the user set.
	 */
	private void onSetUsbResult(Boolean success){
		setBusy(false);
		if(success != null && success == true)
			return;
		if(DEBUG) Log.e("DevicesSettingsFragment", "SetMeshDeviceUSBResult: " + success);
	}
	  
    private void onSetLedResult(Boolean success){
    	setBusy(false);
        if(success != null && success == true)
            return;
        if(DEBUG) Log.e("DevicesSettingsFragment", "SetMeshDeviceUSBResult: " + success);
    }
	  
    /**
     * A successful delete shows the notice with a value of 10, much shorter than the restart and
     * reset values.
     */
    private void showDeleteResult(Boolean success)
    {
        setBusy(false);
        if(success != null && success == true)
        {
            FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment.newInstance();
            dialog.setTargetFragment(this, 1);
            dialog.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            dialog.setup(this.activity, "Delete", 10);
        }
    }
    
    /**
     * A node of type "server" gets 240 instead of 120. Unlike showResetResult, this reads
     * roomInfo.node without a null check.
     */
    private void showRestartResult(Boolean success)
    {
        setBusy(false);
        if(success != null && success == true)
        {
        	int reboot_time = 120;
        	if(roomInfo.node.type.equalsIgnoreCase("server"))
                reboot_time = 240;

        	FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment.newInstance();
            dialog.setTargetFragment(this, 1);
            dialog.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
            dialog.setup(this.activity, "Restart", reboot_time);
        }
    }
    
    /**
     * The 240 value applies only when the node exists and its type is "server". Otherwise 120 is
     * used.
     */
    private void showResetResult(Boolean success)
    {
    	setBusy(false);
    	if(success != null && success == true)
    	{
    	  int reboot_time = 120;
    	  if(roomInfo.node != null){
	    	  if(roomInfo.node.type.equalsIgnoreCase("server"))
                reboot_time = 240;
    	  }
    	  
          FirmwareUpdateNotifyDialogFragment dialog = FirmwareUpdateNotifyDialogFragment.newInstance();
          dialog.setTargetFragment(this, 1);
          dialog.show(getActivity().getSupportFragmentManager(), "FirmwareUpdateNotifyDialogFragment");
          dialog.setup(this.activity, "Reset", reboot_time);
    	}
    }
    
    /**
     * Polling is started by true and stopped by false. timerRunning is set in both cases, even if
     * no timer existed.
     */
    public void setRefreshing(boolean paramBoolean)
    {
      if (paramBoolean)
      {
        this.timerRunning = true;
        // Cancels any earlier timer first, so there is never more than one polling thread.
        if (this.refreshTimer != null)
          this.refreshTimer.cancel();
        // Created as a daemon timer, so the timer thread does not keep the process alive.
        this.refreshTimer = new Timer(true);
        // First poll after 20 seconds, then every 10 seconds, until setRefreshing(false) or
        // setLoadingState(false) cancels it.
        this.refreshTimer.schedule(new RefreshTask(), 20000L, 10000L);
        if(DEBUG) FileLogger.debug("DevicesSettingsFragment", "timer start");
      }
      else
      {
        this.timerRunning = false;
        if (this.refreshTimer != null)
        {
          this.refreshTimer.cancel();
          this.refreshTimer = null;
          if(DEBUG) FileLogger.debug("DevicesSettingsFragment", "timer cancel");
        }
        
      }
    }
      
    /**
     * Receives code 1 from RefreshTask on this handler's thread, so fetchSpeedTestResult and its
     * UI calls run there rather than on the timer thread.
     */
    private Handler timerHandler = new Handler() {
	      public void handleMessage(Message msg) {
              super.handleMessage(msg);
              if (msg.what == 1) {
            	  DevicesSettingsFragment.this.fetchSpeedTestResult();
              }
           }
	  };
	  
	  
	 /**
	  * Runs on the Timer's background thread and only posts a message, leaving all view and
	  * network work to timerHandler.
	  */
	 private class RefreshTask extends TimerTask {

		  public void run() {
              Message message = new Message();
              message.what = 1;
              timerHandler.sendMessage(message);
          }
	  }
    
    
    /**
     * Requests the saved speed test result. The reply goes to handleSpeedTestResult through code
     * MSG_SPEED_TEST_RESULT.
     */
    private void fetchSpeedTestResult()
    {
        // During polling the loading view is already up, so it is only shown here for a first
        // fetch.
        if(!this.timerRunning)
            setLoadingState(true);
			if(MeshHttpConnector.GetMeshInternetSpeedTestResult(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.node.gateway, messageHandler, MSG_SPEED_TEST_RESULT)){
			}
			else{
				// A request that cannot be sent sends the user to Activity_Login and finishes the
				// host activity.
				Intent intent = new Intent(getActivity(), Activity_Login.class);
				startActivity(intent);
				ActivityCompat.finishAfterTransition(getActivity());
			 }
    }
    
    /**
     * A null url is passed on unchanged when no sponsor server has been chosen.
     */
    private void startSpeedTest(String url)
	{
	    // Resets the counter, so each new test gets its own 12-result allowance.
	    speedTestRetries = 0;
	    setLoadingState(true);
		 // The reply goes to handleSpeedTestRunResult. A request that cannot be sent sends the
		 // user to Activity_Login, as fetchSpeedTestResult does.
		 if(MeshHttpConnector.RunMeshInternetSpeedTest(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, url, roomInfo.node.gateway, messageHandler, MSG_RUN_SPEED_TEST)){
		 	
		 }
		 else{
		 	Intent intent = new Intent(getActivity(), Activity_Login.class);
			 startActivity(intent);
			 ActivityCompat.finishAfterTransition(getActivity());
		 }
	 }
    
	/**
	 * The list and the selected room travel in the fragment arguments and are read back in
	 * onViewCreated.
	 */
	public static DevicesSettingsFragment newInstance(ArrayList<RoomInfo> roomList, RoomInfo fragmentParams) {
		DevicesSettingsFragment fragment = new DevicesSettingsFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable(ARG_ROOM_LIST, roomList);
		arguments.putParcelable(ARG_ROOM_INFO, fragmentParams);
		fragment.setArguments(arguments);
		return fragment;
	}

    @Override
    public void onDestroy() {    	
    	// Only the instance last created through onCreate clears the static reference. The handler
    	// belongs to this instance, so its queued messages are always dropped.
    	if (instance == this) {
            instance = null;
        }
    	cancelPendingMessages();
    	setRefreshing(false);
    	// Drops a code 1 message the timer may have posted just before it was cancelled, so no
    	// fetch runs after destruction.
    	timerHandler.removeMessages(1);
    	
        super.onDestroy();      
      if(DEBUG) FileLogger.debug("DevicesSettingsFragment", "destroying done.");
    }

	@Override
	public void onResume() {
		super.onResume();
        // Runs on every resume, so the title is set again when the screen returns from another
        // activity.
        this.activity.setTitleRes(R.string.devicesetting_title); 
		
	}
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The host activity must be a HomeActivity, or this cast throws.
        this.activity = (HomeActivity)getActivity();
        // Each new instance replaces the static reference, even if an older one is still alive.
        instance = this;
    }
    	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 	
        View view = inflater.inflate(R.layout.fragment_rooms_settings_speedtest, container, false);
        roomImage = view.findViewById(R.id.img_rooms);
        infoLayout = view.findViewById(R.id.layout_info);
        ledSwitch = view.findViewById(R.id.switch_led);
        // The same fragment listens to both switches. onCheckedChanged tells them apart by view
        // id.
        ledSwitch.setOnCheckedChangeListener(this);
        sambaSwitch = view.findViewById(R.id.switch_samba);
        sambaSwitch.setOnCheckedChangeListener(this);
        wpsLayout = view.findViewById(R.id.layout_wps);
        wpsButton = view.findViewById(R.id.btn_wps);
        wpsButton.setOnClickListener(this);
        

    	roomsTitle = view.findViewById(R.id.text_rooms_title);
        
        restartButton = view.findViewById(R.id.btn_restart);
        restartButton.setOnClickListener(this);
        deleteButton  = view.findViewById(R.id.btn_delete); 
        deleteButton.setOnClickListener(this);
        resetButton  = view.findViewById(R.id.btn_reset); 
        resetButton.setOnClickListener(this);
        refreshTimeText = view.findViewById(R.id.text_refreshtime);
        downloadText = view.findViewById(R.id.text_download);
        uploadText = view.findViewById(R.id.text_upload);
        downloadUnitText = view.findViewById(R.id.text_downloadunit);
        uploadUnitText = view.findViewById(R.id.text_uploadunit);
        speedLayout = view.findViewById(R.id.btn_layout_speed);
        speedLayout.setOnClickListener(this);
        speedLoadingLayout = view.findViewById(R.id.layout_speed_loading);
        speedNormalLayout  = view.findViewById(R.id.layout_speed_normal);
        refreshTimeLayout  = view.findViewById(R.id.layout_refresh_time);

        serverLayout = view.findViewById(R.id.cl_server);
        serverText = view.findViewById(R.id.server);
        sponsorText = view.findViewById(R.id.tv_sponsor);
        sponsorInfoImage = view.findViewById(R.id.iv_sponsor_info);
        // Tapping the server row opens SponsorListActivity for request code 10001.
        serverLayout.setOnClickListener(this);
        loadingGif = view.findViewById(R.id.loading_gif);

        return view;
        
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {       
        // Both values are read here rather than in onCreate, because they fill views bound in
        // onCreateView.
        roomInfo = getArguments().getParcelable(ARG_ROOM_INFO);
        roomList    = getArguments().getParcelableArrayList(ARG_ROOM_LIST);
       
        if(this.roomInfo != null)
        {
         roomsTitle.setText(roomInfo.name);
         // A signal level of -1 shows the device as unreachable. Switches, WPS and speed test are
         // disabled, dashes fill the speed values, and only Delete stays visible.
         if(roomInfo.signalLevel == -1)
         {
       	  	updateServerItem(false);
         	speedLayout.setEnabled(false);
         	deleteButton.setVisibility(View.VISIBLE);
         	ledSwitch.setEnabled(false);
         	sambaSwitch.setEnabled(false);
            wpsButton.setEnabled(false);
         	restartButton.setVisibility(View.GONE);
         	resetButton.setVisibility(View.GONE);
         	
            downloadText.setText("--");
            uploadText.setText("--");
            downloadUnitText.setText("--");
            uploadUnitText.setText("--");
         }
         else
         {
       	  	// Starts the USB settings load. Its reply also triggers the first speed test fetch.
       	  	loadUsbSettings();
            // The LED switch is checked when node.rotation is 1.
            ledEnabled = (roomInfo.node.rotation == 1);
            // The listener is detached while the switch is set from device data, so this does not
            // send a SetMeshLedDisabled request.
            ledSwitch.setOnCheckedChangeListener(null);
            ledSwitch.setChecked(ledEnabled);
            ledSwitch.setOnCheckedChangeListener(this);

            // When NetworkHelper reports the API version as not compatible, the WPS row is hidden.
            if(NetworkHelper.isCurrentVersionCompatible(NetworkHelper.apiVersion) == false){
                wpsLayout.setVisibility(View.GONE);
            }
         }

       	  	// set image
           if(roomInfo.model == null || roomInfo.model.isEmpty())
           {
             // With no model, only type 4 gets an image: the camera icon, with the info area
             // hidden. Other types keep the layout's default image.
             if (roomInfo.type == 4 ){
               roomImage.setImageResource(R.drawable.icn_device_camera);
               infoLayout.setVisibility(View.INVISIBLE);
             }
           	
           } 
           else{
           	roomImage.setImageResource(NetworkHelper.getImageResForModel(roomInfo.type, roomInfo.model));	
           	
           	// These two models also hide the info area, even though an image was set.
           	if(roomInfo.model.equals(NetworkHelper.modelEws1025cam) || roomInfo.model.equals(NetworkHelper.modelEmd1)){
           		infoLayout.setVisibility(View.INVISIBLE);
           	}
           		
          }
         
        }
    }
    
    
	/**
	 * Marks the screen busy until the code 106 reply reaches applyUsbSettings. If the request
	 * cannot be sent, busy is cleared right away.
	 */
	private void loadUsbSettings(){
		setBusy(true);
		if( MeshHttpConnector.GetMeshDeviceUSB(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.node.gateway, messageHandler, 106)){
			
		}
		else{
			if(DEBUG) Log.d("GetUSBSettings", "Login fail");
			setBusy(false);
		 }
		
	}
   
    /**
     * Only the first flag is applied. The listener is detached so setting the switch does not send
     * a SetMeshDeviceUSB request back to the device.
     */
    private void setSambaChecked(Boolean ch, Boolean ch1, Boolean ch2){
    	sambaSwitch.setOnCheckedChangeListener(null);
    	sambaSwitch.setChecked(ch);
		sambaSwitch.setOnCheckedChangeListener(this);
    }
    
    /**
     * First step of WPS. The check request's reply goes to handleWpsCheckResult, which starts the
     * actual trigger only on "OK".
     */
    private void triggerWps()
    {
      if(hiddenSsid)
      {
          showAlert(getResources().getString(R.string.error_alert_title), this.getResources().getString(R.string.device_settings_wps_hiddenssid));
      }
      else
      {
		  setBusy(true);
			if( MeshHttpConnector.CheckMeshWifiTriggerWps(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.node.gateway, messageHandler, MSG_CHECK_WPS)){
				
			}
			else{
				  if(DEBUG) Log.d("CheckMeshWifiTriggerWps", "Login fail");
				  setBusy(false);
			 }
      }
    }
    
    /**
     * Sends the WPS trigger. The reply comes back through MSG_SET_WPS to showWpsRunning.
     */
    private void setWpsTrigger(){
    	setBusy(true);
		if( MeshHttpConnector.SetMeshWifiTriggerWps(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.node.gateway, messageHandler, MSG_SET_WPS)){
			
		}
		else{
			if(DEBUG) Log.d("SetMeshWifiTriggerWps", "Login fail");
			setBusy(false);
		}
    }
    
    /**
     * Only a real change updates the field and logs, so a repeated value does nothing.
     */
    private void setWifiState(boolean connected) {
        if (wifiConnected != connected) {
            wifiConnected = connected;

            Log.d("DevicesSettingsFragment", "Wifi state: " + connected);
        }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Request code 1 is the one set on the notice dialogs after delete, restart and
                // reset.
                if (resultCode == activity.RESULT_OK) {
                    setWifiState(false);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 10001:
                // A missing Intent counts as no speed test, so data is never read when it is null.
                boolean isSpeedtest = data != null && data.getBooleanExtra("PARAM_IS_RUN_SPEED_TEST", false);
                if(isSpeedtest) {
                    // For the gateway, the stored connection parameters are cleared before the new
                    // test.
                    if(roomInfo.isMaster) AppState.clearConnectParams();
                    speedTestServerUrl = data.getStringExtra("PARAM_URL");
                    // Simulates a tap on the speed area, so onClick runs startSpeedTest with the
                    // URL just stored.
                    speedLayout.callOnClick();
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
	  
	@Override
	public void onCheckedChanged(CompoundButton switchbutton, boolean ischecked) {
		// The LED request sends "1" when checked and "0" otherwise. The reply arrives as code 101
		// in onSetLedResult.
		if (switchbutton.getId() == R.id.switch_led) {
			setBusy(true);
			if( MeshHttpConnector.SetMeshLedDisabled(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, ischecked?"1":"0", roomInfo.node.gateway, messageHandler, 101)){}
			else{setBusy(false); if( DEBUG)Log.d("DevicesSettingsFragment", "Login fail");}
		}else if(switchbutton.getId() == R.id.switch_samba){
			setBusy(true);
			// The USB request sends the switch state followed by "00". For example, checked gives
			// "100", in the same three-flag format applyUsbSettings reads.
			String s =  ischecked?"1":"0";
			s = s + "00";
			// If sending fails, busy is cleared, but the switch keeps its new position.
			if( MeshHttpConnector.SetMeshDeviceUSB(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, s, roomInfo.node.gateway, messageHandler, 105)){
				
			}
			else{
				if(DEBUG)Log.d("DevicesSettingsFragment", "Login fail");
				setBusy(false);
			}
		}
	}

    @Override
    public void onClick(View v) {
        // Delete, restart and reset first go through showConfirmDialog. WPS, the speed test and
        // the sponsor list act at once.
        switch (v.getId()) {
        	case R.id.btn_delete:
        		showConfirmDialog(ACTION_DELETE);
        		break;
        	case R.id.btn_restart:
        		showConfirmDialog(ACTION_RESTART);
        	  	break;
        	case R.id.btn_reset:
        		showConfirmDialog(ACTION_RESET);
        	  	break;
        	case R.id.btn_wps:
        		triggerWps();
        		break;
        	case R.id.btn_layout_speed:
        		// Uses the last sponsor URL chosen, or null if none has been returned.
        		startSpeedTest(speedTestServerUrl);
        		break;
            case R.id.cl_server:
                Intent intent = new Intent(getContext(), SponsorListActivity.class);
                intent.putExtra("mac",roomInfo.node.gateway);
                startActivityForResult(intent, 10001);
                break;
        }
    }
    
    @SuppressLint("StringFormatInvalid")
    public void showConfirmDialog(final int action){
 	   String title = "";
 	   String message = "";
 	   String name = getResources().getString(R.string.app_name);

       // The restart message is formatted with 2, or 4 for a server node. These differ from the
       // 120/240 values used in the result dialogs.
       int reboot_time = 2;
       if(roomInfo.node != null && roomInfo.node.type.equalsIgnoreCase("server"))
        reboot_time = 4;
 	   // With a null node, the reset message stays empty, and title and message stay empty for any
 	   // action other than these three.
 	   if(action == ACTION_DELETE){
 		   title = getResources().getString(R.string.devicesetting_delete_title);
 		   message = String.format(getResources().getString(R.string.devicesetting_delete_message), name);
 	   }
 	   else if(action == ACTION_RESTART){
 		   title = getResources().getString(R.string.devicesetting_restart_title);
 		   message = String.format(getResources().getString(R.string.devicesetting_restart_message), name, reboot_time);
 	   }
 	   else if(action == ACTION_RESET){
 		   title = getResources().getString(R.string.devicesetting_resettodefault_title);
 		   if(roomInfo.node != null){
           if(roomInfo.node.type.equalsIgnoreCase("server"))
             message = String.format(this.getString(R.string.devicesetting_resettodefault_all_message));
           else
             message = String.format(this.getString(R.string.devicesetting_resettodefault_message));
       }
 	   }
 	  	
 	   // The OK listener captures action, and each branch routes its reply to a different result
 	   // method through its code.
 	   new AlertDialog.Builder(activity)
 	      .setTitle(title)
 	      .setMessage(message)
 	      .setPositiveButton(R.string.btn_ok, 
 	    		  new DialogInterface.OnClickListener()
 	    		  {
	                   public void onClick(DialogInterface dialoginterface, int i)
	                   {
                       // Busy is set before any branch. A restart or reset with a null node sends
                       // nothing, and busy stays set.
                       setBusy(true);
	                	   if(action == ACTION_DELETE){
	                		  // Delete, restart and reset address the device by roomInfo.mac,
	                		  // while the other requests use roomInfo.node.meshMac.
	                		  if(MeshHttpConnector.DeleteMeshDevice(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.mac, messageHandler, 102)){
                				  
	                		  }
	                		  else{
                				  if(DEBUG) Log.d("DevicesSettingsFragment", "Login fail");
                				  setBusy(false);
                			  }
	                	   }
		                   else if(action == ACTION_RESTART){
		                       
                            if(roomInfo.node != null) {
                              if(roomInfo.node.type.equalsIgnoreCase("server")){
                                // For the server, setBusy(true) is called before RebootAllDevices,
                                // which takes only host and port. setBusy(false) undoes it if the
                                // request cannot be sent.
                                activity.setBusy(true);
                                if(MeshHttpConnector.RebootAllDevices(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, messageHandler, 112)){
                                }
                                else{
                                  if(DEBUG) Log.d("DevicesSettingsFragment", "Login fail");
                                  setBusy(false);
                                }
                              }  
                              else{
                                if(MeshHttpConnector.SetMeshDeviceReboot(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.mac, messageHandler, 103)){
                                
                                }
                                else{
                                  if(DEBUG) Log.d("DevicesSettingsFragment", "Login fail");
                                  setBusy(false);
                                }
                              }
                            }
		                   } 
		                   else if(action == ACTION_RESET){
		                        if(roomInfo.node != null) {
                                  if(roomInfo.node.type.equalsIgnoreCase("server")){
                                    // A reset on a server resets every device, and the code 107
                                    // reply reaches showResetAllResult.
                                    if(MeshHttpConnector.ResetAllDevices(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, messageHandler, 107)){
                                      
                                    }
                                    else{
                                      if(DEBUG) Log.d("DevicesSettingsFragment", "Login fail");
                                      setBusy(false);
                                    }
                                  }  
                                  else{
                                    if(MeshHttpConnector.MeshResetTargetDevice(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, roomInfo.mac, messageHandler, 104)){
                                      
                                    }
                                    else{
                                      if(DEBUG) Log.d("DevicesSettingsFragment", "Login fail");
                                      setBusy(false);
                                    }
                                  }
                                 } 
		                   }
 	                   }
 	      })
 	      .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
 	          public void onClick(DialogInterface dialog, int which) {
 	        	  // nothing
 	          }
 	      })
 	      .show();	   
       
    }
    /**
     * Shows an alert with a single OK button that only closes it.
     */
    private void showAlert(String title, String contents) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(contents)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
    
    /**
     * Fills the speed area from a result. download, upload and their units come from the password,
     * ssid, authMode and encryptionKey fields, and region holds either an error marker or the
     * refresh time.
     */
    public void showSpeedTestResult(SpeedTestResult speedResult)
    {
    	if (speedResult == null) {
    		return;
        }
    	// A result that arrives after the fragment is detached is dropped, because getResources
    	// would fail.
    	if(!isAdded()) {
    		return;
    	}
    	// In both error branches, if the activity's menuEnabled is true, it is cleared and the
    	// method returns before setLoadingState(false). The loading view then stays as it was.
    	if(speedResult.region.equals("ERROR_NO_INTERNET"))
        {
            refreshTimeText.setText(getResources().getString(R.string.speedtest_nointernet));
            downloadText.setText("--");
            uploadText.setText("--");
            downloadUnitText.setText("");
            uploadUnitText.setText("");
            if(activity.menuEnabled) {
            	activity.menuEnabled = false;	
            	return;
            }
        }
    	else if(speedResult.region.equals("ERROR") || speedResult.region.equals("")) {
            refreshTimeText.setText("");
            downloadText.setText("--");
            uploadText.setText("--");
            downloadUnitText.setText("");
            uploadUnitText.setText("");
            if(activity.menuEnabled) {
            	activity.menuEnabled = false;	
            	return;
            }
    	}
        else
        {
            // The refresh time has each "/" replaced by "-". For example, "x/y" is shown as "x-y"
            // after the label.
            String timeString = getResources().getString(R.string.main_refresh_time)+" ";
            timeString = timeString + speedResult.region.replace("/", "-");

            refreshTimeText.setText(timeString);
            downloadText.setText(speedResult.password);
            uploadText.setText(speedResult.ssid);
            downloadUnitText.setText(speedResult.authMode);
            uploadUnitText.setText(speedResult.encryptionKey);
            sponsorText.setText(speedResult.sponsor);
        }
        // Also cancels the polling timer through setRefreshing(false).
        setLoadingState(false);
    }
    
    /**
     * Locks the controls during a one-shot request: both switches and the three action buttons,
     * which are also dimmed to half alpha. It leaves the WPS button and the speed area unchanged.
     */
    private void setBusy(boolean busy) {
        activity.setBusy(busy);
        float alpha = busy ? 0.5f : 1.0f;

        sambaSwitch.setEnabled(!busy);
        ledSwitch.setEnabled(!busy);
        
        deleteButton.setClickable(!busy);
        deleteButton.setEnabled(!busy);
        deleteButton.setAlpha(alpha);
        
        restartButton.setClickable(!busy);
        restartButton.setEnabled(!busy);
        restartButton.setAlpha(alpha);
        
        resetButton.setClickable(!busy);
        resetButton.setEnabled(!busy);
        resetButton.setAlpha(alpha);
    }
    
    /**
     * Locks the same controls as setBusy plus the WPS button, without dimming, and swaps the speed
     * area between its loading and normal layouts. Both methods call activity.setBusy, so
     * whichever runs last sets the activity's busy state.
     */
    public void setLoadingState(boolean loading)
    {
        activity.setBusy(loading);
        sambaSwitch.setEnabled(!loading);
        ledSwitch.setEnabled(!loading);
        
        deleteButton.setClickable(!loading);
        deleteButton.setEnabled(!loading);
        
        restartButton.setClickable(!loading);
        restartButton.setEnabled(!loading);
        
        resetButton.setClickable(!loading);
        resetButton.setEnabled(!loading);
        
        wpsButton.setClickable(!loading);
        wpsButton.setEnabled(!loading);  
        
        if(loading)
        {
            speedLoadingLayout.setVisibility(View.VISIBLE);
            speedNormalLayout.setVisibility(View.INVISIBLE);
            refreshTimeLayout.setVisibility(View.INVISIBLE);
            loadingGif.setVisibility(View.VISIBLE);
           	// The drawable is set again on each call and cast to AnimationDrawable, so the
           	// resource must be an animation list.
           	loadingGif.setBackgroundResource(R.drawable.gif_enmesh_loading_blue);
           	loadingAnimation = (AnimationDrawable) loadingGif.getBackground();
           	loadingAnimation.start();
        }else{
            speedLoadingLayout.setVisibility(View.INVISIBLE);
            // The running check uses loadingAnimation, which is first set by a call with true.
            if(loadingGif != null){
            	if(loadingAnimation.isRunning()){
            		loadingAnimation.stop();
            	}
            }
            
            speedNormalLayout.setVisibility(View.VISIBLE);
            refreshTimeLayout.setVisibility(View.VISIBLE);
            // Ending the loading state always cancels polling too, so callers on the polling path
            // do not need their own setRefreshing(false).
            setRefreshing(false);
        }
    }
}
