/*
 * Lets the user join the device's setup Wi-Fi in the system settings, then continues with whatever
 * network the phone is on when Next is tapped. Nothing is checked here: the SSID read from
 * WifiManager is passed on as the "ssid" extra to the connecting screen.
 */
package com.MelbeRel.EnMesh;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.common.LocalizedActivity;

import com.Melberel.EnMesh.R;

// The user joins the router's setup Wi-Fi by hand; Next goes on with the network the phone is on.
public class Activity_Walkthrough_step_5_manuallyconnect extends LocalizedActivity {
    TextView wifiSettingsButton;
    TextView nextButton;
    Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_5_manuallyconnect);

        wifiSettingsButton = (TextView) findViewById(R.id.btn_wifi_settings);
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi settings on top of this screen, which stays open so the
                // user comes back to it.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                Intent it = new Intent(Activity_Walkthrough_step_5_manuallyconnect.this, Activity_Walkthrough_step_5_wificonnecting.class);
                // WifiManager reports the SSID wrapped in double quotes when it is UTF-8 text,
                // e.g. "\"Setup\"" becomes "Setup"; every quote character is removed.
                it.putExtra("ssid", wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
                startActivity(it);
                // Finished so back from the connecting screen does not return here.
                finish();
            }
        });

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
