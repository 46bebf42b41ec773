/*
 * The finally block counts loadedLatch down on success and on a RuntimeException alike, so a
 * thread waiting for the preview is always released, even when the frames were not set.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finishes loading a preview on its own thread: overlays the last frame, sets the frames with the
 * last one held lastFrameDelay ms, then counts loadedLatch down.
 */
class PreviewLoader implements Runnable {
    /**
     * When the task was queued; recordQueueWait uses it to measure how long the task waited before
     * running.
     */
    private final long startTimeNanos;
    private final List<File> framePaths;
    private final Recording recording;
    private final PreviewData previewData;
    private final FrameOverlay overlay;
    private final Context context;

    PreviewLoader(long startTimeNanos, List<File> framePaths, Recording recording, PreviewData previewData, FrameOverlay overlay, Context context) {
        this.startTimeNanos = startTimeNanos;
        this.framePaths = framePaths;
        this.recording = recording;
        this.previewData = previewData;
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public void run() {
        Debugger.startMediumPriorityAction("preview-load");
        Debugger.recordQueueWait(startTimeNanos);
        try {
            Debugger.addObject("recording", recording);
            // Copied so that swapping in the overlaid last file does not change the caller's list.
            final List<File> frames = new ArrayList<File>(framePaths);
            // For an empty list this is -1, and both guards below then skip the overlay and the
            // delay.
            final int last = frames.size() - 1;
            if (overlay != null && last >= 0) {
                frames.set(last, overlay.applyToFile(context, frames.get(last)));
            }
            // Setting the frames and the last frame's delay under one lock keeps any other code
            // that synchronizes on previewData from seeing the frames without the held delay.
            synchronized (previewData) {
                previewData.setFrames(frames);
                if (last >= 0) {
                    // Relies on setFrames building previewData.frames with one entry per file, in
                    // the same order, so last names the same frame here.
                    previewData.frames[last].delayMs = previewData.lastFrameDelayMs;
                }
            }
        } catch (RuntimeException e) {
            // Logged and not rethrown, so a failed preview never stops the thread that runs this
            // task.
            Debugger.logThrowable(e);
        } finally {
            previewData.loadedLatch.countDown();
            Debugger.finishAction();
        }
    }
}
