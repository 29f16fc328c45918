package com.MelbeRel.EnMesh;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Counts the application's started activities and logs when the app moves to the foreground or
 * the background. While disabled (during a firmware upgrade countdown) events are not counted.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private boolean enabled = true;
    private int startedCount = 0;

    public ActivityTracker(Application application) {
        this.application = application;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Counting starts over, since starts and stops were missed while disabled.
        startedCount = 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!enabled) return;
        if (startedCount++ == 0) Log.d("ActivityTracker", application.getPackageName() + " foreground: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!enabled || startedCount == 0) return;
        if (--startedCount == 0) Log.d("ActivityTracker", application.getPackageName() + " background");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
