/*
 * Stores each Recording as Gson JSON in one state file per recording id, placed under a directory
 * that Utils derives from the id. Loading attaches RecordingManager's shared ScreenCapture to the
 * restored recording. A missing file and any load failure both yield null. Saving writes the whole
 * recording, and deleting removes the recording's directory.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class RecordingStore {
    private final Gson serializer;
    private final Context appContext;

    public RecordingStore(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        this.serializer = ServiceLocator.getInstance().getJsonDecoder();
    }

    /**
     * Returns null for a missing file and for any exception during read or parse, including one
     * from setScreenCapture, so callers cannot tell corruption from absence.
     */
    public Recording loadRecordingFile(File file) {
        InputStreamReader reader = null;
        try {
            if (!file.exists()) {
                return null;
            }

            reader = Utils.openReader(file);

            JsonReader jsonReader = this.serializer.newJsonReader(reader);
            Recording recording = this.serializer.fromJson(jsonReader, Recording.class);
            recording.setScreenCapture(RecordingManager.getScreenCapture());

            // Closed here on success; the finally block closes the reader again quietly on every
            // path.
            reader.close();
            jsonReader.close();

            return recording;
        } catch (Exception e) {
            // If there's an error, just act as if the file didn't exist.
            Debugger.logIfDebug(
                    "Got exception when deserializing recording, ignoring: %s", e.toString());
            return null;
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    public Recording loadRecording(String id) {
        return loadRecordingFile(Utils.getRecordingStateFileForSubdir(appContext, id));
    }

    /**
     * Serializes the whole recording and overwrites its state file. IOExceptions are only logged,
     * so a failed save is invisible to the caller.
     */
    public void saveRecording(Recording recording) {
        String json = serializer.toJson(recording);
        File file = Utils.getRecordingStateFileForSubdir(appContext, recording.getId());

        OutputStreamWriter writer = null;

        try {
            writer = Utils.openWriter(file);
            writer.write(json);
            writer.flush();
        } catch (IOException e) {
            Debugger.logIfDebug(
                    "Failed to save state of recording '%s' to disk: %s",
                    recording.getId(),
                    Debugger.stackTraceOf(e));
        } finally {
            Utils.closeQuietly(writer);
        }
    }

    public void deleteRecording(Recording recording) {
        deleteRecordingById(recording.getId());
    }

    /**
     * Resolves the recording's directory without creating it and hands it to Utils.deleteDirectory.
     */
    public void deleteRecordingById(String id) {
        // Resolving the path without creating it avoids making a directory just to delete it.
        File garladorDir = Utils.getGarladorSubdirNoCreate(appContext, id);

        Utils.deleteDirectory(garladorDir);
    }
}
