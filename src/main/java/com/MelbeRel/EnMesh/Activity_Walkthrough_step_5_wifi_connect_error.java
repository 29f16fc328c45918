/*
 * Error screen with two hooks for subclasses: layoutRes picks the layout set in onCreate, and
 * onRetry runs first in the retry handler. Retry opens the connecting screen again with the SSID
 * kept in that screen's static currentSsid and then finishes; back simply closes this screen.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.common.LocalizedActivity;

import com.Melberel.EnMesh.R;

// Joining the setup Wi-Fi or logging in failed: retry connects again, back returns to the code entry.
public class Activity_Walkthrough_step_5_wifi_connect_error extends LocalizedActivity {
    TextView retryButton;
    Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Any layout returned by layoutRes must contain btn_retry and btn_back, since both are
        // looked up below.
        setContentView(layoutRes());

        retryButton = (TextView) findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before the connecting screen starts, so any state a subclass sets is in
                // place by the time that screen is created.
                onRetry();
                Intent it = new Intent(Activity_Walkthrough_step_5_wifi_connect_error.this, Activity_Walkthrough_step_5_wificonnecting.class);
                // The SSID comes from the connecting screen's static field, not from this screen's
                // intent.
                it.putExtra("ssid", Activity_Walkthrough_step_5_wificonnecting.currentSsid);
                startActivity(it);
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

    /** The screen's layout; the mobile-data variant shows its own. */
    protected int layoutRes() {
        return R.layout.activity_walkthrough_step_5_wifi_connect_error;
    }

    /** Called when retry is tapped, before the connection is tried again. */
    protected void onRetry() {
    }
}
