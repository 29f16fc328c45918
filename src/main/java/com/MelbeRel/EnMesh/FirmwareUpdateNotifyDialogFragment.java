/*
 * Shows a full-screen wait dialog that cannot be cancelled, with a loading animation and a
 * countdown timer. setup must be called before the dialog is created, because onCreateDialog reads
 * dialogType and timeoutSeconds. For types other than FirmwareUpgrade, BlockClient and Delete it
 * also sends a logout request; that reply arrives on resultHandler and marks the app as logged
 * out. While the timer runs, tracking is off and the host window is kept on; both are restored
 * when the timer finishes. Blur settings go from newInstance through the arguments bundle to
 * onAttach and are read back through short accessors.
 */
package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import android.support.v4.app.DialogFragment;
import com.MelbeRel.EnMesh.gatt.RoomInfo;
import com.lorsara.log.FileLogger;
import app.common.AppConfig;
import app.common.NetworkHelper;
import app.common.AppState;
import connect.MeshHttpConnector;

/**
 * Full-screen dialog that cannot be cancelled and shows elapsed time as a percentage. When the
 * countdown ends, Delete opens DeviceRangeFragment, BlockClient opens ClientsFragment, and any
 * other type returns to the login screen.
 */
public class FirmwareUpdateNotifyDialogFragment extends DialogFragment {

	private static final boolean debug = AppConfig.isDebug;

	//timeout time
	private static int timeoutSeconds = 60;

	private MeshHttpConnector connector = null;
	private Activity activity;
	private Activity ownerActivity;

	String[] userInfo;

	public String deviceName = "";
	public String username = "";
	private String password = "";
	/**
	 * Any value other than FirmwareUpgrade, BlockClient or Delete triggers a logout when the
	 * dialog is built and returns to login when the timer ends.
	 */
	private String dialogType = "NetWork";

	/**
	 * Receives the logout reply; only message 100 is expected.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dispatchResult(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};

	TextView titleView;
	private ImageView iconView;
	ImageView loadingImage;

	private AnimationDrawable loadingAnimation;

	private CountDownTimer countDownTimer = null;

	//is finished flag.
	private boolean finished = false;

	/**
	 * The empty block under case 100 does nothing, and control falls into the check below it. A
	 * Boolean payload is passed on, and anything else is passed on as null.
	 */
	private void dispatchResult(int nId, Object event){
		switch (nId) {
			case 100: {
			}

			if ((event != null) && (event instanceof Boolean)) {
				onResult((Boolean)event);
			}
			else {
				onResult(null);
			}
			break;
			default:
				FileLogger.debug("FirmwareUpdateNotifyDialogFragment", "unknown update message: "+ nId + "!");
		}
	}

	/**
	 * Marks the user as logged out whatever the result, including null, so later screens treat the
	 * session as ended.
	 */
	private void onResult(Boolean result)
	{
		AppState.loggedIn = false;
		FileLogger.debug("FirmwareUpdateNotifyDialogFragment", "Result: "+ result +
				"!");
	}

	/**
	 * Clears the keep-screen-on flag, then replaces the task's activities above the login screen
	 * and closes the current host.
	 */
	private void returnToLogin(){

		clearKeepScreenOn();

		FragmentActivity targetActivity = FirmwareUpdateNotifyDialogFragment.this.getActivity();
		if(targetActivity==null){
			FileLogger.debug("FirmwareUpdateNotifyDialogFragment", "activity has gone!");
			return;
		}
		Intent intent = new Intent(FirmwareUpdateNotifyDialogFragment.this.getActivity(), Activity_Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		targetActivity.startActivity(intent);
		targetActivity.finish();
	}
	
    private void clearKeepScreenOn() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

	/**
	 * The values stored here are read back in onAttach; onAttach reads getArguments without a null
	 * check, so an instance made without this method would fail there.
	 */
	public static FirmwareUpdateNotifyDialogFragment newInstance() {

		FirmwareUpdateNotifyDialogFragment fragment = new FirmwareUpdateNotifyDialogFragment();
		final Bundle args = new Bundle();

		args.putInt("bundle_key_blur_radius", 9);
		args.putFloat("bundle_key_down_scale_factor", 4.0F);
		args.putBoolean("bundle_key_dimming_effect", true);
		args.putBoolean("bundle_key_debug_effect", false);
		args.putBoolean("bundle_key_blurred_action_bar", true);
		args.putBoolean("bundle_key_use_renderscript", true);
		fragment.setArguments(args);
		return fragment;
	}

	private int blurRadius;
	private float downScaleFactor;
	private boolean dimmingEffect;
	private boolean debugEffect;
	private boolean blurredActionBar;
	private boolean useRenderscript;
	private boolean immersiveMode;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		final Bundle args = getArguments();
		blurRadius = args.getInt("bundle_key_blur_radius");
		downScaleFactor = args.getFloat("bundle_key_down_scale_factor");
		dimmingEffect = args.getBoolean("bundle_key_dimming_effect");
		debugEffect = args.getBoolean("bundle_key_debug_effect");
		blurredActionBar = args.getBoolean("bundle_key_blurred_action_bar");
		useRenderscript = args.getBoolean("bundle_key_use_renderscript");
		// Always false here, so onCreateDialog takes the low-profile branch.
		immersiveMode = false;
	}

