/*
 * Context wrapper whose resources use the locale loaded through LocaleManager instead of the base
 * context's own locale.
 */
package app.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        // Each call builds a fresh Resources from the base assets and display metrics with the
        // loaded locale set on the configuration; nothing is cached.
        Configuration conf = super.getResources().getConfiguration();
        Locale currentLocale = LocaleManager.loadLocale(this);
        conf.locale = currentLocale;

        DisplayMetrics metrics = super.getResources().getDisplayMetrics();
        Resources res = new Resources(getAssets(), metrics, conf);

        return res;
    }

}
