/*
 * Shows the fifth easy-setup step, whose only action is a next button that opens the finish step.
 * The back key leaves the walkthrough for the login or home screen, depending on
 * AppState.pendingCount.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.Melberel.EnMesh.R;

import app.common.AppState;
import app.common.LocalizedActivity;

public class Activity_Walkthrough_easysetup_step5 extends LocalizedActivity {

    private Activity_Walkthrough_easysetup_step5 activity = null;
    private LinearLayout nextLayout;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        goToHome();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_easysetup_step5);
        this.activity = this;

        nextLayout = (LinearLayout)findViewById(R.id.next_layout);
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Walkthrough_easysetup_step6_finish.class);
                // CLEAR_TOP reuses a finish screen already in the back stack by closing the
                // activities above it, rather than stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    public void goToHome() {

        Intent intent;
        // With a pending count of 0, the login screen starts in a fresh task that replaces the
        // back stack; any other count returns to the existing home screen. This screen then
        // finishes with the flip animation.
        if (AppState.pendingCount == 0) {
            intent = new Intent(activity, Activity_Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(activity, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
        finish();
    }
}
