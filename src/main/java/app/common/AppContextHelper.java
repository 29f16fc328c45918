/*
 * Routes contexts through LocaleHelper.applyLocale: the two wrap methods return its result, while
 * initLocale calls it and discards what it returns.
 */
package app.common;

import android.app.Application;
import android.content.Context;

public class AppContextHelper {
    private Application application;

    public AppContextHelper(Application application){
        this.application = application;
    }

    public void initLocale(Context base){
        LocaleHelper.applyLocale(base);
    }

    public Context wrapBaseContext(Context base){
        return  LocaleHelper.applyLocale(base);
    }

    public Context wrapAppContext(Context base){
        return LocaleHelper.applyLocale(base);
    }
}
