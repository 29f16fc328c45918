/*
 * Shown when the router is already configured; its button restarts the app's task at the login
 * screen instead of going further in the wizard.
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

// The router answered that it is set up already: the button leads to the login screen.
public class Activity_Walkthrough_step_5_wifi_connect_success_configuration extends LocalizedActivity {
    TextView nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_5_wifi_connect_success_configuration);

        nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(Activity_Walkthrough_step_5_wifi_connect_success_configuration.this, Activity_Login.class);
                // NEW_TASK with CLEAR_TASK removes every activity in the task before
                // Activity_Login starts, so back from login cannot reach the wizard screens.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(it);
                finish();
            }
        });
    }
}
