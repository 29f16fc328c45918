/*
 * Ends the easy-setup walkthrough with three exits. "Add" restarts the walkthrough at step 1to3,
 * "done" first clears the logged-in state, and "back" leaves directly. Done, back and the system
 * back key all go through returnToHome, which chooses the login or home screen from
 * AppState.pendingCount.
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

import com.Melberel.EnMesh.R;

import app.common.AppState;
import app.common.LocalizedActivity;

public class Activity_Walkthrough_easysetup_step6_finish extends LocalizedActivity {

    private Activity_Walkthrough_easysetup_step6_finish activity;

    TextView titleView, addView;
    Button doneButton, backButton;
    ImageView radioImage;
    Boolean finished = false;

    ;

    //定义返回键点击事件
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling runs first, then returnToHome starts the next screen and
        // finishes this activity.
        returnToHome();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_easysetup_step6_finish);
        activity = this;
        titleView = (TextView) findViewById(R.id.title);
        radioImage = (ImageView) findViewById(R.id.radio);
        addView = (TextView) findViewById(R.id.btn_add);
        doneButton = (Button) findViewById(R.id.btn_done);

        addView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = null;
                intent = new Intent(activity, Activity_Walkthrough_easysetup_1to3.class);
                // A raw flag value is passed as is. The walkthrough's first screen starts and this
                // one finishes with the flip animation.
                intent.addFlags(67108864);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.flip_in,
                        R.anim.flip_out);
                activity.finish();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The logged-in state is set to false before leaving, so the next screen already
                // sees it cleared.
                AppState.setLoggedIn(Boolean.valueOf(false));
                returnToHome();
            }
        });

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToHome();
            }
        });

    }

    public void returnToHome() {
        Intent intent = null;
        if (AppState.pendingCount == 0) {
            intent = new Intent(activity, Activity_Login.class);
            intent.addFlags(268468224);
        } else {
            // Both statics are set before HomeActivity starts, so the home screen and its fragment
            // treat this as a fresh load. The login branch leaves them unchanged.
            HomeActivity.firstLaunch = true;
            HomeFragment.initialLoad = true;
            intent = new Intent(activity, HomeActivity.class);
            intent.addFlags(67108864);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
        activity.finish();
    }


}
