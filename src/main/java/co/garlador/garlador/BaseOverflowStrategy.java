package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Decides how a recording handles frames beyond its maximum frame count.
 */
abstract class BaseOverflowStrategy {
    protected final Context context;
    protected File recordingFile;

    protected BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * Maps the public enum to an implementation. LATEST and any unlisted value both get
     * RecordingOverflow, so an unknown strategy falls back with a warning instead of failing.
     */
    static BaseOverflowStrategy create(Context context, OverflowStrategy strategy) {
        switch (strategy) {
            case TIMELAPSE:
                return new TimelapseOverflowStrategy(context);
            case HIGHLIGHT:
                return new HighlightOverflowStrategy(context);
            case LATEST:
                return new RecordingOverflow(context);
            default:
                Debugger.warnFormatted("Invalid overflow strategy given, using latest instead");
                return new RecordingOverflow(context);
        }
    }

    abstract void onFrameAdded(PropertyWriter writer);

    abstract void handleRecording(Recording recording);

    File getRecordingFile() {
        return recordingFile;
    }

    abstract PropertyWriter createFrameSink(StateContext context);

    abstract int computeScore(boolean clear);

    /**
     * Strategies that don't track a score keep this default, which only warns and reports 0.
     */
    int getRecordingScore() {
        Debugger.warnFormatted("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", describe());
        return 0;
    }

    /**
     * Default for strategies without scoring: the delta is dropped after a warning.
     */
    void registerScoreChange(int delta) {
        Debugger.warnFormatted("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", describe());
    }

    abstract int getFrameCount();

    abstract String describe();

    /**
     * Reset the state of the overflow strategy.
     */
    abstract void reset();

    abstract List<File> getFrameFiles();
}
