package co.garlador.garlador;

/**
 * Finishes and saves the active recording on the recording thread.
 */
class EndRecordingTask implements Runnable {
    private final RecordingManager owner;

    EndRecordingTask(RecordingManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Saving runs here, on the recording thread, not on the caller's thread.
        owner.saveRecording();
    }
}
