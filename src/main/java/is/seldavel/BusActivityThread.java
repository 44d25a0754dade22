package is.seldavel;

final class BusActivityThread extends Thread {

    /**
     * The thread keeps the activity reachable until runBackgroundTask returns.
     */
    private final BusActivity activity;

    public BusActivityThread(BusActivity activity) {
        this.activity = activity;
    }

    // Hands the work back to the activity, running on this thread
    @Override
    public void run() {
        activity.runBackgroundTask(this);
    }
}
