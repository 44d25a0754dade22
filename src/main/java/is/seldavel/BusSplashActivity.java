/*
 * Shows a splash layout while a background thread loads static data from assets and the user's
 * settings, then initialises the shared BusData. Afterwards it opens BusActivity, passing any
 * error text in the "message" extra. Failures from data.init are mapped to localized messages by
 * exception type, from most to least specific.
 */
package is.seldavel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import is.seldavel.data.BusData;
import is.seldavel.data.BusStaticData;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;

import app.prefs.AppSettings;

public final class BusSplashActivity extends Activity implements Runnable {

    // Nothing is logged; the main activity shows unexpected errors as a protocol error
    private static void logError(Throwable e) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // The activity is the Runnable, so run() executes off the UI thread.
        Thread thread = new Thread(this);
        thread.start();
    }

    public void run() {
        String errorMessage = null;
        // The finally block opens BusActivity even when an earlier step throws.
        try {
            // The application context carries the chosen language; this activity does not.
            Resources res = getApplicationContext().getResources();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            BusStaticData.init(getAssets());
            AppSettings settings = AppSettings.getInstance();
            settings.load(prefs);
            BusData data = BusData.getInstance();
            try {
                data.init(settings);
            }
            catch (UnknownHostException e) {
                errorMessage = res.getString(R.string.error_network);
            }
            catch (IOException e) {
                errorMessage = res.getString(R.string.error_connection);
            }
            catch (JSONException e) {
                errorMessage = res.getString(R.string.error_protocol);
            }
            catch (Exception e) {
                logError(e);
                errorMessage = res.getString(R.string.error_protocol);
            }
        }
        finally {
            // Skipped once the splash is finishing, for example after the user leaves it, so
            // BusActivity does not appear afterwards.
            if (!isFinishing()) {
                Intent intent = new Intent(this, BusActivity.class);
                // A null message means loading succeeded.
                intent.putExtra("message", errorMessage);
                startActivity(intent);
                finish();
            }
        }
    }
}
