/*
 * The last wizard screen, with an add button and a done button that both move the user out of the
 * wizard. With autoConnect set, each button first makes sure coarse location is granted, then
 * shows a loading overlay and has a WifiConnector join the network whose SSID and password are
 * held in DeviceInfo2. On success it waits five seconds and then moves on: add opens easy setup,
 * and done opens login with auto-login. On failure a dialog offers a retry, which re-clicks the
 * button stored in connectButton, or a way back to login. The static instance is the context for
 * permission calls, dialogs and the connector.
 */
package com.MelbeRel.EnMesh;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.MelbeRel.EnMesh.gatt.GattData;
import com.Melberel.EnMesh.R;
import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import connect.WifiConnector;

public class Activity_Walkthrough_step_13_finish extends LocalizedActivity {

	/**
	 * Copied from AppConfig.isDebug when the activity is built, and used only to gate the
	 * connection logs.
	 */
	private final boolean debugLogging = AppConfig.isDebug;
	
	Button backButton;
	Button addButton;
	TextView doneButton;
	TextView titleView;
	
	ImageView radioImage;
	
	RelativeLayout loadingLayout;
	
	/**
	 * Set in onCreate to the latest created activity, before any listener can run, so the click
	 * handlers and dialogs below use it as their context.
	 */
	private static Activity_Walkthrough_step_13_finish instance;
	
	/**
	 * True when AppState reports a logged-in user, and then the header shows step "6." of the
	 * six-dot indicator.
	 */
	Boolean sixStepFlow = false;
	
	/**
	 * Returning true consumes the hardware back key, so only the on-screen back button leaves this
	 * screen; every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {      
	       if (keyCode == KeyEvent.KEYCODE_BACK) {        
	           return true;      
	      }      
	       return super.onKeyDown(keyCode, event);  
	   }  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		         WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// Keeps the display on through the connect attempt and the five-second wait that follows
		// it.
		this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		setContentView(R.layout.activity_walkthrough_step_13_finish);
		
		instance = this;
		
		// When the 4G error step's static retryRequested flag is set, a reminder dialog is shown
		// as this screen opens.
		if (Activity_Walkthrough_step_5_wifi_connect_error_4g.retryRequested) {
			showMessage(getResources().getString(R.string.wizard_finish_remember_4g));
		}	
		
		titleView = (TextView) findViewById(R.id.title);
		radioImage = (ImageView) findViewById(R.id.radio);
		sixStepFlow = AppState.getLoggedIn();
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		// The overlay starts hidden and is shown only while a connect attempt is running.
		setLoadingVisible(false);		
		
		if (sixStepFlow) {
			titleView.setText("6.");
			radioImage.setBackgroundResource(R.drawable.img_wizard_6dots_6);
		}
		
		addButton = (Button) findViewById(R.id.btn_add);
		doneButton = (TextView) findViewById(R.id.btn_done);
		
		addButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
					
					// With autoConnect the app joins the device Wi-Fi itself; without it the
					// handler only checks that the phone is already on GattData.wanWlanSsid.
					if (autoConnect) {
						// From Android M (API 23) Wi-Fi work here needs coarse location; when it
						// is not granted, this click only requests it with code 103 and starts no
						// connect.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
					    		   instance.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							Log.d("Config-system","request location permission...");
							instance.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},103);
					    } else {
							setLoadingVisible(true);
							
							// Records which button began this attempt, so that Retry in the
							// failure dialog runs this same handler again.
							connectButton = addButton;
							final WifiConnector wifiConnector = new WifiConnector();
							wifiConnector.callback = new WifiConnector.ConnectCallback() {
								
								@Override
								public void onResult(boolean result) {
									if (debugLogging) {
										Log.e("Connecting", "Get Result: " + result);
									}
									if (result) {	
										Handler handler = new Handler();
										// Waits 5000 ms after a successful join before leaving,
										// and the loading overlay stays visible during the wait.
										handler.postDelayed(new Runnable() {

											@Override
											public void run() {
												setLoadingVisible(false);
												// Marks the user logged in, resets pendingCount to 0
												// and turns on auto-connect before opening easy
												// setup.
												AppState.setLoggedIn(true);
								        		AppState.pendingCount = 0;
								        		AppState.setAutoConnect(true);
												Intent it = new Intent(Activity_Walkthrough_step_13_finish.this, Activity_Walkthrough_easysetup_1to3.class);
												startActivity(it);
											}
											
										}, 5000);
									} else {
										showConnectFailDialog();
									}
								}
							};
							
							if (debugLogging) {
								Log.e("SSID", DeviceInfo2.ssid);
							}
							if (debugLogging) {
								// Logs only a mask, never the real password.
								Log.e("PW", "********");
							}
							wifiConnector.startConnect(instance, DeviceInfo2.ssid, DeviceInfo2.password, true);
					    }
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					    		   instance.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								Log.d("Config-system","request location permission...");
								instance.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},103);

						} else {
							WifiManager wifiManager = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							// Android returns a UTF-8 SSID wrapped in double quotes, so the quotes
							// are stripped before comparing; for example "\"Home\"" becomes
							// "Home".
							String ssid = wifiManager.getConnectionInfo().getSSID();
							if (ssid != null && ssid.replace("\"", "").equals(GattData.wanWlanSsid)) {
								AppState.setLoggedIn(true);
								AppState.pendingCount = 0;
								AppState.setAutoConnect(true);
								
								Intent intent = new Intent(Activity_Walkthrough_step_13_finish.this, Activity_Walkthrough_easysetup_1to3.class);
								startActivity(intent);
							} else {
								// The message is formatted with the expected SSID, and its OK
								// button opens the system Wi-Fi settings.
								showWifiSettingsDialog(getResources().getString(R.string.error_alert_title), String.format(getResources().getString(R.string.wizard_step10_alert_message), GattData.wanWlanSsid));
							}
						}
					}
				}
		});
		
		doneButton.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View v) {
				// Clears the logged-in state before any branch runs, including the one that only
				// requests permission.
				AppState.setLoggedIn(false);
				
				// The device network is joined here only when no items are pending; otherwise the
				// screen is simply left.
				if (AppState.pendingCount == 0 && autoConnect) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
				    		   instance.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							Log.d("Config-system","request location permission...");
							instance.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},103);
				    } else {
				    	setLoadingVisible(true);
				    	connectButton = doneButton;
				    	WifiConnector wifiConnector = new WifiConnector();
						wifiConnector.callback = new WifiConnector.ConnectCallback() {
							
							@Override
							public void onResult(boolean result) {
								if (debugLogging) {
									Log.e("Connecting", "Get Result: " + result);
								}
								if (result) {	
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											setLoadingVisible(false);
											Intent it = new Intent();  
											   Bundle bundle = new Bundle();  
											   it.setClass(Activity_Walkthrough_step_13_finish.this, Activity_Login.class);  
											   // The autologin extra tells the login screen to sign
											   // in without user input, and NEW_TASK with
											   // CLEAR_TASK drops the whole wizard back stack.
											   bundle.putBoolean("autologin", true);  
											   it.putExtras(bundle);
											   it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);	   
											   startActivity(it);
											   finish();
										}
									}, 5000);
								} else {
									showConnectFailDialog();
								}
							}
						};
						
						if (debugLogging) {
							Log.e("SSID", DeviceInfo2.ssid);
						}
						if (debugLogging) {
							Log.e("PW", "********");
						}
						wifiConnector.startConnect(instance, DeviceInfo2.ssid, DeviceInfo2.password, true);
				    }
				} else {
					// With nothing pending, go to login in a fresh task; otherwise return to the
					// existing HomeActivity, and CLEAR_TOP removes the screens stacked above it.
					if(AppState.pendingCount==0){
						Intent it = new Intent(Activity_Walkthrough_step_13_finish.this, Activity_Login.class);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(it);
						}else{
							Intent it = new Intent(Activity_Walkthrough_step_13_finish.this, HomeActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(it);
							overridePendingTransition(R.anim.flip_in,R.anim.flip_out);
						}
					finish();
				}
			}
		});
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Unlike the hardware back key, this button simply closes the screen.
				finish();
			}
		});
	}
			
	/**
	 * Shows a notice whose only button is OK, which does nothing beyond closing the dialog.
	 */
	public void showMessage(String message) {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(instance)
		.setTitle(getResources().getString(R.string.wizard_finish_ohh))
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		dialog.show();
	}
	
