/*
 * Static helpers shared across the library. They lay out storage under the app's files directory:
 * a "Garlador" root holding one subdirectory per recording, named by the MD5 of its id, plus
 * separate upload and retry directories. They also copy, size and delete files, normalize deep
 * links against a base URI, read and write UTF-8, and create Android Handlers. Each recording
 * directory holds a recordingState.json that deleteCompletedRecordings reads to decide what to
 * remove. Many file helpers log failures through Debugger and return null or false instead of
 * throwing.
 */
package co.garlador.garlador;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

final class Utils {
    /**
     * Decoding target for recording state files in deleteCompletedRecordings.
     */
    private static final Type stateMapType = new StateMapTypeToken().getType();
    /**
     * Used with find(), so any run of eight characters from the class anywhere in the value
     * matches: "xyabcdefgh!" passes.
     */
    private static final Pattern idPattern = Pattern.compile("[a-zA-Z0-9-_]{8}");
    /**
     * Matches referrers that hold only utm_source and/or utm_medium in that order, and also the
     * empty string. "utm_source=a&utm_medium=b" matches and is rejected by isValidReferrer.
     * "utm_source=a&x=1" does not match.
     */
    private static final Pattern utmPattern = Pattern.compile("^(utm_source=[^&]*)?&?(utm_medium=[^&]*)?$");
    /**
     * One shared handler, installed on the looper thread of every HandlerThread that
     * createHandlerThread starts.
     */
    private static final Thread.UncaughtExceptionHandler uncaughtHandler = new LoggingUncaughtHandler();

    /**
     * Round up to nearest multiple of 16.
     */
    static int roundUpTo16(double x) {
        // The cast truncates first, so 33.9 becomes 33; 33 % 16 = 1, giving 33 + 16 - 1 = 48,
        // while 32.0 stays 32.
        int i = (int)x;
        int h = i % 16;
        if (h != 0) {
            i += 16;
            i -= h;
        }
        return i;
    }

