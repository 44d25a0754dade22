package util;

import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public final class MapUtils {

    private static final int SIGNIFICANTLY_LESS_ACCURATE = 200; // metres

    private MapUtils() {}

    /**
     * The best last known fix of the enabled providers; null when there is none or it is not
     * permitted.
     */
    public static Location getLastLocation(LocationManager locationManager) {
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && isBetterLocation(location, best, 120000))
                    best = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /**
     * A much newer fix wins and a much older one loses; otherwise a more accurate one wins, and
     * a newer one that is not less accurate, or only a little less accurate from the same provider.
     */
    public static boolean isBetterLocation(Location candidate, Location current, int maxAgeMs) {
        if (current == null)
            return true;

        long timeDelta = candidate.getTime() - current.getTime();
        if (timeDelta > maxAgeMs)
            return true;
        if (timeDelta < -maxAgeMs)
            return false;
        boolean newer = timeDelta > 0;

        int accuracyDelta = (int) (candidate.getAccuracy() - current.getAccuracy());
        if (accuracyDelta < 0)
            return true;
        if (newer && accuracyDelta == 0)
            return true;
        return newer && accuracyDelta <= SIGNIFICANTLY_LESS_ACCURATE
                && String.valueOf(candidate.getProvider()).equals(String.valueOf(current.getProvider()));
    }

    public static void zoomToLocation(GoogleMap map, Location location, boolean animate, int zoom) {
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        move(map, CameraUpdateFactory.newLatLngZoom(position, zoom), animate);
    }

    /**
     * Fits the camera to all the points, with a margin; one point is shown at the given zoom.
     */
    public static void zoomToLocations(GoogleMap map, Resources resources, List<Location> locations,
                                       boolean animate, int zoom) {
        if (locations.size() == 1) {
            zoomToLocation(map, locations.get(0), animate, zoom);
            return;
        }
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (Location location : locations) {
            bounds.include(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        int padding = Math.round(48 * resources.getDisplayMetrics().density);
        move(map, CameraUpdateFactory.newLatLngBounds(bounds.build(), padding), animate);
    }

    private static void move(GoogleMap map, CameraUpdate update, boolean animate) {
        if (animate)
            map.animateCamera(update);
        else
            map.moveCamera(update);
    }
}
