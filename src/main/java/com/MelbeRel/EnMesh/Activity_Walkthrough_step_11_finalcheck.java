/*
 * Final review screen of a setup walkthrough. It shows the location, Wi-Fi SSID and password,
 * login username and password, and country code taken from GattData in fields that stay read-only
 * until the edit button unlocks them. The check button validates the fields one at a time and
 * shows the first failure in a dialog. On success it copies the values into both GattData and
 * DeviceInfo2, passes false to AppState.setLoggedIn and opens step 12. The screenshot link asks
 * for storage write permission, plays a flash, zoom and shutter-sound effect, and captures the
 * screen either right away or once EasyPermissions reports the grant.
 */
package com.MelbeRel.EnMesh;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppState;
import app.common.LocalizedAppCompatActivity;
import app.common.NetworkHelper;
import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.MelbeRel.EnMesh.gatt.GattData;
import com.lorsara.log.FileLogger;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

public class Activity_Walkthrough_step_11_finalcheck extends LocalizedAppCompatActivity implements EasyPermissions.PermissionCallbacks {
	/**
	 * Holds this activity so anonymous listeners and showAlert can pass it as a Context; it stays
	 * null until onCreate runs.
	 */
	private Activity_Walkthrough_step_11_finalcheck self=null;
	EditText nameEdit;
	EditText ssidEdit;
	EditText passwordEdit;
	EditText loginUserEdit;
	EditText loginPassEdit;
	ImageButton editButton;
	Button checkButton;
	Button backButton;
	TextView screenshotButton;
	// camera effect
	FrameLayout flashOverlay;
	private RelativeLayout totalLayout;
	/**
	 * Kept as a field because the shrink animation's end listener has to start it;
	 * playShutterAnimation rebuilds it on every call.
	 */
	private ScaleAnimation zoomAnimation;
	/**
	 * Reassigned on every tap, and each player releases itself on completion, so this may refer to
	 * a player that is already released.
	 */
	private MediaPlayer shutterPlayer = null;
	private TextView countryCodeView;

