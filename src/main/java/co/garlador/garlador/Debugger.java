package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ThreadLocalRandom;

class Debugger {
    /**
     * Sent as sdkVersion in every device-field map built by baseDebugFields.
     */
    public static final String GARLADOR_SDK_VERSION = "5.0.3";

    /**
     * Used for sampling below API 24, where startAction does not use ThreadLocalRandom.
     */
    private static final Random random = new Random();

    /**
     * When set, every start*Action except startHfAction uses rate 1, and recordDebugLine and
     * logIfDebug actually log and trace.
     */
    private static volatile boolean debugEnabled = false;

    /**
     * Set by init and left null if init stops before them; buildDebugFields omits package when it
     * is null but always puts installer.
     */
    private static String packageName, installerPackage;

    static final Debugger instance = new Debugger();

    /**
     * Guards uploader and pendingDebugData together, so a crash report cannot fall between
     * handleUncaught's null check and attachUploader's flush.
     */
    private final Object lock = new Object();
    private volatile DebugUploader uploader;
    /**
     * Holds only the latest unsent crash report, because each report made before an uploader
     * exists replaces the previous one.
     */
    private Map<String, Object> pendingDebugData;

    /**
     * Per-thread stack of open actions; every put* method writes into its top and does nothing
     * when it is empty, and startAction caps its depth at 8.
     */
    private final ThreadLocal<Stack<DebugAction>> actionStack;
    /**
     * Guarded by this; finishCurrentAction adds to it and drainFinishedActions empties it.
     */
    private final RingBuffer<DebugAction> finishedActions;
    /**
     * Each trace buffer is guarded by its own monitor rather than by lock or this.
     */
    private final RingBuffer<String> logTraceBuffer;
    private final RingBuffer<String> callTraceBuffer;

    /**
     * Rates read by startAction: 0 records nothing, 1 records every action, and n records about
     * one action in n. They are loaded from preferences by init and changed through the
     * persist*Rate methods.
     */
    private volatile int instrumentationRate;
    private volatile int hfInstrumentationRate;
    private volatile int lfInstrumentationRate;

    /**
     * Fetched from native code at most once; cpuFlagsLoaded records that the fetch happened, so a
     * null result is not fetched again.
     */
    private String cpuFlags;
    private boolean cpuFlagsLoaded;

