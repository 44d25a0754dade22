/*
 * Converts milliseconds to whole seconds, passing the -1 marker through unchanged.
 */
package app.platform;

public abstract class TimeUtils {

    public static int toSeconds(int millis) {
        // Integer division truncates: 1999 gives 1. Without the check, -1 would become 0 and lose
        // its special meaning.
        return millis == -1 ? -1 : millis / 1000;
    }
}
