package co.garlador.garlador;

/**
 * After a failed submit or upload, runs one pass over the unsubmitted shares and the kept media a
 * while later, on the share thread.
 */
class RetryScheduler implements Runnable {
    private static final long RETRY_DELAY_MS = 10000L;

    private final SharingManager manager;
    /**
     * Guarded by this. True while a retry is posted and has not run yet.
     */
    private boolean scheduled;

    RetryScheduler(SharingManager manager) {
        this.manager = manager;
    }

    synchronized void scheduleRetry() {
        // Failures while a retry is pending post nothing more, so a burst of failures gives one
        // pass.
        if (!scheduled) {
            scheduled = true;
            manager.shareHandler.postDelayed(this, RETRY_DELAY_MS);
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            // Cleared before the pass, so a failure during it schedules the next retry.
            scheduled = false;
        }
        manager.submitPendingShares();
        manager.retryMediaWrites();
    }
}