	/**
	 * OK opens the system Wi-Fi settings so the user can switch networks, and Cancel only closes
	 * the dialog.
	 */
	private void showWifiSettingsDialog(String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(instance).setTitle(title).setMessage(message).setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new AlertDialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
	        		Intent it = new Intent(Settings.ACTION_WIFI_SETTINGS);
	        		startActivity(it);
			}
		}).setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  	
				
			}  
		})
        .show();
	}
	
	private void setLoadingVisible(boolean isVisible) {
		// GONE removes the overlay from the layout as well as hiding it.
		loadingLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}
	
	private void showConnectFailDialog() {
		
		// Hides the overlay first, so that a retry starts from the same state as a first attempt.
		setLoadingVisible(false);
		
		new AlertDialog.Builder(instance)
		.setTitle(getResources().getString(R.string.error_alert_title))
		.setMessage(getResources().getString(R.string.wizard_step10_wificonnectfail_message))
		.setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retries by running the handler that started the connect again, which repeats its
				// checks and connect attempt.
				connectButton.performClick();
			}
		})
		.setNegativeButton(R.string.wizard_step5_success_message_wifi_configuration_button, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Gives up on the connect and goes to login, clearing the task so the wizard
				// cannot be reached with back.
				Intent it = new Intent(Activity_Walkthrough_step_13_finish.this,Activity_Login.class);					
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(it);
				finish();
			}
		})
		.show();
	}

	/**
	 * Chooses the connect path in both click handlers, and starts as true.
	 */
	private boolean autoConnect = true;

	/** The button whose handler started the most recent connect attempt. */
	private View connectButton;
}
