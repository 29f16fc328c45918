/*
 * Shown when the internet check fails, and offers retry, manual setup, back and skip. Retry
 * finishes and returns to the screen underneath. Manual setup is opened for a result, and
 * RESULT_OK closes this screen too. Back, by key or button, returns to an earlier wizard step with
 * CLEAR_TOP and a flip animation, and skip moves to the login password step.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppState;
import app.common.LocalizedActivity;

public class Activity_Walkthrough_step_8_fail extends LocalizedActivity {
	TextView title, message1, message3;
	TextView skipBtn;
	Button backBtn, retryBtn, manualSetupBtn;
	ImageView radioImage;
	/**
	 * From AppState.getLoggedIn(); true shows the step 5 title, the progress image and the slave
	 * message, and hides manual setup and the third message.
	 */
	Boolean isSlave = false;

	/**
	 * The back key always returns to the Bluetooth device list, unlike the back button, which
	 * checks the setup mode.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent mainIntent = new Intent(Activity_Walkthrough_step_8_fail.this,Activity_Walkthrough_step_5_ble_list.class);
			// If the device list is already in the task, CLEAR_TOP removes the screens above it
			// instead of stacking a new copy.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Activity_Walkthrough_step_8_fail.this.startActivity(mainIntent);
			this.overridePendingTransition( R.anim.flip_in, R.anim.flip_out );
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
    requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
							  WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setContentView( R.layout.activity_walkthrough_step_8_fail );

		title = (TextView)findViewById(android.support.v4.R.id.title);
		message1 = (TextView)findViewById(R.id.message1);
		message3 = (TextView)findViewById(R.id.message3);
		radioImage = (ImageView)findViewById(R.id.radio);
		isSlave = AppState.getLoggedIn();

		retryBtn = (Button) findViewById(R.id.btn_tryagain);
		manualSetupBtn = (Button) findViewById(R.id.btn_manualsetup);

    if(isSlave){
    	title.setText("5.");
    	radioImage.setBackgroundResource(R.drawable.img_wizard_6dots_5);
    	manualSetupBtn.setVisibility(View.GONE);
    	message1.setText(getResources().getString(R.string.wizard_step7_checkinternet_fail_message1_slave));
    	message3.setVisibility(View.GONE);
    }

		retryBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v ) {
				// Finishing returns to whichever screen opened this one; when that is
				// Activity_Walkthrough_step_8, its onResume runs the check again.
				finish();
			}
		} );

		manualSetupBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v ) {
				Intent mainIntent = new Intent(Activity_Walkthrough_step_8_fail.this,Activity_Walkthrough_step_8_manual_setup.class);
				// Started for a result so that onActivityResult can close this screen when manual
				// setup reports RESULT_OK.
				startActivityForResult(mainIntent, 0);
			}
		} );

		backBtn = (Button)findViewById( R.id.btn_back );
		backBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
        // The same flag Activity_Walkthrough_step_8 uses for Bluetooth mode. Bluetooth setups go
        // back to the device list, and Wi-Fi setups go back to the country code step.
        if (AppState.getShowSplash()) {
          Intent mainIntent = new Intent(Activity_Walkthrough_step_8_fail.this, Activity_Walkthrough_step_5_ble_list.class);
          mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          Activity_Walkthrough_step_8_fail.this.startActivity(mainIntent);
          Activity_Walkthrough_step_8_fail.this.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
        }
        else {
          Intent intent = new Intent(Activity_Walkthrough_step_8_fail.this, Activity_Walkthrough_step_7_countrycode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          Activity_Walkthrough_step_8_fail.this.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
        }
				Activity_Walkthrough_step_8_fail.this.finish();
			}
		} );

		skipBtn = (TextView)findViewById( R.id.btn_skip );
		skipBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				Intent mainIntent = new Intent(Activity_Walkthrough_step_8_fail.this,Activity_Walkthrough_step_9_loginpw.class);
				startActivity(mainIntent);
				// Closes this screen so that back from the login step does not return here.
				Activity_Walkthrough_step_8_fail.this.finish();
			}
		} );
	}
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Any other result, such as backing out of manual setup, leaves this screen open.
		if( resultCode == RESULT_OK )
		{
			finish();
		}
	}
}
