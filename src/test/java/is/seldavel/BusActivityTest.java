/*
 * Robolectric tests for the main bus screen, each started through AppLauncher.start so the splash
 * runs first and hands its intent to BusActivity. TestServer serves a canned live-bus document, or
 * is stopped so that no server answers. Preferences written before start decide which route and
 * direction are restored. Every started activity is recorded so the @After step can stop its
 * polling before the server shuts down. Spinner changes are followed by idling the main looper, so
 * their listeners have run by the time the assertions read BusData.
 */
package is.seldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import is.seldavel.data.BusData;
import is.seldavel.data.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BusActivityTest {

    /** Beside station Ánanaust, the fourth stop of route 1 westwards (lid 1). */
    static final double[] NEAR_STOP = {64.1492, -21.9655};
    /**
     * The bus constants use coordinates around NEAR_STOP. NEAR_BUS, at -21.9560, sits nearer that
     * stop's longitude of -21.9655 than FAR_BUS at -21.9445, and the polling test expects the
     * vibration after switching to NEAR_BUS.
     */
    static final String FAR_BUS = TestServer.bus("1", 64.1472, -21.9445, 6, 90000011, 90000012);
    static final String NEAR_BUS = TestServer.bus("1", 64.1482, -21.9560, 6, 90000012, 90000013);
    /**
     * Four buses on three routes. Together with FAR_BUS, the route spinner lists 1, 3, 12: the two
     * buses on 12 merge into one entry and 3 comes ahead of 12. So position 1 is route 3 and
     * position 2 is route 12.
     */
    static final String OTHER_ROUTES = TestServer.bus("12", 64.142, -21.9145, 6, 90000032, 90000033)
            + TestServer.bus("12", 64.1442, -21.9620, 6, 90000034, 90000012)
            + TestServer.bus("3", 64.15, -21.932, 6, 90000022, 90000295);

    /** A settled install: the first save would otherwise write Language and recreate. */
    @Before
    public void chooseLanguage() {
        prefs().edit().putString("Language", "en").commit();
    }

    /**
     * Kept so stop() can end the polling of every activity a test starts, including the second one
     * that some tests launch.
     */
    private final List<BusActivity> started = new ArrayList<>();

    private ActivityController<BusActivity> start(double[] place) throws InterruptedException {
        ActivityController<BusActivity> controller = AppLauncher.start(place);
        started.add(controller.get());
        return controller;
    }

    @After
    public void stop() {
        for (BusActivity activity : started)
            activity.stopPolling();
        TestServer.stop();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Spinner selection listeners are posted to the main looper; idling runs them before the
        // caller checks BusData.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runningRoutesFillTheSpinnerAndTheSavedOneIsChosen() throws Exception {
        TestServer.serve(TestServer.document(OTHER_ROUTES, FAR_BUS));
        // The saved id picks route 3 even though route 1 comes first in the spinner.
        prefs().edit().putString("id", "3").apply();
        Spinner buses = start(null).get().findViewById(R.id.selectBus);

        assertEquals(3, buses.getCount());
        assertEquals("1", buses.getItemAtPosition(0));
        assertEquals("12", buses.getItemAtPosition(2));
        assertEquals("3", buses.getSelectedItem());
    }

    @Test
    public void noRunningRoutesSayNoBus() throws Exception {
        TestServer.serve(TestServer.document());
        BusActivity main = start(NEAR_STOP).get();

        assertEquals(main.getString(R.string.error_no_bus), AppLauncher.text(main, R.id.message));
    }

    @Test
    public void choosingRouteDirectionAndStation() throws Exception {
        TestServer.serve(TestServer.document(OTHER_ROUTES, FAR_BUS));
        BusActivity main = start(NEAR_STOP).get();
        BusData data = BusData.getInstance();

        // Position 2 is route 12. Its direction spinner then offers two directions and defaults to
        // the first, direction 5; picking the second gives 6.
        select(main.findViewById(R.id.selectBus), 2);
        assertEquals("12", data.getId());
        Spinner directions = main.findViewById(R.id.selectDirection);
        assertEquals(2, directions.getCount());
        assertEquals("Kringlan - Ægisíða", directions.getSelectedItem().toString());
        assertEquals(5, data.getDirection());

        select(directions, 1);
        assertEquals(6, data.getDirection());

        // The station spinner has one entry per stop of the current direction, and choosing one
        // sets BusData's station and yields a time other than -1.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuStation));
        Spinner stations = main.findViewById(R.id.selectStation);
        assertEquals(data.getStops().stops.size(), stations.getCount());
        select(stations, 5);
        assertEquals(stations.getItemAtPosition(5), data.getStation());
        assertNotEquals(-1, data.getTime());
    }

    @Test
    public void aLocationGivesTimeDistanceAndClock() throws Exception {
        TestServer.serve(TestServer.document(FAR_BUS));
        ActivityController<BusActivity> controller = start(null);
        BusActivity main = controller.get();
        // Started without a fix, the screen asks for the location permission and shows no_location
        // until a fix arrives.
        assertEquals(main.getString(R.string.no_location), AppLauncher.text(main, R.id.message));

        // Denied: the resume after the prompt does not ask again.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // After a denial, a pause and resume must not raise a new request: the last recorded
        // request is still the same object.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertSame(asked, shadowOf(main).getLastRequestedPermission());

        Location fix = new Location("gps");
        fix.setLatitude(NEAR_STOP[0]);
        fix.setLongitude(NEAR_STOP[1]);
        // The fix is fed straight to the listener. Idling lets the resulting refresh hide the
        // message and fill in the time, distance and clock from BusData.
        main.onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idle();

        BusData data = BusData.getInstance();
        assertEquals(View.GONE, main.findViewById(R.id.message).getVisibility());
        assertEquals(data.getTimeDisplay(), AppLauncher.text(main, R.id.time));
        assertEquals(data.getDistanceDisplay(), AppLauncher.text(main, R.id.distance));
        assertEquals(data.getClockTimeDisplay(), AppLauncher.text(main, R.id.clock));
        assertTrue(AppLauncher.text(main, R.id.time).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void pollingShowsErrorsClearsThemAndVibratesOnce() throws Exception {
        TestServer.serve(TestServer.document(FAR_BUS));
        prefs().edit().putBoolean("Vibrate", true).apply();
        // The counter is read before start, and the splash makes one request of its own, so before
        // + 1 is the main screen's first poll, which runs at once.
        int before = TestServer.requests.get() + 1; // the splash's
        ActivityController<BusActivity> controller = start(NEAR_STOP);
        BusActivity main = controller.get();
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        TestServer.awaitRequests(before + 1, 5000); // at once
        assertFalse(main.findViewById(R.id.message).isShown());

        TestServer.code = 503;
        // With the server answering 503, the next poll shows error_connection; the waits are in
        // milliseconds.
        TestServer.awaitRequests(before + 2, 17000);
        assertEquals(main.getString(R.string.error_connection), AppLauncher.text(main, R.id.message));

        TestServer.serve(TestServer.document(NEAR_BUS));
        // Once NEAR_BUS is served, the following poll clears the error and starts one 800 ms
        // vibration, since Vibrate was set to true before start.
        TestServer.awaitRequests(before + 3, 17000);
        assertFalse(main.findViewById(R.id.message).isShown());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(800, shadowOf(vibrator).getMilliseconds());

        controller.pause();
        // After pause, no further request arrives within 200 ms, so polling stops along with the
        // activity.
        int paused = TestServer.requests.get();
        Thread.sleep(200);
        assertEquals(paused, TestServer.requests.get());
    }

    @Test
    public void pauseSavesRouteAndDirectionForTheNextStart() throws Exception {
        TestServer.serve(TestServer.document(OTHER_ROUTES, FAR_BUS));
        ActivityController<BusActivity> controller = start(NEAR_STOP);
        // Position 1 is route 3, and its second direction is lid 4. Pausing and destroying the
        // activity must save both so the next start restores them.
        select(controller.get().findViewById(R.id.selectBus), 1);
        select(controller.get().findViewById(R.id.selectDirection), 1);
        controller.pause().stop().destroy();
        assertEquals("3", prefs().getString("id", ""));
        assertEquals(4, prefs().getInt("lid", 0));

        BusActivity next = start(NEAR_STOP).get();
        assertEquals("3", ((Spinner) next.findViewById(R.id.selectBus)).getSelectedItem());
        assertEquals(4, BusData.getInstance().getDirection());
    }

    @Test
    public void hiddenDebugItemsStillAct() throws Exception {
        TestServer.serve(TestServer.document(FAR_BUS));
        BusActivity main = start(NEAR_STOP).get();
        BusData data = BusData.getInstance();
        // The debug route item toggles disableDirections and changes the station count by two.
        // From false it becomes true and the count drops by 2; from true the count rises by 2.
        boolean disabled = data.isDisableDirections();
        int stations = data.getStations().size();

        // Hidden debug items still return true, and still act, when selected directly.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.menuDebugRoute)));
        assertEquals(!disabled, data.isDisableDirections());
        assertEquals(stations + (disabled ? 2 : -2), data.getStations().size());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuDebugVibrate));
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.menuDebugBusses)));
    }

    private static Menu menu(BusActivity activity) {
        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // Invalidating the menu and idling the looper rebuild the toolbar's menu, so item
        // visibility reflects the current data.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar.getMenu();
    }

    @Test
    public void theMenuOffersStationOnlyOnceStopsAreKnown() throws Exception {
        // With no server the activity learns no stops, which keeps the station item hidden.
        TestServer.stop();
        Menu menu = menu(start(NEAR_STOP).get());
        for (int id : new int[] {R.id.menuHelp, R.id.menuSettings, R.id.menuResetMap, R.id.menuTimetable})
            assertTrue(menu.findItem(id).isVisible());
        for (int id : new int[] {R.id.menuStation, R.id.menuDebug, R.id.menuDebugRoute, R.id.menuDebugVibrate, R.id.menuDebugBusses})
            assertFalse(menu.findItem(id).isVisible());

        // Once a document is served, the second activity knows the stops and offers the station
        // item; settings opens BusSettingsActivity.
        TestServer.serve(TestServer.document(FAR_BUS));
        BusActivity main = start(NEAR_STOP).get();
        assertTrue(menu(main).findItem(R.id.menuStation).isVisible());
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.menuTimetable)));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        assertEquals(BusSettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsItsDistanceText() throws Exception {
        TestServer.stop();
        BusActivity main = start(NEAR_STOP).get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuHelp));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2.5 km", ((TextView) dialog.findViewById(R.id.help_distance_text)).getText().toString());
    }

    @Test
    public void mapKeysAreConsumedWithoutAMap() throws Exception {
        TestServer.stop();
        BusActivity main = start(NEAR_STOP).get();
        // Without Play services no map exists, yet the four map keys must still be reported as
        // handled.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN})
            assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }

    /** Play services present: initialize succeeds, but the map is not ready yet. */
    @Implements(MapsInitializer.class)
    public static class PlayServicesPresent {
        @Implementation
        public static int initialize(Context context, MapsInitializer.Renderer renderer,
                OnMapsSdkInitializedCallback callback) {
            // 0 is ConnectionResult.SUCCESS. The callback is never called, which keeps the map
            // from becoming ready.
            return 0;
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to the maps classes; the volume zoom
     * keys must then be consumed before the map is ready.
     */
    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.maps")
    public void zoomKeysBeforeTheMapIsReady() throws Exception {
        TestServer.stop();
        BusActivity main = start(NEAR_STOP).get();
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN})
            assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }
}
