package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the maxFrames frames around the moment the score was best, that moment at peakLocation
 * within them (0.7 of 50 frames: 34 before it, 15 after). Until the score first rises it keeps the
 * newest maxFrames frames. Files are named by frame number inside bufferDirectory; besides the
 * highlight it keeps the newest maxFrames frames, from which a new best moment takes its frames
 * before.
 */
class HighlightOverflowStrategy extends BaseOverflowStrategy {
    private int maxFrames;
    private int framesBefore;
    private int frameNumber;
    private int peakFrame;
    private int score;
    private int bestScore;

    HighlightOverflowStrategy(Context context) {
        super(context);
    }

    private void deleteFrame(int frame) {
        new File(bufferDirectory, Integer.toString(frame)).delete();
    }

    private boolean inHighlight(int frame) {
        return peakFrame >= 0 && frame >= peakFrame - framesBefore && frame <= peakFrame + maxFrames - 1 - framesBefore;
    }

    /**
     * The last frame of the highlight: the newest frame until the frames after the peak are all
     * there.
     */
    private int lastFrame() {
        return peakFrame < 0 ? frameNumber : Math.min(frameNumber, peakFrame + maxFrames - 1 - framesBefore);
    }

    /**
     * Every frame is stored, since the next moment may be the best; the frame that leaves the
     * newest maxFrames is deleted unless it is in the highlight.
     */
    @Override
    synchronized int advanceFrame(boolean finish) {
        frameNumber += 1;
        int dropped = frameNumber - maxFrames;
        if (dropped >= 0 && !inHighlight(dropped)) {
            deleteFrame(dropped);
        }
        return frameNumber;
    }

    @Override
    void onFrameAdded() {
        // Frames are pruned as they are numbered, in advanceFrame.
    }

    /**
     * A score above the best makes the newest frame the peak; the frames of the old highlight
     * that are not among the newest maxFrames are deleted.
     */
    @Override
    synchronized void registerScoreChange(int delta) {
        score += delta;
        if (score <= bestScore || frameNumber < 0) {
            return;
        }
        bestScore = score;
        if (peakFrame >= 0) {
            int end = Math.min(peakFrame + maxFrames - 1 - framesBefore, frameNumber - maxFrames);
            for (int i = Math.max(0, peakFrame - framesBefore); i <= end; i++) {
                deleteFrame(i);
            }
        }
        peakFrame = frameNumber;
    }

    /**
     * The best score reached, the one at the peak of the highlight.
     */
    @Override
    synchronized int getRecordingScore() {
        return bestScore;
    }

    @Override
    public void configure(Recording recording) {
        bufferDirectory = Utils.getGarladorSubdirNoCreate(context, recording.getDirectoryName());
        maxFrames = recording.getMaxFrames();
        framesBefore = (int) Math.round(recording.getPeakLocation() * (maxFrames - 1));
        frameNumber = -1;
        peakFrame = -1;
    }

    @Override
    public synchronized JsonObject saveState(JsonSerializationContext context) {
        JsonObject state = new JsonObject();
        state.addProperty("bufferDirectory", bufferDirectory.getPath());
        state.addProperty("maxFrames", maxFrames);
        state.addProperty("framesBefore", framesBefore);
        state.addProperty("frameNumber", frameNumber);
        state.addProperty("peakFrame", peakFrame);
        state.addProperty("score", score);
        state.addProperty("bestScore", bestScore);
        return state;
    }

    @Override
    public synchronized void restoreState(JsonObject state) {
        bufferDirectory = new File(state.get("bufferDirectory").getAsString());
        maxFrames = state.get("maxFrames").getAsInt();
        framesBefore = state.get("framesBefore").getAsInt();
        frameNumber = state.get("frameNumber").getAsInt();
        peakFrame = state.get("peakFrame").getAsInt();
        score = state.get("score").getAsInt();
        bestScore = state.get("bestScore").getAsInt();
    }

    @Override
    public String getName() {
        return OverflowStrategy.HIGHLIGHT.toString();
    }

    @Override
    synchronized List<File> getFrames() {
        int last = lastFrame();
        List<File> frames = new ArrayList<>(maxFrames);
        for (int i = Math.max(0, last - maxFrames + 1); i <= last; i++) {
            frames.add(new File(bufferDirectory, Integer.toString(i)));
        }
        return frames;
    }

    @Override
    synchronized int getFramesOnDisk() {
        int last = lastFrame();
        return last - Math.max(0, last - maxFrames + 1) + 1;
    }
}
