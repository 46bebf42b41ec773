package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the most recent maxSize frames in a ring of files named by slot index, so older frames are
 * overwritten once size passes maxSize.
 */
class RecordingOverflow extends BaseOverflowStrategy {
    private int size;
    private int maxSize;

    RecordingOverflow(Context context) {
        super(context);
    }

    private File fileAt(int index) {
        return new File(recordingDirectory, Integer.toString(index));
    }

    @Override
    int getIndex(boolean isEmergency) {
        // Next slot to write; with maxSize 30 and size 32 this is slot 2, overwriting the
        // third-oldest file. maxSize must be set before use or this divides by zero.
        return size % maxSize;
    }

    @Override
    public DataRecord toRecord(SerializationContext serializationContext) {
        DataRecord recorder = new DataRecord();

        recorder.put("recordingDirectory", recordingDirectory.getPath());
        recorder.put("size", size);
        recorder.put("maxSize", maxSize);

        return recorder;
    }

    @Override
    public void configure(Recording config) {
        recordingDirectory = Util.getRecordingDirectory(context, config.getDirectoryName());
        maxSize = config.getMaxFrames();
    }

    @Override
    public void fromRecord(DataRecord recorder) {
        recordingDirectory = new File(recorder.get("recordingDirectory").asString());
        size = recorder.get("size").asInt();
        maxSize = recorder.get("maxSize").asInt();
    }

    @Override
    public String getStrategyName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    public void incrementSize()
    {
        size++;
    }

    @Override
    List<File> getFiles() {
        // Before wrapping, slots 0..size-1 in order; after wrapping, start at the slot written
        // next (the oldest) and go round once, e.g. maxSize 4, size 6 gives 2, 3, 0, 1.
        List<File> files = new ArrayList<File>(Math.min(size, maxSize));

        if (size <= maxSize)
            for (int i = 0; i < size; i++) files.add(fileAt(i % maxSize));
        else {
            // Oldest frame first, wrapping around the ring of frame files
            int index = size % maxSize;
            for (int i = maxSize; i > 0; i--) {
                files.add(fileAt(index));
                index = ++index % maxSize;
            }
        }

        return files;
    }

    @Override
    public int getCount() {
        return Math.min(this.size, this.maxSize);
    }
}
