/*
 * Shows the step where the user picks how to add a device. The next button opens the QR code
 * scanner once the camera permission is held, and the manual button opens the manual connection
 * screen. Both start the new screen with a flip animation and leave this one on the stack.
 */
package com.MelbeRel.EnMesh;

import android.Manifest;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.AppState;
import app.common.LocalizedAppCompatActivity;

import com.Melberel.EnMesh.R;
import com.MelbeRel.EnMesh.gatt.ScannedDevice;

import java.util.ArrayList;

public class Activity_Walkthrough_step_4_qrcode extends LocalizedAppCompatActivity {
    TextView titleView;
    TextView titleMessageView;
    TextView messageView;
    TextView nextButton;
    TextView  manualButton;
    ImageView radioImage;

    int stepNumber = 1;
    Boolean stepNumbered = false;

    private ArrayList<ScannedDevice> foundDevices = new ArrayList<>();

    private ScanCallback scanCallback = null;

    private boolean resumed = false;

    /**
     * Stays false here, since nothing in this class sets it, so back presses behave normally.
     */
    private boolean backLocked = false;
    @Override
    public void onBackPressed() {
        if (backLocked) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_step_4_qrcode);
        stepNumbered = AppState.getLoggedIn();

        titleView = (TextView)findViewById(R.id.title);
        titleMessageView = (TextView)findViewById(R.id.title_message);
        messageView = (TextView)findViewById(R.id.message_2);
        radioImage = (ImageView)findViewById(R.id.radio);
        nextButton = (TextView) findViewById(R.id.btn_next) ;

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the camera permission is checked, but camera, external storage and coarse
                // location are requested together under code 1. This class does not handle the
                // result, so after granting, the user taps the button again to reach the scanner.
                if (ContextCompat.checkSelfPermission(Activity_Walkthrough_step_4_qrcode.this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Permission is not granted; request the permission
                    ActivityCompat.requestPermissions(Activity_Walkthrough_step_4_qrcode.this,
                            new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);
                }else
                {

                    Intent intent = new Intent(Activity_Walkthrough_step_4_qrcode.this, Activity_Walkthrough_step_4_qrcodescanner.class);
                    startActivity(intent);
                    // Called right after startActivity so that the flip transition applies to this
                    // launch.
                    Activity_Walkthrough_step_4_qrcode.this.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
                }
            }
        });

        manualButton = (TextView) findViewById(R.id.btn_manually);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The manual path needs no permission and goes straight to the manual connection
                // screen.
                Intent intent = new Intent(Activity_Walkthrough_step_4_qrcode.this, Activity_Walkthrough_step_5_manuallyconnect.class);
                startActivity(intent);
                Activity_Walkthrough_step_4_qrcode.this.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
