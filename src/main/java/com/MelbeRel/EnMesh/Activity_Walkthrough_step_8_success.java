/*
 * Shows the success screen of the setup walkthrough and picks the next screen from the logged-in
 * flag in AppState. onCreate reads the flag once into isReloading. When the flag is true, the
 * title and step-dot image switch to the fifth-step variant, and Next opens the reloading step
 * instead of the login-password step.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import app.common.AppState;
import app.common.LocalizedActivity;

public class Activity_Walkthrough_step_8_success extends LocalizedActivity {

    ImageView dotsImage;
    TextView nextButton;
    TextView titleView;
    /**
     * Set once in onCreate and read later by the click listener, so a change to AppState after
     * creation does not change where Next leads.
     */
    Boolean isReloading = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_8_success);
        titleView = (TextView) findViewById(R.id.title);

        dotsImage = (ImageView) findViewById(R.id.radio);
        isReloading = AppState.getLoggedIn();
        if(isReloading){
            titleView.setText("5.");
            dotsImage.setBackgroundResource(R.drawable.img_wizard_6dots_5);
        }

        nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isReloading){
                    Intent intent = new Intent(Activity_Walkthrough_step_8_success.this, Activity_Walkthrough_step_12_reloading.class);
                    startActivity(intent);

                }else{
                    startActivity(new Intent(Activity_Walkthrough_step_8_success.this, Activity_Walkthrough_step_9_loginpw.class));
                }
            }
        });
    }
}
