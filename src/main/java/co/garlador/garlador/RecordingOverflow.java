/*
 * Tracks a recording's frames, which are stored as numbered files in a ring of maxSize slots. It
 * counts every frame added and maps that count to the slot written next and to the ordered list of
 * files kept. configure or restoreState must set the directory and maxSize before use, and
 * saveState and restoreState carry the directory, size and maxSize through JSON.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class RecordingOverflow extends BaseOverflowStrategy {
    private int size;
    private int maxSize;

    RecordingOverflow(Context context) {
        super(context);
    }

    private File fileAt(int index) {
        return new File(bufferDirectory, Integer.toString(index));
    }

    @Override
    int advanceFrame(boolean finish) {
        // The slot to write is size modulo maxSize: size 7 with maxSize 5 gives slot 2, which
        // overwrites the oldest file; finish is ignored.
        return size % maxSize;
    }

    @Override
    public JsonObject saveState(JsonSerializationContext serializationContext) {
        JsonObject state = new JsonObject();

        state.addProperty("recordingDirectory", bufferDirectory.getPath());
        state.addProperty("size", size);
        state.addProperty("maxSize", maxSize);

        return state;
    }

    @Override
    public void configure(Recording recording) {
        bufferDirectory = Utils.getGarladorSubdirNoCreate(context, recording.getDirectoryName());
        maxSize = recording.getMaxFrames();
    }

    @Override
    public void restoreState(JsonObject state) {
        bufferDirectory = new File(state.get("recordingDirectory").getAsString());
        size = state.get("size").getAsInt();
        maxSize = state.get("maxSize").getAsInt();
    }

    @Override
    public String getName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    public void onFrameAdded()
    {
        size++;
    }

    @Override
    List<File> getFrames() {
        List<File> files = new ArrayList<File>(Math.min(size, maxSize));

        // Until the ring wraps, files 0 to size-1 are already in order. After it wraps, the list
        // starts at slot size % maxSize, the oldest one, so size 7 with maxSize 5 gives 2, 3, 4,
        // 0, 1.
        if (size <= maxSize)
            for (int i = 0; i < size; i++) files.add(fileAt(i % maxSize));
        else {
            // Oldest frame first, wrapping around the ring of frame files
            int index = size % maxSize;
            for (int i = maxSize; i > 0; i--) {
                files.add(fileAt(index));
                index = (index + 1) % maxSize;
            }
        }

        return files;
    }

    @Override
    public int getFramesOnDisk() {
        // The disk holds at most maxSize frame files, however many frames were added.
        return Math.min(this.size, this.maxSize);
    }
}
