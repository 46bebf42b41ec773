package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's activity lifecycle seen as a session: the first started activity starts it, the last
 * stopped one ends it, and resume and pause are passed on.
 */
interface SessionListener extends Application.ActivityLifecycleCallbacks {
    /**
     * A field in an interface is static, so this one counter is shared by every listener
     * registered; each extra listener counts each activity once more.
     */
    AtomicInteger startedActivities = new AtomicInteger();

    void onSessionStart();

    void onResume();

    void onPause();

    void onSessionEnd();

    @Override
    default void onActivityStarted(Activity activity) {
        // Only the start that finds 0 opens a session, so moving from one activity to the next (B
        // starts before A stops) keeps the session going.
        if (startedActivities.getAndIncrement() == 0) {
            onSessionStart();
        }
    }

    @Override
    default void onActivityResumed(Activity activity) {
        onResume();
    }

    @Override
    default void onActivityPaused(Activity activity) {
        onPause();
    }

    /**
     * An activity started before this listener was registered was not counted, so the count may
     * drop below zero; that stop ends the session too.
     */
    @Override
    default void onActivityStopped(Activity activity) {
        if (startedActivities.decrementAndGet() <= 0) {
            // Reset to 0 so that the next start finds 0 again and opens a new session.
            startedActivities.set(0);
            onSessionEnd();
        }
    }

    @Override
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    default void onActivityDestroyed(Activity activity) {
    }
}
