package co.garlador.garlador;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A recording: frames captured from a view through the screen capture into the files its overflow
 * strategy keeps, with the settings it was made with, its size, frame rate, media id and end date.
 */
class Recording implements CaptureListener {
    private final String id;
    private final int maxFrames;
    private final int targetFrameRate;
    private final int playbackFrameRate;
    private final int lastFrameDelay;
    private final double peakLocation;
    private final Rect cropRect;
    private final FrameOverlay lastFrameOverlay;
    private final BaseOverflowStrategy overflowStrategy;
    private final FpsCounter fpsCounter = new FpsCounter(10);
    /**
     * Held while a frame is captured and written, so a frame list is never taken halfway.
     */
    private final ReentrantLock captureLock = new ReentrantLock();

    /**
     * volatile so a write on one thread is seen by the getters on another.
     */
    private volatile ScreenCapture screenCapture;
    private volatile int width;
    private volatile int height;
    private volatile int frameRate;
    private volatile String mediaId;
    private volatile Date dateFinished;
    /**
     * Not volatile: only captureFrame reads or writes it.
     */
    private long nextCaptureTime;

    Recording(ImmutableRecordingConfig config) {
        this(config, true);
    }

    /**
     * @param isNew false for a recording read back from its state, whose strategy was restored
     *              with it and is not configured again
     */
    Recording(ImmutableRecordingConfig config, boolean isNew) {
        id = config.getRecordingId();
        maxFrames = config.getMaxFrames();
        targetFrameRate = config.getFrameRate();
        playbackFrameRate = config.getPlaybackFrameRate();
        lastFrameDelay = config.getLastFrameDelay();
        peakLocation = config.getPeakLocation();
        cropRect = config.getCropRect();
        lastFrameOverlay = config.resolveLastFrameOverlay();
        overflowStrategy = config.overflowStrategy;
        // Until frames are counted, the recorded rate is the one asked for.
        frameRate = targetFrameRate;
        // Taken from RecordingManager at construction. setScreenCapture can swap it later.
        screenCapture = RecordingManager.getScreenCapture();
        if (isNew) {
            overflowStrategy.configure(this);
        }
    }

    /**
     * Takes the capture's size when it already knows it: a capture prepared for an earlier
     * recording does not report its size again.
     */
    void prepare(View view) {
        if (screenCapture.isPrepared()) {
            setSize(screenCapture.getWidth(), screenCapture.getHeight());
        }
    }

    /**
     * Captures a frame into the file the strategy numbers, at most targetFrameRate times a second.
     *
     * @param completed the last frame of the recording: captured whatever the frame rate, and
     *                  stored by the strategy whatever its rate
     */
    void captureFrame(View view, boolean completed) {
        long now = SystemClock.elapsedRealtime();
        // A completed frame skips the rate check, so the final moment is always captured.
        if (!completed && now < nextCaptureTime) {
            return;
        }
        // Integer milliseconds: at 30 fps the gap is 1000 / 30 = 33 ms. targetFrameRate must be
        // above 0, or this divides by zero.
        nextCaptureTime = now + 1000 / targetFrameRate;
        int fps = fpsCounter.tickAt(now);
        // Only a positive count replaces the rate. A 0 keeps the rate from before, which starts at
        // the target.
        if (fps > 0) {
            frameRate = fps;
        }

        captureLock.lock();
        try {
            // A negative index means the strategy drops this frame. Nothing is captured, and
            // onFrameAdded is not called.
            int index = overflowStrategy.advanceFrame(completed);
            if (index < 0) {
                return;
            }
            File directory = overflowStrategy.getBufferDirectory();
            // A directory that cannot be made is only logged, and the capture below is still
            // tried.
            if (!directory.exists() && !directory.mkdirs()) {
                Debugger.warnFormatted("Unable to create recording directory %s", directory.getPath());
            }
            // setScreenCapture can swap the capture, so the listener is set again before each
            // capture. Size changes come back through onSizeChanged.
            screenCapture.setListener(this);
            File frame = new File(directory, Integer.toString(index));
            // The last argument is the frame delay in ms, the same integer gap as the rate limit
            // above.
            if (screenCapture.captureView(view, cropRect, frame.getPath(), 1000 / targetFrameRate)) {
                // The strategy counts the frame only when the capture reports success.
                overflowStrategy.onFrameAdded();
            }
        } finally {
            captureLock.unlock();
        }
    }

    /**
     * Waits up to waitMs for a frame being written, then lists the frames, oldest first.
     */
    List<File> getFrames(long waitMs) {
        boolean locked = false;
        try {
            // After waitMs, or on interrupt, the frames are listed without the lock and may
            // include one still being written.
            locked = captureLock.tryLock(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interrupted wait cleared, so callers can see
            // it.
            Thread.currentThread().interrupt();
        }
        try {
            return overflowStrategy.getFrames();
        } finally {
            if (locked) {
                captureLock.unlock();
            }
        }
    }

    /**
     * Lets go of the capture's buffers; the recording can be captured into again.
     */
    void stop() {
        screenCapture.cleanup();
    }

    void finish() {
        dateFinished = Utils.now();
    }

    boolean isFinished() {
        return dateFinished != null;
    }

    /**
     * Marks the frames changed: media made so far is stale, and the next share makes a new media
     * id.
     */
    void touch() {
        mediaId = null;
    }

    /**
     * A recording matches the config with its id; a null config stands for the empty id.
     */
    boolean matches(RecordingConfig config) {
        // A config whose id is null matches no recording.
        return id.equals(config != null ? config.getRecordingId() : "");
    }

    @Override
    public void onSizeChanged(int width, int height) {
        setSize(width, height);
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void setScreenCapture(ScreenCapture screenCapture) {
        this.screenCapture = screenCapture;
    }

    /**
     * A null media id makes a new one.
     */
    void setMediaId(String mediaId) {
        // A new id is 8 characters from Utils.randomString.
        this.mediaId = mediaId != null ? mediaId : Utils.randomString(8);
    }

    String getMediaId() {
        return mediaId;
    }

    String getId() {
        return id;
    }

    /**
     * The recording's folder, which holds its frames, media and state file, is named after its id.
     */
    String getDirectoryName() {
        return id;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getMaxFrames() {
        return maxFrames;
    }

    int getTargetFrameRate() {
        return targetFrameRate;
    }

    /**
     * The rate the frames were really captured at.
     */
    int getFrameRate() {
        return frameRate;
    }

    void setRecordedFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    int getLastFrameDelay() {
        return lastFrameDelay;
    }

    FrameOverlay getLastFrameOverlay() {
        return lastFrameOverlay;
    }

    double getPeakLocation() {
        return peakLocation;
    }

    Rect getCropRect() {
        return cropRect;
    }

    BaseOverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    Date getDateFinished() {
        return dateFinished;
    }

    void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    int getFrameCount() {
        // The count is what the strategy holds on disk.
        return overflowStrategy.getFramesOnDisk();
    }

    /**
     * Frames exist.
     */
    boolean hasMedia() {
        return getFrameCount() > 0;
    }

    /**
     * A single still frame, shared as an image.
     */
    boolean hasGif() {
        return getFrameCount() == 1;
    }

    /**
     * An animation.
     */
    boolean wantsGif() {
        return getFrameCount() > 1;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the number format the same whatever the device locale.
        return String.format(Locale.ENGLISH, "Recording(id=\"%s\", frames=%d, %dx%d, frameRate=%dfps, strategy=\"%s\", finished=%b)", id, getFrameCount(), width, height, frameRate, overflowStrategy.getName(), isFinished());
    }
}
