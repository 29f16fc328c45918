/*
 * Error screen shown when a scan finds no configurable device or Bluetooth cannot be used. Both
 * buttons go through onBackPressed, which drops any open GATT connection, opens the BLE device
 * list screen and then hands off to the default back behavior.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.AppState;
import app.common.LocalizedActivity;

import com.Melberel.EnMesh.R;

// Scan Error
public class Activity_Walkthrough_step_5_ble_connect_error extends LocalizedActivity {
    TextView titleView;
    TextView nextButton;
    Button backButton;
    ImageView radioImage;
    Boolean stepNumbered = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_5_ble_connect_error);

        stepNumbered = AppState.getLoggedIn();

        radioImage = (ImageView)findViewById(R.id.radio);
        titleView = (TextView)findViewById(R.id.title);

        // Logged-in users see the numbered title "3." with the three-dot progress image.
        if(stepNumbered) {
            titleView.setText("3.");
            radioImage.setBackgroundResource(R.drawable.img_wizard_6dots_3);
        }

        nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Ends any GATT connection still open before moving on to the list.
        if (GattConnectService.isConnected) {
            GattConnectService.startDisconnect(this);
        }

        // The list screen is started with no device extras, unlike the launch from the scan
        // screen.
        Intent intent = new Intent(this, Activity_Walkthrough_step_5_ble_list.class);
        startActivity(intent);

        // The default back behavior finishes this screen, so it does not stay below the list.
        super.onBackPressed();
    }
}
