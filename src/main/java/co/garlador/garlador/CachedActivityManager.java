/*
 * Caches the activities that accept ACTION_SEND for GIF, MP4 and text, keyed "package/activity",
 * and merges persisted frecency expiries onto them. Refreshes and frecency increments run on one
 * handler thread. Each request takes a runner from a fixed pool (one refresher, two incrementers)
 * held in bounded queues, and a request that gets none is dropped. The cache field is replaced
 * with a new ActivityCache when contents change. Frecencies live in a synchronized map that
 * increments write and that refresh and save read.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds a cache of the activities that can be shared to, refreshed when packages are added,
 * removed or replaced, together with the frecency expiries used to rank them.
 */
class CachedActivityManager {
    /**
     * Type that Gson uses to read the saved frecency JSON in loadFrecencies.
     */
    private static final Type frecencyMapType = new FrecencyMapTypeToken().getType();

    private final SharedPreferences prefs;
    private final Map<String, Long> frecencies;
    private final Context context;
    /**
     * Volatile so that a cache published on the handler thread is seen by readers on other
     * threads.
     */
    private volatile ActivityCache cache;
    private final Gson json;
    private final PackageManager packageManager;

    private final Handler handler = Utils.createHandlerThread("CachedActivityManager");

    /**
     * Pool of two incrementers; scheduleIncrement waits up to 2 seconds for one to become free.
     */
    final ArrayBlockingQueue<FrecencyIncrementer> incrementers = new ArrayBlockingQueue<>(2);

    /**
     * Holds a single refresher; a refresh request that finds the queue empty is ignored.
     */
    final ArrayBlockingQueue<ActivityRefresher> refreshers = new ArrayBlockingQueue<>(1);

    private CachedActivityManager(Context context) {
        cache = new ActivityCache(new HashMap<String, ShareTarget>());
        this.context = context;
        packageManager = context.getPackageManager();
        json = ServiceLocator.getInstance(context).getJsonDecoder();

        frecencies = Collections.synchronizedMap(new HashMap<String, Long>());
        prefs = ServiceLocator.getInstance().getPreferences();
        // Create a package receiver to listen for package changes
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry package: URIs, and without this scheme the filter would not
        // match them.
        filter.addDataScheme("package");
        final PackageReceiver receiver = new PackageReceiver(this);
        context.registerReceiver(receiver, filter);

        // The queues start full; add would throw if more were added than the capacities of 2 and
        // 1.
        incrementers.add(new FrecencyIncrementer(this));
        incrementers.add(new FrecencyIncrementer(this));
        refreshers.add(new ActivityRefresher(this));
    }

    /**
     * Copies each saved expiry onto the matching ShareTarget in place; keys with no cached
     * activity are skipped but stay in frecencies.
     */
    static ActivityCache mergeFrecencies(Map<String, ShareTarget> activitiesMap, Map<String, Long> frecencies) {
        for (final Map.Entry<String, Long> entry : frecencies.entrySet()) {
            final ShareTarget activity = activitiesMap.get(entry.getKey());
            if (activity == null) {
                continue;
            }
            activity.setExpiry(entry.getValue());
        }
        return new ActivityCache(activitiesMap);
    }

    static CachedActivityManager create(Context context) {
        final CachedActivityManager manager = new CachedActivityManager(context);
        // The first refresh is only posted to the handler, so the cache is empty until it runs.
        manager.refreshAll();
        return manager;
    }

    /**
     * An activity returned by several MIME queries shares one ShareTarget, and its flags are ORed;
     * matching GIF and text gives 4|16 = 20.
     */
    private void addActivity(Map<String, ShareTarget> map, ResolveInfo resolveInfo, int flags) {
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        if (activityInfo == null) {
            return;
        }
        final String key = ShareTarget.joinKey(
                resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name
        );

        ShareTarget activity = map.get(key);
        if (activity == null) {
            activity = new ShareTarget(
                resolveInfo.activityInfo.name,
                resolveInfo.loadLabel(packageManager),
                resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.icon
            );
            map.put(key, activity);
        }
        activity.addFlags(flags);
    }

    // Flags: 4 = shares GIFs, 8 = shares MP4s, 16 = shares text
    private static boolean isMp4Only(ShareTarget activity) {
        // Only an exact value of 8 counts as MP4-only; an activity that also shares text has 24
        // and is kept.
        return activity.getFlags() == 8;
    }

    final void removeActivitiesForPackage(String packageName) {
        Map<String, ShareTarget> localCache = cache.getMap();
        final Iterator<Map.Entry<String, ShareTarget>> it = localCache.entrySet().iterator();
        int numActivitiesRemoved = 0;
        // The trailing slash stops "com.a" from matching keys of "com.ab".
        final String prefix = packageName + "/";
        while (it.hasNext()) {
            final Map.Entry<String, ShareTarget> entry = it.next();
            if (entry.getKey().startsWith(prefix)) {
                it.remove();
                numActivitiesRemoved++;
            }
        }
        // A new cache is published only when something was removed.
        if (numActivitiesRemoved < 1) {
            Debugger.logIfDebug("No activities found in cache to remove for package %s", packageName);
        } else {
            this.cache = new ActivityCache(localCache);
        }
    }

