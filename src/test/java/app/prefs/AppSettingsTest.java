/*
 * Pins down how AppSettings loads, saves and partly reloads the default shared preferences under
 * Robolectric. The tests share one AppSettings singleton, so each one starts by clearing or
 * writing the preferences and calling load. restoreLocale puts back the JVM default locale that
 * languageFor changes.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final Locale locale = Locale.getDefault();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final AppSettings settings = AppSettings.getInstance();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Sets the system locale first, since the language chosen when no Language key is stored
     * follows it.
     */
    private String languageFor(Locale system) {
        Locale.setDefault(system);
        settings.load(prefs);
        return settings.language;
    }

    @Test
    public void defaultsAndTheLanguageOfTheSystem() {
        prefs.edit().clear().commit();
        // With nothing stored, an Icelandic system gives is, while US English and German both give
        // en.
        assertEquals("is", languageFor(new Locale("is", "IS")));
        assertEquals("en", languageFor(Locale.US));
        assertEquals("en", languageFor(Locale.GERMANY));
        assertEquals("", settings.routeId);
        assertFalse(settings.useSatellite);
        assertTrue(settings.vibrate);
        assertNull(settings.getLocation());

        prefs.edit().putString("Language", "is").commit();
        // A stored Language overrides the system locale.
        assertEquals("is", languageFor(Locale.US));
    }

    @Test
    public void saveKeepsNoAdsAndAnEarlierLocation() {
        prefs.edit().clear().putBoolean("no_ads", true).putFloat("Latitude", 64.1f).putFloat("Longitude", -21.9f).commit();
        settings.load(prefs);
        // save must not clear no_ads even though adsDisabled is false in memory, and a fresh
        // Location with no coordinates set must not replace the stored 64.1 and -21.9.
        settings.adsDisabled = false;
        settings.setLocation(new Location(""));
        settings.save(prefs);

        assertTrue(prefs.getBoolean("no_ads", false));
        assertEquals(64.1f, prefs.getFloat("Latitude", 0), 0);
        assertEquals(-21.9f, prefs.getFloat("Longitude", 0), 0);
    }

    @Test
    public void loadChangedRefreshesOnlyItsKeys() {
        prefs.edit().clear().commit();
        settings.load(prefs);
        prefs.edit().putString("Language", "is").putBoolean("Satellite", true).putBoolean("Vibrate", false)
                .putString("id", "3").commit();

        // Language, Satellite and Vibrate are refreshed from the store but id is not, so routeId
        // keeps the empty value the first load gave it.
        settings.loadChanged(prefs, "Language");
        settings.loadChanged(prefs, "Satellite");
        settings.loadChanged(prefs, "Vibrate");
        settings.loadChanged(prefs, "id");

        assertEquals("is", settings.language);
        assertTrue(settings.useSatellite);
        assertFalse(settings.vibrate);
        assertEquals("", settings.routeId);
    }
}
