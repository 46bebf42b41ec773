package co.garlador.garlador;

import android.view.View;

/**
 * Starts recording from the view with the config on the recording thread, after the captures
 * already queued.
 */
class ScheduleCaptureTask implements Runnable {
    private final RecordingManager owner;
    private final View view;
    private final RecordingConfig config;

    ScheduleCaptureTask(RecordingManager owner, View view, RecordingConfig config) {
        this.owner = owner;
        this.view = view;
        this.config = config;
    }

    @Override
    public void run() {
        // Uses the view and config held since construction; neither is copied.
        owner.startRecording(view, config);
    }
}