    Debugger() {
        instrumentationRate = 0;
        hfInstrumentationRate = 0;
        lfInstrumentationRate = 0;

        cpuFlags = null;
        cpuFlagsLoaded = false;

        finishedActions = new RingBuffer<DebugAction>(50);
        logTraceBuffer = new RingBuffer<String>(50);
        callTraceBuffer = new RingBuffer<String>(50);
        // initialValue gives each thread its own empty stack on its first get.
        actionStack = new ThreadLocal<Stack<DebugAction>>() {
            @Override
            protected Stack<DebugAction> initialValue() {
                return new Stack<DebugAction>();
            }
        };
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        // Keeps the native side's debug setting in step with the Java flag.
        JNI.getImplementation().setDebug(enabled);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * A RuntimeException is reported through logThrowable instead of thrown, so fields after the
     * failing step keep their old values.
     */
    public static void init(Context context) {
        try {
            instance.loadInstrumentationRates(context);
            packageName = context.getPackageName();
            installerPackage = context.getPackageManager().getInstallerPackageName(packageName);
        } catch (RuntimeException e) {
            logThrowable(e);
        }
    }

    /**
     * Uses the same keys the persist*Rate methods write, with 0 (record nothing) when a key is
     * absent.
     */
    private void loadInstrumentationRates(Context context) {
        SharedPreferences preferences = PreferenceStore.getInstance(context).getSharedPreferences();
        instrumentationRate = preferences.getInt("Debugger.instrumentationRate", 0);
        hfInstrumentationRate = preferences.getInt("Debugger.hfInstrumentationRate", 0);
        lfInstrumentationRate = preferences.getInt("Debugger.lfInstrumentationRate", 0);
    }

    static void setUploader(DebugUploader uploader) {
        instance.attachUploader(uploader);
    }

    /**
     * A held crash report is sent through the new uploader and then cleared, both inside lock, so
     * it is sent exactly once.
     */
    void attachUploader(DebugUploader uploader) {
        synchronized (lock) {
            this.uploader = uploader;
            if (pendingDebugData != null) {
                uploader.upload(pendingDebugData);
                pendingDebugData = null;
            }
        }
    }

    public static void logDebug(String data) {
        instance.recordDebugLine(data);
    }

    public static void logIfDebug(String format, Object... args) {
        instance.logIfDebugInstance(format, args);
    }

    /**
     * debugEnabled is checked before formatting, so disabled debug logging costs no String.format
     * call.
     */
    void logIfDebugInstance(String format, Object... args) {
        if (debugEnabled) {
            String message = formatMessage(format, args);
            recordDebugLine(message);
        }
    }

    void recordDebugLine(String line) {
        if (!debugEnabled) {
            return;
        }

        // %.4096s truncates the line to 4096 characters; the thread name is prefixed so
        // interleaved lines can be told apart.
        String message = String.format("Thread %s: %.4096s", currentThreadName(), line);
        logDebugLine("Garlador", message);

        synchronized(logTraceBuffer) {
            logTraceBuffer.add(formatLogLine(message));
        }
    }

    static void addMetric(String key, double value) {
        instance.putMetric(key, value);
    }

    /**
     * Writes into the calling thread's innermost open action; with no open action the value is
     * dropped, the same rule the other put* methods follow.
     */
    void putMetric(String key, double value) {
        Stack<DebugAction> stack = actionStack.get();

        if (stack.isEmpty()) {
            return;
        }

        DebugAction action = stack.peek();
        action.properties.put(key, value);
    }

    static void addObject(String key, Object object) {
        instance.putObject(key, object);
    }

    void putObject(String key, Object object) {
        Stack<DebugAction> stack = actionStack.get();

        if (stack.isEmpty()) {
            return;
        }

        DebugAction action = stack.peek();
        if (object == null) {
            action.properties.put(key, null);
        } else {
            // Stores the object's toString, so the action keeps text and not a reference; null
            // stays null.
            action.properties.put(key, object.toString());
        }
    }

    static void addString(String key, String value) {
        instance.putString(key, value);
    }

    void putString(String key, String value) {
        Stack<DebugAction> stack = actionStack.get();

        if (stack.isEmpty()) {
            return;
        }

        DebugAction action = stack.peek();
        action.properties.put(key, value);
    }

    static void addFlag(String key, boolean value) {
        instance.putFlag(key, value);
    }

    void putFlag(String key, boolean value) {
        Stack<DebugAction> stack = actionStack.get();

        if (stack.isEmpty()) {
            return;
        }

        DebugAction action = stack.peek();
        action.properties.put(key, value);
    }

    public static void warnFormatted(String format, Object... args) {
        instance.warnFormattedInstance(format, args);
    }

    public static void logWarning(String format, Object ... args) {
        instance.logWarningFormatted(format, args);
    }

    void logWarningFormatted(String format, Object... args) {
        // Goes only to logcat and, unlike warnFormattedInstance, is not added to the log trace.
        Log.w("Garlador", formatMessage(format, args));
    }

    /**
     * Warnings are traced whatever debugEnabled is. If Log.w throws a RuntimeException, the text
     * goes to standard output instead.
     */
    void warnFormattedInstance(String format, Object... args) {
        String message = formatMessage(format, args);

        try {
            Log.w("Garlador", message);
        } catch (RuntimeException e) {
            System.out.println(message);
        }

        synchronized(logTraceBuffer) {
            logTraceBuffer.add(formatLogLine(message));
        }
    }

    static void reportUncaught(Throwable throwable, Thread thread) {
        instance.handleUncaught(throwable, thread);
    }

    /**
     * The cause is passed on but the message is rebuilt, so the class name of e appears in the
     * text, e.g. "prefix: java.io.IOException: msg".
     */
    static void logException(String prefix, Exception e) {
        // Wrap the exception with the given prefix in its message, keeping the
        // original stack trace
        Exception cleanExceptionForLogging = new Exception(
            formatMessage(
                "%s: %s: %s",
                prefix,
                e.getClass().getName(),
                e.getMessage()),
            e.getCause()
        );

        cleanExceptionForLogging.setStackTrace(e.getStackTrace());
        logThrowable(cleanExceptionForLogging);
    }

    static void logThrowable(Throwable e) {
        reportUncaught(e, Thread.currentThread());
    }

    static void logErrorThrowable(Throwable e) {
        instance.addErrorFields(e);
    }

    /**
     * Logs the trace as a warning, writes error fields into the caller's open action, and builds a
     * report {text, data}. data holds the full debug fields plus the stack trace and thread name.
     * Only a WrappedException is rethrown after reporting; any other throwable ends here.
     */
    void handleUncaught(Throwable throwable, Thread thread) {
        warnFormatted("Caught RuntimeException in thread %s: %s",
                thread.getName(),
                stackTraceOf(throwable));

        addErrorFields(throwable);

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("text", "Uncaught RuntimeException");

        Map<String, Object> data = buildDebugFields();
        data.put("stacktrace", stackTraceOf(throwable));
        data.put("thread", thread.getName());
        result.put("data", data);

        // Under the lock that attachUploader takes, so a report is either sent or left for it.
        synchronized (lock) {
            if (uploader == null) {
                logDebug("Not configured for connectivity yet, storing debug data for later");
                pendingDebugData = result;
            } else {
                uploader.upload(result);
            }
        }

        // The report is already sent or held by this point, so rethrowing loses nothing.
        if(throwable instanceof WrappedException) {
            throw (WrappedException)throwable;
        }
    }

    /**
     * Builds a printStackTrace-style text: the throwable and its frames, then a "Caused by:" block
     * for each cause down the getCause chain. For example, an IOException caused by an
     * EOFException gives the IOException line, its "\t at " frames, then "Caused by:
     * java.io.EOFException" and its frames.
     */
    static String stackTraceOf(Throwable error) {
        StringBuilder sb = new StringBuilder(error.toString() + "\n");
        for (StackTraceElement element : error.getStackTrace()) {
            sb.append("\t at ").append(element.toString()).append("\n");
        }

        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
            sb.append("Caused by: ").append(cause.toString()).append("\n");
            for (StackTraceElement element : cause.getStackTrace()) {
                sb.append("\t at ").append(element.toString()).append("\n");
            }
        }

        return sb.toString();
    }

