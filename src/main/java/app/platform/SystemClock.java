/*
 * Holds one eagerly created Clock; the private constructor makes getInstance the only way to
 * obtain it.
 */
package app.platform;

public class SystemClock implements Clock {

    private static final SystemClock INSTANCE = new SystemClock();

    public static Clock getInstance() {
        return INSTANCE;
    }

    private SystemClock() {}

}
