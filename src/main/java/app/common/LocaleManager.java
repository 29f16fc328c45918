/*
 * Stores the chosen locale in its toString form under key_language in the private pref_language
 * preferences and rebuilds a Locale from it; currentLocale, English unless set, is the fallback.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class LocaleManager {
    private static Locale currentLocale = Locale.ENGLISH;

    public static void setCurrentLocale(Locale locale) {
        currentLocale = locale;
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    public static void saveLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        String key = "key_language";
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, locale.toString());
        // apply writes to disk asynchronously, yet loadLocale sees the new value at once through
        // the in-memory preferences.
        editor.apply();
    }

    public static Locale loadLocale(Context context) {
        String key = "key_language";
        String language = getPreferences(context).getString(key, currentLocale.toString());
        // "de" gives Locale("de") and "pt_br" gives Locale("pt", "BR"); a value with three or more
        // parts, such as one with a variant, falls back to currentLocale.
        String[] localeParts = language.split("_");
        if (localeParts.length == 1) {
            return new Locale(localeParts[0]);
        } else if (localeParts.length == 2) {
            return new Locale(localeParts[0], localeParts[1].toUpperCase());
        }
        return currentLocale;
    }

    private static SharedPreferences getPreferences(Context context) {
        String preferencesFileName = "pref_language";
        return context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }
}