    static void setInstrumentationRate(int rate) {
        instance.persistInstrumentationRate(rate);
    }

    static void setLfRate(int rate) {
        instance.persistLfRate(rate);
    }

    static void setHfRate(int rate) {
        instance.persistHfRate(rate);
    }

    /**
     * Preferences are written only when the rate changes; the in-memory rate is updated even when
     * the write throws.
     */
    void persistInstrumentationRate(int rate) {
        try {
            if (instrumentationRate != rate) {
                PreferenceStore.getInstance()
                        .getSharedPreferences()
                        .edit()
                        .putInt("Debugger.instrumentationRate", rate)
                        .apply();
            }
        } catch (RuntimeException e) {
            logThrowable(e);
        }
        instrumentationRate = rate;
    }

    /**
     * Same rule as persistInstrumentationRate, for the high-frequency rate.
     */
    private void persistHfRate(int rate) {
        try {
            if (hfInstrumentationRate != rate) {
                PreferenceStore.getInstance()
                        .getSharedPreferences()
                        .edit()
                        .putInt("Debugger.hfInstrumentationRate", rate)
                        .apply();
            }
        } catch (RuntimeException e) {
            logThrowable(e);
        }

        hfInstrumentationRate = rate;
    }

    /**
     * Same rule as persistInstrumentationRate, for the low-frequency rate.
     */
    private void persistLfRate(int rate) {
        try {
            if (lfInstrumentationRate != rate) {
                PreferenceStore.getInstance()
                        .getSharedPreferences()
                        .edit()
                        .putInt("Debugger.lfInstrumentationRate", rate)
                        .apply();
            }
        } catch (RuntimeException e) {
            logThrowable(e);
        }

        lfInstrumentationRate = rate;
    }

