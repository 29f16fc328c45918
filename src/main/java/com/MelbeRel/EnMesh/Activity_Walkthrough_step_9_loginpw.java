/*
 * Collects a login username and password during the setup walkthrough, checks them, and passes
 * them to the next step. Both fields are watched, so Next is enabled only while the password has
 * at least eight characters and the username is not empty. Pressing Next runs onNextClicked. It
 * rejects non-ASCII text and a set of reserved username characters through showErrorDialog.
 * Otherwise it stores the pair in the static GattData and DeviceInfo2 fields, opens the Wi-Fi info
 * step and clears the logged-in flag in AppState.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import app.common.AppState;
import app.common.LocalizedActivity;
import app.common.NetworkHelper;
import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.MelbeRel.EnMesh.gatt.GattData;

public class Activity_Walkthrough_step_9_loginpw extends LocalizedActivity {
    TextView nextButton;
    Button backButton;
    TextView clearPasswordButton;
    EditText passwordField;
    private EditText usernameField;

    /**
     * Holds this activity once onCreate has run and is null before then; it is the Context for the
     * next-step Intent and for the error dialog.
     */
    private Activity_Walkthrough_step_9_loginpw context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_9_loginpw);
        context = this;


        usernameField = (EditText) findViewById(R.id.edit_username);
        passwordField = (EditText) findViewById(R.id.editText_Password);

        nextButton = (TextView) findViewById(R.id.btn_next);
        // Runs once before the watchers are attached, so Next starts disabled when both fields
        // load empty.
        updateNextButton();
        // All three callbacks re-run the check. beforeTextChanged still sees the old text, so the
        // later callbacks settle the button state after each edit.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateNextButton();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });

        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                updateNextButton();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });

        clearPasswordButton = (TextView) findViewById(R.id.message_2);
        clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the password watcher, so Next is disabled again as soon
                // as the field is cleared.
                passwordField.setText("");
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onNextClicked();

            }
        });

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }


    /**
     * Lengths count chars of the current text. A 7-character password such as "abcdefg" leaves
     * Next disabled at half opacity. An 8-character one with any non-empty username enables it.
     * Clickable, enabled and alpha are always set together.
     */
    public void updateNextButton(){
        if(passwordField.getText().toString().length() >= 8 && usernameField.getText().toString().length() != 0) {
            nextButton.setClickable(true);
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f);
        } else {
            nextButton.setClickable(false);
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.5f);
        }

    }

    /**
     * Checks run in order and stop at the first failure: username non-ASCII, then username
     * reserved characters, then password non-ASCII. Only the username is screened for reserved
     * characters, so "my name" fails on the space while a password containing a space passes.
     */
    public void onNextClicked(){

        // check nonAsciiChars
        if(NetworkHelper.containsNonAsciiChars(usernameField.getText().toString())) {
            showErrorDialog(getResources().getString(R.string.wizard_dialog_loginusername_length));

        } else if (usernameField.getText().toString().contains("#") ||
                usernameField.getText().toString().contains("`") ||
                usernameField.getText().toString().contains("'") ||
                usernameField.getText().toString().contains("\"") ||
                usernameField.getText().toString().contains(":") ||
                usernameField.getText().toString().contains("\\") ||
                usernameField.getText().toString().contains("/") ||
                usernameField.getText().toString().contains("[") ||
                usernameField.getText().toString().contains("]") ||
                usernameField.getText().toString().contains("&") ||
                usernameField.getText().toString().contains(" ")) {

            showErrorDialog(getResources().getString(R.string.wizard_dialog_loginusername_length));
        } else {

            // nonAsciiChars
            if(NetworkHelper.containsNonAsciiChars(passwordField.getText().toString())) {
                showErrorDialog(getResources().getString(R.string.wizard_dialog_loginpw_length));
            } else {

                // The same strings go to both static holders, so later steps that read either
                // class see these credentials.
                GattData.loginUsername = usernameField.getText().toString();
                GattData.loginPassword = passwordField.getText().toString();
                DeviceInfo2.username = usernameField.getText().toString();
                DeviceInfo2.password = passwordField.getText().toString();

                Intent intent = new Intent(context, Activity_Walkthrough_step_10_wifiinfo.class);
                startActivity(intent);
                // Clearing the flag after starting the next step means a later visit to the step 8
                // success screen sends Next here again rather than to the reloading step.
                AppState.setLoggedIn(false);

            }


        }

    }

    /**
     * The OK listener does nothing, so pressing it only dismisses the dialog and leaves both
     * fields as typed.
     */
    public void showErrorDialog(String string){
        new AlertDialog.Builder(context)
                .setTitle(getResources().getString(R.string.wizard_dialog_title))
                .setMessage(string)
                .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

}
