/*
 * Describes a share activity by a "package/activity" key, label, icon, ORed capability flags, an
 * optional score override, and an expiry timestamp that serves as its frecency. Sorting puts later
 * expiry first and breaks ties by key. Equality and hashCode use only the key.
 */
package co.garlador.garlador;

/*
This class describes an Android Activity which can be used to share from.
*/
class ShareTarget implements Comparable {
    private final String key;
    private final CharSequence label;
    private final int icon;
    private volatile Integer scoreOverride;
    private volatile long expiry = 0;
    private volatile int flags;

    ShareTarget(String activityName, CharSequence label, String packageName, int icon) {
        this.label = label;
        this.key = packageName + "/" + activityName;
        this.icon = icon;
        flags = 0;
    }

    /**
     * Flags are not copied, so the copy starts with flags 0.
     */
    ShareTarget(ShareTarget old) {
        this.label = old.getLabel();
        this.key = old.getKey();
        this.icon = old.getIcon();
        this.expiry = old.getExpiry();
        this.scoreOverride = old.scoreOverride;
    }

    static String joinKey(String packageName, String activityName) {
        return packageName + "/" + activityName;
    }

    public int compareScore(ShareTarget another) {
        if (another.getExpiry() < getExpiry()) {
            return -1;
        } else if (another.getExpiry() == getExpiry()) {
            return (getKey().compareTo(another.getKey()));
        }
        return 1;
    }

    String getKey() {
        return key;
    }

    void addFlags(int flags) {
        this.flags |= flags;
    }

    /**
     * An expired target gets now plus 3 days. Otherwise it gains 3 days scaled by 0.97 to the
     * power of the whole days beyond 3; an expiry 10 days ahead gains about 0.808 × 3 ≈ 2.42 days,
     * and the max keeps each gain at least 1 ms.
     */
    void decayAt(long timeMs) {
        synchronized (this) {
            if (expiry < timeMs) {
                expiry = timeMs + 3 * 24 * 60 * 60 * 1000L;
            } else {
                double expiryDaysFromNow = (expiry - timeMs) / 86400000L;
                double timeFactor = Math.pow(0.97f, Math.max(expiryDaysFromNow - 3, 0));
                expiry += Math.max(1, 3 * 24 * 60 * 60 * 1000L * timeFactor);
            }
        }
    }

    int getScore() {
        // Without an override, the capability flags act as the score.
        return scoreOverride != null ? scoreOverride : flags;
    }

    void setScore(int score) {
        this.scoreOverride = score;
    }

    synchronized void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    int getIcon() {
        return icon;
    }

    @Override
    public int compareTo(Object another) {
        return compareScore((ShareTarget) another);
    }

    CharSequence getLabel() {
        return label;
    }

    /*
     Return the package name of the Activity.
     */
    String getPackageName() {
        // Every key holds a '/', added by the constructor, so the package is the text before it
        // and the activity name is the text after it.
        return key.substring(0, key.indexOf("/"));
    }

    /*
     Two activities are considered equal if their keys are identical.
      */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ShareTarget) {
            return getKey().equals(((ShareTarget) o).getKey());
        } else {
            return false;
        }
    }

    int getFlags() {
        return flags;
    }

    void touch() {
        final long nowMs = Clock.currentTimeMillis();
        decayAt(nowMs);
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    synchronized long getExpiry() {
        return expiry;
    }

    String getActivityName() {
        return key.substring(key.indexOf("/") + 1);
    }
}
