/*
 * AppCompatActivity counterpart of LocalizedActivity with the same delegation to LocaleDelegate,
 * plus setLocale for switching language at runtime.
 */
package app.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public abstract class LocalizedAppCompatActivity extends AppCompatActivity implements ConnectionListener {

    private LocaleDelegate localeDelegate;

    /**
     * Built here since attachBaseContext uses the delegate before onCreate runs.
     */
    public LocalizedAppCompatActivity() {
        localeDelegate = new LocaleDelegate(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate so the stored locale is applied first; each instance has its
        // own delegate, so the listener is added once.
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

    /**
     * Saves the locale and recreates this activity only when it differs from the stored one;
     * otherwise nothing happens.
     */
    public final void setLocale(Locale locale) {
        localeDelegate.setLocale(this, locale);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }
}
