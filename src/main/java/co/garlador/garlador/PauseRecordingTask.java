package co.garlador.garlador;

/**
 * Stops and saves the active recording on the recording thread, then runs the cleanup task.
 */
class PauseRecordingTask implements Runnable {
    private final RecordingManager owner;
    private final Runnable cleanupTask;

    PauseRecordingTask(RecordingManager owner, Runnable cleanupTask) {
        this.owner = owner;
        this.cleanupTask = cleanupTask;
    }

    @Override
    public void run() {
        // The cleanup task is passed on. When it runs is up to stopRecording.
        owner.stopRecording(cleanupTask);
    }
}
