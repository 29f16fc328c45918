/*
 * Runs a firmware download screen and polls the device until the download finishes or fails.
 * onCreateView calls beginDownload, which resets state and sends a start request through the
 * connector. Replies arrive on updateHandler, which passes them to dispatchUpdate through the
 * static instance. A started download schedules a status poll after 3 s, and each status reply
 * shows the percentage and polls again every 2 s until progress reaches 100 or five empty replies
 * have arrived. onDestroy clears instance and drops pending messages and callbacks, so late
 * replies are ignored.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import com.lorsara.log.FileLogger;
import app.common.AppConfig;
import app.common.AppState;
import connect.MeshHttpConnector;
import connect.MeshHttpConnector.FirmwareProgress;

public class FirmwareDownloadFragment extends Fragment {

	private static final boolean debug = AppConfig.isDebug;
	/**
	 * Set in onCreate and cleared in onDestroy; updateHandler checks it so that replies arriving
	 * after destruction are dropped rather than touching detached views.
	 */
	private static FirmwareDownloadFragment instance;

	private static int timeoutSeconds = 120;
	/**
	 * Last percentage reported by the device. It is static, so it is shared by every instance;
	 * beginDownload resets it to 0, and polling continues while it is not 100.
	 */
	private static int progress = 0;


	private Button nextButton;
	private ProgressBar progressBar;
	private TextView percentView;
	private TextView messageView;

	private HomeActivity homeActivity;
	private Handler delayHandler;

	private MeshHttpConnector connector = null;

	/**
	 * Counts empty status replies over the whole download; it is reset only by beginDownload, so
	 * non-empty replies in between do not clear earlier failures.
	 */
	private int retryCount = 0;

	/**
	 * Read by the next button's click handler to choose between restarting the download and moving
	 * on.
	 */
	private boolean downloadSucceeded = false;

	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			if( instance == null ) return;	//happens after onDestroy.

			instance.dispatchUpdate(msg.what, msg.obj);
			super.handleMessage(msg);
		}
	};

	/**
	 * Removes queued start (100) and status (101) replies so none are delivered after the screen
	 * is gone.
	 */
	private void cancelUpdateMessages() {
		updateHandler.removeMessages(100);
		updateHandler.removeMessages(101);
	}

	/**
	 * Any payload that is not a FirmwareProgress is passed on as null, which the handlers treat as
	 * a failed request.
	 */
	private void dispatchUpdate(int nId, Object event) {
		switch(nId) {
			case 100:
				if(event!=null && event instanceof FirmwareProgress)
					handleUpgradeStart((FirmwareProgress)event);
				else handleUpgradeStart(null);
				break;
			case 101:
				if(event!=null && event instanceof FirmwareProgress)
					handleDownloadProgress((FirmwareProgress)event);
				else
					handleDownloadProgress(null);
				break;
			default:
				FileLogger.debug("FirmwareDownloadFragment", "unknown update message: " + nId + "!");
				break;
		}
	}

	/**
	 * A null reply means the start request failed, so no polling is scheduled.
	 */
	private void handleUpgradeStart(FirmwareProgress evt) {
		if( evt == null ) {
			//failure.
			showFailure();
			return;
		}
		//else, download start ok. keeps checking.
		if (delayHandler == null) delayHandler = new Handler();
		Runnable checker = new Runnable() {
			public void run() {
				pollFirmwareStatus();
			}
		};
		// The first status poll waits 3 s; later polls use 2 s.
		delayHandler.postDelayed(checker, 3000);
	}

	private void handleDownloadProgress(FirmwareProgress evt) {
		// An empty status reply clears the downloading flag and counts toward the five-failure
		// limit.
		if(evt == null) {
			AppState.downloadingFirmware = false;
			retryCount++;
		} else {
			AppState.downloadingFirmware = evt.enabled;
			AppState.firmwareVersion = evt.bandwidth;

			// For example, a reply with code 40 shows "40 %" and leaves progress at 40, so another
			// poll is scheduled; code 100 shows success and stops polling.
			progress = evt.code;
			percentView.setText(evt.code + " %");
			if(evt.code == 100) showSuccess();
		}

		// Four empty replies followed by a 40 % reply leave retryCount at 4 and polling continues;
		// a fifth empty reply ends it here with the failure screen.
		if(retryCount >= 5) {
			showFailure();
			return;
		}
		if(progress != 100) {
			if (delayHandler == null) delayHandler = new Handler();
			Runnable checker = new Runnable() {
				public void run() {
					pollFirmwareStatus();
				}
			};
			delayHandler.postDelayed(checker, 2000);
		}

	}

	public static FirmwareDownloadFragment newInstance() {
		FirmwareDownloadFragment fragment = new FirmwareDownloadFragment();
		return fragment;
	}

	@Override
	public void onDestroy() {
		// Cleared before the messages are removed, so a reply already being handled also sees null
		// and returns.
		instance=null;
		cancelUpdateMessages();
		if (delayHandler != null) delayHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		if(debug) FileLogger.debug("FirmwareDownloadFragment", "destroying done.");
	}

	@Override
	public void onResume() {
		super.onResume();
		// homeActivity is taken from the host in onCreate, so the host must be a HomeActivity.
		homeActivity.setTitleRes(R.string.settings_firmwareupgrade);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		homeActivity = (HomeActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_settings_firmware_download, container, false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_big);

		percentView = (TextView) rootView.findViewById(R.id.time);
		messageView = (TextView) rootView.findViewById(R.id.message_2);

		nextButton = (Button) rootView.findViewById(R.id.btn_next);

		// The download starts as soon as the view exists; beginDownload needs the button and
		// message views found above.
		beginDownload();
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After a failure the button reads retry and restarts the download. In both cases
				// the screen is then replaced by OldFirmwareSettingsFragment.
				if (!downloadSucceeded)
					beginDownload();

				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(android.R.anim.fade_in,
								android.R.anim.fade_out).replace(R.id.flContent,
								OldFirmwareSettingsFragment.newInstance()).commit();
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {			
	}

	
	/**
	 * Hiding the spinner also shows the next button, so every finished download gives the user a
	 * way on.
	 */
	public void setLoading(Boolean bLoading) {

		if (bLoading == true) {
			progressBar.setVisibility(View.VISIBLE);
		} else {

			progressBar.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Request code 3 starts the upgrade; its reply comes back on updateHandler as message 100.
	 */
	private void startFirmwareUpgrade() {
		connector.ExecuteFirmwareUpgrade(
				AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
				3, updateHandler,
				100);
	}

	/**
	 * Request code 4 asks for status; its reply comes back as message 101.
	 */
	private void pollFirmwareStatus() {
		connector.ExecuteFirmwareUpgrade(
				AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
				4,
				updateHandler,
				101);
	}

	/**
	 * Leaves downloadSucceeded false and relabels the button as retry, so a click restarts the
	 * download.
	 */
	private void showFailure() {

		messageView.setText(this.getResources().getString(
				R.string.settings_firmware_downloading_message_fail));
		nextButton.setVisibility(View.VISIBLE);
		setLoading(false);
		downloadSucceeded = false;

		nextButton.setText(this.getResources().getString(
				R.string.wizard_btn_retry));
	}

	private void showSuccess() {

		messageView.setText(this.getResources().getString(
				R.string.settings_firmware_downloading_message_success));
		nextButton.setVisibility(View.VISIBLE);
		setLoading(false);
		downloadSucceeded = true;

	}

	/**
	 * Resets the counters and the shared progress before the request, so a retry starts from 0
	 * with a fresh limit of five failures.
	 */
	private void beginDownload() {
		downloadSucceeded = false;
		retryCount = 0;
		progress = 0;
		nextButton.setText(this.getResources().getString(
				R.string.wizard_btn_next));
		nextButton.setVisibility(View.INVISIBLE);
		messageView.setText(this.getResources().getString(
				R.string.settings_firmware_downloading_message));
		setLoading(true);
		startFirmwareUpgrade();
	}

}
