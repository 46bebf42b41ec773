/*
 * Keeps a bounded time-lapse of a recording by storing only frames whose number is a multiple of a
 * power-of-two rate. For each captured frame advanceFrame returns either -1 (skip) or the number
 * under which the frame is stored in bufferDirectory. onFrameAdded must follow each stored frame,
 * because it computes the next countdown from frameNumber. When stored frames pass four thirds of
 * maxFrames, the rate doubles and frames that are no longer multiples are deleted. saveState and
 * restoreState carry the five counters and the directory as JSON.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class TimelapseOverflowStrategy extends BaseOverflowStrategy {

    private int rate;
    private int frameNumber;
    private int framesBeforeNextStorage;
    private int maxFrames;
    private int framesOnDisk;

    protected TimelapseOverflowStrategy(Context context) {
        super(context);
    }

    /**
     * Runs right after rate doubles, so the numbers rate/2, rate/2+rate, ... are the old-rate
     * multiples that the new rate drops. With rate 2 and frameNumber 4 it deletes 1 and 3, leaving
     * 0, 2 and 4. framesOnDisk falls by every attempted delete, failed ones included.
     */
    private void pruneFrames() {
        int lastFrame = frameNumber;
        if (lastFrame % rate == 0) {
            lastFrame--;
        }
        int filesDeleted = 0;
        for (int i = rate / 2; i <= lastFrame; i += rate) {
            File file = new File(bufferDirectory, Integer.toString(i));
            boolean deleted = file.delete();
            if (!deleted) {
                Debugger.warnFormatted("Failed to delete frame from timelapse: %s", file.getAbsolutePath());
            }
            filesDeleted++;
        }
        framesOnDisk -= filesDeleted;
    }

    /**
     * finish forces a store and moves frameNumber to the next multiple of rate above it: with rate
     * 4, frame 9 becomes 12, and frame 8 also becomes 12, so getFrames still lists the final
     * frame.
     */
    @Override
    public int advanceFrame(boolean finish) {
        framesBeforeNextStorage -= 1;
        if (finish) {
            framesBeforeNextStorage = 0;
            frameNumber += rate - (frameNumber % rate);
        } else {
            frameNumber += 1;
        }
        return (framesBeforeNextStorage <= 0) ? frameNumber : -1;
    }

    @Override
    public JsonObject saveState(JsonSerializationContext context) {
        JsonObject state = new JsonObject();
        state.addProperty("bufferDirectory", bufferDirectory.getPath());
        state.addProperty("frameNumber", frameNumber);
        state.addProperty("maxFrames", maxFrames);
        state.addProperty("rate", rate);
        state.addProperty("framesOnDisk", framesOnDisk);
        state.addProperty("framesBeforeNextStorage", framesBeforeNextStorage);
        return state;
    }

    @Override
    public void configure(Recording recording) {
        bufferDirectory = Utils.getGarladorSubdirNoCreate(context, recording.getDirectoryName());
        framesBeforeNextStorage = 1;
        rate = 1;
        // Starting at -1 with a countdown of 1 makes the first advanceFrame return frame 0.
        frameNumber = -1;
        maxFrames = recording.getMaxFrames();
    }

    @Override
    public void restoreState(JsonObject state) {
        rate = state.get("rate").getAsInt();
        framesBeforeNextStorage = state.get("framesBeforeNextStorage").getAsInt();
        frameNumber = state.get("frameNumber").getAsInt();
        framesOnDisk = state.get("framesOnDisk").getAsInt();
        bufferDirectory = new File(state.get("bufferDirectory").getAsString());
        maxFrames = state.get("maxFrames").getAsInt();
    }

    @Override
    public String getName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }

    @Override
    public void onFrameAdded() {
        framesOnDisk += 1;
        // With maxFrames 3 the threshold is 3*4/3 = 4, so the fifth stored frame doubles the rate;
        // the rate stops growing at 2^20.
        if (framesOnDisk > maxFrames * 4 / 3) {
            rate = (int)Math.min(rate * 2, Math.pow(2, 20));
            pruneFrames();
        }
        // Frames until the next multiple of rate: with rate 2 after frame 4 this is 2, so frame 6
        // is stored next.
        framesBeforeNextStorage = rate - (frameNumber % rate);
    }

    @Override
    List<File> getFrames() {
        List<File> frameList = new ArrayList<>(framesOnDisk);
        // File names come from the numbering alone; whether each file exists is not checked.
        for (int i = 0 ; i <= frameNumber ; i += rate) {
            File file = new File(bufferDirectory, Integer.toString(i));
            frameList.add(file);
        }
        return frameList;
    }

    @Override
    public int getFramesOnDisk() {
        return framesOnDisk;
    }
}
