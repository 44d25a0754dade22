/*
 * Plain JUnit tests of the schedule parsers and lookups, built from small inline XML instead of
 * the shipped assets. The helpers turn station and time pairs into stop elements and wrap trips
 * into a route variant document read through Routes. The tests cover the choice of variant by day,
 * route name listing and shortening, grouping of trips by lid, next-arrival and trip-pair lookups
 * around slack and midnight, and a round trip of the binary formats through one stream.
 */
package is.seldavel.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class ScheduleTest {

    /** One trip: lid, then station id and HH:mm pairs. */
    private static String trip(int lid, Object... stops) {
        // Stops come as station and time pairs, so their count must be even. seq counts the pairs
        // from 1, and stnum and trip are fixed at 1.
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < stops.length; i += 2) {
            xml.append("<stop seq=\"").append(i / 2 + 1).append("\" stnum=\"1\" trip=\"1\" stod=\"").append(stops[i])
                    .append("\" timi=\"").append(stops[i + 1]).append("\" lid=\"").append(lid).append("\"/>");
        }
        return xml.toString();
    }

    private static RoutesVariants variants(String var, String... trips) throws Exception {
        String xml = "<ferlar><ferill nafn=\"1\" var=\"" + var + "\"><variant var=\"" + var + "\">"
                + String.join("", trips) + "</variant></ferill></ferlar>";
        return Routes.readXML(new StringReader(xml)).getRoutesVariants();
    }

    private static short minutes(String time) {
        // Converts HH:mm to minutes since midnight, e.g. 08:05 gives 8 * 60 + 5 = 485.
        return (short) (Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3)));
    }

    @Test
    public void daysGiveTheExactEntryElseTheFirstOfTheSameWeekday() throws Exception {
        Calendar day = Calendar.getInstance();
        // Before 04:00 the test steps back a day, matching the rule that times before four belong
        // to the day before.
        if (day.get(Calendar.HOUR_OF_DAY) < 4)
            day.add(Calendar.DATE, -1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = format.format(day.getTime());
        // Fourteen days back is the same weekday and thirteen days back is the next one. Without
        // an entry for today, variant 3 must win over 4; an exact entry for today gives 7.
        day.add(Calendar.DATE, -14);
        String sameWeekday = format.format(day.getTime());
        day.add(Calendar.DATE, 1);
        String nextWeekday = format.format(day.getTime());

        String week = "<dagur dag=\"" + sameWeekday + "\" variant=\"3\"/><dagur dag=\"" + nextWeekday + "\" variant=\"4\"/>";
        assertEquals(3, read("<dagar>" + week + "</dagar>").getVariant());
        assertEquals(7, read("<dagar>" + week + "<dagur dag=\"" + today + "\" variant=\"7\"/></dagar>").getVariant());
    }

    private static Days read(String xml) throws Exception {
        return Days.readXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void routeNamesListIdsLidsAndShortNames() throws Exception {
        RouteNames names = RouteNames.readXML(new StringReader("<leidir>"
                + "<leid lid=\"3\" num=\"12\" dir=\"0\" leid=\"Kringlan\"/>"
                + "<leid lid=\"1\" num=\"2\" dir=\"0\" leid=\"Höfn » Torg » Vík\"/>"
                + "<leid lid=\"2\" num=\"2\" dir=\"1\" leid=\"Vík » Torg » Höfn\"/>"
                + "<leid lid=\"4\" num=\"A1\" dir=\"0\" leid=\"Höfn » Torg » Vík » Höfn\"/>"
                + "<leid lid=\"5\" num=\"9\" dir=\"0\" leid=\"Höfn » Torg » Höfn\"/></leidir>"));

        // Ids are sorted as strings, so 12 comes before 2 and A1 comes last, and route 2 appears
        // once although it has two lids.
        assertArrayEquals(new String[] {"12", "2", "9", "A1"}, names.getIds());
        assertArrayEquals(new int[] {1, 2}, names.getRouteLid("2"));
        assertSame(names.getRouteLid("2"), names.getRouteLid("2"));
        // A name keeps its first and last place joined by " - ", so Höfn » Torg » Vík becomes Höfn
        // - Vík. A name without » is kept as it is, the four-place name keeps its second place,
        // and an unknown lid gives null.
        assertEquals("Höfn - Vík", names.getRouteName(1).toString());
        assertEquals("Kringlan", names.getRouteName(3).toString());
        assertEquals("Höfn » Torg - Höfn", names.getRouteName(4).toString());
        assertEquals("Höfn - Höfn", names.getRouteName(5).toString());
        assertNull(names.getRouteName(0));
        assertEquals(2, names.getRouteName("2").length);
    }

    @Test
    public void aVariantIsSplitIntoOneStopsPerLid() throws Exception {
        RoutesVariants variants = variants("1,2",
                trip(1, 10, "08:00", 11, "08:03", 12, "08:06"),
                trip(2, 12, "08:10", 11, "08:13", 10, "08:16"),
                trip(1, 10, "09:00", 11, "09:03", 12, "09:06"));

        // Var 1,2 gives two variants, each holding all three trips in input order with lids 1, 2,
        // 1.
        assertEquals(2, variants.variants.length);
        for (RouteVariant variant : variants.variants) {
            assertEquals(3, variant.stops.size());
            assertEquals(Arrays.asList(1, 2, 1), Arrays.asList((int) variant.stops.get(0).lid,
                    (int) variant.stops.get(1).lid, (int) variant.stops.get(2).lid));
            assertEquals(3, variant.stops.get(1).stops.size());
        }
    }

    @Test
    public void nextArrivalKeepsTwoMinutesOfSlack() throws Exception {
        RouteVariant variant = variants("1",
                trip(1, 10, "08:00", 11, "08:05"),
                trip(2, 11, "08:10", 10, "08:15"),
                trip(1, 10, "09:00", 11, "09:05")).variants[0];

        // There are two minutes of slack: at 08:02 the 08:00 departure from station 10 still
        // counts, and at 08:03 the next one is 09:00. At 09:03 nothing is left, so -1. The lid 2
        // trip through 10 is not chosen for lid 1.
        assertEquals(minutes("08:00"), variant.getNextArrivalTime(1, minutes("08:02"), 10));
        assertEquals(minutes("09:00"), variant.getNextArrivalTime(1, minutes("08:03"), 10));
        assertEquals(-1, variant.getNextArrivalTime(1, minutes("09:03"), 10));
    }

    @Test
    public void timesBeforeFourBelongToTheDayBefore() throws Exception {
        RouteVariant variant = variants("1",
                trip(1, 10, "22:00", 11, "22:05"),
                trip(2, 11, "22:10", 10, "22:15"),
                trip(1, 10, "00:30", 11, "00:35")).variants[0];

        // 00:30 counts as later than 23:50 on the same service day. getStops returns the trip as
        // element 0 and the index of the first station within that trip as element 1.
        assertEquals(minutes("00:30"), variant.getNextArrivalTime(1, minutes("23:50"), 10));
        Object[] found = variant.getStops(new int[] {1}, minutes("23:50"), 10, 11);
        assertSame(variant.stops.get(2), found[0]);
        assertEquals(0, found[1]);
    }

    @Test
    public void stopsPairsChooseTheTripClosestInTime() throws Exception {
        RouteVariant variant = variants("1",
                trip(1, 10, "08:00", 11, "08:05", 12, "08:10"),
                trip(2, 12, "08:20", 11, "08:25", 10, "08:30"),
                trip(1, 10, "12:00", 11, "12:05", 12, "12:10")).variants[0];

        // At 11:30 the 12:00 trip is nearer in time than the 08:00 one, and station 11 is at index
        // 1 in it. Reversing the pair gives the lid 2 trip, which runs 12 and then 11.
        Object[] found = variant.getStops(new int[] {1, 2}, minutes("11:30"), 11, 12);
        assertSame(variant.stops.get(2), found[0]);
        assertEquals(1, found[1]);
        assertSame(variant.stops.get(1), variant.getStops(new int[] {1, 2}, minutes("11:30"), 12, 11)[0]);
        // Station 12 never directly follows 10 in these trips, and this pair gives null.
        assertNull(variant.getStops(new int[] {1, 2}, minutes("11:30"), 10, 12)[0]);
        assertEquals(1, variant.stops.get(0).getIndex(minutes("08:04"), 11, 12));
        // In that trip 12 comes after 11, so asking for 12 then 11 gives -1.
        assertEquals(-1, variant.stops.get(0).getIndex(minutes("08:04"), 12, 11));
    }

    @Test
    public void binaryFormatsRoundTrip() throws Exception {
        RoutesVariants variants = variants("1",
                trip(1, 10, "08:00", 11, "08:05"), trip(2, 11, "08:10", 10, "08:15"));
        Stations stations = Stations.readXML(new StringReader(
                "<stodvar><stod id=\"10\" nafn=\"Höfn\" lat=\"64.1\" lon=\"-21.9\" sv=\"1\"/></stodvar>"));
        DirectionsData directions = new DirectionsData();
        directions.put(new Directions(10, 11, Arrays.asList(new LatLng(64.1, -21.9), new LatLng(64.2, -21.8))));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        variants.writeData(out);
        stations.writeData(out);
        directions.writeData(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // All three structures share one stream, so they must be read back in the order they were
        // written.
        RoutesVariants variantsRead = new RoutesVariants();
        variantsRead.readData(in);
        Stations stationsRead = new Stations();
        stationsRead.readData(in);
        DirectionsData directionsRead = new DirectionsData();
        directionsRead.readData(in);

        Stops trip = variantsRead.variants[0].stops.get(1);
        assertEquals(2, trip.lid);
        assertEquals(11, trip.stops.get(0).id);
        assertEquals("08:15", trip.stops.get(1).getTimeDisplay());
        assertEquals("Höfn", stationsRead.getStation(10).name);
        assertEquals(64.1, stationsRead.getStation(10).lat, 0);
        assertEquals(new LatLng(64.2, -21.8), directionsRead.get(10, 11).list.get(1));
        // Directions are keyed by ordered pair: 10 to 11 was stored, 11 to 10 was not.
        assertNull(directionsRead.get(11, 10));
    }
}
