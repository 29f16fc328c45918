package com.MelbeRel.EnMesh;

import com.Melberel.EnMesh.R;

// Joined the setup Wi-Fi but it cannot be used (mobile data in the way): retry connects again.
public class Activity_Walkthrough_step_5_wifi_connect_error_4g extends Activity_Walkthrough_step_5_wifi_connect_error {
    /** Set once the user retried here; step 13 then reminds them of mobile data. */
    public static boolean retryRequested = false;

    @Override
    protected int layoutRes() {
        return R.layout.activity_walkthrough_step_5_wifi_connect_error_4g;
    }

    @Override
    protected void onRetry() {
        retryRequested = true;
    }
}
