package com.MelbeRel.EnMesh;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeRel.EnMesh.huddle.HuddleScanRecord;
import app.common.AppState;
import app.common.LocalizedAppCompatActivity;
import com.MelbeRel.EnMesh.gatt.GattData;
import com.Melberel.EnMesh.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Deal with Wizard 1~4 steps.
 *
 */
public class Activity_Walkthrough_step_1to4 extends LocalizedAppCompatActivity implements EasyPermissions.PermissionCallbacks {

	// Step index. we start with Step 1.
	int step = 1;
	Boolean shortWizard = false;	// Shorter wizard when logged in

	// Interface variables
	TextView titleView;				// Step number in the circle
	TextView titleMessageView;			// Step title message
	TextView messageView;			// Step explanation text
	TextView nextButton;			// [Next] button
	Button backButton;			// [Back] button
	LinearLayout imgLayout1;		// Step 1: content only has Image
	LinearLayout imgLayout2;		// Step 2: content only has Image
	LinearLayout imgLayout3;		// Step 3: content only has Image
	LinearLayout imgLayout4;		// Step 4: content only has Image
	LinearLayout imgLayout1Other;	// Step 1b: content only has Image
	ImageView radioImage;			// 4-steps Radio Image
	ProgressBar nextProgress;		// Show when the next button is busy
	private ProgressBar scanProgress;

	// BLE scanning
	private BluetoothAdapter bluetoothAdapter;		// Bluetooth adapter
	private Handler handler;						// Handler for the scan timeout
	private BluetoothLeScanner leScanner;			// Bluetooth LE scanner
	private ScanSettings scanSettings;				// Set scan Setting
	private List<ScanFilter> scanFilters;			// Scan filters (empty)
	private ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();		// Configurable devices found by the scan
	private ScanCallback scanCallback = null;		// Set the scan callback
	private boolean awaitingStatus = false;			// Wizard status
	private boolean skipResumeCheck = false;		// Set when returning from the Bluetooth enable dialog, skips the resume check.
	private StatusReceiver statusReceiver = new StatusReceiver();
	private boolean navLocked = false;				// Navigation locked

	private static final int RC_PERMISSION_BLE = 101;
	private static final String[] BLE_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Steps back through the wizard, stopping the scan when needed; from step 1 returns to the login or home screen.
	 */
	@Override
	public void onBackPressed() {

		if(navLocked)
			return; //don't go anywhere
		if(step == 1){

			// Leave the wizard
			if(AppState.pendingCount == 0){
				// With no pending count, Back leads to login, otherwise to home. CLEAR_TASK
				// removes the wizard from the back stack.
				Intent intent = new Intent(this, Activity_Login.class).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
				startActivity(intent);
				overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
			} else {
				Intent intent = new Intent(this, HomeActivity.class).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
				startActivity(intent);
				overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
			}

		} else {

			// Before leaving step 4 of the full wizard, or step 1 of the short one, the busy state
			// is cleared and any scan and its timeout are stopped, so the timeout cannot later
			// open a result screen.
			if(step == (shortWizard ? 1:4)){
				setNextBusy(false);
				// setScanning(false) uses the adapter, so it runs only when the adapter exists and
				// is on.
				if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
					setScanning(false);
				}
				if(handler != null)
					handler.removeCallbacks(scanTimeout);
			}
			step--;
			showStep(step);
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display awake during the wizard and the 15 s scan.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_walkthrough_step_1to4);

		// A logged-in user gets the short wizard.
		shortWizard = AppState.getLoggedIn();

		titleView = (TextView) findViewById(android.support.v4.R.id.title);
		titleMessageView = (TextView) findViewById(R.id.title_message);
		messageView = (TextView) findViewById(R.id.message_2);
		radioImage = (ImageView) findViewById(R.id.radio);
		nextProgress = (ProgressBar) findViewById(R.id.progress_scanning);
		imgLayout1 = (LinearLayout) findViewById(R.id.img_layout_1);
		imgLayout2 = (LinearLayout) findViewById(R.id.img_layout_2);
		imgLayout3 = (LinearLayout) findViewById(R.id.img_layout_3);
		imgLayout4 = (LinearLayout) findViewById(R.id.img_layout_4);
		imgLayout1Other = (LinearLayout) findViewById(R.id.img_layout_1_other);
		scanProgress = (ProgressBar) findViewById(R.id.progress_scanning);

