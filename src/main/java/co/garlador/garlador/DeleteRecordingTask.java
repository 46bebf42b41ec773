package co.garlador.garlador;

/**
 * Deletes a recording on the recording thread: an active one stops recording first, and the
 * encoders finish with its frames before its folder goes.
 */
class DeleteRecordingTask implements Runnable {
    private final RecordingManager owner;
    private final String recordingId;

    DeleteRecordingTask(RecordingManager owner, String recordingId) {
        this.owner = owner;
        this.recordingId = recordingId;
    }

    @Override
    public void run() {
        Recording recording = owner.activeRecording;
        // Only an active recording with this id is stopped. Deleting another id leaves the current
        // recording running.
        if (recording != null && recording.getId().equals(recordingId)) {
            owner.recording.set(false);
            recording.stop();
            owner.activeRecording = null;
        }
        // Waiting first means no encoder still reads frames from the folder being deleted.
        owner.waitForEncoders();
        owner.recordingStore.deleteRecordingById(recordingId);
    }
}
