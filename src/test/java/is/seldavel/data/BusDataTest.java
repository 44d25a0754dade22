/*
 * Tests BusData against the shipped schedule assets and a local status server. Each test loads the
 * static data and resets the shared AppSettings singleton to route 1 and lid 1. It then serves
 * chosen bus positions and places the user beside station 13. BusData is a singleton too, so init
 * and setLocation run again in every test before its choices of station, bus, time, notification
 * and displays are read.
 */
package is.seldavel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import app.prefs.AppSettings;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BusData's rules on the shipped schedule: route 1 westwards (lid 1) is 295, 11, 12, 13, 14, 15. */
@RunWith(RobolectricTestRunner.class)
public class BusDataTest {

    /**
     * Each bus is given as route, position, code, then the stop it left and the next stop. FAR_BUS
     * is between 90000011 and 90000012, NEAR_BUS between 90000012 and 90000013, PASSED_BUS is
     * already past 90000013, and OTHER_ROUTE is on route 3.
     */
    static final String FAR_BUS = TestServer.bus("1", 64.1472, -21.9445, 6, 90000011, 90000012);
    static final String NEAR_BUS = TestServer.bus("1", 64.1482, -21.9560, 6, 90000012, 90000013);
    static final String PASSED_BUS = TestServer.bus("1", 64.1515, -21.9810, 6, 90000014, 90000015);
    static final String OTHER_ROUTE = TestServer.bus("3", 64.1487, -21.9650, 6, 90000022, 90000295);

    private final BusData data = BusData.getInstance();
    private final AppSettings settings = AppSettings.getInstance();

    @Before
    public void load() {
        BusStaticData.init(RuntimeEnvironment.getApplication().getAssets());
        // AppSettings is a singleton, so these fields are reset before every test; otherwise a
        // station set by one test would carry into the next.
        settings.routeId = "1";
        settings.locationId = 1;
        settings.stationId = 0;
    }

    @After
    public void stopServer() {
        TestServer.stop();
    }

    private void start(String... busses) throws Exception {
        TestServer.serve(TestServer.document(busses));
        // The document is already being served when init runs, and the location is set only after
        // init.
        data.init(settings);
        data.setLocation(at(64.1492, -21.9655)); // beside station 13
    }

    private static Location at(double lat, double lon) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private static BusState state(String... busses) throws Exception {
        return BusState.readXML(TestServer.document(busses));
    }

    /**
     * Minutes since midnight, the unit passed to and compared with getNextArrivalTime. For
     * example, 14:35 gives 14 * 60 + 35 = 875.
     */
    private static short now() {
        Calendar calendar = Calendar.getInstance();
        return (short) (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
    }

    @Test
    public void theNearestBusComingToTheStationIsChosen() throws Exception {
        start(FAR_BUS, OTHER_ROUTE, NEAR_BUS);

        assertEquals(90000013, data.getStation().id);
        assertEquals(90000013, data.getBus().getNext());
        // The route 3 bus is left out, so only FAR_BUS remains besides the chosen bus.
        assertEquals(1, data.getOtherBusses().size());
        assertEquals(90000012, data.getOtherBusses().get(0).getNext());
        assertFalse(data.missedBus());
        assertTrue(data.getTime() > 0);
    }

    @Test
    public void aPassedBusGivesTheNextScheduledArrival() throws Exception {
        start(PASSED_BUS);

        assertTrue(data.missedBus());
        assertEquals("", data.getDistanceDisplay());
        short next = BusStaticData.getNextArrivalTime(1, now(), 90000013);
        // getTime is in seconds. A scheduled arrival at minute 900 with now at 875 gives (900 -
        // 875) * 60 = 1500; no arrival, or one earlier than now, gives -1.
        assertEquals(next == -1 || next < now() ? -1 : (next - now()) * 60, data.getTime());
    }

    @Test
    public void aUserStationOffTheRouteFallsBackToTheClosest() throws Exception {
        settings.stationId = 90000025; // on route 3 only
        start(NEAR_BUS);

        assertEquals(90000013, data.getStation().id);
    }

    @Test
    public void theNotificationFiresOnceWhenTheTimeCrossesTwoMinutes() throws Exception {
        start(FAR_BUS);
        data.setBusState(state(FAR_BUS));
        assertTrue(data.getTime() > 120);
        assertFalse(data.shouldNotify());

        data.setBusState(state(NEAR_BUS));
        assertTrue(data.getTime() <= 120);
        // The threshold is 120 seconds. The first read after the time drops to it returns true; a
        // second read, and the same state served again, both return false.
        assertTrue(data.shouldNotify());
        assertFalse(data.shouldNotify());
        data.setBusState(state(NEAR_BUS));
        assertFalse(data.shouldNotify());

        data.setBusState(state(FAR_BUS));
        data.setBusState(state()); // the bus is lost: the time is unknown
        assertEquals(-1, data.getTime());
        assertFalse(data.shouldNotify());
    }

    @Test
    public void withoutScheduleTheNearestBusGivesTimeDistanceAndClock() throws Exception {
        String near = TestServer.bus("5", 64.1600, -21.9655, 6, null, null);
        start(FAR_BUS, TestServer.bus("5", 64.1700, -21.9655, 6, null, null), near);
        data.setId("5");
        assertEquals(null, data.getStops());

        int distance = Math.round(state(near).getBusses().get(0).getLocation().distanceTo(data.getLocation()));
        // Without a schedule the time comes from distance alone. For example, 1200 m gives 1200 *
        // 36 / 230 = 187 seconds, shown as 03:07 and as 1.2 km. The clock time is now plus 187 /
        // 60 = 3 minutes, wrapped at 1440.
        int time = distance * 36 / 230;
        assertEquals(64.16, data.getBus().lat, 0);
        assertEquals(new DecimalFormat("0.0").format(distance / 1000.0) + " km", data.getDistanceDisplay());
        assertEquals(String.format("%02d:%02d", time / 60, time % 60), data.getTimeDisplay());
        int clock = (now() + time / 60) % 1440;
        assertEquals(String.format("%02d:%02d", clock / 60, clock % 60), data.getClockTimeDisplay());

        settings.routeId = "5"; // saved, and without route names
        data.init(settings);
        // init must keep a saved route that has no route names, and give it direction 0.
        assertEquals("5", data.getId());
        assertEquals(0, data.getDirection());
    }
}
