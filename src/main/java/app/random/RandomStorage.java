/*
 * A ThreadLocal that lazily creates a separate Random on each thread's first get.
 */
package app.random;

import java.util.Random;

/** One Random per thread. */
final class RandomStorage extends ThreadLocal<Random> {

    @Override
    protected Random initialValue() {
        return new Random();
    }
}
