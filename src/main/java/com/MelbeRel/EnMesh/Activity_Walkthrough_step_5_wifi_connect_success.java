/*
 * Confirmation screen whose one button opens the naming step, the same screen the Bluetooth path
 * reaches after a successful connect.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.common.LocalizedActivity;

import com.Melberel.EnMesh.R;

// Joined the setup Wi-Fi and logged in: Next goes on to naming the router.
public class Activity_Walkthrough_step_5_wifi_connect_success extends LocalizedActivity {
    TextView nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before any content is added, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_5_wifi_connect_success);

        nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Activity_Walkthrough_step_5_wifi_connect_success.this, Activity_Walkthrough_step_6_nameit.class));
                // Finished so back from the naming step skips this confirmation.
                finish();
            }
        });
    }
}
