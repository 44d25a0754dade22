package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.Locale;

public final class LocaleUtils {

    private LocaleUtils() {}

    /**
     * A context whose resources use the given language; formats follow it too.
     */
    public static Context applyLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * The manifest's versionName, or an empty text when the package is not found.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
