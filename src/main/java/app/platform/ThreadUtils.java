/*
 * Tells whether the caller runs on the main thread by comparing the current thread's looper with
 * the main looper.
 */
package app.platform;

import android.os.Looper;

public abstract class ThreadUtils {

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
