package co.garlador.garlador;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One published snapshot of the share targets, keyed by package/activity.
 */
class ActivityCache {
    private final Map<String, ShareTarget> activities;

    /**
     * The map is stored as given; getMap returns this same map, not a copy.
     */
    ActivityCache(Map<String, ShareTarget> activities) {
        this.activities = activities;
    }

    ShareTarget get(String key) {
        return activities.get(key);
    }

    /**
     * A fresh, mutable list of the targets, ranked by frecency (latest expiry first).
     */
    List<ShareTarget> getList() {
        List<ShareTarget> list = new ArrayList<ShareTarget>(activities.values());
        // Sorts by ShareTarget's own ordering.
        Collections.sort(list);
        return list;
    }

    Map<String, ShareTarget> getMap() {
        return activities;
    }
}
