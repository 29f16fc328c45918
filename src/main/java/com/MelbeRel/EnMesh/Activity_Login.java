/*
 * Runs the login screen. It reads account, password and an optional remote UID or address, starts
 * a login either directly or through a remote connector, and sends each outcome to a dialog or to
 * the home screen. A button click goes to loginDirect or loginRemote. LoginProcess callbacks reach
 * handleLoginResult, and connector replies come through the static connectorHandler into
 * handleUpdate, which dispatches to handleDeviceStatus, handleLoginResponse or handleSessionInfo.
 * Outcomes that need a dialog are posted as codes 1 to 5 to resultHandler. A successful login
 * saves an eight-slot settings array, which onCreate reads back, and then starts HomeActivity.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import app.common.LoginProfileStore;
import app.common.NetworkHelper;

import com.MelbeRel.EnMesh.gatt.DeviceInfo;

import com.lorsara.log.FileLogger;
import com.lorsara.connector.ConfigEntry;
import com.lorsara.connector.TransferAgent;
import com.lorsara.connector.HttpConnectorBase.AliveStatus;
import com.lorsara.connector.HttpConnectorBase.Pair2;

import connect.LoginProcess;
import connect.MeshHttpConnector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Activity_Login extends LocalizedActivity {
	/**
	 * Counts gotoHome calls across every instance in the process; it is only logged.
	 */
	private static int loginCount = 0;
	private static final boolean debugMode = AppConfig.isDebug;
	/**
	 * loginDirect and loginRemote start nothing while this is true; no code here sets it.
	 */
	public static Boolean loginInProgress = false;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. It finishes the screen only when no login is loading,
		// and it sets exitRequested so that onDestroy releases the connectors.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!loading) {
				exitRequested = true;
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Points to the current screen for the static handler and for listeners that need a Context.
	 * It is set in onCreate and cleared in onDestroy.
	 */
	private static Activity_Login activeInstance = null;
	/**
	 * Bound to the main looper, so connector replies are handled on the UI thread. Because it is
	 * static it outlives any one screen, and it drops messages once activeInstance is null.
	 */
	private static Handler connectorHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (activeInstance == null)
				return;
			activeInstance.handleUpdate(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};

	/**
	 * Maps connector reply codes to handlers. 103 is the code loginRemote passes to
	 * checkAliveList, 104 equals forceLoginCode, and 100 is used by the logout in
	 * showUpgradeDialog. A null or wrongly typed payload is passed on as null, so each handler
	 * runs its failure branch.
	 */
	private void handleUpdate(int what, Object result) {
		final int msg_onLoadingUpdate = 100;
		final int msg_onSessionInfoReady = 101;
		final int msg_onDeviceStatusUpdated = 103;
		final int msg_onLoginResponse = 104;

		switch (what) {
			case msg_onLoadingUpdate:
				if (result != null && result instanceof Boolean) {
					this.onLoadingUpdate((Boolean) result);
				} else {
					this.onLoadingUpdate(null);
				}
				break;
			case msg_onSessionInfoReady:
				if (result != null && result instanceof MeshHttpConnector.AccessSettings) {
					this.handleSessionInfo((MeshHttpConnector.AccessSettings) result);
				} else {
					this.handleSessionInfo((MeshHttpConnector.AccessSettings) null);
				}
				break;
			case msg_onLoginResponse:
				if (result != null && result instanceof MeshHttpConnector.DeviceInfo2) {
					this.handleLoginResponse((MeshHttpConnector.DeviceInfo2) result);
				} else {
					this.handleLoginResponse((MeshHttpConnector.DeviceInfo2) null);
				}
				break;
			case msg_onDeviceStatusUpdated:
				// Pair2 carries ConfigEntry[] in first and AliveStatus[] in second. A null first
				// becomes (null, null), which handleDeviceStatus treats as an offline UID and
				// reports as code 5.
				if (result != null && result instanceof Pair2) {
					Pair2 pair = (Pair2) result;
					if (pair.first != null) {
						this.handleDeviceStatus((ConfigEntry[]) pair.first, (AliveStatus[]) pair.second);
					} else {
						this.handleDeviceStatus(null, null);
					}
				} else {
					this.handleDeviceStatus(null, null);
				}
				break;
			default:
				FileLogger.error("Activity_Login", "unknown update message: " + what + "!");
		}
	}

	/**
	 * The outcome depends on the result string: "ok" and "error" are compared case-insensitively,
	 * "ERROR_FULL_ACCOUNT" in upper case. Empty string shows a firmware message, and anything
	 * else, or a null response, posts code 2.
	 */
	private void handleLoginResponse(MeshHttpConnector.DeviceInfo2 deviceInfo2) {
		this.setLoadingState(false);
		if (deviceInfo2 == null) {
			Message message = new Message();
			message.what = 2;
			resultHandler.sendMessage(message);
		} else {
			// Reset on every response, then set true again only for a server-role device whose
			// version is compatible.
			NetworkHelper.skipChecks = false;
			MeshHttpConnector.DeviceInfo2 currentDevice = deviceInfo2;
			if (currentDevice.result.toLowerCase().equals("ok")) {
				NetworkHelper.setCurrentVersion(currentDevice.firmwareVersion);
				AppState.setConnectConfig(currentDevice);
				// When the response omits the API flag, the current connector's setting is used
				// instead.
				Boolean support_newapi = currentDevice.newApi;
				if (support_newapi == null) {
					support_newapi = MeshHttpConnector.getInstance().withNewApi();
				}
				// Keeps the server URL from the earlier login info and replaces the credentials,
				// mesh id and key with the fields and the response.
				AppState.setLoginInfo(
						AppState.getLoginInfo().serverUrl,
						accountField.getText().toString(),
						passwordField.getText().toString(),
						currentDevice.meshId,
						currentDevice.meshKey,
						support_newapi);

				// Only the "server" role proceeds to home. Any other role, for example "client",
				// gets the master error dialog.
				if (currentDevice.meshRole.equals("server")) {
					if (NetworkHelper.isCurrentVersionCompatible(NetworkHelper.buildVersion)) {
						NetworkHelper.skipChecks = true;
					}

					gotoHome();
				} else {
					showMessageDialog(this.getResources().getString(R.string.password_error_title), this.getResources().getString(R.string.master_error_message));
					this.setLoadingState(false);
				}
			} else if (currentDevice.result.toLowerCase().equals("error")) {
				showMessageDialog(this.getResources().getString(R.string.password_error_title), this.getResources().getString(R.string.password_error_message));
				this.setLoadingState(false);
			} else if (currentDevice.result.toUpperCase().equals("ERROR_FULL_ACCOUNT")) {
				Message message = new Message();
				message.what = 3;
				resultHandler.sendMessage(message);
			} else if (currentDevice.result.equals("")) {
				showMessageDialog("Sorry", "Try to upgrade your Firmware to support this function.");
				this.setLoadingState(false);
			} else {
				Message message = new Message();
				message.what = 2;
				resultHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Only the first status decides. For example, {OFFLINE, ONLINE} posts code 5 because index 0
	 * is OFFLINE. ONLINE or RESTRICTED starts a LoginProcess with the UID field and the current
	 * newApi flag.
	 */
	private void handleDeviceStatus(ConfigEntry[] confs, AliveStatus[] statuses) {
		if (statuses != null && statuses.length > 0
				&& (statuses[0] == AliveStatus.ONLINE || statuses[0] == AliveStatus.RESTRICTED)) {
			// Replaces any earlier loginTask reference; its callbacks lead to the same
			// handleLoginResult.
			loginTask = new LoginProcess();
			loginTask.listener = new LoginProcess.LoginCallback() {

				@Override
				public void onResult(String result) {
					handleLoginResult(result);
				}

				@Override
				public void onToken(String token) {
					loginToken = token;
				}
			};
			loginTask.start(activeInstance, accountField.getText().toString(), passwordField.getText().toString(),
					uidField.getText().toString(), 0, newApi);
		} else {
			Message message = new Message();
			message.what = 5;
			resultHandler.sendMessage(message);
		}
	}

	/**
	 * A null payload clears the notified flag and leaves the stored ssid unchanged; either way the
	 * screen moves on to home.
	 */
	private void handleSessionInfo(MeshHttpConnector.AccessSettings accessSettings) {
		if (accessSettings == null) {
			AppState.notified = false;
		} else {
			AppState.notified = accessSettings.enabled;
			AppState.ssid = accessSettings.ssid;
		}
		gotoHome();
	}

	Boolean pendingLogin = false;
	/**
	 * Filled by LoginProcess through onToken, and saved as slot 0 by gotoHome. It stays empty if
	 * no token arrives.
	 */
	private String loginToken = "";

	/**
	 * Turns outcome codes into dialogs: 1 no device scanned, 2 API failure, 3 full account, 4 app
	 * upgrade, 5 UID offline. It clears the loading state first, so callers that post a code do
	 * not need to. Any other code only clears the loading state.
	 */
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setLoadingState(false);

			if (msg.what == 1) {
				showNoDeviceScanned();
				if (debugMode) {
					Toast.makeText(getApplicationContext(), "No Device Scanned", Toast.LENGTH_SHORT).show();

				}
			} else if (msg.what == 2) {
				showApiFailure();
				if (debugMode) {
					Toast.makeText(getApplicationContext(), "api fail", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 3) {
				showMessageDialog(getResources().getString(R.string.password_error_title), getResources().getString(R.string.full_user));
				if (debugMode) {
					Toast.makeText(getApplicationContext(), "full", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 4) {
				showUpgradeDialog(getResources().getString(R.string.enviewer_redirect_title), getResources().getString(R.string.login_appupgrade_message));
			} else if (msg.what == 5) {
				showMessageDialog(getResources().getString(R.string.remote_login_error_title), getResources().getString(R.string.remote_login_error_message_uid_offline));
			}
		}
	};
	TextView errorText;
	TextView versionText;
	ImageButton wizardButton;
	ImageButton profileButton;
	CheckBox rememberCheckBox;
	CheckBox remoteCheckBox;
	Button loginButton;
	/**
	 * Slots as read in onCreate and written by gotoHome: 0 token, 1 password, 2 remember flag, 3 a
	 * fixed "0", 4 account, 5 UID, 6 remote flag, 7 new-API flag. Flags are "1" or "0".
	 */
	String[] savedSettings;
	boolean goHome = false;
	EditText passwordField;
	EditText accountField;
	EditText uidField;
	LinearLayout passwordLayout;
	LinearLayout uidLayout;
	LinearLayout wizardLayout;
	LoginProcess loginTask;
	long loginStartTime;
	long gotoHomeTime;
	/**
	 * Mirrors the last setLoadingState call; onKeyDown reads it to block back while a login runs.
	 */
	public Boolean loading = false;

	/**
	 * Equal to the login-response code in handleUpdate, so a force-login reply is handled by
	 * handleLoginResponse.
	 */
	private final int forceLoginCode = 104;

	/**
	 * Set only by the back key. Other ways of leaving this screen, such as going home, leave the
	 * connectors in place in onDestroy.
	 */
	private boolean exitRequested = false;
	private MeshHttpConnector connector = null;
	/**
	 * Comes from saved slot 7, from a profile picked in onActivityResult, or from a matching
	 * stored profile in loginRemote. It is passed to LoginProcess.start.
	 */
	boolean newApi = false;
	private boolean rememberSession = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any listener or startActivity call that uses activeInstance as its Context.
		activeInstance = this;
		// Releases any connector left by an earlier screen, so the next remote login builds a
		// fresh one.
		if (MeshHttpConnector.getInstance() != null) {
			if (debugMode) {
				FileLogger.warn("Activity_Login", "previous instance not dead yet, kill now...");
			}
			MeshHttpConnector.releaseAll();
		}
		// The application context is stored only once and kept weakly, so the connector does not
		// hold on to this screen.
		if (MeshHttpConnector.wAppContext == null) {
			MeshHttpConnector.wAppContext = new WeakReference<Context>(getApplicationContext());
		}
		Bundle receivedBundle = this.getIntent().getExtras();
		boolean autologin = false;
		// "gohome" opens HomeActivity at once while this screen still builds underneath it.
		// "autologin" clicks the login button at the end of onCreate.
		if (receivedBundle != null) {
			goHome = receivedBundle.getBoolean("gohome", false);
			autologin = receivedBundle.getBoolean("autologin", false);
			if (goHome) {
				AppState.setUpdated(false);
				startActivity(new Intent(activeInstance, HomeActivity.class));
			}
		}

		View decorView = getWindow().getDecorView();
		// Let the layout extend behind the status bar.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		// The status-bar colour call exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		setContentView(R.layout.activity_login);
		errorText = (TextView) this.findViewById(R.id.textView_error);
		versionText = (TextView) this.findViewById(R.id.textView_version);
		rememberCheckBox = (CheckBox) this.findViewById(R.id.checkBox);
		remoteCheckBox = (CheckBox) this.findViewById(R.id.checkBox_remote);
		loginButton = (Button) this.findViewById(R.id.btn_login);
		wizardButton = (ImageButton) this.findViewById(R.id.image_wizard);
		profileButton = (ImageButton) this.findViewById(R.id.btn_profile);
		passwordLayout = (LinearLayout) this.findViewById(R.id.pw_layout);
		uidLayout = (LinearLayout) this.findViewById(R.id.linearlayout_UID);
		wizardLayout = (LinearLayout) this.findViewById(R.id.layout_wizard);
		TextView wizardTextView = (TextView)findViewById(R.id.tv_wizard);
		wizardTextView.setText(Html.fromHtml(getString(R.string.login_wizard)));
		String ver = "v1.48.1908230";
		// Debug builds add a "b" suffix to the version label.
		if (AppConfig.isDebug) {
			ver = ver + "b";
		}
		versionText.setText(ver);
		passwordField = (EditText) this.findViewById(R.id.editText_Password);
		// The keyboard's send action hides the keyboard and clicks login, so both entry points
		// share one path.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					View view = activeInstance.getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					loginButton.performClick();
					return true;
				}
				return false;
			}
		});
		accountField = (EditText) this.findViewById(R.id.editText_Account);
		uidField = (EditText) this.findViewById(R.id.editText_UID);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		wizardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(activeInstance, Activity_introduction_pager.class);
				startActivity(intent2);
				overridePendingTransition(R.anim.flip_in, R.anim.flip_out);

			}
		});

		// With no stored profiles the profile picker is hidden; otherwise the UID hint is cleared.
		ArrayList<DeviceInfo> deviceInfos = LoginProfileStore.loadProfiles(activeInstance);
		if (deviceInfos == null || deviceInfos.isEmpty() || deviceInfos.size()==0) {
			profileButton.setVisibility(View.GONE);
		}else{
			uidField.setHint("");
		}

		profileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent selectIntent = new Intent(activeInstance, Activity_profile_selection.class);
				startActivityForResult(selectIntent, 1);
				overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
			}
		});

		// Before starting the walkthrough, resets logged-in state, the pending count and fake
		// mode.
		wizardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppState.setLoggedIn(false);
				AppState.pendingCount = 0;
				MeshHttpConnector.WITH_FAKE = false;
				Intent intent2 = new Intent(activeInstance, Activity_Walkthrough_step_1_pager.class);
				startActivity(intent2);
				overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
			}
		});



		// Indexing reaches slot 7, so the loaded array must hold at least eight non-null strings.
		// Password, account and UID are restored only when slot 2 is "1".
		savedSettings = NetworkHelper.loadLoginInfo(this);
		if (savedSettings[2].equals("1")) {
			passwordField.setText(savedSettings[1]);
			accountField.setText(savedSettings[4]);
			uidField.setText(savedSettings[5]);
			rememberCheckBox.setChecked(true);
		}
		if (savedSettings[6].equals("1")) {
			remoteCheckBox.setChecked(true);
			uidLayout.setVisibility(View.VISIBLE);
		} else {
			remoteCheckBox.setChecked(false);
			uidLayout.setVisibility(View.INVISIBLE);
		}
		if (savedSettings[7].equals("1")) {
			newApi = true;
		} else {
			newApi = false;
		}
		// The checked value is read later by gotoHome and enterDebugMode to decide whether to
		// store the password.
		rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (rememberCheckBox.isChecked() == false) {
					rememberCheckBox.setChecked(false);
				} else if (rememberCheckBox.isChecked() == true) {
					rememberCheckBox.setChecked(true);
				}
			}
		});
		// Unchecking fades the UID row out over 500 ms and keeps it hidden with fillAfter, though
		// its visibility stays VISIBLE. Checking makes it visible and fades it in.
		remoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				uidField.clearFocus();
				uidField.setFocusableInTouchMode(true);
				uidField.setFocusable(true);
				AlphaAnimation animation1 = new AlphaAnimation(1, 0);
				AlphaAnimation animation2 = new AlphaAnimation(0, 1);
				if (remoteCheckBox.isChecked() == false) {
					remoteCheckBox.setChecked(false);
					animation1.setDuration(500);
					animation1.setFillAfter(true);
					uidLayout.startAnimation(animation1);
				} else if (remoteCheckBox.isChecked() == true) {
					remoteCheckBox.setChecked(true);
					uidLayout.setVisibility(View.VISIBLE);
					animation2.setDuration(500);
					animation2.setFillAfter(true);
					uidLayout.startAnimation(animation2);
				}
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start time for the elapsed-time log in gotoHome.
				loginStartTime = System.currentTimeMillis();
				// Assumed local; the remote branch below sets it back to false.
				NetworkHelper.localLogin = true;
				setLoadingState(true);
				// The debug passcode switches the connector into fake mode.
				if (passwordField.getText().toString().equals("<debug-passcode>")) {
					MeshHttpConnector.WITH_FAKE = true;
					AppState.setLoginInfo("192.168.0.1", "admin", "12345678", "9527", "12345678", false);
					loginRemote();
					return;
				} else {
					// Any other password turns fake mode off and clears fake results, so an
					// earlier debug run does not affect this login.
					MeshHttpConnector.WITH_FAKE = false;
					TransferAgent.setFakeResults(null, 0);
				}

				// An empty password or account stops here with the password error, before any
				// network work starts.
				if (passwordField.getText().length() == 0 || accountField.getText().length() == 0) {
					showMessageDialog(getResources().getString(R.string.password_error_title), getResources().getString(R.string.password_error_message));
					setLoadingState(false);
					return;
				}
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean isWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
				if (remoteCheckBox.isChecked() == false) {
					loginDirect();
					return;
				} else {
					NetworkHelper.localLogin = false;
					if (uidField.getText().toString().contains(".") == false) {
						NetworkHelper.isValidUid(uidField.getText().toString());
						if (uidField.getText().length() == 0 || NetworkHelper.isValidUid(uidField.getText().toString()) == false) {
							showMessageDialog(getResources().getString(R.string.password_error_title), getResources().getString(R.string.uid_error_message));
							setLoadingState(false);
							return;
						}
					}
					loginRemote();
					return;
				}
			}
		});
		// In debug builds, when NetworkHelper reports ready, login is clicked automatically after
		// one second.
		if (NetworkHelper.isReady()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (debugMode) {
						loginButton.performClick();
					}
				}
			}, 1000);
		}

		if (autologin) {
			loginButton.performClick();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the profile picker. A confirmed pick fills the fields and the newApi
		// flag.
		if (requestCode == 1)
			if (resultCode == RESULT_OK) {
				uidField.setText(data.getStringExtra("uid"));
				passwordField.setText(data.getStringExtra("password"));
				accountField.setText(data.getStringExtra("username"));
				newApi = data.getBooleanExtra("newapi", false);
			}
	}

	@Override
	protected void onDestroy() {
		// Cleans up only if no newer screen has already taken over activeInstance.
		if (activeInstance == this) {
			activeInstance = null;
			if (debugMode) {
				FileLogger.debug("Activity_Login", "onDestroy");
			}
			if (exitRequested) {
				MeshHttpConnector.releaseAll();
			}
		}
		super.onDestroy();
	}

	public void showApiFailure() {
		setLoadingState(false);

		if (remoteCheckBox.isChecked()) {
			showMessageDialog(this.getResources().getString(R.string.remote_login_error_title), this.getResources().getString(R.string.remote_login_error_message));
		} else {
			showMessageDialog(this.getResources().getString(R.string.login_error_title), this.getResources().getString(R.string.login_error_message));
		}
	}

	public void showNoDeviceScanned() {
		setLoadingState(false);
		showMessageDialog(this.getResources().getString(R.string.udp_error_title), this.getResources().getString(R.string.login_error_message));
	}

	/**
	 * Direct login does not remember the session and passes an empty UID to LoginProcess.
	 */
	private void loginDirect() {
		AppState.remember = false;
		setLoadingState(true);
		if (!loginInProgress) {
			loginTask = new LoginProcess();
			loginTask.listener = new LoginProcess.LoginCallback() {

				@Override
				public void onResult(String result) {
					handleLoginResult(result);
				}

				@Override
				public void onToken(String token) {
					loginToken = token;
				}
			};
			loginTask.start(activeInstance, accountField.getText().toString(), passwordField.getText().toString(),
					"", 0, newApi);
		}
	}

	/**
	 * Remote login remembers the session. In fake mode it logs in with a fixed account and UID and
	 * a null API flag.
	 */
	private void loginRemote() {
		AppState.remember = true;
		setLoadingState(true);
		if (!loginInProgress) {
			if (MeshHttpConnector.WITH_FAKE) {
				loginTask = new LoginProcess();
				loginTask.listener = new LoginProcess.LoginCallback() {

					@Override
					public void onResult(String result) {
						handleLoginResult(result);
					}

					@Override
					public void onToken(String token) {
						loginToken = token;
					}
				};
				loginTask.start(activeInstance, "admin", passwordField.getText().toString(),
						"1d96112", 0, null);
			} else {
				// Overrides newApi from the saved settings or profile pick: the first stored
				// profile whose getSsid equals the UID field supplies the flag, and with no match
				// it stays false.
				newApi = false;
				ArrayList<DeviceInfo> profiles = LoginProfileStore.loadProfiles(activeInstance);
				if(profiles==null){
					profiles= new ArrayList<>();
				}
				for (int i=0; i<profiles.size(); i++){
					if(profiles.get(i).getSsid().equals(uidField.getText().toString())){
						newApi = profiles.get(i).isEnabled();
						break;
					}
				}
				if (debugMode) {
					Log.e("Support New API", newApi+"");
				}
				// Releases the earlier connector before building one for this UID or address.
				if (MeshHttpConnector.getInstance() != null) {
					if (debugMode) {
						FileLogger.warn("Activity_Login", "previous instance not dead yet, kill now...");
					}
					MeshHttpConnector.releaseAll();
				}

				// A UID containing a dot is treated as a direct address.
				if (uidField.getText().toString().contains(".")) {

					// An address goes in the third argument with a null UID, and LoginProcess
					// starts at once without an alive check.
					MeshHttpConnector.getInstance(getApplicationContext(), null, uidField.getText().toString(), accountField.getText().toString(), passwordField.getText().toString(), AppConfig.controlPort + "");

					loginTask = new LoginProcess();
					loginTask.listener = new LoginProcess.LoginCallback() {

						@Override
						public void onResult(String result) {
							handleLoginResult(result);
						}

						@Override
						public void onToken(String token) {
							loginToken = token;
						}
					};
					loginTask.start(activeInstance, accountField.getText().toString(), passwordField.getText().toString(),
							uidField.getText().toString(), 0, newApi);
				} else {
					// A plain UID goes in the second argument. checkAliveList reports later under
					// code 103 through handleDeviceStatus, and a false return means no check
					// started, so code 5 is posted at once.
					MeshHttpConnector.getInstance(getApplicationContext(), uidField.getText().toString(), null, accountField.getText().toString(), passwordField.getText().toString(), AppConfig.controlPort + "");
					if (!MeshHttpConnector.checkAliveList(new String[]{uidField.getText().toString()}, connectorHandler, 103)) {
						Message message = new Message();
						message.what = 5;
						resultHandler.sendMessage(message);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Re-enables the controls when the user comes back from another screen.
		super.onResume();
		setLoadingState(false);
	}

	/**
	 * Takes a boxed Boolean, so a null argument throws on unboxing. While loading, the login
	 * button is fully transparent and disabled and the wizard controls are half-faded.
	 */
	public void setLoadingState(Boolean loading) {
		Log.e("pb", loading + "");
		if (loading) {
			progressBar.setVisibility(View.VISIBLE);
			loginButton.setClickable(false);
			loginButton.setEnabled(false);
			loginButton.setAlpha(0f);
			wizardLayout.setClickable(false);
			wizardLayout.setEnabled(false);
			wizardLayout.setAlpha(0.5f);
			wizardButton.setClickable(false);
			wizardButton.setEnabled(false);
			wizardButton.setAlpha(0.5f);
			this.loading = true;
		} else {
			this.loading = false;
			progressBar.setVisibility(View.INVISIBLE);
			loginButton.setClickable(true);
			loginButton.setEnabled(true);
			loginButton.setAlpha(1f);
			wizardLayout.setClickable(true);
			wizardLayout.setEnabled(true);
			wizardLayout.setAlpha(1f);
			wizardButton.setClickable(true);
			wizardButton.setEnabled(true);
			wizardButton.setAlpha(1f);
		}
	}

	private ProgressBar progressBar;

	// Loading updates from the connector are ignored.
	private void onLoadingUpdate(Boolean loading) {
	}

	/**
	 * OK opens the store page and logs out through the connector under code 100. handleUpdate
	 * routes that reply to onLoadingUpdate, which ignores it.
	 */
	private void showUpgradeDialog(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(this.getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse("market://details?id=com.Melberel.EnMesh"));
						startActivity(intent);
						connector.Logout(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, connectorHandler, 100);
					}
				}).show();
	}

	/**
	 * Saves the settings array and opens HomeActivity. The password is stored only when remember
	 * is checked; slot 3 is always "0", and slot 7 follows the stored login info's API flag.
	 */
	private void gotoHome() {
		Log.e("Status", "gotohome");
		gotoHomeTime = System.currentTimeMillis();
		if (debugMode) {
			Log.e("Time", "" + (gotoHomeTime - loginStartTime));
		}
		AppState.LoginInfo loginInfo = AppState.getLoginInfo();

		String[] settings;
		String storedPassword = rememberCheckBox.isChecked() ? passwordField.getText().toString() : "";
		// A null API flag is saved as "0", the same as false.
		if (loginInfo.newApi != null && loginInfo.newApi.booleanValue()) {
			settings = new String[]{loginToken, storedPassword, rememberCheckBox.isChecked() ? "1" : "0", "0", accountField.getText().toString(), uidField.getText().toString(), remoteCheckBox.isChecked() ? "1" : "0", "1"};
		} else {
			settings = new String[]{loginToken, storedPassword, rememberCheckBox.isChecked() ? "1" : "0", "0", accountField.getText().toString(), uidField.getText().toString(), remoteCheckBox.isChecked() ? "1" : "0", "0"};
		}
		NetworkHelper.saveLoginInfo(activeInstance, settings);
		AppState.enabled = true;

		AppState.setUpdated(false);
		Intent intent2 = new Intent(activeInstance, HomeActivity.class);
		// Flags the home screen to run its first-launch and initial-load paths.
		HomeActivity.firstLaunch = true;
		HomeFragment.initialLoad = true;
		startActivity(intent2);
		loginCount++;
		Log.e("Login count", loginCount + "");
		Log.e("Login count", loginCount + "");
		Log.e("Login count", loginCount + "");

	}

	/**
	 * Fake-mode version of gotoHome: it saves a fixed token, always saves slot 7 as "0", and
	 * leaves the home first-launch flags untouched.
	 */
	private void enterDebugMode() {
		this.setLoadingState(false);
		String storedPassword = rememberCheckBox.isChecked() ? passwordField.getText().toString() : "";
		String[] settings = new String[]{"00000000", storedPassword, rememberCheckBox.isChecked() ? "1" : "0", "0", accountField.getText().toString(), uidField.getText().toString(), remoteCheckBox.isChecked() ? "1" : "0", "0"};
		NetworkHelper.saveLoginInfo(activeInstance, settings);
		AppState.enabled = true;
		AppState.setUpdated(false);
		Intent intent2 = new Intent(activeInstance, HomeActivity.class);
		startActivity(intent2);
	}

	private void showMessageDialog(String title, String message) {
		// OK only dismisses the dialog. The context is activeInstance rather than this.
		new AlertDialog.Builder(activeInstance)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(this.getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						return;
					}
				}).show();
	}

	/**
	 * OK retries with a force login; Cancel only dismisses the dialog.
	 */
	private void showForceLoginDialog(String title, String message) {
		new AlertDialog.Builder(activeInstance)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(this.getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						retryForceLogin();
					}
				}).setNegativeButton(this.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						return;
					}
				}).show();
	}

	/**
	 * Reuses the stored server URL and the current fields. The reply arrives under forceLoginCode
	 * and is handled by handleLoginResponse.
	 */
	private void retryForceLogin() {
		this.setLoadingState(true);
		MeshHttpConnector.forcelogin("", AppState.getLoginInfo().serverUrl, AppConfig.controlPort, accountField.getText().toString(), passwordField.getText().toString(), connectorHandler, forceLoginCode);
	}

	/**
	 * Matching is exact except for "login fail", which ignores case. Any unrecognised string is
	 * treated as success; for example, "ok" goes to gotoHome, or to enterDebugMode in fake mode.
	 */
	private void handleLoginResult(String result) {
		Log.e("Status", "LoginResult " + result);
		if (result.equals("pw error")) {
			showMessageDialog(this.getResources().getString(R.string.password_error_title), this.getResources().getString(R.string.password_error_message));
			this.setLoadingState(false);
		} else if (result.equals("slave")) {
			showMessageDialog(this.getResources().getString(R.string.password_error_title), this.getResources().getString(R.string.master_error_message));
			this.setLoadingState(false);
		} else if (result.equals("No Device scanned")) {
			Message message = new Message();
			message.what = 1;
			resultHandler.sendMessage(message);
		} else if (result.equals("fail") || result.equalsIgnoreCase("login fail")) {
			Message message = new Message();
			message.what = 2;
			resultHandler.sendMessage(message);
		} else if (result.equals("ERROR_FULL_ACCOUNT")) {
			Message message = new Message();
			message.what = 3;
			resultHandler.sendMessage(message);
		} else if (result.equals("ERROR_FULL_ACCOUNT_WITH_KICK")) {
			showForceLoginDialog(this.getResources().getString(R.string.password_error_title), this.getResources().getString(R.string.forcelogin_message));
			this.setLoadingState(false);
		} else {
			// An "upgrade_app" result is routed through resultHandler, so the loading state is
			// cleared before the upgrade dialog opens.
			if (result.equals("upgrade_app")) {
				Message message = new Message();
				message.what = 4;
				resultHandler.sendMessage(message);
			} else if (MeshHttpConnector.WITH_FAKE) {
				enterDebugMode();
				Toast.makeText(getApplicationContext(), "Debug Mode", Toast.LENGTH_SHORT).show();
			} else {
				gotoHome();
			}
		}
	}

}
