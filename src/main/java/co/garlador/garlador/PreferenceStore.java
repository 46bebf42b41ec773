/*
 * Lazily created, process-wide singleton around the private SharedPreferences file named
 * "garlador".
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences file.
 */
final class PreferenceStore {
    private static volatile PreferenceStore instance;

    private final SharedPreferences sharedPreferences;

    private PreferenceStore(Context context) {
        sharedPreferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
    }

    static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so a passed Activity is never held by the
            // static field.
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run once; the volatile field makes the instance
     * visible without locking.
     */
    static PreferenceStore getInstance() {
        return instance;
    }

    SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
