/*
 * Runs each submitted task on the main thread by posting it to a handler on the main looper;
 * execute returns without waiting for the task to run.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import app.os.MainLooperHandler;

final class MainThreadExecutor implements Executor {

    private final Handler handler;

    /* Construction */

    public MainThreadExecutor() {
        this.handler = new MainLooperHandler(Looper.getMainLooper());
    }

    /* java.util.concurrent.Executor implementation */

    @Override
    public final void execute(final Runnable runnable) {
        this.handler.post(runnable);
    }
}
