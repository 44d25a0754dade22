/*
 * A singleton that hands out platform defaults; each defaultIntSource call creates a fresh
 * ThreadLocalRandomSource instead of reusing one.
 */
package app.platform;

import app.concurrent.ThreadLocalRandomSource;
import app.random.IntSource;

/** Gives the platform's IntSource. */
public final class PlatformImplementations {

    public static final PlatformImplementations INSTANCE = new PlatformImplementations();

    public IntSource defaultIntSource() {
        return new ThreadLocalRandomSource();
    }

    private PlatformImplementations() {}
}
