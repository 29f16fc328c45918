/*
 * Shows an animated splash screen and decides where to go next. onCreate loads the saved settings.
 * Without an auto-login flag, or when Wi-Fi is not connected, a 4200 ms timer opens the login
 * screen. Otherwise connectToMesh runs a LoginProcess whose callback message picks the login
 * screen or the home path. Both exits start Activity_Login, and the home path adds the "gohome"
 * extra. Code-101 replies on uiHandler store the mesh state in AppState before taking the home
 * path. onDestroy cancels any pending timer.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeRel.EnMesh.adapter.DeviceItem;
import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;

import app.common.AppConfig;
import app.common.NetworkHelper;
import app.common.LocalizedActivity;
import app.common.AppState;

import connect.LoginProcess;
import connect.MeshHttpConnector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends LocalizedActivity {
	
	private static final boolean debugEnabled = AppConfig.isDebug;
	TextView  statusText;
	String[] settings;
	ImageView loadingGif;
	private AnimationDrawable loadingAnimation;
	
	private String mdnsServiceType = "_senao-camera._tcp.local.";
	private Timer splashTimer = null;
	Boolean useSplashTimer = true;
	
	public String serverName = "";
	private ArrayList<DeviceItem> deviceList = new ArrayList<DeviceItem>();
	private MeshHttpConnector meshConnector = null;
	public String meshId = "";
	private String devicePassword = "";
	private Boolean autoConnect = null;
	
	private Handler uiHandler = new Handler()
	{
	    	public void handleMessage(Message msg)
	    	{
		        handleUpdate(msg.what, msg.obj);
		        super.handleMessage(msg);
	    	}
	    };
	    
	    private void handleUpdate(int msgWhat, Object data)
		{
		    switch(msgWhat)
		    {
		        // A ConnectResult payload updates the mesh state; anything else is treated as
		        // null.
		        case 101: // scan id
		        {
	            	if(data != null && data instanceof MeshHttpConnector.ConnectResult)
	            	{
	            		applyConnectResult((MeshHttpConnector.ConnectResult) data);
	            	}
	            	else
	            	{
	            		applyConnectResult(null);
	            	}
		            break;
		        }
		        default:
		        {
		            FileLogger.debug("SplashActivity", "unknown update message: " + msgWhat + "!");
		            break;
		        }
		    }
		}
		
		private void applyConnectResult(MeshHttpConnector.ConnectResult connectResult)
		{
			if(connectResult == null)
			{
				// With no result, mesh is recorded as disabled and the previous meshName is left
				// unchanged.
				AppState.meshEnabled = false; //default
			}
			else
			{
				AppState.meshEnabled = connectResult.enabled;
				AppState.meshName = connectResult.name;
			}
			
			goToHome();

		}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
   	 	super.onCreate(savedInstanceState);
   	 	setContentView(R.layout.activity_splash);
   	 	
   	 	// The login state is reset and the connector gets a weak application context before any
   	 	// request is made.
   	 	AppState.loginState = 0;
   	 	MeshHttpConnector.wAppContext = new WeakReference<Context>(getApplicationContext());
   	 	getResources().getConfiguration();
   	 	String buildInfo = NetworkHelper.getBuildInfo(this);
   	 	
   	 	loadingGif = (ImageView)findViewById(R.id.loading_gif);
		loadingGif.setVisibility(View.VISIBLE);
		loadingGif.setBackgroundResource(R.drawable.gif_welcome_loading_fit);
		loadingAnimation = (AnimationDrawable)loadingGif.getBackground();
	    loadingAnimation.start();
   	 	
	    if(debugEnabled)
	    	Toast.makeText(getApplicationContext(), buildInfo, Toast.LENGTH_SHORT).show();

        settings = NetworkHelper.loadLoginInfo(SplashActivity.this);
        // When the fourth saved value is "1", the stored mesh id (index 0), password (index 1) and
        // auto-connect flag (index 7, "1" means true) are used for automatic connection.
        if(settings[3].equals("1"))
        {
        	useSplashTimer = false;
        	meshId = settings[0];
        	devicePassword = settings[1];
        	autoConnect = settings[7].equals("1");
        }

        statusText = (TextView) findViewById(R.id.textView);

        if(useSplashTimer)
        {
			splashTimer = new Timer();
			// Runs on the timer's thread after 4.2 seconds; onDestroy cancels it if the activity
			// ends first.
			splashTimer.schedule((new TimerTask() {
				@Override
				public void run() {
					goToLogin();
				}
			}), 4200);
        }
        else
        {
        	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Automatic connection is tried only on Wi-Fi; otherwise the same 4.2 second fallback
			// to login is used.
			if(mWifi.isConnected()) 
			{
				connectToMesh();
	        }
			else
			{
				splashTimer = new Timer();
				splashTimer.schedule((new TimerTask() {
				@Override
				public void run() {
	
					goToLogin();
				}
				}), 4200);
			}
        }
    }

	private void connectToMesh()
	{
		LoginProcess connectTask = new LoginProcess();
		connectTask.listener = new LoginProcess.LoginCallback() {
			public void onResult(String message)
			{
				if(debugEnabled)
		    		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				// "pw error" and each listed failure message go to login; any other message,
				// including unlisted ones, takes the home path.
				if(message.equals("pw error"))
				{
					goToLogin();
				}
				else if(message.equals("No Device scanned") || 
						message.equals("No Device Mesh_ID match") ||
						message.equals("fail") ||
						message.equalsIgnoreCase("login fail"))
				{
					goToLogin();
				}
				else
				{
					goToHome();
				}
			}
			
			@Override
			public void onToken(String message) 
			{
				
			}
		};
		
		// Uses the default user name from AppConfig together with the stored password and mesh id.
		connectTask.start(SplashActivity.this, AppConfig.defaultUser, devicePassword, meshId, 0, autoConnect);
	}
	
	private void goToLogin()
	{
		if(loadingAnimation != null)
		{
			loadingAnimation.stop();
		}

		startActivity(new Intent(SplashActivity.this, Activity_Login.class));
		finish();
	}
	
	private void goToHome()
	{	
		// The home path also opens Activity_Login, with "gohome" set to true in the extras.
		Intent intent = new Intent(SplashActivity.this, Activity_Login.class);
	
		Bundle bundle = new Bundle();
		bundle.putBoolean("gohome", true);
		
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		if(splashTimer != null)
		{
			splashTimer.cancel();
		}
		super.onDestroy();
	}

}