    static void startHighPriorityAction(String domain) {
        // Debug mode forces rate 1, so every high-priority action is recorded.
        instance.startAction(domain, debugEnabled ? 1 : instance.hfInstrumentationRate, "high");
    }

    static void startHfAction(String domain) {
        // Unlike the other start methods, this ignores debug mode and always samples at the
        // high-frequency rate.
        instance.startAction(domain, instance.hfInstrumentationRate, "high");
    }

    static void startMediumPriorityAction(String domain) {
        instance.startAction(domain, debugEnabled ? 1 : instance.instrumentationRate, "medium");
    }

    static void startLowPriorityAction(String domain) {
        instance.startAction(domain, debugEnabled ? 1 : instance.lfInstrumentationRate, "low");
    }

    static void startSampledAction(String domain, int rate) {
        instance.startAction(domain, debugEnabled ? 1 : rate, "medium");
    }

    /**
     * Rate 0 returns at once and rate 1 always records. Any other rate records when a random draw
     * in [0, rate) is 0. For example, rate 4 draws 0 to 3, so about one action in four is pushed;
     * a negative rate makes nextInt throw IllegalArgumentException.
     */
    void startAction(String domain, int rate, String sampled) {
        if (rate == 0) {
            return;
        } else if (rate != 1) {
            int choice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    ThreadLocalRandom.current().nextInt(rate) : random.nextInt(rate);
            if (choice != 0) {
                return;
            }
        }

        DebugAction action = new DebugAction(domain, sampled);
        Stack<DebugAction> stack = actionStack.get();
        // With 8 actions already open, the overflow is reported as an uncaught error and the stack
        // is emptied. The new action, marked with instrumentation-error, then becomes the only
        // open one.
        if(stack.size() >= 8) {
            action.properties.put("instrumentation-error", "overflow");
            handleUncaught(new StackOverflowError("Instrumenting action caused overflow: " + domain), Thread.currentThread());
            // Clear the overflowing stack
            stack.removeAllElements();
        }

        stack.push(action);
        // Records the rate actually used, which is 1 whenever a debug override applied.
        action.properties.put("instrumentationRate", rate);

        if (debugEnabled) {
            action.properties.put("debug", true);
        }
    }

    static void finishAction() {
        instance.finishCurrentAction();
    }

    /**
     * Returns null with no open action; otherwise it pops and finishes the top action, logs it in
     * debug mode, stamps a date and queues it for drainFinishedActions.
     */
    DebugAction finishCurrentAction() {
        Stack<DebugAction> stack = actionStack.get();
        if (stack.isEmpty()) {
            return null;
        }

        DebugAction action = stack.pop();
        action.finish();
        if (debugEnabled) {
            logAction(action);
        }

        // The date is added after finish() and after logAction, so it is not in the debug log
        // line.
        action.properties.put("date", Utils.formatDate(new Date(Clock.currentTimeMillis())));

        // Same monitor as drainFinishedActions, so a drain never sees a half-added action.
        synchronized (this) {
            finishedActions.add(action);
        }

        return action;
    }

    /**
     * Logs a line such as "Thread main: <action>" to logcat without a timestamp, then prepends the
     * epoch millis before adding it to the call trace.
     */
    void logAction(DebugAction action) {
        StringBuilder sb = new StringBuilder(75);
        sb.append("Thread ");
        sb.append(action.threadName);
        sb.append(": ");
        action.appendTo(sb);
        logDebugLine("GarladorCanonical", sb.toString());

        prependTimestamp(sb);
        String s = sb.toString();
        synchronized(callTraceBuffer) {
            callTraceBuffer.add(s);
        }
    }

    /**
     * Copies and removes every queued action under this, so each finished action is returned by
     * exactly one drain.
     */
    List<DebugAction> drainFinishedActions() {
        List<DebugAction> actions;
        synchronized (this) {
            actions = new ArrayList<DebugAction>(finishedActions.getSize());
            while (!finishedActions.isEmpty()) {
                actions.add(finishedActions.remove());
            }
        }

        return actions;
    }

