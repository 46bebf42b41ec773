package co.garlador.garlador;

/**
 * The start-up housekeeping run once, 2 s after SharingManager is built: submits pending shares,
 * retries media writes and cleans up old files.
 */
class ShareTimeoutTask implements Runnable {
    final SharingManager manager;

    ShareTimeoutTask(SharingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // An exception in one step skips the steps after it.
        manager.submitPendingShares();
        manager.retryMediaWrites();
        manager.cleanupOldFiles();
    }
}
