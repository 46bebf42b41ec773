/*
 * Coordinates screen recordings. It keeps one active Recording in memory, restores or saves others
 * through RecordingStore, and runs capture, pause, end and delete work on a "Recording" handler.
 * The recording flag gates scheduled captures and progress updates: startRecording sets it, while
 * pauseRecording and endRecording clear it before posting their task. Frame captures borrow a
 * CaptureFrameTask from a pool capped at three, and a request that finds the pool empty is dropped
 * as rate-limited. resolveRecording decides whether a config continues the active recording,
 * restores one from disk or creates a new one, and saves or deletes the recording it replaces.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class RecordingManager {

    /**
     * Static, so it is shared by every manager and by RecordingStore through getScreenCapture. It
     * is set by initScreenCapture, or lazily to a view capture with scale 0.
     */
    protected static ScreenCapture screenCapture = null;

    private final Context appContext;
    /**
     * When false, startRecording deletes completed recordings, and resolveRecording does not save
     * a finished recording that it replaces.
     */
    private final AtomicBoolean keepCompleted = new AtomicBoolean(false);
    private EventBus eventBus;
    private SessionInfo sessionInfo;
    final RecordingStore recordingStore;

    /**
     * Read by captureFrameForRecording, onProgress and CaptureFrameTask.run on other threads,
     * hence atomic.
     */
    final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Methods copy this into a local once, so a concurrent change cannot swap it between the null
     * check and the use.
     */
    volatile Recording activeRecording;

    /**
     * Posted tasks run one after another on the handler's looper thread, in the order they were
     * posted.
     */
    private Handler handler = Utils.createHandlerThread("Recording");
    /**
     * Capacity three bounds how many idle capture tasks exist; poll on an empty pool returns null,
     * and that null triggers the rate limit.
     */
    final ArrayBlockingQueue<CaptureFrameTask> taskPool = new ArrayBlockingQueue<CaptureFrameTask>(3);

    /**
     * Default config that resolveRecording merges with each per-call config; setRecordingConfig
     * never leaves it null.
     */
    private volatile RecordingConfig recordingConfig = new RecordingConfig();

    public RecordingManager(Context context) {
        ServiceLocator locator = ServiceLocator.getInstance();
        appContext = context.getApplicationContext();
        recordingStore = locator.getRecordingStore();
        eventBus = locator.getEventBus();
        sessionInfo = locator.getSessionInfo();

        fillTaskPool();
    }

    /**
     * Below API 18 view capture is always used. Otherwise the enum picks view, OpenGL ES 2 or
     * OpenGL ES 3 capture, and a value not matched by the switch leaves screenCapture unchanged.
     */
    static void initScreenCapture(Garlador.CaptureMethod captureMethod, double scale) {
        // For SDK < 18 we need to use captureMethod=VIEW whatever the setting is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            screenCapture = new ViewScreenCapture(scale);
            return;
        }

        switch (captureMethod) {
            case VIEW:
                screenCapture = new ViewScreenCapture(scale);
                break;
            case OPENGLES2:
                screenCapture = new OpenGLScreenCapture(2, scale);
                break;
            case OPENGLES3:
                screenCapture = new OpenGLScreenCapture(3, scale);
                break;
        }
    }

    private void fillTaskPool() {
        // Fill the pool with tasks
        for (boolean offered = true; offered;) {
            offered = taskPool.offer(new CaptureFrameTask(this));
        }
    }


    /**
     * Blocks the caller until every known encoder, plus the shared instance if one exists, has
     * finished or 20 seconds have passed. The latch starts at one per encoder and is handed to the
     * single callback; with no encoders it starts at zero and await returns at once. A timeout
     * only logs a warning, and an interrupt is logged and swallowed.
     */
    final void waitForEncoders() {
        List<MediaEncoder> encoders = new ArrayList<>(MediaEncoder.getEncoders(appContext));
        MediaEncoder sharedEncoder = MediaEncoder.peekSharedInstance();
        if (sharedEncoder != null) {
            encoders.add(sharedEncoder);
        }
        final CountDownLatch latch = new CountDownLatch(encoders.size());
        EncoderCallback callback = new EncoderCallback(latch);

        for (MediaEncoder encoder : encoders) {
            encoder.finish(callback);
        }

        try {
            if (!latch.await(20, TimeUnit.SECONDS)) {
                Debugger.warnFormatted("Timed out while waiting for encoders to finish");
            }
        } catch (InterruptedException e) {
            Debugger.logErrorThrowable(e);
        }
    }

    static ScreenCapture getScreenCapture() {
        // Lazy fallback for when initScreenCapture was never called.
        if (screenCapture == null) {
            screenCapture = new ViewScreenCapture(0);
        }
        return screenCapture;
    }

    PreviewData generatePreview(Recording recording) {
        PreviewData preview = PreviewData.startLoading(appContext, recording);
        // Each preview also queues a client event tagged with the current session token.
        ClientEvent event = ClientEvent.create(sessionInfo.getToken());
        eventBus.add(event);
        return preview;
    }

    RecordingConfig getRecordingConfig() {
        return recordingConfig;
    }

    /**
     * A null id is treated as empty. The active recording wins when its id matches; otherwise the
     * recording is loaded from disk, and null is returned if neither exists. Unlike
     * resolveRecording, this neither changes activeRecording nor checks whether the recording is
     * finished.
     */
    Recording findRecording(String candidateId) {
        if (candidateId == null) {
            candidateId = "";
        }
        Recording activeRecording = this.activeRecording;

        if (activeRecording != null && activeRecording.getId().equals(candidateId)) {
            Debugger.addString("recordingSource", "in-memory");
            return activeRecording;
        }

        Recording recording = recordingStore.loadRecording(candidateId);

        if (recording != null) {
            Debugger.addString("recordingSource", "disk");
            return recording;
        } else {
            return null;
        }
    }

    void onProgress(int progress) {
        Recording recording = this.activeRecording;

        // Score changes are dropped while paused or ended, or when no recording is active.
        if (this.recording.get() && recording != null) {
            recording.getOverflowStrategy().registerScoreChange(progress);
        }
    }

    void startRecording(View view, RecordingConfig newConfig) {
        Debugger.startMediumPriorityAction("recording-start.async");
        try {
            Recording recording = this.activeRecording;

            if (recording != null) {
                boolean sameRecording = recording.matches(newConfig);

                // Returns early only if the same config is active and recording. A paused matching
                // recording falls through and is resumed through resolveRecording.
                if (sameRecording && this.recording.get()) {
                    Debugger.addFlag("alreadyRecording", true);
                    return;
                }
            }

            boolean keepCompleted = this.keepCompleted.get();
            Debugger.addFlag("keepCompleted", keepCompleted);
            // Runs before resolveRecording, so completed recordings are cleared before a new
            // recording is chosen.
            if (!keepCompleted) {
                Utils.deleteCompletedRecordings(appContext);
            }

            recording = resolveRecording(newConfig);

            Debugger.addObject("recording", recording);

            recording.prepare(view);

            // Set only after prepare returns, so if prepare throws the flag stays false and
            // scheduled captures stay blocked.
            this.recording.set(true);

            recording.touch();
        } finally {
            Debugger.finishAction();
        }
    }

    /**
     * Resolves, and may replace, the active recording before capturing, so an unscheduled capture
     * can start or switch recordings without the recording flag.
     */
    void captureFrameFor(View view, RecordingConfig config, boolean completed) {
        Recording recording = resolveRecording(config);
        captureFrameInto(view, recording, completed);
    }

    void captureFrameInto(View view, Recording recording, boolean completed) {
        recording.captureFrame(view, completed);
        String mediaKey = recording.getMediaId();
        recording.touch();

        // Without a media id there are no share files to invalidate.
        if (mediaKey == null) {
            return;
        }

        // Delete previously generated share media files
        for (MediaType type : MediaType.values()) {
            File file = type.getFile(appContext, recording.getId(), mediaKey);
            if (!Utils.deleteFileIfExists(file)) {
                Debugger.warnFormatted("Unable to delete %s file for recording. Share media may be stale. File path: %s",
                        type.extension, file.getAbsolutePath());
            }
        }
    }

    void setRecordingConfig(RecordingConfig config) {
        // Null resets to a fresh default config, so getRecordingConfig never returns null.
        this.recordingConfig = config != null ? config : new RecordingConfig();
    }

    /**
     * Stops the active recording, saves it and refills the task pool. activeRecording is not
     * cleared. The cleanup task runs in finally, so it runs even with no active recording or when
     * stop or save throws.
     */
    public void stopRecording(Runnable cleanupTask) {
        try {
            Recording recording = activeRecording;

            if (recording == null) return;

            recording.stop();
            recordingStore.saveRecording(recording);
            fillTaskPool();
        } finally {
            if (cleanupTask != null) {
                cleanupTask.run();
            }
        }
    }

    public void setKeepCompleted(boolean keep) {
        keepCompleted.set(keep);
    }

    public int getRecordingFrameCount(String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        // A config carrying only the id. An unknown id therefore yields a fresh, unsaved recording
        // that is not made active, and the count comes from that recording.
        RecordingConfig config = new RecordingConfig().id(recordingId);
        Recording recording = getOrCreateRecording(config);

        return recording.getFrameCount();
    }

    /**
     * Unlike resolveRecording, this never sets activeRecording, never checks whether the recording
     * is finished, and creates a new recording from the given config without merging it into the
     * default.
     */
    Recording getOrCreateRecording(RecordingConfig newConfig) {
        RecordingConfig config = newConfig != null ? newConfig : new RecordingConfig();
        Recording recording = findRecording(config.getRecordingId());

        if (recording != null) {
            return recording;
        } else {
            recording = config.createRecording(appContext);
            Debugger.addString("recordingSource", "new");
            return recording;
        }
    }

    void scheduleCapture(View view, RecordingConfig config) {
        if (config == null) {
            // Falls back to the manager's current default config. The capture itself is left to a
            // ScheduleCaptureTask on the handler.
            config = recordingConfig;
        }
        postToHandler(new ScheduleCaptureTask(this, view, config));
    }

    void captureFrame(View view, RecordingConfig config, boolean completed) {
        CaptureFrameTask task = taskPool.poll();
        if (task == null) {
            Debugger.addString("outcome", "rate-limited");
            // No free task left in the pool
            return;
        }

        // The shared capture is reset only once a task has been obtained, so dropped requests
        // leave it untouched.
        getScreenCapture().reset();
        // A null recording makes the task resolve a recording from the config, and that path is
        // not gated by the recording flag.
        task.setCaptureRequest(view, config, null, completed);
        postToHandler(task);
    }

    void captureFrameForRecording(View view, Recording recording, boolean completed) {
        Debugger.startHfAction("capture-frame-scheduled");
        try {
            // Checked here and again in the task's run, because a pause may happen while the task
            // waits in the handler queue.
            if (!this.recording.get()) {
                Debugger.addString("outcome", "not-recording");
                return;
            }

            CaptureFrameTask task = taskPool.poll();
            if (task == null) {
                Debugger.addString("outcome", "rate-limited");
                // No free task left in the pool
                return;
            }

            getScreenCapture().reset();
            task.setCaptureRequest(view, null, recording, completed);
            postToHandler(task);
        } finally {
            Debugger.finishAction();
        }
    }

    void pauseRecording(Runnable cleanupTask) {
        // Cleared on the caller's thread before the pause task is posted, so captures already
        // queued see false and skip their frame.
        recording.set(false);
        postToHandler(new PauseRecordingTask(this, cleanupTask));
    }

    public boolean isKeepCompleted() {
        return keepCompleted.get();
    }

    /**
     * Picks the recording for a config. A matching, unfinished active recording is returned. A
     * matching but finished one is stopped and deleted. A different one is stopped, and saved only
     * if it is unfinished or keepCompleted is true. Then the stored recording with the config's id
     * is restored if unfinished, or deleted if finished. Otherwise a new recording is built from
     * the merged config. Each path after the first sets activeRecording. Example: with active A
     * finished, config B and keepCompleted false, A is dropped without saving, and an unfinished B
     * on disk becomes active.
     */
    Recording resolveRecording(RecordingConfig newConfig) {
        Recording activeRecording = this.activeRecording;

        if (activeRecording != null) {
            if (activeRecording.matches(newConfig)) {
                if (!activeRecording.isFinished()) {
                    Debugger.addString("recordingSource", "in-memory");
                    return activeRecording;
                } else {
                    activeRecording.stop();
                    Debugger.addString("existingRecording", "in-memory-finished");
                    recordingStore.deleteRecording(activeRecording);
                }
            } else {
                Debugger.addString("existingRecording", "in-memory-different");
                activeRecording.stop();

                boolean persist = !activeRecording.isFinished() || keepCompleted.get();
                Debugger.addFlag("persist", persist);

                if (persist) {
                    recordingStore.saveRecording(activeRecording);
                }
            }
        }

        // A null config looks up the empty id.
        String id = newConfig != null ? newConfig.getRecordingId() : "";
        Recording recording = recordingStore.loadRecording(id);

        if (recording != null) {
            if (!recording.isFinished()) {
                Debugger.addString("recordingSource", "restored");
                this.activeRecording = recording;
                return recording;
            } else {
                Debugger.addString("existingRecording", "restored-finished");
                recordingStore.deleteRecording(recording);
            }
        }

        // Per-call settings are merged onto the manager's default config.
        recording = recordingConfig.mergeWith(newConfig).createRecording(appContext);
        Debugger.addString("recordingSource", "new");
        this.activeRecording = recording;
        return recording;
    }

    void saveRecording() {
        Recording recording = activeRecording;
        if (recording == null) return;
        // Marks the recording finished before saving, so a later resolveRecording deletes it
        // instead of resuming it.
        recording.finish();
        recordingStore.saveRecording(recording);
    }

    void postToHandler(Runnable task) {
        handler.post(task);
    }

    public void deleteRecording(String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        // The deletion runs on the handler, after any capture or pause already queued.
        postToHandler(new DeleteRecordingTask(this, recordingId));
    }

    PreviewData previewRecording(String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        // Read-only lookup; previewing never changes the active recording.
        Recording recording = findRecording(recordingId);
        Debugger.addObject("recording", recording);

        if (recording == null) {
            return null;
        }

        return generatePreview(recording);
    }

    void endRecording() {
        // Cleared immediately, as in pauseRecording, before the end task is queued.
        recording.set(false);
        postToHandler(new EndRecordingTask(this));
    }

    void pauseRecordingNow() {
        pauseRecording(null);
    }
}
