/*
 * Runs the wizard's internet check over one of two paths, chosen by AppState.getShowSplash(). In
 * Bluetooth mode, handleGattMessage sends one GATT query or queued write per message code, and
 * gattReceiver routes each reply by currentGattStep. Normal setup goes WAN port (8), then mesh
 * role (7), then connect status (6). Reloading sends the settings chain 1 to 5 and 201, waits
 * through a countdown, then polls status 6. In Wi-Fi mode it joins the setup network and reads the
 * system status over HTTP as reply 101. Each outcome opens a success, fail, manual setup, WAN port
 * failure or finish screen.
 */
package com.MelbeRel.EnMesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import app.common.NetworkHelper;
import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.MelbeRel.EnMesh.gatt.GattData;
import com.MelbeRel.EnMesh.gatt.RequestQueue;
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;
import connect.WifiConnector;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_Walkthrough_step_8 extends LocalizedActivity
{
	//UI
  public Activity_Walkthrough_step_8 currentActivity = null;
  private ImageView loadingImage;
  CountDownTimer countdownTimer;
  /**
   * Taken from AppState.getLoggedIn() in onCreate. It picks the reloading layout and the reloading
   * status query, and in handleConnectResult it decides what a WAN port reply leads to.
   */
  Boolean isReloading = false;

  /**
   * Counts polling ticks in startPolling, and the fifth tick ends the check as failed. It is reset
   * to zero on that fifth tick and when a reloading status reply contains "01".
   */
  private int checkAttempts;
  private static final boolean debug = AppConfig.isDebug;
  /**
   * Shared by write failures and disconnects, so at most one Bluetooth error dialog is shown per
   * instance.
   */
  private boolean disconnectReported;
  /**
   * Set in onDestroy so that handleGattMessage drops any delayed message that still arrives
   * afterwards.
   */
  private boolean destroyed = false;

  /**
   * Filled from the status reply's rssi field when the internet check fails, and -1 until then.
   * Static, so the value persists across instances of this screen.
   */
  public static int wanPortIndex = -1;
  public static int wanStatus = 0;
  /**
   * Static and never set back to true here, so manual setup is opened at most once per process;
   * later internet failures go to the fail screen.
   */
  private static boolean manualSetupPending = true;

  // BLE
  Boolean isBleMode = true;
  /**
   * Replaced by an ActivityHandler in initGattService.
   */
  private Handler gattHandler = new Handler();
  /**
   * Holds queued GATT writes tagged by message code; each successful write result sends the next
   * one.
   */
  private RequestQueue bleSender;
  /**
   * Tells the receiver which query the next ACTION_DATA_AVAILABLE reply answers: 8 is WAN port, 7
   * is mesh role and 6 is connect status. It is -1 until the first query goes out.
   */
  private int currentGattStep = -1;
  /**
   * Fires every 10 seconds once the countdown ends, and its ticks reach pollHandler on the main
   * thread.
   */
  private Timer pollTimer;
  private Handler pollHandler;

  // HTTP
  private void cancelHttpRequests() {
    // remove the queued message
    httpHandler.removeMessages(101);
    // Stops connector requests bound to httpHandler; onDestroy calls this in Wi-Fi mode.
    MeshHttpConnector.stopRequests(httpHandler);
  }

  /**
   * Holds the activity through a weak reference, so delayed messages such as the 90-second reload
   * wait do not keep it reachable. Once the activity is collected, its messages are dropped.
   */
  private static class ActivityHandler extends Handler {
    private final WeakReference<Activity_Walkthrough_step_8> activityRef;

    public ActivityHandler(Activity_Walkthrough_step_8 activity) {
      super();
      this.activityRef = new WeakReference<Activity_Walkthrough_step_8>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      Activity_Walkthrough_step_8 activity = this.activityRef.get();
      if (activity != null) {
        // arg1 is read only by step 5, as the first location chunk to queue; empty messages carry
        // 0.
        activity.handleGattMessage(msg.what, msg.obj, msg.arg1);
      }
    }
  }

  private Handler httpHandler = new Handler() {
    @Override
    public void handleMessage(Message inputMessage) {
      handleUpdateMessage(inputMessage.what, inputMessage.obj);
      super.handleMessage(inputMessage);
    }
  };

  /**
   * Only code 101, the system status reply, is known. A payload of any other type is passed on as
   * null, which handlePeopleInfo ignores.
   */
  private void handleUpdateMessage(final int what, final Object obj) {
    switch (what) {
      case 101:
        if (obj != null && obj instanceof MeshHttpConnector.SysStatusInfo) {
          handlePeopleInfo((MeshHttpConnector.SysStatusInfo)obj);
        }
        else {
          handlePeopleInfo(null);
        }
        break;
      default:
        FileLogger.error("Activity_Walkthrough_step_8", "unknown update message: " + what + "!");
    }
  }

  /**
   * Turns the HTTP status reply into the next screen; channel 1 or 2 stops with only a debug
   * toast, and any other channel stores the reply before branching on WAN port and internet
   * status.
   */
  private void handlePeopleInfo(MeshHttpConnector.SysStatusInfo parsedData) {
    if (parsedData == null) {
      return;
    }
    if (debug) {
      FileLogger.debug("Activity_Walkthrough_step_8", "get simple people info: " + parsedData);
    }

    if (parsedData.channel == 2
        || parsedData.channel == 1) {
      if (AppConfig.isDebug) {
        Toast.makeText(this, "ERROR", Toast.LENGTH_SHORT).show();
      }
    }
    else {
      // Copies the reply's Wi-Fi name, key and MAC into DeviceInfo2's static fields.
      DeviceInfo2.ssid = parsedData.ssid;
      DeviceInfo2.key = parsedData.key;
      DeviceInfo2.mac = parsedData.mac;
      wanStatus = parsedData.quality;
      if(parsedData.wanPortStatus == 0){ //WAN Port fail
    	  // This screen stays open underneath, so returning from the failure screen resumes it,
    	  // and onResume runs the check again.
    	  Intent intent = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_8_checktwenport_fail.class);
          startActivity(intent);
      }else{
	      if(parsedData.internetStatus == 0){ //internet fail, go to manual setup
	        wanPortIndex = parsedData.rssi;
	        // For example, rssi 2 on the first failure opens manual setup, while a second failure,
	        // or rssi -1, opens the fail screen.
	        if (wanPortIndex != -1 && manualSetupPending) {
	          manualSetupPending = false;
	          Intent intent = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_8_manual_setup.class);
	          startActivity(intent);
	        }
	        else {
	          manualSetupPending = false;
	          Intent intent = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_8_fail.class);
	          startActivity(intent);
	        }
	      }else{
	    	  Intent intent = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_8_success.class);
	          startActivity(intent);
	          // Only the success path closes this screen.
	          Activity_Walkthrough_step_8.this.finish();
	      }
      }
    }
  }

  // BLE
  private void handleGattMessage(final int what, final Object obj, final int arg1) {
    // Delayed messages can arrive after onDestroy, and they are ignored here.
    if (destroyed) {
      return;
    }
    switch (what) {
      // Queued last, after the settings chain. sendNext starts writing the whole queue, and the
      // write result for this code starts the countdown.
      case 201: // flag
        bleSender.add(what, GattData.flag34Bytes());
        bleSender.sendNext();
        break;
      // Steps 1 to 5 only queue writes and post the next step, so the full set is queued before
      // 201 begins sending.
      case 1: // mesh ID
        bleSender.add(what, GattData.meshIdBytes());
        gattHandler.sendEmptyMessage(2);
        break;
      case 2: // mesh password
        bleSender.add(what, GattData.meshPasswordBytes());
        gattHandler.sendEmptyMessage(3);
        break;
      case 3: // mesh 5G channel
        bleSender.add(what, GattData.mesh5gChannelBytes());
        gattHandler.sendEmptyMessage(4);
        break;
      case 4: // RF country
        bleSender.add(what, GattData.countryCodeBytes());
        gattHandler.sendEmptyMessage(5);
        break;
      case 5: // device name
        byte[][] locationCmd = GattData.deviceLocationBytes();
        // Starts at arg1, which is 0 when step 4 posts this step, and queues every location chunk
        // from there.
        for (int j = arg1; j < locationCmd.length; j++) {
          bleSender.add(what, locationCmd[j]);
        }

        gattHandler.sendEmptyMessage(201);
        break;
      case 7: // mesh role
        if(debug){
          Log.d("BLE api", "MSG_GATT_MESH_ROLE");
        }
        // The receiver reads currentGattStep to route the reply to this query.
        currentGattStep = 7;
        GattConnectService.sendData(this, GattData.queryMeshRoleBytes());
        // Posts a message that relaunches GattConnectService 2 seconds later; onPause clears it
        // along with all other pending gattHandler messages.
        gattHandler.sendEmptyMessageDelayed(205, 2000);
        break;
      case 8: // mesh WAN port
        if(debug){
          Log.d("BLE api", "MSG_GATT_MESH_WAN_PORT");
        }
        currentGattStep = 8;
        GattConnectService.sendData(this, GattData.queryWanPortBytes());
        gattHandler.sendEmptyMessageDelayed(205, 2000);
        break;
      case 6: // connect status
        if(debug){
          Log.d("BLE api", "MSG_GATT_CONNECT_STATUS");
        }
        currentGattStep = 6;
        // The reloading flow asks with its own status query bytes.
        GattConnectService.sendData(this, isReloading ? GattData.queryReloadingConnectStatusBytes() : GattData.queryConnectStatusBytes());
        // Status queries allow 5 seconds before the relaunch, against 2 seconds for the WAN port
        // and role queries.
        gattHandler.sendEmptyMessageDelayed(205, 5000);
        break;
      case 204: // reload
    	if(debug){
    	  Log.d("BLE api", "MSG_GATT_RELOAD");
    	}
        GattConnectService.sendData(this, GattData.nullPacket());
        break;
      case 205: // command timeout
    	  GattConnectService.launch(this);
        break;
      case 203: // Wi-Fi reload
        if(debug){
          Log.d("BLE api", "MSG_GATT_WIFIRELOAD");
        }
    	GattConnectService.sendData(this, GattData.wifiReloadBytes());

        // After the reload command, waits 90 seconds before asking for the connect status.
        gattHandler.sendEmptyMessageDelayed(6, 90000);
        break;
      default:
    	break;
    }
  }

  /**
   * Drives the Bluetooth path. Write results advance the queued writes, a failed read opens the
   * fail screen, and available data is routed by currentGattStep. A disconnect shows the Bluetooth
   * error dialog.
   */
  private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent)
    {
      final String action = intent.getAction();
      // The message code the write was queued under, or -1 when absent.
      final int receivedRequestCode = intent.getIntExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_REQUEST_CODE", -1);
      switch (action)
      {
        case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT":

          boolean writeResult = intent.getBooleanExtra("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT_EXTRA", false);
          // When the 201 flag write succeeds and the queue is empty, every setting has been sent,
          // so the countdown starts. Any other successful write sends the next queued one.
          if (writeResult) {
            // the flag request is the last one queued
            if (receivedRequestCode == 201 && bleSender.isEmpty()) {
              startTickCountdown();
            }
            // send next
            else {
              bleSender.sendNext();
            }
          }
          else {
            if (AppConfig.isDebug) {
              Toast.makeText(context, "GATT WRITE FAILED", Toast.LENGTH_SHORT).show();
            }
            if (!disconnectReported) {
              NetworkHelper.showBluetoothErrorDialog(Activity_Walkthrough_step_8.this);
              disconnectReported = true;
            }
          }
          break;
        case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT":
          boolean readResult = intent.getBooleanExtra("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT_EXTRA", false);
          if (!readResult) {
            if (AppConfig.isDebug) {
              Toast.makeText(context, "GATT READ FAILED", Toast.LENGTH_SHORT).show();
            }
            
          	  // A failed read opens the fail screen without finishing this one.
          	  Intent intent4 = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_8_fail.class);
        	  startActivity(intent4);
        	  
          }
          break;
        case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE":
          final String dataInHex = intent.getStringExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_IN_BYTE");
          String dataInHex2;
          if(currentGattStep == 8){
        	if(debug){
              Log.d("MESH_WAN_PORT Result: ", "" + dataInHex);
        	}  	  
        	// The reply is a hex string, and "01" anywhere in it means the WAN port is wrong. For
        	// example, both "0100" and "1001" match, because contains checks every position.
        	if(dataInHex.contains("01")){//Wan port incorrect
        		handleConnectResult(false);
        	}else{ //Wan port correct
        		handleConnectResult(true);
        	}
        	
          }else if(currentGattStep == 7){ // mesh role answered: ask for the connect status
        	gattHandler.sendEmptyMessage(6);
          }else if(currentGattStep == 6) {
              dataInHex2 = dataInHex;
              if(AppConfig.isDebug){
                Log.e("response:", (dataInHex2 != null ? dataInHex2 : "null" ));
              }
              // While reloading, a reply without "01" is ignored, and the next polling tick asks
              // again.
              if(isReloading ){
            	  if(dataInHex.contains("01") ){
            		    checkAttempts = 0;
                        // Stops polling and disconnects before showing the finish screen.
                        pollTimer.cancel();
                    	GattConnectService.startDisconnect(Activity_Walkthrough_step_8.this);
                    	Intent intent3 = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_13_finish.class);
                    	startActivity(intent3);
                    }
              }else{
            	  // Outside reloading, one reply decides: "01" opens success, anything else opens
            	  // fail, and this screen closes either way.
            	  if(dataInHex.contains("01")){
            		Intent intent2 = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_8_success.class);
              	    startActivity(intent2);
            	  }else{
            		Intent intent2 = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_8_fail.class);
              	    startActivity(intent2);            		  
            	  }
            	  Activity_Walkthrough_step_8.this.finish();
              }
          }
          break;
      case "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED":
    	if (AppConfig.isDebug) {
          Toast.makeText(context, "GATT DISCONNECTED, please try again.", Toast.LENGTH_LONG).show();
        }
        if(!disconnectReported)
        {
          NetworkHelper.showBluetoothErrorDialog(Activity_Walkthrough_step_8.this);
          disconnectReported = true;
        }
        break;
      default:
        return;
      }
    }
  };

  /**
   * Consumes the back key, so the user cannot leave this screen with it.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState );
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    isReloading = AppState.getLoggedIn();
    isBleMode = AppState.getShowSplash();

    // Reloading shows the step 12 layout and starts its looping loading animation here.
    if(isReloading){
      setContentView(R.layout.activity_walkthrough_step_12_reloading);

  	  loadingImage = (ImageView) findViewById(R.id.loading_gif);
  	  loadingImage.setVisibility(View.VISIBLE);
  	  loadingImage.setBackgroundResource(R.drawable.gif_enmesh_loading);
  	  AnimationDrawable loadingAnimation = (AnimationDrawable)loadingImage.getBackground();
  	  loadingAnimation.start();

    }else{
      setContentView(R.layout.activity_walkthrough_step_8 );

    }
    checkAttempts = 0;
  }
  /**
   * Creates a fresh write queue and a weakly referenced handler, then starts with the WAN port
   * query (step 8).
   */
  private void initGattService() {
    bleSender = new RequestQueue(this);
    gattHandler = new ActivityHandler(this);

    // schedule this one
    gattHandler.sendEmptyMessage(8);

  }
  /**
   * Each resume restarts the check from the beginning. Bluetooth mode registers the receiver and
   * starts again at step 8, and Wi-Fi mode tries the connection anew.
   */
  protected void onResume() {
	    super.onResume();
    currentActivity = this;
    isBleMode = AppState.getShowSplash();
    if(isBleMode) {
      registerReceiver(gattReceiver, buildGattFilter());
      initGattService();
    }
    else{
      WifiConnector targetWifi = new WifiConnector();
      targetWifi.callback = new WifiConnector.ConnectCallback() {
        @Override
        public void onResult(final boolean result) {
          if (result) {
            // Requests the status from the logged-in server URL and control port, and the reply
            // reaches httpHandler as code 101. A false return shows the Wi-Fi error dialog unless
            // the screen is finishing.
            final boolean success = MeshHttpConnector.WIZGetSysStatus(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, httpHandler, 101); 
            if (!success) {
              if (debug) {
                Log.d("Result", "Login fail");
              }
              if (!isFinishing()) NetworkHelper.showWifiErrorDialog(currentActivity);
            }
          }
          else {
            if (!isFinishing()) {
              NetworkHelper.showWifiErrorDialog(currentActivity);
            }
          }
        }
      };
      // Joins the network named in DeviceInfo2.setupSsid; the callback above receives the result.
      targetWifi.startConnect(currentActivity, DeviceInfo2.setupSsid, "12345678", false);
    }
  }
	  
  /**
   * Clearing all gattHandler messages drops pending timeouts and chain steps. Unregistering
   * matches the registration made in onResume.
   */
  protected void onPause() {
    if (isBleMode) {
      gattHandler.removeCallbacksAndMessages(null);
      unregisterReceiver(gattReceiver);
    }
    super.onPause();
  }
  /**
   * Sets destroyed before the timers stop, so messages that were already posted are dropped. Wi-Fi
   * mode cancels the status request instead.
   */
  @Override
  protected void onDestroy() {
    if (isBleMode) {
      destroyed = true;
      if (countdownTimer != null) countdownTimer.cancel();
      if (pollTimer != null) pollTimer.cancel();
    }
    else {
      cancelHttpRequests();
    }
    super.onDestroy();
  }

  /**
   * result is false when the WAN port reply contained "01". Normal setup with true asks for the
   * mesh role, and reloading with false starts the settings chain at step 1. Both other cases open
   * the WAN port failure screen, with this screen left underneath.
   */
  private void handleConnectResult(boolean result){
	  if(!isReloading && result){
		  gattHandler.sendEmptyMessage(7);
	  }else if (isReloading && !result){
		  gattHandler.sendEmptyMessage(1);
	  }else {
		  Intent intent = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_8_checktwenport_fail.class);
          startActivity(intent);
	  }
  }
  
  /**
   * Lists the four actions that gattReceiver handles.
   */
  private static IntentFilter buildGattFilter()
  {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE");
    intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT");
    intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT");
    intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED");
    return intentFilter;
  }

  // BLE
  private void startTickCountdown() {
    // Cancels any running countdown first, so a repeated flag write result does not start a second
    // one.
    if (countdownTimer != null) countdownTimer.cancel();
    // 50 seconds in all; the 1-second ticks only log in debug, and polling starts when the
    // countdown ends.
    countdownTimer =  new CountDownTimer(50000, 1000) {
      public void onTick(long millisUntilFinished) {
    	  if(AppConfig.isDebug){
    		  Log.e("tick set process", (millisUntilFinished / 1000) +"");
    	  }
      }

      public void onFinish() {
    	  if(AppConfig.isDebug){
    		  Log.e("tick set process", "finish");
    	  }
    	  startPolling();
      }
    }.start();

  }

  /**
   * Polls the connect status every 10 seconds, with the first tick at once. Ticks 1 to 4 post step
   * 6, and the fifth, at 40 seconds, resets the count, opens the fail screen and stops the timer.
   */
  private void startPolling() {
    if (pollTimer != null) pollTimer.cancel();
    pollTimer = new Timer();
    // Created in the countdown's onFinish, which runs on the main thread, so the ticks are handled
    // there.
    pollHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1 ) {
        	checkAttempts++;
        	if(checkAttempts>=5){
              if(AppConfig.isDebug){
            	Log.e("do checkinternet:", "" + checkAttempts);
              }
              checkAttempts = 0;
              Intent intent4 = new Intent(Activity_Walkthrough_step_8.this, Activity_Walkthrough_step_8_fail.class);
          	  startActivity(intent4);
          	  pollTimer.cancel();
          	}else{
          	  if(AppConfig.isDebug){
          		Log.e("do checkinternet:", "" + checkAttempts);
          	  }
          	  gattHandler.sendEmptyMessage(6);
          	}
        }
      }
    };
    pollTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The timer thread only posts; counting and sending happen in pollHandler.
        Message msg = new Message();
        msg.what = 1;
        pollHandler.sendMessage(msg);
      }
    }, 0, 10000);
  }



}
