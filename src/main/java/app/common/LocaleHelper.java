/*
 * Returns a context whose configuration carries the locale from LocaleManager, taking a different
 * path depending on the platform version.
 */
package app.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleHelper {

    public LocaleHelper() {
    }

    /**
     * From API 24 the first entry of the locale list is used; older versions read the single
     * deprecated locale field.
     */
    public static Locale getLocale(Configuration config){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return config.getLocales().get(0);
        } else {
            return config.locale;
        }
    }

    public static Context applyLocale(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        Locale newLocale = getLocale(conf);

        Locale currentLocale = LocaleManager.loadLocale(context);

        // Returns the context unchanged when the two locale names match ignoring case, for example
        // en_US against en_us.
        if (newLocale.toString().equalsIgnoreCase(currentLocale.toString()))
            return context;

        LocaleContextWrapper res = new LocaleContextWrapper(context);

        conf = res.getResources().getConfiguration();

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            conf.setLocale(currentLocale);
            LocaleList localeList = new LocaleList(currentLocale);
            // This also sets the process-wide default locale list.
            LocaleList.setDefault(localeList);
            conf.setLocales(localeList);

            context = res.createConfigurationContext(conf);
            return context;
        } else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            conf.setLocale(currentLocale);

            context = res.createConfigurationContext(conf);
            return context;
        }

        // Below API 17 createConfigurationContext is unavailable, so the wrapper itself is
        // returned, and it applies the locale on every getResources call.
        return res;
    }
}
