package app.task;

import java.util.ArrayDeque;
import java.util.Queue;

final class CallbackQueue {

    private final Object lock = new Object();
    private Queue<TaskCallback> queue;
    private boolean running;

    /* Public */

    public final void enqueue(final TaskCallback callback) {
        synchronized (lock) {
            if (queue == null) {
                this.queue = new ArrayDeque<>();
            }
            queue.add(callback); // While the queue is running, we can still append tasks to it
        }
    }

    public final void drain(final TaskResult result) {
        synchronized (lock) {
            if (queue == null || running) { // No registered callbacks, or another thread is already running callbacks
                return;
            }
            // Only one thread drains at a time; a concurrent caller returns without running
            // anything.
            this.running = true;
        }
        for (;;) { // Only one thread runs this, but others can still add
            final TaskCallback callback;
            synchronized (lock) {
                if ((callback = queue.poll()) == null) { // Get and remove the next callback
                    this.running = false;
                    return;
                }
            }
            // Runs outside the lock, so a callback can enqueue more; those run in this same loop.
            callback.onResult(result);
        }
    }
}