    /**
     * The host comes from a string resource, or the default host when that is empty or
     * unavailable. The path resource replaces the given path only for a custom host; the default
     * host keeps the caller's path.
     */
    static Uri buildBaseUri(String path, Resources resources) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        String host = null;
        try {
            host = resources.getString(R.string.garlador_base_url_host);
        } catch (NoClassDefFoundError _e) {
            // R may be unavailable; fall back to the default host
        }
        if (host == null || host.isEmpty()) {
            host = "links.example";
        }
        builder.authority(host);
        if (!"links.example".equalsIgnoreCase(host)) {
            try {
                path = resources.getString(R.string.garlador_base_url_path);
            } catch (NoClassDefFoundError _e) {
                // R may be unavailable; keep the given path
            }
        }
        builder.path(path);
        return builder.build();
    }

    static NameValuePair normalizeDeepLink(Uri baseUri, Uri deepLink) {
        if (deepLink.isOpaque()) return null;
        String scheme = deepLink.getScheme();

        List<String> pathSegments = null;
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            pathSegments = matchPathSegments(baseUri, deepLink);
        } else {
            pathSegments = getPathSegmentsIfRef(baseUri, deepLink);
        }
        if (pathSegments == null) return null;

        StringBuilder sb = new StringBuilder();

        if (!pathSegments.isEmpty()) {
            for (String segment : pathSegments) {
                sb.append("/");
                sb.append(segment);
            }
            // getPathSegments drops a trailing slash, so it is restored from the raw path.
            if (deepLink.getPath().endsWith("/")) {
                sb.append("/");
            }
        } else {
            // empty path segment list
            sb.append("/");
        }
        String query = deepLink.getQuery();
        if (query != null) {
            sb.append("?");
            sb.append(query);
        }
        String fragment = deepLink.getFragment();
        if (fragment != null) {
            sb.append("#");
            sb.append(fragment);
        }
        String queryString = sb.toString();
        // Removes the first _m parameter together with the ? or & in front of it, e.g.
        // "/p?_m=abcdefgh&x=1" becomes "/p&x=1".
        queryString = queryString.replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "");
        // If that removal left the remaining parameters after an & with no ?, the first & becomes
        // ?, giving "/p?x=1".
        queryString = queryString.replaceFirst("^([^?]*)&", "$1?");

        String refId = deepLink.getQueryParameter("_m");
        return new NameValuePair(queryString, refId);
    }

    /**
     * mkdirs runs on every call, and its result is ignored.
     */
    public static File getGarladorDir(Context context) {
        File dir = new File(context.getFilesDir(), "Garlador");
        dir.mkdirs();
        return dir;
    }

    /**
     * Opens the drawable through its android.resource URI and re-encodes it as PNG. An unreadable
     * stream logs and returns null.
     */
    private static File copyDrawableToFile(Context context, int drawableResId) {
        String drawableUri = getResourceUri(drawableResId, context);
        Uri uri = Uri.parse(drawableUri);
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Unable to open input stream for drawable");
            }
            return saveBitmapAsPng(in, context);
        } catch (IOException e) {
            Debugger.warnFormatted("Failed to get shareable copy of fallback image, got %s (traceback: %s)", e.getMessage(), Debugger.stackTraceOf(e));
        } finally {
            closeQuietly(in);
        }
        return null;
    }

    /**
     * A non-zero drawable id wins over the asset name; with neither set the result is null.
     */
    public static File getFallbackImageFile(Context context, ImmutableShareConfig shareConfig) {
        int fallbackImage = shareConfig.getFallbackImage();
        String fallbackImageAsset = shareConfig.getFallbackImageAsset();

        if (fallbackImage != 0) {
            return copyDrawableToFile(context, fallbackImage);
        } else if (fallbackImageAsset != null) {
            return copyAssetToFile(context, fallbackImageAsset);
        }

        return null;
    }

    public static File copyFileToUpload(Context context, File source) {
        if (!source.exists() || source.length() == 0) {
            Debugger.logDebug("Refusing to copy non-existent or empty file");
            return null;
        }

        // getUploadDir has already tried to create the directory, so this check catches a failed
        // mkdirs.
        File destinationDir = getUploadDir(context);

        if (!destinationDir.exists()) {
            Debugger.logDebug("Unable to create upload directory for GIFs");
            return null;
        }

        String fileExtension = getFileExtensionWithDot(source);
        InputStream sourceStream;

        try {
            sourceStream = new FileInputStream(source);
        } catch (FileNotFoundException e) {
            Debugger.logIfDebug("A FileNotFoundException occurred: %s", Debugger.stackTraceOf(e));
            return null;
        }

        // Inserts a timestamp before the extension so repeated uploads get different names.
        // getFileExtensionWithDot throws if the name has no dot, hence it runs before the stream
        // is opened. Because replace acts on every occurrence, a repeated extension string is
        // altered everywhere.
        String fileName = source.getName().replace(fileExtension, "-" + System.currentTimeMillis() + fileExtension);
        File destinationFile = new File(destinationDir, fileName);
        File file = copyStreamToFile(sourceStream, destinationFile);
        // A length mismatch means the copy is incomplete, and the method returns null.
        if (file != null && file.length() == source.length()) {
            return file;
        }

        return null;
    }

    /** Get subdir for recording by subdir id */
    public static File getGarladorSubdir(Context context, String subdirId) {
        return resolveSubdir(context, subdirId, true);
    }

    static File createRecordingFile(
            Context context,
            String subdir,
            String mediaSubdir,
            String extension,
            boolean temp
    ) {
        // Creates the recording subdirectory as a side effect.
        File recordingDir = getGarladorSubdir(context, subdir);
        if (mediaSubdir != null) {
            recordingDir = new File(recordingDir, mediaSubdir);
            if (!recordingDir.exists() && !recordingDir.mkdirs()) {
                Debugger.warnFormatted("Unable to create recording media directory.");
            }
        }
        // The extension is appended verbatim, so it must carry its dot. App "My App" with ".mp4"
        // and temp gives "My App-temp.mp4".
        String fileName = Utils.sanitizeFileName(Utils.getAppName(context));
        String temporarySuffix = temp ? "-temp" : "";
        return new File(recordingDir, fileName + temporarySuffix + extension);
    }

    /**
     * The directory name is the 32-digit hex MD5 of the id, so any id string maps to the same
     * fixed-length name on every call.
     */
    private static File resolveSubdir(Context context, String subdirId, boolean createIfNeeded) {
        File dir = getGarladorDir(context);
        dir = new File(dir, Utils.md5(subdirId));
        if (createIfNeeded)
            dir.mkdirs();
        return dir;
    }

    /**
     * The output path depends only on the app name (<root>/<name>.png), so each call overwrites
     * the previous PNG. An undecodable stream returns null before any file is opened. The quality
     * argument is ignored for PNG, which is lossless.
     */
    public static File saveBitmapAsPng(InputStream imageStream, Context context) {
        File file = getPngFile(context);
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
        FileOutputStream fos = null;
        if (bitmap == null) {
            Debugger.addString("error", "Unable to decode bitmap stream");
            return null;
        }
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
        } catch (IOException e) {
            Debugger.logErrorThrowable(e);
            return null;
        } finally {
            closeQuietly(fos);
        }
        return file;
    }

    /**
     * Takes ownership of inputStream and closes it in every case, along with the output. Returns
     * null on any IOException.
     */
    public static File copyStreamToFile(InputStream inputStream, File destinationFile) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destinationFile);
            byte[] data = new byte[8096];

            int count;
            while ((count = inputStream.read(data)) != -1) {
                fos.write(data, 0, count);
            }
            fos.flush();
            return destinationFile;
        } catch (IOException e) {
            Debugger.logErrorThrowable(e);
            return null;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(fos);
        }
    }

    /**
     * Uses UTF-8 on every API level, through the StandardCharsets constant from KitKat on and the
     * charset name before that; openWriter and toUtf8Bytes follow the same pattern.
     */
    public static InputStreamReader openReader(File file) throws FileNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        } else {
            try {
                return new InputStreamReader(new FileInputStream(file), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid JVM", e);
            }
        }
    }

    public static String randomString(int length) {
        // The alphabet has 64 symbols, so each character carries 6 random bits; a length of 0
        // gives "".
        Random random = new SecureRandom();
        String legal = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        int range = legal.length();
        char output[] = new char[length];
        for (int i = 0; i < output.length; i += 1) {
            output[i] = legal.charAt(random.nextInt(range));
        }
        return new String(output);
    }

    public static String getResourceUri(int res, Context context) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getPackageName() + File.separator + res;
    }

    /**
     * A null iterable gives "", and the separator goes only between elements: ["a","b"] with ", "
     * gives "a, b".
     */
    public static String join(Iterable<String> cont, String separator) {
        String sep = "";
        if (cont == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String elem : cont) {
            sb.append(sep);
            sb.append(elem);
            sep = separator;
        }
        return sb.toString();
    }

    public static String md5(String string) {
        try {
            byte[] bytesOfMessage = toUtf8Bytes(string);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytesOfMessage);
            BigInteger bi = new BigInteger(1, digest);
            // %032X zero-pads the unsigned digest to 32 uppercase hex digits, so a digest with
            // leading zero bytes keeps its full width.
            return String.format("%032X", bi);
        } catch (NoSuchAlgorithmException e) {
            // should never happen
        }
        // Reached only if the platform has no MD5 implementation.
        return "0xdeafbeef THIS CANT HAPPEN BUT JAVA SUCKS!";
    }

    public static String formatDate(Date date) {
        if (date == null) return null;
        return new DateFormats().format(date);
    }

    public static Date now() {
        long time = Clock.currentTimeMillis();
        return new Date(time);
    }

    static List<File> sortFiles(List<File> list, boolean reverse) {
        Collections.sort(list, new FileAgeComparator(reverse));
        return list;
    }

    /**
     * Posts the runnable to the listener's handler, or runs it on the current thread if there
     * is no handler.
     */
    static void runOnMainHandler(ListenerState listenerState, Runnable runnable) {
        Handler handler = listenerState.handler.get();
        if (handler == null) {
            runnable.run();
            return;
        }
        handler.post(runnable);
    }

    /**
     * A null argument is ignored, and an IOException on close is logged and swallowed.
     */
    static void closeQuietly(Closeable o) {
        if (o == null) return;
        try {
            o.close();
        } catch (IOException e) {
            Debugger.logIfDebug("An exception occurred while closing: %s", Debugger.stackTraceOf(e));
            // ignore
        }
    }

    /**
     * Same path as getGarladorSubdir, but the directory is not created.
     */
    public static File getGarladorSubdirNoCreate(Context context, String subdirId) {
        return resolveSubdir(context, subdirId, false);
    }

    public static OutputStreamWriter openWriter(File file) throws FileNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        } else {
            try {
                return new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid JVM", e);
            }
        }
    }

    public static String nowAsString() {
        return Utils.formatDate(Utils.now());
    }

    /**
     * The link needs at least as many segments as the base, and a host equal to the base host or
     * the default host. Returns the segments after the matched prefix, or null.
     */
    private static List<String> matchPathSegments(Uri baseUri, Uri deepLink) {
        List<String> basePathSegments = baseUri.getPathSegments();
        List<String> deepLinkPathSegments = deepLink.getPathSegments();

        if (deepLinkPathSegments.size() < basePathSegments.size()) return null;

        String linkHost = deepLink.getHost();
        if (linkHost == null) return null;
        if (!linkHost.equalsIgnoreCase(baseUri.getHost())
                && !linkHost.equalsIgnoreCase("links.example")) return null;

        // Counts how many leading base segments the link repeats exactly.
        int i = 0;
        for (; i < basePathSegments.size(); ++i) {
            if (!basePathSegments.get(i).equals(deepLinkPathSegments.get(i))) break;
        }
        if (linkHost.equalsIgnoreCase("links.example") && !baseUri.getHost().equalsIgnoreCase("links.example")) {
            // Links on the default host only skip their first path segment, where they have one
            i = Math.min(1, deepLinkPathSegments.size());
        } else {
            // On the base host every base segment must match: base /app with link /other/items
            // fails here.
            if (i != basePathSegments.size()) return null;
        }
        return deepLinkPathSegments.subList(i, deepLinkPathSegments.size());
    }

    /**
     * Deletes each recording directory whose state decodes to null or has a dateFinished key.
     * Directories without a state file, or whose state fails to parse, are kept.
     */
    public static void deleteCompletedRecordings(Context context) {
        File garladorDir = Utils.getGarladorDir(context);
        File[] recordingDirs = garladorDir.listFiles(new DirectoryFilter());
        if (recordingDirs == null || recordingDirs.length == 0) return;

        Reader reader;
        JsonReader jsonReader;
        Gson decoder = new Gson();

        for (File dir : recordingDirs) {
            File stateFile = getRecordingStateFile(dir);
            try {
                reader = openReader(stateFile);
                jsonReader = new JsonReader(reader);
            } catch (FileNotFoundException e) {
                Debugger.logIfDebug("Skipping deletion of %s due to missing state file", dir.getPath());
                continue;
            }
            try {
                HashMap<String, Object> recordingState =
                        decoder.fromJson(jsonReader, stateMapType);
                if (recordingState == null || recordingState.containsKey("dateFinished")) {
                    Utils.deleteDirectory(dir);
                }
            } catch (JsonParseException e) {
                Debugger.logIfDebug("Failed to delete completed recording in %s: %s",
                        dir.getPath(), Debugger.stackTraceOf(e));
                continue;
            } finally {
                // Closing the JsonReader also closes the underlying file reader.
                Utils.closeQuietly(jsonReader);
            }
        }
    }

    /**
     * Returns the number of entries deleted, itself included; a directory with two files gives 3.
     * A directory that cannot be listed returns -1 without being deleted, and a parent counts that
     * as 0.
     */
    private static int deleteRecursively(File file) {
        int deleted = 0;
        if (file.isDirectory()) {
            File[] contents = file.listFiles();
            if (contents != null) {
                for (File child : contents) {
                    int d = deleteRecursively(child);
                    if (d < 0) d = 0;
                    deleted += d;
                }
            } else {
                return -1;
            }
        }
        if (file.delete()) deleted += 1;
        return deleted;
    }

    public static File getRetryDir(Context context) {
        File dir = new File(context.getFilesDir(), "Garlador-Retry");
        dir.mkdirs();
        return dir;
    }

    public static File getRecordingStateFileForSubdir(Context context, String subdirId) {
        return getRecordingStateFile(getGarladorSubdir(context, subdirId));
    }

    /**
     * "Café: L'été!" becomes "Cafe - Lete": accents dropped, ": " widened, the apostrophe removed,
     * "!" turned into "-", then trimmed.
     */
    public static String sanitizeFileName(String name) {
        // Strips accents by decomposing and dropping non-ASCII, then replaces other disallowed
        // runs with "-" and trims dashes and whitespace at both ends. An empty result falls back
        // to "Garlador".
        String sanitized = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .replaceAll(": ", " - ")
                .replaceAll("'", "")
                .replaceAll("[^a-zA-Z0-9-_., &]+", "-")
                .replaceAll("(^[\\s-]+|[\\s-]+$)", "");
        if (sanitized.length() > 0) {
            return sanitized;
        }
        return "Garlador";
    }

    private static List<String> getPathSegmentsIfRef(Uri baseUri, Uri deepLink) {
        String refId = deepLink.getQueryParameter("_m");
        if (refId == null) return null;
        if (!idPattern.matcher(refId).find()) return null;
        return deepLink.getPathSegments();
    }

    public static byte[] toUtf8Bytes(String string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return string.getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                return string.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Invalid JVM", e);
            }
        }
    }

    /**
     * Sums file lengths recursively. A path that cannot be listed, including a plain file, counts
     * as 0.
     */
    static long sizeOf(File path) {
        File[] files = path.listFiles();
        long sizeBytes = 0;

        if (files == null) {
            return 0;
        }

        for (File file : files) {
            if (file.isFile()) {
                sizeBytes += file.length();
            } else {
                sizeBytes += sizeOf(file);
            }
        }

        return sizeBytes;
    }

    /**
     * "a/b.png" gives "png"; "x", "x." and "a.b/c" give null.
     */
    static String getFileExtension(String filePath) {
        int extensionIdx = filePath.lastIndexOf(".");
        if (extensionIdx == -1 || extensionIdx == filePath.length() - 1) {
            return null;
        } else {
            // If the last '.' is _before_ the last '/', this may just be a directory name without
            // an extension.
            if (extensionIdx < filePath.lastIndexOf("/")) {
                return null;
            }
            return filePath.substring(extensionIdx + 1);
        }
    }

    public static void deleteDirectory(File dir) {
        int deleted = deleteRecursively(dir);
        // Records the count from deleteRecursively, which is -1 when the root cannot be listed.
        Debugger.addInt("deleteCount", deleted);
    }

    public static Handler createHandlerThread(String suffix) {
        // The thread is named "Garlador" plus the suffix.
        HandlerThread thread = new HandlerThread("Garlador" + suffix);
        // getLooper blocks until the started thread has prepared its looper, so the handler below
        // is bound to the new thread.
        thread.start();
        // Install our uncaught exception handler on the looper thread.
        thread.getLooper().getThread().setUncaughtExceptionHandler(uncaughtHandler);
        // Create a new Handler that will be running in the thread we just created.
        return new Handler(thread.getLooper());
    }

    public static File getUploadDir(Context context) {
        File dir = new File(context.getFilesDir(), "Garlador-Upload");
        dir.mkdirs();
        return dir;
    }

    /**
     * Gives <root>/<sanitized app name>.<extension>, or no suffix for a null extension, so
     * repeated calls share one path.
     */
    private static File getGarladorFileWithExt(Context context, String extension) {
        String fileName = Utils.sanitizeFileName(Utils.getAppName(context));
        String suffix = extension != null ? "." + extension : "";

        return new File(getGarladorDir(context), fileName + suffix);
    }

    public static File getRecordingStateFile(File recordingDir) {
        return new File(recordingDir, "recordingState.json");
    }

    private static File copyAssetToFile(Context context, String fallbackImageAsset) {
        AssetManager assets = context.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assets.open(fallbackImageAsset);
            // The copy keeps the asset's extension: "images/share.jpg" becomes <root>/<app
            // name>.jpg.
            File file = getGarladorFileWithExt(context, getFileExtension(fallbackImageAsset));
            return copyStreamToFile(inputStream, file);
        } catch (IOException e) {
            Debugger.warnFormatted("Failed to get shareable copy of fallback image, got %s (traceback: %s)", e.getMessage(), Debugger.stackTraceOf(e));
        } finally {
            closeQuietly(inputStream);
        }
        return null;
    }

    public static String getAppName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            if (stringId == 0) {
                // With no label resource this uses the non-localized label; a null label throws
                // and falls back to "Garlador".
                return applicationInfo.nonLocalizedLabel.toString();
            }
            // A non-zero labelRes resolves to the localized label; any RuntimeException on the way
            // yields "Garlador".
            return context.getString(stringId);
        } catch (RuntimeException e) {
            return "Garlador";
        }
    }

    /**
     * Takes everything from the last dot: "clip.v2.gif" gives ".gif". A name without a dot makes
     * substring(-1) throw.
     */
    static String getFileExtensionWithDot(File file) {
        return file.getName().substring(file.getName().lastIndexOf("."));
    }

    /**
     * False for null, for empty referrers and for referrers made only of utm_source/utm_medium;
     * true otherwise.
     */
    static boolean isValidReferrer(String referrer) {
        return !(referrer == null
                || referrer.isEmpty()
                || utmPattern.matcher(referrer).matches());
    }

    static Handler createHandler(String listenerName) {
        Handler handler;
        try {
            handler = new Handler();
        } catch (RuntimeException e) {
            // new Handler() throws on threads without a Looper
            Debugger.warnFormatted("Your %s callbacks won't be called on the same thread that they were set on. Use a HandlerThread if you need your callbacks to be called on the same thread.", listenerName);
            handler = null;
        }
        // The result is null when the calling thread has no Looper.
        return handler;
    }

    private static File getPngFile(Context context) {
        return getGarladorFileWithExt(context, "png");
    }

    /**
     * Returns true when the file is gone afterwards, including when it never existed, and false
     * when deletion fails.
     */
    static boolean deleteFileIfExists(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Files.deleteIfExists throws, and so returns false here, for example on a
                // non-empty directory.
                Files.deleteIfExists(Paths.get(file.getPath()));
                return true;
            } catch (IOException e) {
                Debugger.logIfDebug("Unable to delete file: %s\n%s\n%s", file.getAbsolutePath(), e.getMessage(), Debugger.stackTraceOf(e));
                return false;
            }
        }

        // Use File#delete below API 26
        if (file.exists() && !file.delete()) {
            Debugger.logIfDebug("Unable to delete file: %s", file.getAbsolutePath());
            return false;
        }
        return true;
    }
}
