/*
 * Holds the app's user settings in one shared instance. load copies every value out of
 * SharedPreferences, and loadChanged rereads only language, satellite and vibrate after a single
 * key changes. save writes the values back through one editor and applies it asynchronously. The
 * location is kept as two float keys and rebuilt as a Location on request, with a latitude of zero
 * meaning no location is stored.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.location.Location;

import java.util.Locale;

public final class AppSettings {

    /**
     * Created by the first getInstance call and returned on every call after that.
     */
    private static AppSettings instance = null;

    public String routeId;
    public int locationId;
    public boolean useSatellite;
    public String language;
    public boolean adsDisabled;
    public int stationId;
    public boolean vibrate;
    private double latitude, longitude;

    /* Construction */

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /* Public */

    public Location getLocation() {
        // A latitude of exactly zero counts as no saved location, so a point on the equator reads
        // back as null.
        if (latitude != 0) {
            final Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        } else {
            return null;
        }
    }

    /**
     * Missing keys fall back to defaults: an empty route id, zero ids, satellite off, no_ads
     * false, vibrate on and no location.
     */
    public void load(final SharedPreferences preferences) {
        this.routeId = preferences.getString("id", "");
        this.locationId = preferences.getInt("lid", 0);

        this.useSatellite = preferences.getBoolean("Satellite", false);

        this.language = preferences.getString("Language", null);
        if (this.language == null) { // language not set yet
            this.language = "en"; // default fallback
            // Only the language code of the system locale is checked; a system locale of is_IS
            // gives is, which is kept.
            final String defaultLanguage = Locale.getDefault().getLanguage(); // try to use system Locale
            // A system language starting with is or en is used; any other keeps en.
            if ((defaultLanguage.startsWith("is")) || (defaultLanguage.startsWith("en"))) {
                this.language = defaultLanguage.substring(0, 2);
            }
        }
        this.adsDisabled = preferences.getBoolean("no_ads", false);
        this.stationId = preferences.getInt("Station", 0);
        this.vibrate = preferences.getBoolean("Vibrate", true);

        // Coordinates are stored as floats and widened to double here, so they carry only float
        // precision.
        this.latitude = preferences.getFloat("Latitude", 0.0f);
        this.longitude = preferences.getFloat("Longitude", 0.0f);
    }

    /**
     * Only these three keys are reread; a change to any other key leaves this object as it was
     * until load runs again.
     */
    public void loadChanged(final SharedPreferences preferences, final String key) {
        switch (key) {
            case "Language":
                this.language = preferences.getString("Language", null);
                break;
            case "Satellite":
                this.useSatellite = preferences.getBoolean("Satellite", false);
                break;
            case "Vibrate":
                this.vibrate = preferences.getBoolean("Vibrate", true);
                break;
        }
    }

    /**
     * no_ads is written only when true, and the coordinates only when latitude is non-zero;
     * otherwise the values already stored are left as they were.
     */
    public void save(final SharedPreferences preferences) {
        // Get editor before changing
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("id", this.routeId);
        editor.putInt("lid", this.locationId);

        editor.putBoolean("Satellite", this.useSatellite);
        editor.putString("Language", this.language);
        editor.putInt("Station", this.stationId);
        editor.putBoolean("Vibrate", this.vibrate);
        if (this.adsDisabled) {
            editor.putBoolean("no_ads", this.adsDisabled);
        }

        if (this.latitude != 0.0f) {
            // The double coordinates are narrowed to float to match how load reads them.
            editor.putFloat("Latitude", (float) this.latitude);
            editor.putFloat("Longitude", (float) this.longitude);
        }
        // Save changes
        editor.apply(); // Asynchronous
    }

    /**
     * The location must be non-null; its coordinates are kept only in memory until save is called.
     */
    public void setLocation(final Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }
}
