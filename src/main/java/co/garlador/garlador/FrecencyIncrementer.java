package co.garlador.garlador;

/**
 * The reusable task that increments one activity's frecency on the manager's thread, then returns
 * itself to the manager's pool.
 */
class FrecencyIncrementer implements Runnable {
    final CachedActivityManager manager;
    private volatile String packageName;
    private volatile String activityName;

    FrecencyIncrementer(CachedActivityManager manager) {
        this.manager = manager;
    }

    void setActivity(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    @Override
    public void run() {
        try {
            manager.incrementFrecency(packageName, activityName);
        } finally {
            manager.incrementers.offer(this);
        }
    }
}
