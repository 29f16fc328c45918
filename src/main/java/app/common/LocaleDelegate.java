/*
 * Keeps an activity's resources in the locale stored by LocaleManager and recreates the activity
 * when that locale changes. The host activity calls wrapContext from attachBaseContext,
 * handleCreate from onCreate and checkLocaleOnResume from onResume, and routes
 * getApplicationContext and getResources through the wrap methods. A switch saves the new locale,
 * marks the intent with the activity_locale_changed extra and recreates; the new instance's
 * handleCreate reads and clears that extra, and its next resume notifies listeners. appliedLocale
 * records the locale applied at creation, so a change saved later is caught on resume.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleDelegate {
    private final Activity activity;
    /**
     * Set from the intent extra in handleCreate and cleared once notifyLocaleChanged has run, so
     * listeners get that notice once per recreation.
     */
    private boolean localeChanged = false;
    private Locale appliedLocale = LocaleManager.getCurrentLocale();
    private final List<ConnectionListener> listeners = new ArrayList<>();

    public LocaleDelegate(Activity activity) {
        this.activity = activity;
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void handleCreate(Bundle savedInstanceState) {
        applyStoredLocale();
        checkLocaleChangedExtra();
    }

    /**
     * The Handler binds to the calling thread's looper, and posting defers the check until after
     * the current lifecycle callback returns.
     */
    public void checkLocaleOnResume(final Context context) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyLocaleOnResume(context);
                notifyLocaleChangedIfNeeded();
            }
        });
    }

    /**
     * From API 24 the locale becomes a one-entry LocaleList that is also made the process default;
     * from API 17 only setLocale is used; below that the base context is returned unchanged and
     * updateLocaleConfig does the work instead.
     */
    public Context wrapContext(Context base) {
        Locale locale = LocaleManager.loadLocale(base);
        Configuration config = base.getResources().getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            config.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            return base.createConfigurationContext(config);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            return base.createConfigurationContext(config);
        }
        return base;
    }

    public Context wrapApplicationContext(Context base) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return LocaleHelper.applyLocale(base);
        }
        return base;
    }

    @SuppressWarnings("deprecation")
    public Resources wrapResources(Resources resources) {

        // Below API 24 each call builds a new Resources object with the stored locale; from 24 on
        // the resources come from the context set up by wrapContext.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            Configuration configuration = resources.getConfiguration();
            configuration.locale = LocaleManager.loadLocale(activity);
            DisplayMetrics dm = resources.getDisplayMetrics();
            Resources newResources = new Resources(activity.getAssets(), dm, configuration);
            return newResources;
        }
        return resources;
    }

    public final void setLocale(Context context, Locale locale) {
        if (!isSameLocale(context, locale)) {
            LocaleManager.saveLocale(activity, locale);
            restartWithLocale();
        }
    }

    private void checkLocaleChangedExtra() {
        // Removing the extra stops a later recreation of the same activity from being reported as
        // another locale change.
        if (activity.getIntent().getBooleanExtra("activity_locale_changed", false)) {
            localeChanged = true;
            activity.getIntent().removeExtra("activity_locale_changed");
        }
    }

    private void applyStoredLocale() {
        Locale defaultLocale = LocaleManager.loadLocale(activity);
        applyLocale(defaultLocale);
        appliedLocale = defaultLocale;
        // Saving again also calls Locale.setDefault, so the process default follows the stored
        // locale.
        LocaleManager.saveLocale(activity, defaultLocale);
    }

    private void applyLocale(Locale locale) {
        updateLocaleConfig(activity, locale);
    }

    @SuppressWarnings("deprecation")
    private void updateLocaleConfig(Context context, Locale locale) {
        // Only runs below API 17, where createConfigurationContext is unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration configuration = context.getResources().getConfiguration();
            configuration.locale = locale;
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            context.getResources().updateConfiguration(configuration, displayMetrics);
        }
    }

    private boolean isSameLocale(Context context, Locale locale) {
        Locale currentLocale = LocaleManager.loadLocale(context);
        // Compares string forms, e.g. Locale("en", "US") matches a stored "en_US".
        return locale.toString().equals(currentLocale.toString());
    }

    private void restartWithLocale() {
        notifyLocaleChanging();
        activity.getIntent().putExtra("activity_locale_changed", true);
        onLocaleSwitchPending();
        activity.recreate();
    }

    /**
     * Catches a locale saved after this activity was created by comparing the stored one with
     * appliedLocale.
     */
    private void applyLocaleOnResume(Context context) {
        if (!isSameLocale(context, appliedLocale)) {
            notifyLocaleChanging();
            activity.getIntent().putExtra("activity_locale_changed", true);
            onLocaleSwitchPending();
            activity.recreate();
        }
    }

    private void notifyLocaleChangedIfNeeded() {
        if (localeChanged) {
            notifyLocaleChanged();
            localeChanged = false;
        }
    }

    /**
     * Runs just before recreate: each listener gets onConnected; after the recreation,
     * notifyLocaleChanged sends onDisconnected.
     */
    private void notifyLocaleChanging() {
        for (ConnectionListener listener : listeners) {
            listener.onConnected();
        }
    }

    private void notifyLocaleChanged() {
        for (ConnectionListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    private void onLocaleSwitchPending() {
    }
}
