/*
 * Checks that isMainThread is true on the Robolectric test thread and false on a new thread, and
 * how toSeconds converts milliseconds.
 */
package app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void mainThreadAndSeconds() throws Exception {
        assertTrue(ThreadUtils.isMainThread());
        AtomicBoolean other = new AtomicBoolean(true);
        Thread thread = new Thread(() -> other.set(ThreadUtils.isMainThread()));
        thread.start();
        thread.join();
        assertFalse(other.get());

        // -1 passes through unchanged, 1999 truncates to 1, and -999 truncates toward zero to 0.
        assertEquals(-1, TimeUtils.toSeconds(-1));
        assertEquals(1, TimeUtils.toSeconds(1999));
        assertEquals(0, TimeUtils.toSeconds(-999));
    }
}