    /**
     * Returns null when no action has finished; otherwise it returns the drained actions with only
     * the base device fields as context, without the trace buffers.
     */
    Map<String, Object> buildDebugPayload() {
        List<DebugAction> actions = drainFinishedActions();
        if (actions.isEmpty()) {
            return null;
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("context", baseDebugFields());
        data.put("data", actions);
        return data;
    }

    static void addValue(String key, DebugValue value) {
        instance.putValue(key, value);
    }

    void putValue(String key, DebugValue value) {
        Stack<DebugAction> stack = actionStack.get();

        if (stack.isEmpty()) {
            return;
        }

        DebugAction action = stack.peek();
        action.properties.put(key, value);
    }

    static void addElapsedMetric(String key, long startNanos) {
        // Nanoseconds are divided by 1E06F to give milliseconds, e.g. 2,500,000 ns elapsed becomes
        // 2.5.
        addMetric(key, (System.nanoTime() - startNanos) / 1E06F);
    }

    static void recordQueueWait(long startNanos) {
        addElapsedMetric("queueWaitMs", startNanos);
    }

    static void addInt(String key, int value) {
        instance.putInt(key, value);
    }

    void putInt(String key, int value) {
        Stack<DebugAction> stack = actionStack.get();

        if (stack.isEmpty()) {
            return;
        }

        DebugAction action = stack.peek();
        action.properties.put(key, value);
    }

    static void addLong(String key, long value) {
        instance.putLong(key, value);
    }

    void putLong(String key, long value) {
        Stack<DebugAction> stack = actionStack.get();

        if (stack.isEmpty()) {
            return;
        }

        DebugAction action = stack.peek();
        action.properties.put(key, value);
    }

    static Map<String, Object> collectDebugData() {
        return instance.buildDebugPayload();
    }

    static void submitDebugData(String message) {
        instance.submitDebugText(message);
    }

    /**
     * Before an uploader is attached, the message is dropped with a warning, unlike crash reports,
     * which are held.
     */
    void submitDebugText(String message) {
        if (uploader == null) {
            warnFormatted("Not submitting debug data since the SDK hasn't been configured yet, make sure you call Garlador.start() before calling submitDebugData");
        } else {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("text", message);
            result.put("data", buildDebugFields());

            uploader.upload(result);
        }
    }

    /**
     * With no arguments, the format is returned untouched, so a lone % in a plain message is never
     * parsed. A format that does not match its arguments is reported and returned raw.
     */
    private static String formatMessage(String format, Object... args) {
        if(args == null || args.length <= 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch(IllegalFormatException e) {
            logThrowable(e);
            return format;
        }
    }

    /**
     * Both fields go into the calling thread's open action, if there is one; a null message is
     * stored as null.
     */
    void addErrorFields(Throwable throwable) {
        putString("error", throwable.getClass().getName());
        putString("errorMessage", throwable.getMessage());
    }

    /**
     * Extends the base fields with both trace buffers, package, installer, free heap and, from API
     * 18, disk usage. Trace snapshots are taken under each buffer's own monitor.
     */
    private Map<String, Object> buildDebugFields() {
        Map<String, Object> m = baseDebugFields();

        synchronized (callTraceBuffer) {
            m.put("callTrace", callTraceBuffer.toArray());
        }
        synchronized (logTraceBuffer) {
            m.put("logTrace", logTraceBuffer.toArray());
        }

        if(packageName != null) {
            m.put("package", packageName);
        }
        // StatFs.getAvailableBytes and getTotalBytes, used by diskUsage, exist only from API 18.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            m.put("diskProperties", diskUsage());
        }
        m.put("installer", installerPackage);
        m.put("availableHeapSpace", availableHeap());

        return m;
    }

    /**
     * Device fields shared by payloads and reports: model, OS release, platform, SDK version, and
     * the CPU flags and ABI when known.
     */
    private Map<String, Object> baseDebugFields() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("hardware", Build.MODEL);
        m.put("os", Build.VERSION.RELEASE);
        m.put("platform", "Android");
        m.put("sdkVersion", GARLADOR_SDK_VERSION);

        if (!cpuFlagsLoaded) {
            cpuFlags = JNI.getImplementation().getCpuFlags();
            cpuFlagsLoaded = true;
        }
        if (cpuFlags != null) {
            m.put("cpuFlags", cpuFlags);
        }

        String abi = cpuAbi();
        if (abi != null) {
            m.put("abi", abi);
        }

        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            addFlag("bigEndian", true);
        }

