/*
 * Hosts two embedded activities, a QR code capture screen and a six-digit code entry screen, as
 * the two pages of a ViewPager. A LocalActivityManager runs them and supplies their window views.
 * The header tabs switch pages, and each page change recolors the tab labels and records in the
 * static qrPageSelected which page is showing. The local manager is created and dispatched before
 * initPager starts the embedded activities, and onDestroy passes the destroy on to it.
 * CaptureActivity.e() is called in both onPause and onDestroy.
 */
package com.MelbeRel.EnMesh;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.AppConfig;
import app.common.LocalizedActivity;

import com.Melberel.EnMesh.R;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

public class Activity_Walkthrough_step_4_qrcodescanner extends LocalizedActivity {

    /**
     * Static, so other classes can read it without a reference to this screen: it is true while
     * page 0 (QR) is selected and false on page 1. It starts true and keeps its last value across
     * instances.
     */
    public static boolean qrPageSelected = true;
    RelativeLayout qrcodeTab;
    RelativeLayout manualTab;
    private static final boolean debugEnabled = AppConfig.isDebug;
    TextView manualLabel;
    TextView qrcodeLabel;
    TextView cancelButton;
    PagerAdapter pagerAdapter;
    private  ViewPager viewPager;
    private LocalActivityManager activityManager;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        com.google.zxing.client.android.CaptureActivity.e();
        // Destroys the embedded activities along with this one, passing on whether this screen is
        // finishing.
        activityManager.dispatchDestroy(isFinishing());
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_walkthrough_step_4_qrcode_scanner);
        viewPager = (ViewPager) findViewById(R.id.viewpager);



        // Single-activity mode is on. dispatchCreate must run, passing through any saved state,
        // before initPager starts activities in this manager.
        activityManager = new LocalActivityManager(this, true);
        activityManager.dispatchCreate(savedInstanceState);

        cancelButton = (TextView) findViewById(R.id.textview_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
        });

        manualLabel = (TextView) findViewById(R.id.textview_manully);
        qrcodeLabel = (TextView) findViewById(R.id.textview_qrcode);

        qrcodeTab = (RelativeLayout) findViewById(R.id.qrcode_layout);
        qrcodeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, true);
            }
        });

        manualTab = (RelativeLayout) findViewById(R.id.manually_layout);
        manualTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, true);
            }
        });

        initPager();
    }
    private void initPager() {
        View view;
        List<View> viewContainter = new ArrayList<>();

        Intent CaptureActivityIntent = new Intent(this, CaptureActivity.class);
        // The order in which pages are added fixes their indexes: 0 is the capture screen and 1
        // the six-digit screen, matching the tab handlers and the switch below. Each page's
        // content is the decor view of the embedded activity's window.
        view = activityManager.startActivity("CaptureActivity", CaptureActivityIntent).getDecorView();
        viewContainter.add(view);

        Intent intent = new Intent(this, Activity_Walkthrough_step_4_6digit.class);
        view = activityManager.startActivity("Activity_Walkthrough_step_4_6digit", intent).getDecorView();
        viewContainter.add(view);

        pagerAdapter = new com.MelbeRel.EnMesh.adapter.ViewPagerAdapter(viewContainter);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both embedded views attached while swiping, so neither is removed and
        // rebuilt.
        viewPager.setOffscreenPageLimit(2);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Activity_Walkthrough_step_4_qrcodescanner.this.viewPager.getCurrentItem();
                // Position 0 highlights the QR label in blue and position 1 the manual label. The
                // cancel button is white over the camera page and gray over the digit page.
                switch (position) {
                    case 0:
                        cancelButton.setTextColor(getResources().getColor(R.color.white));
                        qrcodeLabel.setTextColor(getResources().getColor(R.color.basic_blue));
                        manualLabel.setTextColor(getResources().getColor(R.color.white));

                        qrPageSelected = true;
                        break;
                    case 1:
                        cancelButton.setTextColor(getResources().getColor(R.color.gray_wizard_wording));
                        qrcodeLabel.setTextColor(getResources().getColor(R.color.gray_wizard_wording));
                        manualLabel.setTextColor(getResources().getColor(R.color.basic_blue));
                        qrPageSelected = false;

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Status","Pause");
        com.google.zxing.client.android.CaptureActivity.e();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Status","onResume");
    }
}
