/*
 * A Handler bound to whichever Looper its caller passes in.
 */
package app.os;

import android.os.Handler;
import android.os.Looper;

public class MainLooperHandler extends Handler {

    public MainLooperHandler(Looper looper) {
        super(looper);
    }
}
