/*
 * Checks which candidate fixes MapUtils.isBetterLocation accepts over one current gps fix (time
 * 1,000,000, accuracy 50) with a 120000 age limit, one assertion per case.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working android.location.Location in a plain JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterLocationBranches() {
        Location current = fix("gps", 1_000_000, 50);
        int maxAge = 120000;

        assertTrue(MapUtils.isBetterLocation(current, null, maxAge));
        // 200,000 newer exceeds the 120000 limit, so it is expected to win despite accuracy 900.
        assertTrue(MapUtils.isBetterLocation(fix("network", 1_200_000, 900), current, maxAge));
        // 200,000 older is expected to lose even at accuracy 5.
        assertFalse(MapUtils.isBetterLocation(fix("gps", 800_000, 5), current, maxAge));
        assertTrue(MapUtils.isBetterLocation(fix("network", 990_000, 20), current, maxAge));
        assertFalse(MapUtils.isBetterLocation(fix("gps", 990_000, 50), current, maxAge));
        assertTrue(MapUtils.isBetterLocation(fix("network", 1_010_000, 50), current, maxAge));
        // Same timing and accuracy as the next case; only the provider matching the current gps
        // fix turns the expectation to true.
        assertTrue(MapUtils.isBetterLocation(fix("gps", 1_010_000, 150), current, maxAge));
        assertFalse(MapUtils.isBetterLocation(fix("network", 1_010_000, 150), current, maxAge));
        assertFalse(MapUtils.isBetterLocation(fix("gps", 1_010_000, 400), current, maxAge));
    }
}
