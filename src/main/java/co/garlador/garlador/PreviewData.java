/*
 * Plays back a recording's captured frames as a preview while the frames finish loading in the
 * background. startLoading builds the frame list from the recording's frame files, then starts a
 * PreviewLoader thread that receives this same instance. Callers pull frames one at a time through
 * getNextFrame, which steps through the frames and wraps or stops at the end depending on the
 * repeat flag. Reaching the last frame blocks the caller until loadedLatch is released, so
 * playback cannot finish or loop before loading ends.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.Keep;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class PreviewData {
    /**
     * Guarded by this object's lock and replaced as a whole by setFrames, so readers lock before
     * using it.
     */
    PreviewFrame[] frames;
    private final int playbackFrameRate;
    /**
     * Starts at -1, so the first getNextFrame call moves it to 0 and returns the first frame.
     */
    private int currentIndex = -1;
    private final AtomicBoolean repeat = new AtomicBoolean(true);
    /**
     * Starts at a count of one; getNextFrame waits on it only when it is at the last frame.
     */
    final CountDownLatch loadedLatch = new CountDownLatch(1);

    final int lastFrameDelayMs;

    private PreviewData(Recording rec) {
        lastFrameDelayMs = rec.getLastFrameDelay();
        playbackFrameRate = rec.getPlaybackFrameRate();
        // Files from rec.getFrames(0) become the initial frame list; startLoading asks for the
        // same list again and hands it to the loader.
        final List<File> frameFiles = rec.getFrames(0);
        setFrames(frameFiles);
    }

    static PreviewData startLoading(Context context, Recording rec) {
        final PreviewData previewData = new PreviewData(rec);
        final FrameOverlay overlay = rec.getLastFrameOverlay();

        final List<File> framePaths = rec.getFrames(0);
        final long startTimeNanos = System.nanoTime();
        final PreviewLoader loader = new PreviewLoader(startTimeNanos, framePaths, rec, previewData, overlay, context);

        // The thread name carries the recording id. The instance is returned before loading
        // finishes, so readers must rely on the lock and the latch.
        final Thread thread = new Thread(null, loader, "GarladorPreviewLoader-" + rec.getId());
        thread.start();

        return previewData;
    }

    synchronized PreviewFrame currentFrame() {
        final int i = Math.min(Math.max(0, currentIndex), frames.length);
        return frames[i];
    }

    void setFrames(List<File> framePaths) {
        synchronized (this) {
            frames = new PreviewFrame[framePaths.size()];
            // Integer division gives a whole-millisecond duration for each frame, for example 24
            // fps gives 1000 / 24 = 41 ms.
            final int duration = 1000 / playbackFrameRate;
            for (int i = 0; i < framePaths.size(); i++) {
                frames[i] = new PreviewFrame(framePaths.get(i).getAbsolutePath(), duration);
            }
        }
    }

    @Keep
    public int getLastFrameDelayMs() {
        return lastFrameDelayMs;
    }

    /**
     * Get the next frame of this preview data. Waits for loading to finish before moving past the
     * last frame, and starts over at the first frame when repeat is enabled.
     * @return The next frame, or null when the last frame has been shown and repeat is disabled.
     */
    @Keep
    public PreviewFrame getNextFrame() {
        Debugger.startHfAction("preview-get-next-frame");
        try {
            final boolean waitForNewFrame;
            synchronized (this) {
                // The index is read under the lock, but the wait below happens outside it, so
                // setFrames can still take the lock while this thread is blocked.
                waitForNewFrame = currentIndex == getNumberOfFrames() - 1;
            }
            if (waitForNewFrame) {
                try {
                    loadedLatch.await();
                }
                catch (InterruptedException ignored) {

                }
            }

            synchronized (this) {
                // The frame count is read again after the wait because the frames may have been
                // replaced in the meantime. The -1 start is excluded, so an empty preview never
                // reaches this early return.
                if (currentIndex >= 0 && currentIndex == getNumberOfFrames() - 1 && !repeat.get()) {
                    return null;
                }
                // Wraps around with modulo, for example with 3 frames index 2 becomes (2 + 1) % 3
                // = 0. With zero frames the modulo throws, and the catch below turns that into a
                // null result.
                currentIndex = (currentIndex + 1) % getNumberOfFrames();
                return currentFrame();
            }
        } catch (RuntimeException e) {
            Debugger.logThrowable(e);
            return null;
        } finally {
            Debugger.finishAction();
        }
    }

    @Keep
    public synchronized int getNumberOfFrames() {
        return frames.length;
    }

    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    @Keep
    public void setRepeat(boolean repeat) {
        this.repeat.set(repeat);
    }
}
