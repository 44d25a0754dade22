/*
 * Checks that applyLocale yields a context with that language's strings and that getVersionName
 * reads the manifest's versionName.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import is.seldavel.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest {

    @Test
    public void applyLocaleGivesThatLanguagesStrings() {
        // applyLocale also changes the JVM default locale, so the locale is saved here and
        // restored in finally for later tests.
        Locale locale = Locale.getDefault();
        Context app = RuntimeEnvironment.getApplication();
        try {
            assertEquals("Loka", LocaleUtils.applyLocale(app, "is").getString(R.string.close));
            assertEquals("Close", LocaleUtils.applyLocale(app, "en").getString(R.string.close));
            assertEquals("1.0", LocaleUtils.getVersionName(app));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
