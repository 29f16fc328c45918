/*
 * Lets the user name the device's room, either by picking one of five preset radio buttons or by
 * typing a custom name. onCheckedChanged keeps selectedRoomName in step with the checked preset,
 * while the custom button clears the group and shows the text field. Next stores the chosen name
 * in GattData.deviceLocation and DeviceInfo2.roomName and opens the country code step; a blank
 * custom name instead shows a dialog.
 */
package com.MelbeRel.EnMesh;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppState;
import app.common.LocalizedActivity;
import app.common.NetworkHelper;
import com.MelbeRel.EnMesh.gatt.DeviceInfo2;
import com.MelbeRel.EnMesh.gatt.GattData;

/**
 * Registers itself as the checked-change listener of each of the five room radio buttons.
 */
public class Activity_Walkthrough_step_6_nameit extends LocalizedActivity implements CompoundButton.OnCheckedChangeListener {

    TextView titleView, nextView;
    ImageView radioImage;
    LinearLayout checkboxLayout,customLayout;
    AppCompatRadioButton livingRoomRadio, bedroomRadio, bookRoomRadio, restaurantRadio, gameRoomRadio;
    Button customLocationButton,backButton;
    EditText passwordField;
    /**
     * Preset room text from resources; emptied when the custom entry is chosen.
     */
    String selectedRoomName = "";
    private RadioGroup radioGroup = null;
    /**
     * Login state from AppState; when true, the header shows step "4." and its progress image.
     */
    Boolean meshFlag = false;
    Boolean secondaryFlag = true;
    /**
     * Decides which source Next uses: the text field when true, selectedRoomName when false.
     */
    boolean customNameSelected = false;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking events, including those from clearCheck, are ignored, so only a newly checked
        // preset changes the state.
        if (isChecked == true) {

            // Checking a preset brings the custom button back and hides the custom field, undoing
            // the custom-button click.
            customLocationButton.setVisibility(View.VISIBLE);
            customLayout.setVisibility(View.GONE);

            customNameSelected = false;
            // An id outside these five cases leaves selectedRoomName unchanged.
            switch (buttonView.getId()) {
                case R.id.checkBox_livingroom:
                    selectedRoomName = getResources().getString( R.string.wizard_step6_nameit_livingroom);
                    break;
                case R.id.checkBox_bedroom:
                    selectedRoomName = getResources().getString( R.string.wizard_step6_nameit_bedroom);
                    break;
                case R.id.checkBox_bookroom:
                    selectedRoomName = getResources().getString( R.string.wizard_step6_nameit_bookroom);
                    break;
                case R.id.checkBox_restaurant:
                    selectedRoomName = getResources().getString( R.string.wizard_step6_nameit_restaurant);
                    break;
                case R.id.checkBox_gameroom:
                    selectedRoomName = getResources().getString( R.string.wizard_step6_nameit_gameroom);
                    break;
            }
        }

    }

    Boolean hasMeshFlag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        setContentView(R.layout.activity_walkthrough_step_6_nameit);
        meshFlag = AppState.getLoggedIn();
        secondaryFlag = AppState.getShowSplash();
        // Matches the living room button checked below, so Next has a name before any tap.
        selectedRoomName = getResources().getString( R.string.wizard_step6_nameit_livingroom);
        checkboxLayout = (LinearLayout) findViewById(R.id.checkbox_layout);

        titleView = (TextView) findViewById(android.support.v4.R.id.title);
        livingRoomRadio = (AppCompatRadioButton) findViewById(R.id.checkBox_livingroom);
        livingRoomRadio.setOnCheckedChangeListener(this);
        bedroomRadio = (AppCompatRadioButton) findViewById(R.id.checkBox_bedroom);
        bedroomRadio.setOnCheckedChangeListener(this);
        bookRoomRadio = (AppCompatRadioButton) findViewById(R.id.checkBox_bookroom);
        bookRoomRadio.setOnCheckedChangeListener(this);
        restaurantRadio = (AppCompatRadioButton) findViewById(R.id.checkBox_restaurant);
        restaurantRadio.setOnCheckedChangeListener(this);
        gameRoomRadio = (AppCompatRadioButton) findViewById(R.id.checkBox_gameroom);
        gameRoomRadio.setOnCheckedChangeListener(this);

        customLocationButton = (Button) findViewById(R.id.custom_location);
        customLayout = (LinearLayout) findViewById(R.id.custom_layout);

        // Must follow the lookups of customLocationButton and customLayout, because checking fires
        // onCheckedChanged, which sets their visibility.
        livingRoomRadio.setChecked(true);

        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        nextView = (TextView) findViewById(R.id.btn_next);
        passwordField = (EditText) findViewById(R.id.editText_Password);
        radioImage =  (ImageView) findViewById(R.id.radio);

        if( meshFlag == true )
        {
            titleView.setText("4.");
            radioImage.setBackgroundResource(R.drawable.img_wizard_6dots_4);
        }
        customLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedRoomName = "";
                customNameSelected = true;
                // clearCheck reports the old button as unchecked, which onCheckedChanged ignores,
                // so customNameSelected stays true.
                radioGroup.clearCheck();

                customLocationButton.setVisibility(View.GONE);
                customLayout.setVisibility(View.VISIBLE);

            }
        });
        backButton  = (Button) findViewById(R.id.btn_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next does not finish this screen, so Back from step 7 returns here.
                finish();
            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            if (customNameSelected == true)
                                            {
                                                // The text is checked untrimmed, but the stored name
                                                // is trimmed; for example "  Den " is saved as
                                                // "Den".
                                                if ( NetworkHelper.isNotBlank(passwordField.getText().toString())) {
                                                    GattData.deviceLocation = passwordField.getText().toString().trim();
                                                    DeviceInfo2.roomName = passwordField.getText().toString().trim();

                                                    Intent intent = new Intent(Activity_Walkthrough_step_6_nameit.this,
                                                            Activity_Walkthrough_step_7_countrycode.class);
                                                    startActivity(intent);

                                                }
                                                else
                                                {
                                                    // The dialog's OK button only dismisses it, leaving
                                                    // the user on this screen to correct the name.
                                                    new AlertDialog.Builder(Activity_Walkthrough_step_6_nameit.this)
                                                            .setTitle(getResources().getString(R.string.wizard_dialog_title))
                                                            .setMessage(getResources().getString(R.string.wizard_dialog_location_invalid))
                                                            .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .show();
                                                }

                                            }
                                            else
                                            {
                                                // The preset path needs no check because
                                                // selectedRoomName always holds a resource string
                                                // here.
                                                GattData.deviceLocation = selectedRoomName;
                                                DeviceInfo2.roomName = selectedRoomName;

                                                Intent intent = new Intent(Activity_Walkthrough_step_6_nameit.this,
                                                        Activity_Walkthrough_step_7_countrycode.class);
                                                startActivity(intent);

                                            }
                                        }
                                    }
        );




    }  //onCreate
}
