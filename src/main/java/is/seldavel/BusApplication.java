/*
 * Applies the user's chosen language to the whole application. When the base context is attached,
 * the saved preferences are loaded into the shared AppSettings and the context is wrapped with
 * that language's locale.
 */
package is.seldavel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.prefs.AppSettings;

import app.util.LocaleUtils;

public final class BusApplication extends Application {

    @Override
    protected void attachBaseContext(Context baseContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseContext);
        AppSettings settings = AppSettings.getInstance();
        settings.load(prefs); // Locale depends on the app settings
        // Only the wrapped context passed to super makes application resources resolve in the
        // chosen language.
        super.attachBaseContext(LocaleUtils.applyLocale(baseContext, settings.language));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