		// [Back] button
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(step == 1){

					// Leave the wizard
					if(AppState.pendingCount == 0){
						Intent intent = new Intent(Activity_Walkthrough_step_1to4.this, Activity_Login.class).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
						startActivity(intent);
						overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
					} else {
						Intent intent = new Intent(Activity_Walkthrough_step_1to4.this, HomeActivity.class).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
						startActivity(intent);
						overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
					}

				} else {

					if(step == (shortWizard ? 1:4)){
						setNextBusy(false);
						if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
							setScanning(false);
						}
						if(handler != null)
							handler.removeCallbacks(scanTimeout);
					}
					step--;
					showStep(step);
				}
			}
		});

		// [Next] button
		nextButton = (TextView) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goNext();
			}
		});

		showStep(step);	// Step 1

		// ScanCallback exists only from Lollipop on. Older versions use leScanCallback.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			initScanCallback();
		}

		// Handler for the scan timeout.
		handler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register our status receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("com.MelbeRel.Huddle.GattConnectService.BROADCAST"));
		// Automatically scan on the scanning step, unless returning from the enable dialog
		// since onActivityResult handles that
		if (!skipResumeCheck && step == (shortWizard ? 2:4) && EasyPermissions.hasPermissions(this, BLE_PERMISSIONS))
			startScanIfReady();
		// The flag skips only one resume. Later resumes check again.
		skipResumeCheck = false;
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		// Stopping the scan and its timeout here keeps a paused screen from launching a result
		// screen. onResume starts the scan again when on the scanning step.
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
			setScanning(false);
		}

		if(handler != null)
			handler.removeCallbacks(scanTimeout);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {

		// Request code 1 matches the enable-Bluetooth request sent from startScanIfReady.
		if(requestCode == 1 && resultCode == RESULT_OK)
		{
			// onResume runs after this method, so the flag keeps it from starting a second scan on
			// top of the one started below.
			skipResumeCheck = true;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

				// The LE scanner is fetched only now because it cannot be obtained while Bluetooth
				// is still off.
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
				scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				scanFilters = new ArrayList<ScanFilter>();

			}
			setScanning(true);
			return;
		}
		else if(requestCode == 1 && resultCode == RESULT_CANCELED){
			skipResumeCheck = true;
			startActivity(new Intent(this, Activity_Walkthrough_step_5_ble_connect_error.class));
			return;
		}
		else if(requestCode == 16061) {
			// Returned from the app settings screen
			recreate();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts or stops the BLE scan.
	 *
	 * @param scanning true to start scanning, false to stop
	 */
	private void setScanning(boolean scanning) {
		if(scanning) {

			Log.d("Step_1to5", "------ Start BLE Scan ------");
			// A restarted scan lists only devices seen in this run.
			foundDevices.clear();		// Clear the found device list.

			// Schedule the scan timeout.
			handler.postDelayed(scanTimeout, 15000);

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				bluetoothAdapter.startLeScan(leScanCallback);
			} else {
				// leScanner, scanSettings and scanFilters must already be set by startScanIfReady
				// or onActivityResult.
				leScanner.startScan(scanFilters, scanSettings, scanCallback);
			}

		} else {

			// If bluetooth adapter disabled, there was nothing to do.
			if(!bluetoothAdapter.isEnabled()) {return;}
			// Cancel the pending scan timeout.
			if(handler != null)
				handler.removeCallbacks(scanTimeout);

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				bluetoothAdapter.stopLeScan(leScanCallback);
			} else {
				leScanner.stopScan(scanCallback);
			}
			Log.d("Step_1to5", "------ Stop BLE Scan ------");
		}
	}

	/**
	 * Scan timeout: stops the scan, then shows the found devices or the error screen.
	 * */
	private Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			setScanning(false);
			// With no devices, the error screen opens on top and this activity stays. With
			// devices, the list screen replaces it.
			if(foundDevices.isEmpty()){
				startActivity(new Intent(Activity_Walkthrough_step_1to4.this, Activity_Walkthrough_step_5_ble_connect_error.class));
			} else {
				Intent intent = new Intent(Activity_Walkthrough_step_1to4.this, Activity_Walkthrough_step_5_ble_list.class);
				intent.putParcelableArrayListExtra("INTENT_EXTRA_DEVICES", foundDevices);
				startActivity(intent);
				// Finishing here means Back from the list does not return to the wizard.
				finish();
			}
		}
	};

	/**
	 * LE scan callback for devices before Lollipop.
	 * */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] scanRecord) {
			// Unnamed devices and devices whose name lacks "MelbeRel" are ignored.
			if(bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("MelbeRel")){
				GattData.ManufacturerType manufacturerType = GattData.findManufacturerWrapper(HuddleScanRecord.parseScanRecord(scanRecord));
				// Only family 0 counts as configurable. The domain index is only logged.
				boolean isConfigurable = (manufacturerType.getFamily() == 0);
				final int domain = manufacturerType.getIndex();

				Log.d("Step_1to5","Got BLE devices: " + bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress() + " - Configurable = " + isConfigurable + " - Domain = " + domain);

				// The same device is reported many times during a scan. The contains check keeps
				// one entry per device.
				if(isConfigurable && !foundDevices.contains(bluetoothDevice)){
					foundDevices.add(bluetoothDevice);
				}
			}
		}
	};


	/**
	 * Creates the scan callback used from Lollipop on; collects configurable devices.
	 * */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initScanCallback() {
		this.scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, final ScanResult result) {

				// Get the BLE device found
				BluetoothDevice device = result.getDevice();
				if (device.getName() != null && device.getName().contains("MelbeRel")) {
					ScanRecord scanRecord = result.getScanRecord();
					// Without a scan record there is no manufacturer data to check, so the result
					// is dropped.
					if (scanRecord == null) {return;};
					GattData.ManufacturerType manufacturerType = GattData.findManufacturer(scanRecord);
					boolean isConfigurable = (manufacturerType.getFamily() == 0);
					final int domain = manufacturerType.getIndex();
					Log.d("Step_1to5","Got BLE devices: " + device.getName() + " - " + device.getAddress() + " - Configurable = " + isConfigurable + " - Domain = " + domain);

					if(isConfigurable && !foundDevices.contains(device)){
						foundDevices.add(device);
					}
				}
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				// Batch results are only logged and never added to foundDevices.
				for (ScanResult sr : results) {
					Log.i("ScanResult - Results", sr.toString());
				}
			}

			@Override
			public void onScanFailed(int errorCode) {
				// A failure is only logged. The timeout still fires after 15 s and, with no
				// devices found, opens the error screen.
				Log.e("Scan Failed", "Error Code: " + errorCode);
			}

		};
	}

	/**
	 * handle [Next] button click action depending on the current step
	 * after the last instruction step, start the Bluetooth scan.
	 */

	public void goNext() {

		// Last instruction step: 1 in the short wizard, 3 in the full one. In the full wizard,
		// Next moves 1 to 2 to 3, and Next on 3 moves to 4 and starts the scan. In the short
		// wizard, Next on 1 moves to 2 and scans.
		int next = (shortWizard ? 1:3);		// Could be two kinds of step.
		if(step < next) {
			step++;
			showStep(step);
		} else {
			step++;
			// Hides Next so a second tap cannot raise the step again or start another scan.
			setNextBusy(true);
			showStep(step);

			// The scan may not start at once. It can wait on the permission request or the enable
			// dialog, and those continue it from onPermissionsGranted or onActivityResult.
			startScanIfReady();
		}
	} // goNext

	/**
	 * Checks the location permission; if granted, asks to enable Bluetooth
	 * or starts the BLE scan.
	 */
	private void startScanIfReady() {
		// First check that we have permission
		if (!checkPermissions()) return;

		// Get BluetoothAdapter and BluetoothLeScanner
		bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

		// Quit this function if bluetooth not supported.
		if (bluetoothAdapter == null) {
			// Without an adapter, the error screen opens over the wizard.
			Toast.makeText(this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
			startActivity(new Intent(this, Activity_Walkthrough_step_5_ble_connect_error.class));
		}
		// Bluetooth disabled: ask the user to enable it.
		// Then, wait for user's result by onActivityResult: if result ok, call setScanning function.
		else if(!bluetoothAdapter.isEnabled()) {
			Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The answer arrives in onActivityResult with request code 1.
			startActivityForResult(enableBluetoothIntent, 1);
		}
		// Bluetooth enabled, start scan.
		else{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
				// Low-latency mode with an empty filter list reports every device. Filtering by
				// name happens in the callback.
				scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				scanFilters = new ArrayList<ScanFilter>();
			}
			setScanning(true);
		}
	}

	/**
	 * When busy, hides the next button and shows the progress bar; otherwise the reverse.
	 * */
	private void setNextBusy(boolean busy) {
		if (busy) {
			nextButton.setVisibility(View.GONE);
			nextProgress.setVisibility(View.VISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
			nextProgress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets the layout and content of a wizard step.
	 * @param step we want to show.
	 */
	public void showStep(int step) {
		// Shows the step number followed by a dot, e.g. "3.".
		titleView.setText(step + ".");
		switch (step) {
			case 1:
				backButton.setVisibility(View.VISIBLE);

				titleMessageView.setText(getResources().getString(R.string.wizard_step1_title));
				if (shortWizard) {
					radioImage.setBackgroundResource(R.drawable.img_wizard_6dots_1);
					messageView.setText(getResources().getString(R.string.wizard_step1_message_other));
					imgLayout1.setVisibility(View.INVISIBLE);
					imgLayout1Other.setVisibility(View.VISIBLE);
				} else {
					radioImage.setBackgroundResource(R.drawable.img_wizard_page01);
					messageView.setText(getResources().getString(R.string.wizard_step1_message));
					imgLayout1.setVisibility(View.VISIBLE);
					imgLayout1Other.setVisibility(View.INVISIBLE);
				}

				imgLayout2.setVisibility(View.INVISIBLE);
				imgLayout3.setVisibility(View.INVISIBLE);
				imgLayout4.setVisibility(View.INVISIBLE);
				break;
			case 2:
				radioImage.setBackgroundResource(R.drawable.img_wizard_page02);

				if (shortWizard) {
					// Nothing in this class clears navLocked, so hardware Back stays ignored for
					// the rest of this activity's life.
					navLocked = true;
					backButton.setVisibility(View.INVISIBLE);

					radioImage.setBackgroundResource(R.drawable.img_wizard_6dots_2);
					titleMessageView.setText(getResources().getString(R.string.wizard_step4_title));
					messageView.setText(getResources().getString(R.string.wizard_step4_message));
					imgLayout1Other.setVisibility(View.INVISIBLE);
					imgLayout1.setVisibility(View.INVISIBLE);
					imgLayout2.setVisibility(View.INVISIBLE);
					imgLayout3.setVisibility(View.INVISIBLE);
					imgLayout4.setVisibility(View.VISIBLE);
				} else {
					backButton.setVisibility(View.VISIBLE);
					radioImage.setBackgroundResource(R.drawable.img_wizard_page02);

					titleMessageView.setText(getResources().getString(R.string.wizard_step2_title));
					messageView.setText(getResources().getString(R.string.wizard_step2_message));
					imgLayout1.setVisibility(View.INVISIBLE);
					imgLayout2.setVisibility(View.VISIBLE);
					imgLayout3.setVisibility(View.INVISIBLE);
					imgLayout4.setVisibility(View.INVISIBLE);
				}
				break;
			case 3:
				backButton.setVisibility(View.VISIBLE);
				radioImage.setBackgroundResource(R.drawable.img_wizard_page03);

				titleMessageView.setText(getResources().getString(R.string.wizard_step3_title));
				messageView.setText(getResources().getString(R.string.wizard_step3_message));
				imgLayout1.setVisibility(View.INVISIBLE);
				imgLayout2.setVisibility(View.INVISIBLE);
				imgLayout3.setVisibility(View.VISIBLE);
				imgLayout4.setVisibility(View.INVISIBLE);
				break;
			case 4:
				// Same lock as in the short wizard. The back button is hidden as well.
				navLocked = true;

				backButton.setVisibility(View.INVISIBLE);
				radioImage.setBackgroundResource(R.drawable.img_wizard_page04);

				titleMessageView.setText(getResources().getString(R.string.wizard_step4_title));
				messageView.setText(getResources().getString(R.string.wizard_step4_message));
				imgLayout1.setVisibility(View.INVISIBLE);
				imgLayout2.setVisibility(View.INVISIBLE);
				imgLayout3.setVisibility(View.INVISIBLE);
				imgLayout4.setVisibility(View.VISIBLE);
				break;
		}
	} // showStep

	/**
	 * EasyPermissions calls this method again once the request with code 101 is granted.
	 */
	@AfterPermissionGranted(RC_PERMISSION_BLE)
	public boolean checkPermissions() {
		// hasPermissions is true only when both location permissions are granted.
		if (EasyPermissions.hasPermissions(this, BLE_PERMISSIONS)) {
			return true;
		} else {
			EasyPermissions.requestPermissions(this,
					getString(R.string.permission_ble_rationale),
					RC_PERMISSION_BLE,
					BLE_PERMISSIONS);
			// The caller stops here. The scan continues from the permission callbacks.
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forward results to EasyPermissions
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// All required permissions granted, start scanning
		startScanIfReady();
	}

	@Override
	public void onPermissionsDenied(int requestCode, final List<String> perms) {
		// When a permission was permanently denied, the settings dialog is shown. Coming back from
		// it is handled in onActivityResult. Any other denial closes the wizard.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this)
					.setTitle(R.string.permission_open_settings_title)
					.setRationale(R.string.permission_open_settings_rationale)
					.build()
					.show();
		} else {
			// Nothing to do: can't do BLE things without permissions
			finish();
		}
	}
	/**
	 * Internal listener class for the GattConnectService; it acts only when we are
	 * awaiting the Wizard status.
	 */
	private class StatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Ignore the message if we aren't waiting for status
			if (!awaitingStatus) return;

			if (intent.hasExtra("com.MelbeRel.Huddle.GattConnectService.STATUS")) {
				int wizardValue = intent.getIntExtra("com.MelbeRel.Huddle.GattConnectService.STATUS", 0);
				// A status of 0 opens the error screen. Any other value does nothing here.
				if(wizardValue == 0){
					Intent intent1 = new Intent(Activity_Walkthrough_step_1to4.this, Activity_Walkthrough_step_5_ble_connect_error.class);
					startActivity(intent1);
				}
			}
			// The receiver acts on one broadcast per wait. Any broadcast received while waiting
			// clears the flag.
			awaitingStatus = false;
		} // onReceive
	} // StatusReceiver

}