    private List<ResolveInfo> queryShareActivities(String mimeType) {
        final Intent intent = createShareIntent(mimeType);
        return packageManager.queryIntentActivities(
                intent,
                0
        );
    }

    private static Intent createShareIntent(String mimeType) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        intent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");
        intent.setType(mimeType);
        return intent;
    }

    /**
     * Builds a fresh map from the three queries and publishes it with frecencies merged in. Saved
     * expiries apply only if loadFrecencies has already filled the map. MP4 is queried only when
     * MediaType.MP4 reports it is available.
     */
    final void refreshActivities() {
        List<ResolveInfo> gifActivities = queryShareActivities(MediaType.GIF.mimeType);

        List<ResolveInfo> textActivities = queryShareActivities("text/*");

        List<ResolveInfo> mp4Activities;
        if (MediaType.MP4.isAvailable(context)) {
            mp4Activities = queryShareActivities(MediaType.MP4.mimeType);
        } else {
            mp4Activities = Collections.emptyList();
        }

        final Map<String, ShareTarget> map = buildActivityMap(gifActivities, mp4Activities, textActivities);
        Debugger.addInt("activities", map.size());
        this.cache = mergeFrecencies(map, frecencies);
    }

    /**
     * Removes MP4-only targets unless acceptsMp4 is true. For the rest, a score of 0 removes the
     * target, a nonzero score overrides it, and a missing key leaves the flag-based score; scores
     * {"a/b": 0} removes a/b.
     */
    List<ShareTarget> filterActivities(boolean acceptsMp4, Map<String, Integer> scores) {
        final List<ShareTarget> activityList = cache.getList();
        final Iterator<ShareTarget> it = activityList.iterator();
        while (it.hasNext()) {
            final ShareTarget activity = it.next();
            if (acceptsMp4 || !isMp4Only(activity)) {
                final Integer score = scores.get(activity.getKey());
                if (score == null) {
                    continue;
                }
                if (score == 0) {
                    it.remove();
                } else {
                    activity.setScore(score);
                }
            } else {
                it.remove();
            }
        }
        return activityList;
    }

    Map<String, ShareTarget> buildActivityMap(
            List<ResolveInfo> gifActivities,
            List<ResolveInfo> mp4Activities,
            List<ResolveInfo> textActivities
    ) {
        final Map<String, ShareTarget> map = new HashMap<>();
        for (ResolveInfo resolveInfo : gifActivities) {
            addActivity(map, resolveInfo, 4);
        }
        for (ResolveInfo resolveInfo : mp4Activities) {
            addActivity(map, resolveInfo, 8);
        }
        for (ResolveInfo resolveInfo : textActivities) {
            addActivity(map, resolveInfo, 16);
        }
        return map;
    }

    void loadFrecencies() {
        // Loads only while the map is empty, so saved data never overwrites counts that are
        // already in memory.
        if (!frecencies.isEmpty()) {
            return;
        }
        final String serializedFrecencies = prefs.getString("PREF_GARLADOR_FRECENCY_SCORES", "");
        // An empty preference string means nothing has been saved yet.
        if (serializedFrecencies.isEmpty()) {
            return;
        }
        final Map<String, Long> newFrecencies = json.fromJson(serializedFrecencies, frecencyMapType);
        Debugger.addInt("frecencies", newFrecencies.size());
        this.frecencies.putAll(newFrecencies);
    }

    void requestRefresh(String packageName) {
        final ActivityRefresher refresher = refreshers.poll();
        if (refresher == null) {
            Debugger.warnFormatted("Package refresh already in progress, ignoring request");
            return;
        }
        refresher.setPackageName(packageName);
        // refreshAll passes a null package name through here.
        handler.post(refresher);
    }

    void scheduleIncrement(String packageName, String activityName) {
        final FrecencyIncrementer incrementer;
        try {
            // Blocks the calling thread for up to 2 seconds while both incrementers are in use.
            incrementer = incrementers.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Debugger.logIfDebug("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.",
                    ShareTarget.joinKey(packageName, activityName));
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return;
        }
        if (incrementer == null) {
            Debugger.logIfDebug("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.",
                    ShareTarget.joinKey(packageName, activityName));
            return;
        }
        incrementer.setActivity(packageName, activityName);
        handler.post(incrementer);
    }

    void saveFrecencies() {
        final String serializedFrecencies = json.toJson(frecencies);
        // The whole map is rewritten on every save; apply writes the preferences asynchronously.
        prefs.edit().putString("PREF_GARLADOR_FRECENCY_SCORES", serializedFrecencies).apply();
    }

    /**
     * Acts only on activities already in the cache. touch extends the expiry through
     * ShareTarget.decayAt, and the new expiry is recorded and every frecency is persisted.
     */
    void incrementFrecency(String packageName, String activityName) {
        final String key = ShareTarget.joinKey(packageName, activityName);
        final ShareTarget activity = cache.get(key);
        if (activity == null) {
            Debugger.logIfDebug("No cached package found to increment frecency for key: %s", key);
            return;
        }
        activity.touch();
        frecencies.put(key, activity.getExpiry());
        saveFrecencies();
    }

    void refreshAll() {
        requestRefresh(null);
    }
}
