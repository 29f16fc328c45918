/*
 * Shows a 150-second percentage countdown while the added nodes synchronize, then asks the server
 * which nodes failed to join. onFinish shows 100%, waits one second and sends the request with
 * reply code 104. messageHandler hands the reply to startRetry, which opens the retry screen with
 * the failed ids if there are any, and step 5 otherwise. Step 5 also opens when the request cannot
 * be sent. The back key is ignored for the whole wait.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import connect.MeshHttpConnector;

import java.util.ArrayList;

public class Activity_Walkthrough_easysetup_sync extends LocalizedActivity {
    private static final boolean isDebug = AppConfig.isDebug;
    /**
     * Static, and recomputed on every tick from the time remaining.
     */
    private static int progress;
    /**
     * Static, so it outlives the activity; onDestroy clears it only while it still refers to this
     * instance's view.
     */
    public static TextView timerText;
    ImageView loadingImage;
    CountDownTimer timer;
    private AnimationDrawable loadingAnimation;
    private MeshHttpConnector connector = null;
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            Object result = msg.obj;
            // An ArrayList payload is taken as the failed ids. Any other payload, null included,
            // counts as no failures and leads to step 5.
            if (msg.what == 104) {
                if ((result != null) && ((result instanceof ArrayList))) {
                    Activity_Walkthrough_easysetup_sync.this.startRetry((ArrayList) result);
                } else {
                    Activity_Walkthrough_easysetup_sync.this.startRetry(null);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 屏蔽物理返回键
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Returning true consumes the back key, so it cannot interrupt the wait or the request
        // that follows it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_walkthrough_easysetup_sync);

        loadingImage = (ImageView) findViewById(R.id.loading_gif);
        loadingImage.setVisibility(View.VISIBLE);
        loadingImage.setBackgroundResource(R.drawable.gif_enmesh_loading);
        loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
        loadingAnimation.start();
        timerText = (TextView) findViewById(R.id.time);
        startCountdown();
    }

    /**
     * 生命周期执行onResume()
     */
    protected void onResume() {
        super.onResume();
    }

    /**
     * 生命周期执行onPause()
     */
    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        // Cancelling stops any further ticks and the onFinish call once the activity is gone.
        timer.cancel();
        // The references are compared so that a newer instance that has already stored its own
        // view keeps it.
        if (timerText == findViewById(R.id.time)) timerText = null;
        // Drops any 104 reply still queued, so startRetry cannot open another screen after this
        // one is destroyed.
        messageHandler.removeMessages(104);
        super.onDestroy();
    }

    private void startRetry(ArrayList<String> failedIds) {
        if ((failedIds != null) && (failedIds.size() != 0)) {
            Intent intent = new Intent(this, Activity_Walkthrough_easysetup_step5_fail_retry.class);
            // The extras this screen was started with, "selectedList" among them, are copied and
            // "failmaclist" is added; the retry screen's onCreate reads both.
            Bundle bundle = new Bundle(getIntent().getExtras());
            bundle.putStringArrayList("failmaclist", failedIds);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            openStep5();
        }
    }

    private void startCountdown() {
        this.timer = new CountDownTimer(150000L, 1000L) {
            public void onFinish() {
                if (AppConfig.isDebug) Log.e("tick set process", "finish");
                // 100% is shown first. One second later the nodes that failed to join are asked
                // for (message 104); step 5 opens if that request cannot be sent.
                timerText.setText(100 + "%");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!MeshHttpConnector.EzSetupGetFailMeshNodes(AppState.getLoginInfo().serverUrl, AppConfig.controlPort,
                                AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, messageHandler, 104))
                            Activity_Walkthrough_easysetup_sync.this.openStep5();
                    }
                }, 1000L);
            }

            public void onTick(long millisUntilFinished) {
                if (AppConfig.isDebug)
                    Log.e("tick set process", "" + millisUntilFinished / 1000L);
                // Elapsed whole seconds over 150 as a percentage, with integer division. With
                // 75000 ms left this gives (150 - 75) * 100 / 150 = 50, and with 149999 ms left it
                // gives 0.
                progress = (int) ((150 - millisUntilFinished / 1000L) * 100) / 150;
                timerText.setText(progress + "%");
            }
        };
        this.timer.start();
    }

    public void openStep5() {
        // Step 5 opens and this screen finishes, so it cannot be returned to.
        startActivity(new Intent(this, Activity_Walkthrough_easysetup_step5.class));
        finish();
    }
}
