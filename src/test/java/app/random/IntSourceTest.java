/*
 * Checks that the default IntSource is a ThreadLocalRandomSource, that the shared and default
 * sources give varied ints, and that StoredRandom keeps one Random per thread.
 */
package app.random;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.concurrent.ThreadLocalRandomSource;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class IntSourceTest {

    @Test
    public void sourcesDrawIntsAndStoredRandomIsPerThread() throws Exception {
        assertTrue(IntSource.getSource() instanceof ThreadLocalRandomSource);
        Set<Integer> drawn = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            drawn.add(IntSource.sharedInstance.nextInt());
            drawn.add(IntSource.getSource().nextInt());
        }
        // Sixteen draws that were all equal would point to a stuck source.
        assertTrue(drawn.size() > 1);

        StoredRandom stored = new StoredRandom();
        Random mine = stored.getRandom();
        // Repeated calls on one thread return the same Random, while another thread gets its own.
        assertSame(mine, stored.getRandom());
        AtomicReference<Random> other = new AtomicReference<>();
        Thread thread = new Thread(() -> other.set(stored.getRandom()));
        thread.start();
        thread.join();
        assertNotSame(mine, other.get());
    }
}
