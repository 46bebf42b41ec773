/*
 * Runs one frame capture on the recording handler thread, using the request that setCaptureRequest
 * stored, and then puts itself back into the owner's task pool. The owner takes a task from the
 * pool, sets the request and posts the task. The finally block returns the task even if the
 * capture throws, so the task can be used for later captures.
 */
package co.garlador.garlador;

import android.view.View;

class CaptureFrameTask implements Runnable {
    final RecordingManager owner;

    private View view;
    private RecordingConfig config;
    private boolean keepCompleted;
    private Recording recording;

    CaptureFrameTask(RecordingManager owner) {
        this.owner = owner;
    }

    /**
     * Synchronized on the same lock as the snapshot in run, so the posted task reads all four
     * values as they were written together.
     */
    synchronized void setCaptureRequest(View view, RecordingConfig config, Recording recording,
                                        boolean completed) {
        this.view = view;
        this.config = config;
        this.keepCompleted = completed;
        this.recording = recording;
    }

    public void run() {
        Debugger.startHfAction("capture-frame.async");
        try {
            View view;
            RecordingConfig config;
            boolean completed;
            Recording recording;

            synchronized (this) {
                view = this.view;
                config = this.config;
                completed = this.keepCompleted;
                recording = this.recording;
            }

            // A non-null recording marks a scheduled capture. If the recording flag was cleared
            // after posting, by a pause or an end, the frame is dropped, and the task still goes
            // back to the pool.
            if (recording != null) {
                if (!owner.recording.get()) {
                    Debugger.logDebug("Ignoring scheduled capture frame for recording that has been paused");
                    return;
                }

                owner.captureFrameInto(view, recording, completed);
            } else {
                owner.captureFrameFor(view, config, completed);
            }
        } finally {
            // Put the task back into the pool
            owner.taskPool.offer(this);
            Debugger.finishAction();
        }
    }
}
