/*
 * Reads bus status through StraetoAPI from the local test server. It checks the parsed ids, stops
 * and time, and that an HTTP error status surfaces as an IOException.
 */
package is.seldavel.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Test;

public class StraetoAPITest {

    @After
    public void stopServer() {
        TestServer.stop();
    }

    @Test
    public void readsTheStatusInRouteOrder() throws Exception {
        TestServer.serve(TestServer.document(
                TestServer.bus("12", 64.142, -21.914, 6, 90000032, 90000033),
                TestServer.bus("3", 64.16, -21.929, 2, null, null),
                TestServer.bus("5", 64.139, -21.895, 4, 90000031, 90000032),
                TestServer.bus("1", 64.1476, -21.9495, 6, 90000011, 90000012)));

        BusState state = StraetoAPI.getBusState();

        // getIds is sorted by number (1, 3, 12), while getBusses keeps document order. Index 0 is
        // the route 12 bus and index 1 is the route 3 bus, which has no stop or next attribute and
        // reads 0 for both.
        assertArrayEquals(new String[] {"1", "3", "12"}, state.getIds());
        Bus stopped = state.getBusses().get(1);
        assertEquals(0, stopped.getStop());
        assertEquals(0, stopped.getNext());
        assertEquals(90000033, state.getBusses().get(0).getNext());
        assertEquals("2026-12-17 12:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(stopped.time));
    }

    @Test
    public void anHttpErrorIsAnIOException() throws Exception {
        TestServer.serve(TestServer.document());
        // serve resets code to 200, so the error status must be set after it.
        TestServer.code = 503;
        assertThrows(IOException.class, StraetoAPI::getBusState);
    }
}
