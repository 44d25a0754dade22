/*
 * Holds a per-dispatcher lock object and its callback, both fixed at construction; code outside
 * the class reaches them only through the static accessors.
 */
package app.task;

final class TaskDispatcher {

    private final Object lock = new Object();
    private final TaskCallback callback;

    TaskDispatcher(final TaskCallback callback) {
        this.callback = callback;
    }

    static Object getLock(final TaskDispatcher owner) {
        return owner.lock;
    }

    static TaskCallback getCallback(final TaskDispatcher owner) {
        return owner.callback;
    }
}
