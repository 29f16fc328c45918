/*
 * Shows a form for changing the account password and sends the change through the connector's
 * SetAccountPassword. Each of the four inputs calls updateSaveButtonState on every edit. That
 * method keeps Save disabled until all fields are filled and the three password fields hold at
 * least 8 characters. Tapping Save runs local checks, then sendPasswordChange sets the activity
 * busy and starts the request with handler and code 100. The reply comes back through handler to
 * handleUpdateMessage and handleSetPasswordResult, which end the busy state and either open
 * Activity_Login or show the network error dialog.
 */
package com.MelbeRel.EnMesh;

import app.common.NetworkHelper;
import app.common.AppState;
import app.common.AppConfig;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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
import com.lorsara.log.FileLogger;

import connect.MeshHttpConnector;

public class ChangePasswordFragment extends Fragment {
    private static final boolean debug = AppConfig.isDebug;
    /**
     * Host activity, cast in onCreate before onCreateView runs. It drives the busy indicator and
     * the title, is the context for dialogs, and is passed to loadLoginInfo.
     */
    private HomeActivity activity;
    private EditText usernameInput;
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView saveButton;
    private TextView contentText;
    private MeshHttpConnector connector = null;

    /**
     * Bound to the looper of the thread that builds the fragment, so results posted to it run
     * there. It forwards the code and payload to handleUpdateMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            ChangePasswordFragment.this.handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Code 100 is the tag sendPasswordChange passes to SetAccountPassword. A payload that is not a
     * Boolean, including null, is passed on as null, so handleSetPasswordResult takes the error
     * path. Any other code is only logged.
     */
    private void handleUpdateMessage(int what, Object obj) {
        switch (what) {
            case 100:
                if (obj != null && (obj instanceof Boolean)) {
                    handleSetPasswordResult((Boolean) obj);
                    break;
                } else {
                    handleSetPasswordResult(null);
                    break;
                }
            default:
                FileLogger.debug("SettingsPasswordFragment", "unknown update message: " + what + "!");
                break;
        }
    }