        return m;
    }

    /**
     * Returns the preferred CPU architecture.
     */
    private String cpuAbi() {
        // From API 21 the first entry of SUPPORTED_ABIS is used, or null if the list is empty;
        // earlier releases use CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
        } else {
            return Build.CPU_ABI;
        }
    }

    /**
     * Prefixes epoch seconds and zero-padded milliseconds, e.g. timestamp 12345007 gives
     * "12345.007 " then the message.
     */
    private static String formatLogLine(String message) {
        long timestamp = System.currentTimeMillis();

        // Prefix with the timestamp
        StringBuilder sb = new StringBuilder(15 + message.length());
        sb.append(timestamp / 1000);    // Seconds
        sb.append(".");

        long millis = timestamp % 1000;
        // Zero-pad milliseconds
        if(millis < 10) {
            sb.append("00");
        } else if(millis < 100) {
            sb.append("0");
        }
        sb.append(millis);  // Milliseconds

        sb.append(" ");     // In-between space

        sb.append(message);

        return sb.toString();
    }

    /**
     * Falls back to standard output when Log.d throws a RuntimeException.
     */
    private static void logDebugLine(String tag, String message) {
        try {
            Log.d(tag, message);
        } catch (RuntimeException e) {
            System.out.println(message);
        }
    }

    /**
     * Inserts the raw epoch millis and a space at the front, e.g. "1234" and "Thread main: x" give
     * "1234 Thread main: x".
     */
    private static void prependTimestamp(StringBuilder sb) {
        String ts = String.valueOf(System.currentTimeMillis());
        sb.insert(0, ts);
        // Separate the timestamp from the rest
        sb.insert(ts.length(), " ");
    }

    // heap usage
    private static long availableHeap() {
        // Heap still obtainable: max minus used, where used is total minus free. For example, max
        // 256 MB, total 64 MB and free 16 MB give 256 − 48 = 208 MB.
        Runtime info = Runtime.getRuntime();
        long used = info.totalMemory() - info.freeMemory();
        return info.maxMemory() - used;
    }

    // disk usage
    private static Map<String, Long> diskUsage() {

        // free and capacity describe the volume holding the app data directory.
        StatFs stats = new StatFs(Environment.getDataDirectory().getPath());

        Map<String, Long> m = new HashMap<String, Long>();

        m.put("free", stats.getAvailableBytes());
        m.put("capacity", stats.getTotalBytes());

        Context context = null;
        Garlador instance = Garlador.getInstance();
        if (instance != null) {
            context = instance.getContext();
        }
        // Without a Garlador instance or context, only free and capacity are reported.
        if(context == null) {
            return m;
        }

        File filesDir = context.getFilesDir();
        // Adds up the three SDK directories under the app's files dir through Utils.sizeOf.
        long garladorBytes = Utils.sizeOf(new File(filesDir, "Garlador")) +
                Utils.sizeOf(new File(filesDir, "Garlador-Retry")) +
                Utils.sizeOf(new File(filesDir, "Garlador-Upload"));

        // shared_prefs sits next to the files dir; any file whose name contains "garlador" is
        // counted.
        File parentDir = filesDir.getParentFile();
        File sharedPrefsDir = new File(parentDir, "shared_prefs");
        File[] files = sharedPrefsDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().contains("garlador")) {
                    garladorBytes += file.length();
                }
            }
        }

        m.put("garlador", garladorBytes);

        return m;
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Returns the calling thread's innermost open action, or null when none is open.
     */
    static DebugAction currentAction() {
        Stack<DebugAction> stack = instance.actionStack.get();
        if (stack.empty()) {
            return null;
        }
        return stack.peek();
    }

}
