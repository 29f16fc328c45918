/*
 * Activity base class that hands locale handling to a LocaleDelegate at each lifecycle hook and
 * registers itself as the delegate's listener; onConnected and onDisconnected are empty hooks for
 * subclasses.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public abstract class LocalizedActivity extends Activity implements ConnectionListener {

    private LocaleDelegate localeDelegate;

    /**
     * Built in the constructor because attachBaseContext, which needs the delegate, runs before
     * onCreate.
     */
    public LocalizedActivity() {
        localeDelegate = new LocaleDelegate(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both happen before super.onCreate, so the stored locale is in place when the activity
        // itself is created.
        localeDelegate.addListener(this);
        localeDelegate.handleCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        localeDelegate.checkLocaleOnResume(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localeDelegate.wrapContext(newBase));
    }

    @Override
    public Context getApplicationContext() {
        return localeDelegate.wrapApplicationContext(super.getApplicationContext());
    }

    @Override
    @SuppressWarnings("deprecation")
    public Resources getResources() {
        return localeDelegate.wrapResources(super.getResources());
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }
}