	/**
	 * Must run before the dialog is shown.
	 */
	public void setup(Activity ownerActivity, String type,  int delaySeconds) {
		this.dialogType = type;
		this.ownerActivity = ownerActivity;
		FirmwareUpdateNotifyDialogFragment.timeoutSeconds = delaySeconds;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Index 0 is taken as the user name and index 1 as the password.
		userInfo = NetworkHelper.loadLoginInfo(activity);
		username = userInfo[0];
		password = userInfo[1];
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a timer that is still running, so onFinish does not navigate after the view is
		// gone.
		if((countDownTimer != null) && (! finished)) 
			countDownTimer.cancel();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = new Dialog(this.getActivity(), R.style.CustomDialogTheme);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_firmwareupdate_notify, null, false);

		titleView = (TextView) view.findViewById(R.id.title);
		iconView = (ImageView) view.findViewById(R.id.img);
		if(this.dialogType.equals("FirmwareUpgrade")) {
			titleView.setText(getResources().getString(R.string.settings_firmware_downloading_title_upgrade));
			iconView.setImageResource(R.drawable.img_main_sync);
		} else if(this.dialogType.equals("BlockClient") || this.dialogType.equals("Delete")) {
			// do nothing.
		} else {
			boolean taskScheduled = connector.Logout(
					AppState.getLoginInfo().serverUrl,
                    AppConfig.controlPort,
					resultHandler,
					100);
	
			if(!taskScheduled)
				FileLogger.debug("FirmwareUpdateNotifyDialogFragment", "Result: " + "Logout fail!");
		}

		loadingImage = (ImageView)view.findViewById(R.id.loading_gif);
		loadingImage.setVisibility(View.VISIBLE);
		loadingImage.setBackgroundResource(R.drawable.gif_enmesh_loading);
		loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
		loadingAnimation.start();

		final TextView timeView = (TextView) view.findViewById(R.id.time);
        finished = false;
		// The timer ticks once a second for timeoutSeconds seconds.
		countDownTimer = new CountDownTimer(timeoutSeconds*1000, 1000L) {

			@Override
			public void onFinish() {
				// Set first, so onDestroyView no longer cancels a timer that has already finished.
				finished = true;
				timeView.setText( "100 %" );

				// Turned off when the timer starts, below, and back on here once the wait ends.
				MyApplication.setTrackingEnabled(true);

				clearKeepScreenOn();
				// Delete shows DeviceRangeFragment with no room, BlockClient shows
				// ClientsFragment, and each closes the dialog; every other type goes to login,
				// which finishes the host.
				switch(dialogType) {
					case "Delete":
						FirmwareUpdateNotifyDialogFragment.this.getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(android.R.anim.fade_in,
										android.R.anim.fade_out)
								.replace(R.id.flContent,
										DeviceRangeFragment.newInstance((RoomInfo)null)).commit();
						FirmwareUpdateNotifyDialogFragment.this.dismiss();
						break;

					case "BlockClient":
						FirmwareUpdateNotifyDialogFragment.this.getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.setCustomAnimations(android.R.anim.fade_in,
										android.R.anim.fade_out)
								.replace(R.id.flContent,
										ClientsFragment.newInstance()).commit();
						FirmwareUpdateNotifyDialogFragment.this.dismiss();
						break;
					default:
						returnToLogin();
						break;
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// With 60 seconds and 45000 ms left: 45000/1000 = 45, (60-45)*100/60 = 25, so the
				// text reads "25 %".
				timeView.setText( ((long)(timeoutSeconds - (millisUntilFinished/1000)) * 100 / timeoutSeconds)+" %" );
				if(debug) Log.d("time", String.valueOf(millisUntilFinished/1000)+ "/" + String.valueOf(timeoutSeconds) );
			}
		};
		countDownTimer.start();

		MyApplication.setTrackingEnabled(false);

		// disable outside touch event
		dialog.setCanceledOnTouchOutside(false);
		// Together with the outside-touch setting, this means only the timer can close the dialog.
		this.setCancelable(false);
		if(immersiveMode && Build.VERSION.SDK_INT >= 21) {
			dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}else{
			dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		//add flag to keep screen on.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		dialog.setContentView(view);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The dialog fills the screen; the transparent background below lets the host show
		// through.
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		return dialog;
	}

	// blur settings (the flags a blurring base dialog would read)
	protected boolean b() {
		return debugEffect;
	}

	/**
	 * Each of these accessors only returns the matching argument stored by onAttach.
	 */
	protected boolean c() {
		return dimmingEffect;
	}

	protected boolean d() {
		return blurredActionBar;
	}

	protected float e() {
		return downScaleFactor;
	}

	protected int f() {
		return blurRadius;
	}


	protected boolean g() {
		return useRenderscript;
	}

}
