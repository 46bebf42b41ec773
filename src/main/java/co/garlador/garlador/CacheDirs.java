/*
 * Returns the app's external cache or files directories as an array, choosing the call by API
 * level. KitKat and later return the array from ExternalDirsApi19, Froyo up to KitKat wrap the
 * single directory from ExternalDirsApi8 in a one-element array, and older devices get a path
 * built by hand under external storage.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Resolves the external cache and files directories across API levels.
 */
class CacheDirs
{
    static File[] getCacheDirs(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            return ExternalDirsApi19.getExternalCacheDirs(context);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            return new File[] { ExternalDirsApi8.getExternalCacheDir(context) };
        }
        else
        {
            // Before Froyo the path is assembled segment by segment, giving <external
            // storage>/Android/data/<package>/cache.
            return new File[] { GarladorFileProvider.buildPath(Environment.getExternalStorageDirectory(), "Android", "data", context.getPackageName(), "cache") };
        }
    }

    static File[] getFilesDirs(Context context, String type)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            return ExternalDirsApi19.getExternalFilesDirs(context, type);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            return new File[] { ExternalDirsApi8.getExternalFilesDir(context, type) };
        } else {
            // The type becomes the last segment, for example <external
            // storage>/Android/data/<package>/files/<type>.
            return new File[] {
                GarladorFileProvider.buildPath(Environment.getExternalStorageDirectory(), "Android", "data", context.getPackageName(), "files", type)
            };
        }
    }
}
