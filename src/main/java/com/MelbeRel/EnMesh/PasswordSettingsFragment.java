/*
 * Change-password screen in which four text fields decide whether Save is enabled. A click runs
 * local checks on the input and sends a request that passes all of them to
 * MeshHttpConnector.SetAccountPassword, together with handler and message code 100. The reply
 * comes back as a Message on handler, which routes it through handleUpdate to handleChangeResult.
 * A Boolean true opens the login activity and anything else shows the network error dialog; both
 * paths clear the busy state and re-enable Save. changePassword sets the busy state before sending
 * and undoes it at once only when the call returns false.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import connect.MeshHttpConnector;

import app.common.AppConfig;
import app.common.AppState;
import app.common.NetworkHelper;

public class PasswordSettingsFragment extends Fragment {

	private HomeActivity homeActivity;

	private static final boolean isDebug = AppConfig.isDebug;
	private TextView saveButton;
	private EditText usernameEdit, currentPwEdit, newPwEdit, confirmPwEdit;
	private MeshHttpConnector connector = null;



	/**
	 * Bound to the looper of the thread that creates the fragment. The connector posts its reply
	 * here, with what set to the code that changePassword passed in.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object obj = msg.obj;
			handleUpdate(what, obj);
			super.handleMessage(msg);
		}
	};


	/**
	 * Only code 100, the one changePassword uses, is handled. A null or non-Boolean obj is passed
	 * on as null, which counts as failure, and any other code is only logged.
	 */
	private void handleUpdate(int what, Object obj) {
		switch (what) {
			case 100:
				if(obj != null && obj instanceof Boolean) {
					handleChangeResult((Boolean)obj);
				} else {
					handleChangeResult(null);
				}
				break;
			default:
				com.lorsara.log.FileLogger.debug("SettingsPasswordFragment","unknown update message: " + what + "!");
				break;
		}
	}

	/**
	 * Null or false counts as failure. Both branches restore the busy flag and the Save button
	 * before continuing.
	 */
	private void handleChangeResult(Boolean result) {
		if(result != null && result) {
			homeActivity.setBusy(false);
			saveButton.setClickable(true);
			saveButton.setEnabled(true);
			saveButton.setAlpha(1f);

			// On success the login activity is started.
			startActivity(new Intent(getActivity(), Activity_Login.class));


		} else {
			homeActivity.setBusy(false);
			saveButton.setClickable(true);
			saveButton.setEnabled(true);
			saveButton.setAlpha(1f);
			NetworkHelper.showNetworkErrorDialog(homeActivity);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		homeActivity.setTitleRes(R.string.settings_changepassword);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeActivity = (HomeActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_password, container, false);

		usernameEdit = (EditText) view.findViewById(R.id.edit_username);
		currentPwEdit = (EditText) view.findViewById(R.id.edit_pw_current);
		newPwEdit = (EditText) view.findViewById(R.id.edit_pw_new);
		confirmPwEdit = (EditText) view.findViewById(R.id.edit_pw_confirm);
		String[] loginInfo = NetworkHelper.loadLoginInfo(homeActivity);
		// When WITH_FAKE is set, a fixed name fills the username field; otherwise element 4 of the
		// stored login info is used.
		if (MeshHttpConnector.WITH_FAKE)
			usernameEdit.setText("Debug_mode");
		else
			usernameEdit.setText(loginInfo[4]);


		saveButton = (TextView) view.findViewById(R.id.btn_save);
		// Save starts disabled and is re-enabled by updateSaveState once the text watchers report
		// valid input.
		saveButton.setClickable(false);
		saveButton.setEnabled(false);
		saveButton.setAlpha(.5f);


		// All three callbacks of every watcher recompute the Save state, so it follows each edit
		// in any of the four fields.
		usernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				updateSaveState();
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSaveState();
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState();
			}
		});

		currentPwEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				updateSaveState();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSaveState();
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState();
			}
		});

		newPwEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				updateSaveState();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSaveState();
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState();
			}
		});

		confirmPwEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				updateSaveState();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateSaveState();
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveState();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order and stop at the first failure: a non-ASCII username, a
				// username containing any of # ` ' " : \ / [ ] & or a space, a non-ASCII new
				// password, a current password that differs from the stored secret, and then new
				// and confirm passwords that differ. Both username failures show the same message,
				// and changePassword runs only when every check passes.
				if(NetworkHelper.containsNonAsciiChars(usernameEdit.getText().toString())){
					showError(getResources().getString(R.string.wizard_dialog_loginusername_length));
				}
				else{
					if (!usernameEdit.getText().toString().contains("#") &&
							!usernameEdit.getText().toString().contains("`") &&
							!usernameEdit.getText().toString().contains("'") &&
							!usernameEdit.getText().toString().contains("\"") &&
							!usernameEdit.getText().toString().contains(":") &&
							!usernameEdit.getText().toString().contains("\\") &&
							!usernameEdit.getText().toString().contains("/") &&
							!usernameEdit.getText().toString().contains("[") &&
							!usernameEdit.getText().toString().contains("]") &&
							!usernameEdit.getText().toString().contains("&") &&
							!usernameEdit.getText().toString().contains(" "))
					{
						if(NetworkHelper.containsNonAsciiChars(newPwEdit.getText().toString())){
							showError(getResources().getString(R.string.wizard_dialog_loginpw_length));
						}
						else{
							// The current password is compared locally with the secret in
							// AppState, so a wrong one never reaches the request.
							if (!currentPwEdit.getText().toString().equals(AppState.getLoginInfo().secret)) {
								showError(getResources().getString(R.string.settings_changepassword_dialog_title_message_currnetpw_error));
							} else if (!newPwEdit.getText().toString().equals(confirmPwEdit.getText().toString())) {
								showError(getResources().getString(R.string.settings_changepassword_dialog_title_message_pw_nomatch));
							} else {
								changePassword(usernameEdit.getText().toString(), currentPwEdit.getText().toString(), newPwEdit.getText().toString());
							}
						}
					}
					else{
						showError(getResources().getString(R.string.wizard_dialog_loginusername_length));
					}
				}
			}
		});

		return view;
	}

	/**
	 * Sets busy and disables Save before sending, so the request cannot be started twice. The
	 * request authenticates with the stored server URL, control port, user name and secret, and
	 * carries the entered username and passwords. A false return restores the UI at once;
	 * otherwise the restore waits for the handler message.
	 */
	public void changePassword(String username, String currentPw, String newPw) {

		homeActivity.setBusy(true);
		saveButton.setClickable(false);
		saveButton.setEnabled(false);
		saveButton.setAlpha(.5f);
		if(!connector.SetAccountPassword(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, username, currentPw, newPw, handler, 100)) {
			homeActivity.setBusy(false);
			saveButton.setClickable(true);
			saveButton.setEnabled(true);
			saveButton.setAlpha(1f);

		}
	}

	/**
	 * Save is enabled only when all four fields are non-empty and the current, new and confirm
	 * passwords each have at least 8 characters; the username has no length minimum. For example,
	 * a 7-character new password keeps Save disabled at half alpha.
	 */
	public void updateSaveState() {
		if (usernameEdit.getText().toString().isEmpty() ||
				currentPwEdit.getText().toString().isEmpty() ||
				newPwEdit.getText().toString().isEmpty() ||
				confirmPwEdit.getText().toString().isEmpty()) {
			saveButton.setClickable(false);
			saveButton.setEnabled(false);
			saveButton.setAlpha(.5f);

		} else {
			if(currentPwEdit.getText().toString().length() < 8 ||
					newPwEdit.getText().toString().length() < 8 ||
					confirmPwEdit.getText().toString().length() < 8){
				saveButton.setClickable(false);
				saveButton.setEnabled(false);
				saveButton.setAlpha(.5f);

			}
			else{
				saveButton.setClickable(true);
				saveButton.setEnabled(true);
				saveButton.setAlpha(1f);
			}

		}
	}


	/**
	 * Shows message under the error title. OK only closes the dialog, so the form keeps what was
	 * typed.
	 */
	public void showError(String message) {
		new AlertDialog.Builder(homeActivity)
				.setTitle(getResources().getString(R.string.settings_changepassword_dialog_title_error))
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				})
				.show();
	}
}
