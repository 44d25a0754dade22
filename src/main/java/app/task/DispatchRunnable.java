package app.task;

final class DispatchRunnable implements Runnable {

    final TaskDispatcher owner;
    final TaskResult result;

    DispatchRunnable(final TaskDispatcher owner, final TaskResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        // The callback is checked and invoked under the owner's lock, so it cannot change between
        // check and call.
        synchronized (TaskDispatcher.getLock(owner)) {
            if (TaskDispatcher.getCallback(owner) != null) { // Skip if no callback is set
                TaskDispatcher.getCallback(owner).onResult(result); // Forward the result to the registered callback
            }
        }
    }
}
