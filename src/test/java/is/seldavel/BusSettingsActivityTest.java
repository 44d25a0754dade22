/*
 * Robolectric tests of the settings screen. Each test writes the Language preference, builds the
 * activity through its full lifecycle, and then drives preferences, menu items and dialogs
 * directly. The dialog tests read the most recent AlertDialog through its shadow. The last test
 * also opens the main screen against the local status server, to check that a language change
 * reaches an activity that is already open and that a saved preference reaches the AppSettings
 * singleton.
 */
package is.seldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import app.prefs.AppSettings;

import is.seldavel.data.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BusSettingsActivityTest {

    private static BusSettingsActivity open() {
        return open("en");
    }

    /**
     * commit() writes synchronously, so the language is already in the default preferences when
     * setup() runs onCreate and the activity reads it.
     */
    private static BusSettingsActivity open(String language) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Language", language).commit();
        return Robolectric.buildActivity(BusSettingsActivity.class).setup().get();
    }

    @Test
    public void theActionBarHasTheTitleAndGoesUp() {
        BusSettingsActivity settings = open();
        assertEquals(settings.getString(R.string.settings), settings.getSupportActionBar().getTitle());

        // Clicking the action bar's home item must finish this activity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theLanguageSummaryShowsTheChosenEntry() {
        BusSettingsActivity settings = open();
        Preference language = settings.findPreference("Language");
        assertEquals("English", language.getSummary());

        // The change listener is called directly rather than through the list dialog. It must
        // return true to accept the value, and the summary must then show the entry for "is".
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "is"));
        assertEquals("Íslenska", language.getSummary());
        assertTrue(((android.preference.CheckBoxPreference) settings.findPreference("Vibrate")).isChecked());
    }

    @Test
    public void aboutShowsNameVersionAuthorAndYears() {
        BusSettingsActivity settings = open();
        Preference about = settings.findPreference("about");
        assertEquals("About Bus arrivals", about.getTitle());

        // onPreferenceClick is called with the preference object itself, so no view has to be
        // clicked to open the dialog.
        settings.onPreferenceClick(about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bus arrivals 1.0", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("@ 2012 - 2023"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work that the button click posted, before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theLicenceFillsItsPlaceholdersAndLinks() {
        BusSettingsActivity settings = open();
        settings.onPreferenceClick(settings.findPreference("license"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = dialog.findViewById(R.id.license_view);
        assertTrue(text.getText().toString().startsWith(settings.getString(R.string.based_on_data)));
        assertTrue(text.getText().toString().contains(settings.getString(R.string.license_for) + " Simple XML"));
        // No ${ may remain in the text, which shows that every placeholder in the licence source
        // was filled in.
        assertFalse(text.getText().toString().contains("${"));
        // Spans alone are not enough: without LinkMovementMethod the links would be drawn but
        // would not react to touches.
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void choosingIcelandicRecreatesTheMainScreenInIcelandic() throws Exception {
        TestServer.serve(TestServer.document(TestServer.bus("1", 64.1472, -21.9445, 6, 90000011, 90000012)));
        open();
        // The main screen starts after the English settings screen, and the served document gives
        // it one route 1 bus. Polling is stopped at once, so a later request cannot change what it
        // shows.
        ActivityController<BusActivity> controller = AppLauncher.start(null);
        controller.get().stopPolling();

        // The language is changed while the main screen is open. Idling the main looper runs
        // whatever the change posts, and the activity is fetched from the controller again before
        // it is checked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Language", "is").commit();
        shadowOf(Looper.getMainLooper()).idle();
        BusActivity main = controller.get();
        main.stopPolling();
        // Polling on this activity and the server are both stopped, so the assertions below see a
        // fixed state.
        TestServer.stop();

        assertEquals("Bíð eftir staðsetningu", ((TextView) main.findViewById(R.id.message)).getText().toString());
        assertEquals("Stillingar", open("is").getSupportActionBar().getTitle());

        // Writing Satellite to the default preferences must show up in AppSettings.getInstance()
        // with no further call.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("Satellite", true).commit();
        assertTrue(AppSettings.getInstance().useSatellite);
    }
}
