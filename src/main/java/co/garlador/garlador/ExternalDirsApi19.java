package co.garlador.garlador;

import android.content.Context;

import java.io.File;

/**
 * All external cache and files directories, one per storage volume (API 19 on).
 */
class ExternalDirsApi19 {
    static File[] getExternalCacheDirs(Context context) {
        // An entry can be null when its storage volume is unavailable.
        return context.getExternalCacheDirs();
    }

    static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
