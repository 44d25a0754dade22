/*
 * Shows the settings screen built from the general preferences XML and keeps the Language entry's
 * summary in step with its saved or newly chosen value. It also opens About and License dialogs
 * when those entries are clicked. attachBaseContext loads AppSettings and applies its language
 * before any resources are read. onCreate loads the settings again, sets up the action bar, and
 * registers this activity as the change and click listener. The License dialog fills placeholders
 * in an HTML asset with localized strings and makes its links tappable.
 */
package is.seldavel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.prefs.AppSettings;
import app.prefs.ReleaseInfo;

import app.ui.BasePreferenceActivity;

import app.util.HtmlTemplate;
import app.util.LocaleUtils;

import util.AssetReader;

public final class BusSettingsActivity extends BasePreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private static final String TAG = BusSettingsActivity.class.getSimpleName();

    /**
     * Platform line separator, used to break the About message into lines.
     */
    private static final String NEWLINE = System.getProperty ("line.separator");

    private void loadPreferences(int id) {
        addPreferencesFromResource(id);
    }

    private Preference findPreferenceByKey(String key) {
        return findPreference(key);
    }

    /**
     *  @return Year of the release date
     */
    private static String releaseYear() {
        // Formats only the year of ReleaseInfo.releaseDate; Locale.US keeps the digits ASCII
        // whatever language the app uses.
        SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.US);
        return format.format(ReleaseInfo.releaseDate);
    }

    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this );
        builder.setTitle(this.getResources().getString(R.string.app_name) + " " + LocaleUtils.getVersionName(this));

        String copyright = "";
        final String authorName = "Anna Sample";

        copyright += authorName + NEWLINE;
        // The range ends at releaseYear(), so it follows ReleaseInfo without edits here.
        copyright += "@ 2012 - " + releaseYear() + NEWLINE;

        builder.setMessage(copyright);

        builder.setPositiveButton(this.getResources().getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }});

        AlertDialog alert = builder.create();
        // The icon is set on the created dialog, just before it is shown.
        alert.setIcon(R.drawable.ic_launcher);
        alert.show();
    }

    /**
     * Reads Licenses.html from assets as ISO-8859-1, substitutes localized placeholders, and
     * renders the HTML in a dialog.
     */
    private void showLicenseDialog() {
        // TextView with clickable links in an existing layout
        LayoutInflater inflater = LayoutInflater.from( this );
        View dialogView = inflater.inflate( R.layout.license_dialog,
                findViewById( R.id.license_view_root ) );

        TextView licenseView = dialogView.findViewById( R.id.license_view );
        String licenseText = "";
        try {
            InputStream inputStream = this.getAssets().open("Licenses.html");
            licenseText = AssetReader.readString(inputStream, "ISO-8859-1");
        } catch (IOException ex) {
            // On a read failure, licenseText stays empty and the dialog is still built and shown.
            Log.e(TAG, "showLicense", ex);
        }
        // Fill the placeholders of the license HTML with localized strings
        final HtmlTemplate template = new HtmlTemplate();
        template.put("based_on_data", this.getString(R.string.based_on_data));
        template.put("license_for", this.getString(R.string.license_for));
        // Substitution happens before HTML parsing, so the inserted strings are rendered as part
        // of the markup.
        licenseText = template.apply(licenseText);
        licenseView.setText(Html.fromHtml(licenseText));
        // LinkMovementMethod makes the anchors in the parsed HTML respond to taps.
        licenseView.setMovementMethod(LinkMovementMethod.getInstance());
        licenseView.setClickable(true);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_license);
        builder.setView(dialogView);
        builder.setPositiveButton(this.getResources().getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }});
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * For a ListPreference the summary shows the display entry paired with the stored value: a
     * value at index 2 shows getEntries()[2], and an unknown value (index -1) clears the summary.
     * Other preferences show the raw value.
     */
    private void updateSummary( final Preference pref, final String value ) {
        if ( pref instanceof ListPreference ) {
            final ListPreference list_pref = (ListPreference) pref;
            int index = list_pref.findIndexOfValue( value );
            pref.setSummary( index >= 0 ? list_pref.getEntries()[index] : null );
        }
        else {
            pref.setSummary( value );
        }
    }

    /**
     * Reads the preference's stored string, with an empty string when unset. On a ListPreference,
     * an empty value clears the summary unless one entry value is itself empty.
     */
    private void refreshSummary( final Preference pref ) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( pref.getContext() );
        final String key = pref.getKey();
        final String value = prefs.getString( key, "" );
        updateSummary( pref, value );
    }

    /**
     * Runs before onCreate and does the same setup as the application, so this activity's
     * resources also use the chosen language.
     */
    @Override
    protected void attachBaseContext(Context context) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppSettings settings = AppSettings.getInstance();
        settings.load(sharedPrefs); // Locale depends on the app settings
        super.attachBaseContext(LocaleUtils.applyLocale(context, settings.language));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        AppSettings settings = AppSettings.getInstance();
        settings.load(prefs);
        Resources resources = getResources();
        // Needs a theme that supplies an action bar, since the returned bar is used directly.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(resources.getString(R.string.settings));
        // Must come before the key lookups below, which find nothing until the XML is loaded.
        loadPreferences(R.xml.pref_general);
        Preference pref = findPreferenceByKey("Language");
        pref.setOnPreferenceChangeListener(this);
        // Shows the saved language at once; later changes reach the summary through
        // onPreferenceChange.
        refreshSummary(pref);

        pref = findPreferenceByKey("about");
        // The About title resource takes the app name as its format argument.
        String title = String.format(resources.getString(R.string.about),
                resources.getString(R.string.app_name));
        pref.setTitle(title);
        pref.setOnPreferenceClickListener(this);

        pref = findPreferenceByKey("license");
        pref.setOnPreferenceClickListener(this);
    }

    /**
     * The home arrow acts like Back; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The summary uses the incoming value because this listener runs before the new value is
     * stored; returning true lets it be saved.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object val) {
        updateSummary(pref, val.toString());
        return true;
    }

    /**
     * Only the about and license keys are handled; false for other keys leaves the click to
     * default handling.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        final String key = pref.getKey();
        if (key.equals("about")) {
            showAboutDialog();
            return true;
        } else if (key.equals("license")) {
            showLicenseDialog();
            return true;
        }
        return false;
    }

}