    /**
     * Null or false shows the generic error. Every result ends the busy state and restores Save;
     * only an explicit true opens Activity_Login.
     */
    private void handleSetPasswordResult(Boolean result) {
        if (result != null && result == true) {
            activity.setBusy(false);
            saveButton.setClickable(true);
            saveButton.setEnabled(true);
            saveButton.setAlpha(1);
            // Starts Activity_Login with a plain intent and no extras. This fragment is not
            // removed here.
            Intent intent = new Intent(getActivity(), Activity_Login.class);
            startActivity(intent);
        } else {
            activity.setBusy(false);
            saveButton.setClickable(true);
            saveButton.setEnabled(true);
            saveButton.setAlpha(1);
            NetworkHelper.showNetworkErrorDialog(activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is rebuilt on every resume, so it is restored when the user returns here from
        // the back stack. The title resource is a format pattern whose placeholder gets the app
        // name.
        String productName = getResources().getString(R.string.app_name);
        String pattern = getResources().getString(R.string.settings_changepassword);
        String title = String.format(pattern, productName);
        activity.setTitleRes(title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is a HomeActivity and throws ClassCastException otherwise.
        activity = (HomeActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_password, container, false);
        usernameInput = (EditText) view.findViewById(R.id.edit_username);
        currentPasswordInput = (EditText) view.findViewById(R.id.edit_pw_current);
        newPasswordInput = (EditText) view.findViewById(R.id.edit_pw_new);
        confirmPasswordInput = (EditText) view.findViewById(R.id.edit_pw_confirm);

        contentText = (TextView) view.findViewById(R.id.text_content1);
        String productName = getResources().getString(R.string.app_name);
        String pattern = getResources().getString(R.string.settings_changepassword_message);
        String message = String.format(pattern, productName);
        contentText.setText(message);

        // Index 4 of the saved login info is the prefilled user name. When
        // MeshHttpConnector.WITH_FAKE is set, a fixed name is shown instead and that index is not
        // read.
        String[] lastConnectUserInfo = NetworkHelper.loadLoginInfo(activity);
        if (MeshHttpConnector.WITH_FAKE) {
            usernameInput.setText("Debug_mode");
        } else {
            usernameInput.setText(lastConnectUserInfo[4]);
        }
        saveButton = (TextView) view.findViewById(R.id.btn_save);
        // Save starts disabled and half transparent, and only updateSaveButtonState enables it.
        // The user name text is set above before the watchers are attached, so setting it does not
        // trigger a state update.
        saveButton.setClickable(false);
        saveButton.setEnabled(false);
        saveButton.setAlpha(0.5f);

        // Each watcher calls updateSaveButtonState from all three callbacks. beforeTextChanged
        // sees the old text, while afterTextChanged sees the final text and so decides the
        // resulting state.
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateSaveButtonState();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState();
            }
        });
        currentPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateSaveButtonState();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState();
            }
        });

        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateSaveButtonState();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState();
            }
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateSaveButtonState();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks stop at the first failure, in this order: non-ASCII user name,
                // forbidden characters in the user name, non-ASCII new password, current password
                // differing from the session secret, then new and confirm not matching. Both user
                // name checks show the same message. The request is sent only when every check
                // passes.
                if (NetworkHelper.containsNonAsciiChars(usernameInput.getText().toString())) {
                    showErrorDialog(getResources().getString(R.string.wizard_dialog_loginusername_length));
                // Characters that are not allowed in the user name
                } else if (usernameInput.getText().toString().contains("#") || usernameInput.getText().toString().contains("`")
                        || usernameInput.getText().toString().contains("'") || usernameInput.getText().toString().contains("\"")
                        || usernameInput.getText().toString().contains(":") || usernameInput.getText().toString().contains("\\")
                        || usernameInput.getText().toString().contains("/") || usernameInput.getText().toString().contains("[")
                        || usernameInput.getText().toString().contains("]") || usernameInput.getText().toString().contains("&")
                        || usernameInput.getText().toString().contains(" ")) {
                    showErrorDialog(getResources().getString(R.string.wizard_dialog_loginusername_length));
                } else if (NetworkHelper.containsNonAsciiChars(newPasswordInput.getText().toString())) {
                    showErrorDialog(getResources().getString(R.string.wizard_dialog_loginpw_length));
                } else if (!currentPasswordInput.getText().toString().equals(AppState.getLoginInfo().secret)) {
                    showErrorDialog(getResources().getString(R.string.settings_changepassword_dialog_title_message_currnetpw_error));
                } else if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    showErrorDialog(getResources().getString(R.string.settings_changepassword_dialog_title_message_pw_nomatch));
                } else {
                    sendPasswordChange(usernameInput.getText().toString(), currentPasswordInput.getText().toString(), newPasswordInput.getText().toString());
                }
            }
        });
        return view;
    }

    /**
     * Save is disabled and the activity set busy before the call, so a second tap cannot send the
     * request twice. On success these are restored in handleSetPasswordResult. A false return
     * restores them here, because that path has no handler message to do it.
     */
    public void sendPasswordChange(String username, String currentPassword, String newPassword) {
        activity.setBusy(true);
        saveButton.setClickable(false);
        saveButton.setEnabled(false);
        saveButton.setAlpha(0.5f);
        // The request authenticates with the session's stored user name and secret. The typed user
        // name and both typed passwords form the change, and code 100 tags the reply.
        boolean r = connector.SetAccountPassword(AppState.getLoginInfo().serverUrl,
                AppConfig.controlPort,
                AppState.getLoginInfo().userName,
                AppState.getLoginInfo().secret,
                username,
                currentPassword,
                newPassword,
                handler,
                100);
        if (!r) {
            activity.setBusy(false);
            saveButton.setClickable(true);
            saveButton.setEnabled(true);
            saveButton.setAlpha(1);
        }

    }

    /**
     * Empty fields and short passwords disable Save in the same way, and the user name has no
     * minimum length. Example: current "abcdefgh" (8), new "abc12345" (8) and confirm "abc1234"
     * (7) leave Save disabled; typing one more character in confirm enables it. Whether new and
     * confirm match is checked only on click.
     */
    public void updateSaveButtonState() {
        if (usernameInput.getText().toString().isEmpty() || currentPasswordInput.getText().toString().isEmpty() ||
                newPasswordInput.getText().toString().isEmpty() || confirmPasswordInput.getText().toString().isEmpty()) {
            saveButton.setClickable(false);
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.5f);
        } else if (currentPasswordInput.getText().toString().length() < 8 || newPasswordInput.getText().toString().length() < 8
                || confirmPasswordInput.getText().toString().length() < 8) {
            saveButton.setClickable(false);
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.5f);
        } else {
            saveButton.setClickable(true);
            saveButton.setEnabled(true);
            saveButton.setAlpha(1);
        }
    }

    /**
     * Shows the given message under a fixed error title. The OK button only dismisses the dialog.
     */
    public void showErrorDialog(String message) {
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.settings_changepassword_dialog_title_error))
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }
}
