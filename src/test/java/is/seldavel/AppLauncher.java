package is.seldavel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import is.seldavel.data.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start, not a test: Robolectric hosts the app as a device would. It starts the
 * splash, follows its hand-over to the main screen and prints what that shows. With -Dlat and
 * -Dlon the device's GPS reports that place.
 *
 *   mvn test -Dtest=AppLauncher -Dstraeto.url=http://127.0.0.1:PORT [-Dlat=.. -Dlon=..]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        String lat = System.getProperty("lat"), lon = System.getProperty("lon");
        ActivityController<BusActivity> controller = start(lat == null ? null : new double[] {
                Double.parseDouble(lat), Double.parseDouble(lon)});
        BusActivity main = controller.get();
        // the first poll runs at once; let its refresh reach the screen
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Spinner buses = main.findViewById(R.id.selectBus);
        StringBuilder routes = new StringBuilder();
        for (int i = 0; i < buses.getCount(); i++)
            routes.append(i == 0 ? "" : ", ").append(buses.getItemAtPosition(i));
        Spinner directions = main.findViewById(R.id.selectDirection);
        TextView direction = main.findViewById(R.id.direction);
        System.out.println("Routes:    " + routes + " (chosen: " + buses.getSelectedItem() + ")");
        System.out.println("Direction: " + (directions.getCount() > 1 ? directions.getSelectedItem() : direction.getText()));
        System.out.println("Time:      " + text(main, R.id.time));
        System.out.println("Distance:  " + text(main, R.id.distance));
        System.out.println("Clock:     " + text(main, R.id.clock));
        System.out.println("Message:   " + (main.findViewById(R.id.message).isShown() ? text(main, R.id.message) : ""));
        controller.pause().stop().destroy();
    }

    /**
     * Starts the splash, waits for its hand-over and builds the main screen from that intent, with
     * the device at the given latitude and longitude, if any.
     */
    static ActivityController<BusActivity> start(double[] place) throws InterruptedException {
        BusSplashActivity splash = Robolectric.buildActivity(BusSplashActivity.class).setup().get();
        Intent intent = TestServer.awaitNextActivity(splash);
        ActivityController<BusActivity> controller = Robolectric.buildActivity(BusActivity.class, intent);
        if (place != null)
            placeDevice(controller.get(), place[0], place[1]);
        return controller.setup();
    }

    /** What the device's GPS does: a fix that the activity's LocationManager knows. */
    static void placeDevice(BusActivity activity, double lat, double lon) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
    }

    static String text(BusActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
