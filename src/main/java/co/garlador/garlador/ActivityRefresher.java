package co.garlador.garlador;

/**
 * The reusable task that re-queries the share targets on the manager's thread, then returns
 * itself to the manager's pool.
 */
class ActivityRefresher implements Runnable {
    final CachedActivityManager manager;
    /**
     * Volatile, because it is set on one thread and read on the manager's thread.
     */
    private volatile String packageName;

    ActivityRefresher(CachedActivityManager manager) {
        this.manager = manager;
    }

    /**
     * The package whose change asked for the refresh; null for a refresh of everything.
     */
    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void run() {
        try {
            Debugger.logIfDebug("Refreshing share activities (package %s)", packageName);
            manager.loadFrecencies();
            manager.refreshActivities();
        } finally {
            // The refresher returns to the pool even when the refresh throws, so the pool does not
            // shrink.
            manager.refreshers.offer(this);
        }
    }
}