	/**
	 * The flash overlay fades from opaque to clear over 500 ms and is then hidden. At the same
	 * time the layout shrinks to 80% and grows back to 100%, taking 300 ms each way, for 600 ms in
	 * all. The pivot is the layout's current centre, so a 1080x1920 layout scales around 540,960.
	 */
	public void playShutterAnimation() {
		flashOverlay.setVisibility(View.VISIBLE);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f) ;
		fadeOut.setDuration(500);

		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				flashOverlay.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});
		flashOverlay.startAnimation(fadeOut);
		zoomAnimation = new ScaleAnimation(0.8f , 1.0f , 0.8f , 1.0f, totalLayout.getWidth() / 2.0f, totalLayout.getHeight() / 2.0f);
		zoomAnimation.setDuration(300);

		zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Sets the view's own scale properties to 1 so the layout ends at full size after
				// the animation.
				totalLayout.setScaleX(1f);
				totalLayout.setScaleY(1f);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		ScaleAnimation shortZoomAnimation = new ScaleAnimation(1.0f , 0.8f , 1.0f , 0.8f , totalLayout.getWidth() / 2.0f, totalLayout.getHeight() / 2.0f);
		shortZoomAnimation.setDuration(300);

		shortZoomAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Chains the two stages, so the zoom back to full size starts only after the
				// shrink has finished.
				totalLayout.startAnimation(zoomAnimation);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		totalLayout.startAnimation(shortZoomAnimation);
	}

	/**
	 * Creates a new player on each call. If MediaPlayer.create fails and returns null, start
	 * throws; the exception is caught and logged, and no sound plays.
	 */
	public void playShutterSound() {
		try {
			shutterPlayer = MediaPlayer.create(this, R.raw.camera2);
			shutterPlayer.start();
			// Releasing the player when it completes frees each one, since nothing else releases
			// the players this method creates.
			shutterPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
		} catch (Exception e) {
			FileLogger.logException("Activity_Walkthrough_step_11_finalcheck", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// never sleep
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_walkthrough_step_11_finalcheck);
		self=this;
		// edit text
		nameEdit=(EditText)findViewById(R.id.editText_Name);
		ssidEdit=(EditText)findViewById(R.id.editText_ssid);
		passwordEdit=(EditText)findViewById(R.id.editText_password);
		loginUserEdit=(EditText)findViewById(R.id.editText_loginusername);
		loginPassEdit=(EditText)findViewById(R.id.editText_loginpassword);
		// country code
		countryCodeView = (TextView) findViewById(R.id.countrycode);
		// The country code is display-only: the check button never reads it back or saves it.
		countryCodeView.setText(GattData.countryCode);
		// disable edit text
		nameEdit.setEnabled(false);
		ssidEdit.setEnabled(false);
		passwordEdit.setEnabled(false);
		loginUserEdit.setEnabled(false);
		loginPassEdit.setEnabled(false);
		editButton=(ImageButton)findViewById(R.id.btn_edit);
		// onclicklistener
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameEdit.setEnabled(true);
				ssidEdit.setEnabled(true);
				passwordEdit.setEnabled(true);
				loginUserEdit.setEnabled(true);
				loginPassEdit.setEnabled(true);
				// Switches each field to the standard editable background so the unlocked fields
				// look editable.
				nameEdit.setBackgroundResource(R.drawable.abc_edit_text_material);
				ssidEdit.setBackgroundResource(R.drawable.abc_edit_text_material);
				passwordEdit.setBackgroundResource(R.drawable.abc_edit_text_material);
				loginUserEdit.setBackgroundResource(R.drawable.abc_edit_text_material);
				loginPassEdit.setBackgroundResource(R.drawable.abc_edit_text_material);
				nameEdit.requestFocus();
			}
		});
		// display edit text
		nameEdit.setText(GattData.deviceLocation);
		ssidEdit.setText(GattData.wanWlanSsid);
		passwordEdit.setText(GattData.wanWlanPassword);
		loginUserEdit.setText(GattData.loginUsername);
		loginPassEdit.setText(GattData.loginPassword);
		// flash
		flashOverlay = (FrameLayout) findViewById(R.id.pnlFlash);
		totalLayout = (RelativeLayout) findViewById(R.id.total_layout);
		// screenshot
		screenshotButton = (TextView)findViewById(R.id.btn_screenshot);
		screenshotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the permission is missing, hasStoragePermission starts a request and
				// returns false, and the capture happens later in onPermissionsGranted. The
				// animation and sound play either way.
				if (hasStoragePermission())
					takeScreenshot();
				playShutterAnimation();
				playShutterSound();
			}
		});
		// check button
		checkButton=(Button)findViewById(R.id.btn_check);
		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rules are checked in this order: location not blank, then SSID non-empty and
				// valid, password at least 8 characters and then a valid WPA key, then username
				// and login password each non-empty and ASCII-only. Only the first failing rule is
				// reported. For example, a 6-character password like abc123 shows the length
				// message and skips the WPA check.
				boolean  check = true;
				// name
				if (!NetworkHelper.isNotBlank(nameEdit.getText().toString())) {
					showAlert(getResources().getString(R.string.wizard_dialog_location_invalid));
					check = false;
				}
				// ssid
				else if (ssidEdit.getText().toString().isEmpty() == true || 
					NetworkHelper.isValidSsid(ssidEdit.getText().toString()) == false) {
					showAlert(getResources().getString(R.string.wizard_dialog_ssid_invalid));
					check = false;
				}
				else{
					// password
					if (passwordEdit.getText().toString().length() < 8) {
						showAlert(getResources().getString(R.string.wizard_step8_loginpw_password_error));
						check = false;
					}
					else if (NetworkHelper.isValidWpaKey(passwordEdit.getText().toString()) == false) {
						showAlert(getResources().getString(R.string.wizard_dialog_password_invalid));
						check = false;
					}
					else{
						// user
						if (NetworkHelper.containsNonAsciiChars(loginUserEdit.getText().toString()) == true ||
						loginUserEdit.getText().toString().length() == 0) {
							showAlert(getResources().getString(R.string.wizard_dialog_loginusername_length));
							check = false;
						}
						else{
							// login password
							if(NetworkHelper.containsNonAsciiChars(loginPassEdit.getText().toString()) == true ||
							loginPassEdit.getText().toString().length() == 0){
								showAlert(getResources().getString(R.string.wizard_dialog_loginpw_length));
								check = false;
							}
						}
					}
				}
				// check pass, store data
				if(check == true){
					// The same values go to both GattData and DeviceInfo2, so the later steps can
					// read either copy.
					GattData.deviceLocation = nameEdit.getText().toString();
					GattData.wanWlanSsid = ssidEdit.getText().toString();
					GattData.wanWlanPassword = passwordEdit.getText().toString();
					GattData.loginUsername = loginUserEdit.getText().toString();
					GattData.loginPassword = loginPassEdit.getText().toString();
					DeviceInfo2.deviceName = nameEdit.getText().toString();
					DeviceInfo2.ssid = ssidEdit.getText().toString();
					DeviceInfo2.password = passwordEdit.getText().toString();
					DeviceInfo2.loginUsername = loginUserEdit.getText().toString();
					DeviceInfo2.loginPassword = loginPassEdit.getText().toString();
					AppState.setLoggedIn(false);
					// This activity is not finished here, so pressing back from step 12 returns to
					// this review screen.
					startActivity(new Intent(Activity_Walkthrough_step_11_finalcheck.this,Activity_Walkthrough_step_12_reloading.class));
				}
			}
		});
		backButton=(Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without saving, so any edits made here are dropped.
				finish();
			}
		});
	}
	// screenshot
	private void takeScreenshot() {
		// Passes the activity as the source for the capture; it can run from the click handler or
		// from the permission callback.
		NetworkHelper.captureAndSaveScreenshot(self);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Shows a titled dialog whose OK button only dismisses it; validation simply stops, and the
	 * user fixes the field and taps check again.
	 */
	public void showAlert(String errorMessage) {
		new AlertDialog.Builder(self)
				.setTitle(getResources().getString(R.string.wizard_dialog_title))
				.setMessage(errorMessage)
				.setPositiveButton(getResources().getString(R.string.wizard_dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
	}
	/**
	 * The request code 101 here must match the one passed to requestPermissions below, so that
	 * EasyPermissions can match the grant to this method.
	 */
	@AfterPermissionGranted(101)
	public boolean hasStoragePermission() {
		String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (EasyPermissions.hasPermissions(this, perms)) {
			return true;
		} else {
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, getString(R.string.permission_screenshot_rationale), 101, perms);
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// The request code is not checked, so any grant reported here takes a screenshot.
		takeScreenshot();
	}

	/**
	 * A denial does nothing further: no screenshot is taken, although the shutter effect has
	 * already played.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

	}
}
