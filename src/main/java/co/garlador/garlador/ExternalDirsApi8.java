package co.garlador.garlador;

import android.content.Context;

import java.io.File;

/**
 * The single external cache and files directories (API 8 to 18).
 */
class ExternalDirsApi8 {
    static File getExternalCacheDir(Context context) {
        // Null when external storage is not available.
        return context.getExternalCacheDir();
    }

    static File getExternalFilesDir(Context context, String type) {
        return context.getExternalFilesDir(type);
    }
}
