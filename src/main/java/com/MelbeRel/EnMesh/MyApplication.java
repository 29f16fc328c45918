/*
 * Sets up the process: it starts the ThreeTen date-time backport and registers an ActivityTracker
 * for activity lifecycle callbacks. The tracker is held only weakly here, and setTrackingEnabled
 * reaches it through that reference. Context creation and configuration changes go through
 * AppContextHelper so locale handling applies app-wide.
 */
package com.MelbeRel.EnMesh;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import app.common.AppContextHelper;
import app.common.LocaleManager;

import java.lang.ref.WeakReference;

public class MyApplication extends Application {

    AppContextHelper localeHelper = new AppContextHelper(this);
    private static WeakReference<ActivityTracker> trackerRef;

    @Override
    public void onCreate() {
        super.onCreate();
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);
        ActivityTracker tracker = new ActivityTracker(this);
        // The registration below keeps the tracker reachable, so the weak reference does not keep
        // it alive on its own.
        trackerRef = new WeakReference<>(tracker);
        registerActivityLifecycleCallbacks(tracker);
    }

    public static void setTrackingEnabled(boolean enabled) {
        // Does nothing if onCreate has not run yet or the tracker has been collected.
        ActivityTracker tracker =
                trackerRef == null ? null : trackerRef.get();

        if (tracker != null) {
            tracker.setEnabled(enabled);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Records the device locale before wrapping: the first entry of the locale list on Android
        // N and later, the single legacy locale before that.
        LocaleManager.setCurrentLocale(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                base.getResources().getConfiguration().getLocales().get(0) :
                base.getResources().getConfiguration().locale);
        super.attachBaseContext(localeHelper.wrapBaseContext(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        localeHelper.initLocale(this);
    }

    @Override
    public Context getApplicationContext() {
        // Callers get the locale-wrapped context instead of the plain application context.
        return localeHelper.wrapAppContext(super.getApplicationContext());
    }
}
