/*
 * Runs the first three pages of an easy-setup wizard in a pager and drives a device scan on the
 * third page. Selecting page three locks swiping and calls startScan, which logs in through
 * LoginProcess with values from NetworkHelper.loadLoginInfo and retries failed logins. After a
 * successful login, MeshHttpConnector.EzSetupBcastPkts is asked to reply to messageHandler with
 * message 101. handleResult turns that reply into either the retry view or a countdown, and the
 * end of the countdown opens the device-list activity with a "new" flag. The callbacks share
 * cancelled, retryCount and countDownTimer, and cleanup sets these so that replies arriving after
 * destroy change nothing.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MelbeRel.EnMesh.adapter.CustomViewPager;
import com.Melberel.EnMesh.R;
import com.lorsara.log.FileLogger;
import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import app.common.NetworkHelper;
import connect.LoginProcess;
import connect.MeshHttpConnector;

import java.util.ArrayList;
import java.util.List;

public class Activity_Walkthrough_easysetup_1to3 extends LocalizedActivity {
    private CustomViewPager viewPager;

    List<View> pages;

    ImageView dotsIndicator;

    Button backButton;

    private TextView noteText;

    private ProgressBar scanProgress;
    private LinearLayout retryLayout;
    private Activity_Walkthrough_easysetup_1to3 activity = null;
    private MeshHttpConnector httpConnector = null;
    Boolean loading = false;
    private String lastResponse = "";
    private Boolean stepDone = false;

    /**
     * Failed logins in the current scan. Only a tap on the retry layout resets it; reselecting
     * page three does not.
     */
    int retryCount = 0;
    LoginProcess loginProcess;

    Boolean fakeMode;
    String deviceSsid;
    String devicePassword;
    Boolean securityEnabled;
    /**
     * Set by cleanup. The login callback checks it first, so a reply arriving after onDestroy is
     * ignored.
     */
    boolean cancelled = false;
    CountDownTimer countDownTimer;

    private static final boolean debug = AppConfig.isDebug;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling the timer stops its onFinish from opening the device list after the user has
        // left.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        exitFlow();
    }

    private void cleanup() {
        loginProcess = null;
        cancelled = true;
        // Removes a queued scan reply so handleUpdate cannot run after destroy.
        messageHandler.removeMessages(101);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void handleUpdate(int msgId, Object obj) {
        switch (msgId) {
            case 101:

                // Any object that is not an Integer is treated like a null result, which shows the
                // retry view.
                if (obj != null && obj instanceof Integer) {
                    handleResult((Integer) obj);
                } else {
                    handleResult((Integer)null);
                }

                break;
            default:
                FileLogger.error("Activity_Walkthrough_easysetup_1to3","unknown update message: " + msgId + "!");
        }
    }

    private void handleResult(Integer result){
        // Null or 3 shows the retry view. 1 starts a 0-second countdown that opens the device list
        // with new=true, and any other code waits 40 seconds and opens it with new=false. result
        // is non-null in the else branch, so comparing it with 1 cannot unbox a null.
        if (result == null || result.intValue() == 3) {
            setLoading(false);
        } else {
            startCountdown((result == 1) ? 0 : 40);
        }
    }

    @Override
    public void onDestroy(){
        cleanup();
        super.onDestroy();
    }

    /**
     * Created along with the activity, so it is bound to the main thread's looper and the 101
     * reply is handled on that thread.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            handleUpdate(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_walkthrough_easysetup_1to3);
        activity = this;

        LayoutInflater inflater = this.getLayoutInflater();

        inflater = LayoutInflater.from(this);

        View view1 = inflater.inflate(R.layout.activity_walkthrough_easysetup_step1, null);
        View view2 = inflater.inflate(R.layout.activity_walkthrough_easysetup_step2, null);
        View view3 = inflater.inflate(R.layout.activity_walkthrough_easysetup_step3, null);

        dotsIndicator = (ImageView)findViewById(R.id.radio);

        // The three pages are inflated once and kept here. The adapter reuses these same objects,
        // so view state such as the scan page's visibilities persists across paging.
        pages = new ArrayList<View>();
        pages.add(view1);
        pages.add(view2);
        pages.add(view3);

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new ViewListAdapter(pages));

        viewPager.setCurrentItem(0);

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                exitFlow();
            }
        });

        // The first note string is wrapped in an HTML font colour, and the second is appended in
        // the default colour.
        noteText = (TextView) pages.get(1).findViewById(R.id.page2_note);
        noteText.setText(Html.fromHtml("<font color='#00b4f5'>" + getResources().getString(R.string.device_settings_easy_page2_notes_1) + "</font>"
                + " " + getResources().getString(R.string.device_settings_easy_page2_notes_2)));

        // The retry layout and progress bar are looked up inside the inflated third page, because
        // they are not part of the activity layout.
        View scanview = (View)pages.get(2);
        retryLayout = (LinearLayout) scanview.findViewById(R.id.retry_layout);
        scanProgress = (ProgressBar) scanview.findViewById(R.id.progress_scanning);
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual retry restarts the login with a fresh failure budget.
                retryCount = 0;
                startScan();
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pageNumber, float arg1, int arg2) {
                if (pageNumber == 2) {
                    return;
                }
            }

            @Override
            public void onPageSelected(int pageNumber) {
                // The page index sets the dots image and the back-button visibility, and back is
                // shown only on the first page.
                switch (pageNumber) {
                    case 0:
                        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_1);
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_2);
                        backButton.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        // Swiping is disabled before the scan starts, so after this the user can
                        // leave page three only by going back.
                        viewPager.setSwipeable(false);
                        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_3);
                        backButton.setVisibility(View.INVISIBLE);
                        startScan();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        loading = AppState.getLoggedIn();
    }

    public void startScan() {
        // The array is read by fixed index: 4 feeds deviceSsid, 1 feeds devicePassword, and 7 is
        // compared with "1" to set securityEnabled.
        String[] startInfo = NetworkHelper.loadLoginInfo(this);
        deviceSsid = startInfo[4];
        devicePassword = startInfo[1];
        securityEnabled = startInfo[7].equals("1");
        fakeMode = AppState.getAutoConnect();

        setLoading(true);

        loginProcess = new LoginProcess();
        loginProcess.listener = new LoginProcess.LoginCallback() {
            @Override
            public void onResult(String result) {
                if (cancelled) return;

                // login not OK: retry up to five times
                if (!result.toUpperCase().equals("OK")) {

                    // The count rises before the check, so the first attempt and five retries run.
                    // The sixth failure makes retryCount 6, which exceeds 5 and shows the retry
                    // view.
                    retryCount++;
                    Log.e("count", retryCount + "");
                    if (retryCount > 5) {
                        setLoading(false);
                    } else {
                        if (fakeMode) {
                            MeshHttpConnector.WITH_FAKE = false;
                        }
                        if (MeshHttpConnector.WITH_FAKE) {
                            loginProcess.start(activity, deviceSsid, devicePassword, "1d96112", 1, securityEnabled);
                        } else {
                            loginProcess.start(activity, deviceSsid, devicePassword, "", 1, securityEnabled);
                        }
                    }

                } else {

                    // The reply code arrives later on messageHandler as message 101. A false
                    // return shows the retry view at once instead of waiting for that message.
                    if (!httpConnector.EzSetupBcastPkts(AppState.getLoginInfo().serverUrl, AppConfig.controlPort, AppState.getLoginInfo().userName, AppState.getLoginInfo().secret, messageHandler, 101)) {
                        setLoading(false);
                    }
                }
            }

            @Override
            public void onToken(String message) {
                // Only the most recent token message is kept, and each new one overwrites it.
                lastResponse = message;
            }
        };

        // When auto-connect is on, the global MeshHttpConnector.WITH_FAKE flag is cleared first,
        // which selects the start call with an empty fourth argument.
        if (fakeMode) {
            MeshHttpConnector.WITH_FAKE = false;
        }
        if (MeshHttpConnector.WITH_FAKE) {
            loginProcess.start(activity, deviceSsid, devicePassword, "1d96112", 1, securityEnabled);
        } else {
            loginProcess.start(activity, deviceSsid, devicePassword, "", 1, securityEnabled);
        }
    }
    

    public void setLoading(Boolean isLoading) {

        // Each call creates its own Handler on the calling thread's looper and sends it one empty
        // message. The visibility swap therefore runs later as a queued message rather than inside
        // the caller.
        Handler displayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // While loading, the progress bar is shown and the retry layout hidden; otherwise
                // the reverse, which makes retry tappable again.
                if(isLoading) {
                    scanProgress.setVisibility(View.VISIBLE);
                    retryLayout.setVisibility(View.INVISIBLE);
                } else {
                    scanProgress.setVisibility(View.INVISIBLE);
                    retryLayout.setVisibility(View.VISIBLE);

                }
            }
        };
        Message msg = displayHandler.obtainMessage();
        displayHandler.sendMessage(msg);
    }

    private void startCountdown(int seconds) {

        // For example, 40 seconds becomes 40000 ms with a tick each second, logged only in debug
        // builds. With 0, the timer finishes almost at once.
        countDownTimer = new CountDownTimer(seconds*1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (AppConfig.isDebug) Log.e("tick set process", (millisUntilFinished/1000) + "");
                }

                @Override
                public void onFinish() {
                    if (AppConfig.isDebug) Log.e("tick set process", "finish");
                    Handler handler = new Handler();
                    // A further one-second delay follows, so in the 40-second case the device list
                    // opens after about 41 seconds.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanProgress.setVisibility(View.INVISIBLE);

                            Intent intent = new Intent();
                            intent.setClass(activity, Activity_Walkthrough_easysetup_step4_devicelist.class);
                            Bundle bundle=new Bundle();
                            // new is true only on the 0-second path, which handleResult chooses
                            // for reply code 1.
                            bundle.putBoolean("new", ( seconds == 0 ) ? true : false);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }
                    }, 1000);
                }

            };

        countDownTimer.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The wizard closes only when a started activity reports RESULT_OK, and other results
        // leave it open.
        if(resultCode == RESULT_OK){
            finish();
        }
    }

    public void exitFlow() {
        // When AppState.pendingCount is 0, the flow returns to the login screen in a fresh task
        // that clears earlier activities. Otherwise it only closes this screen.
        if(AppState.pendingCount == 0){
            Intent intent = new Intent(activity, Activity_Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.flip_in, R.anim.flip_out);

            finish();
        } else {
            finish();
        }
    }

    /**
     * Serves the prebuilt page views by position: instantiateItem attaches the stored view and
     * destroyItem detaches it, so pages are never re-inflated.
     */
    public class ViewListAdapter extends PagerAdapter {
        private List<View> views;

        public ViewListAdapter(List<View> views) {
            super();
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int arg1, Object arg2) {
            container.removeView((View) arg2);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Pages are matched by identity because instantiateItem returns the view itself as its
            // key.
            return view == obj;
        }
    }
}
