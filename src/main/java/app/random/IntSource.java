/*
 * Defines an int generator and a shared instance that forwards each nextInt call to the platform's
 * default source. That default source is chosen once, when the class loads.
 */
package app.random;

import app.platform.PlatformImplementations;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class IntSource {
    public static final DelegatingIntSource sharedInstance = new DelegatingIntSource(null);
    /**
     * Read on every DelegatingIntSource call through getSource, so all delegating instances share
     * this one generator.
     */
    private static final IntSource source = PlatformImplementations.INSTANCE.defaultIntSource();


    public abstract int nextInt();

    public static final IntSource getSource() {
        return source;
    }

    /**
     * Forwards every call to the shared default source.
     */
    public static final class DelegatingIntSource extends IntSource implements Serializable {
        /**
         * The marker argument is unused; this constructor only reaches the private no-argument
         * one.
         */
        public DelegatingIntSource(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int nextInt() {
            return IntSource.getSource().nextInt();
        }

        private DelegatingIntSource() {
        }
    }
}
