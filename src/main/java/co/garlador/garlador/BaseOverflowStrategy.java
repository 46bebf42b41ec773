/*
 * Abstract base for the policies that decide which frames a recording keeps once it passes its
 * maximum frame count. create maps the OverflowStrategy enum to a concrete subclass, and both
 * LATEST and any unmatched value map to RecordingOverflow. Subclasses keep per-recording state
 * that saveState writes and restoreState reads back, while advanceFrame and onFrameAdded form the
 * per-frame step. The score methods here only log a warning, and getRecordingScore returns 0, so
 * only a subclass that overrides them tracks a score.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.List;

/**
 * Decides how a recording handles frames beyond its maximum frame count.
 */
abstract class BaseOverflowStrategy {
    protected final Context context;
    /**
     * Never assigned in this class; getBufferDirectory returns whatever a subclass stores here, or
     * null.
     */
    protected File bufferDirectory;

    protected BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    static BaseOverflowStrategy create(Context context, OverflowStrategy strategy) {
        // Switching on a null enum throws NullPointerException in Java, so only a non-null
        // strategy reaches any case.
        switch (strategy) {
            case TIMELAPSE:
                return new TimelapseOverflowStrategy(context);
            case HIGHLIGHT:
                return new HighlightOverflowStrategy(context);
            case LATEST:
                return new RecordingOverflow(context);
            // Reached only by an enum constant without a case above; it logs and falls back to the
            // same class as LATEST.
            default:
                Debugger.warnFormatted("Invalid overflow strategy given, using latest instead");
                return new RecordingOverflow(context);
        }
    }

    abstract void restoreState(JsonObject state);

    abstract void configure(Recording recording);

    File getBufferDirectory() {
        return bufferDirectory;
    }

    abstract JsonObject saveState(JsonSerializationContext context);

    abstract int advanceFrame(boolean finish);

    int getRecordingScore() {
        Debugger.warnFormatted("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", getName());
        return 0;
    }

    void registerScoreChange(int delta) {
        Debugger.warnFormatted("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", getName());
    }

    abstract int getFramesOnDisk();

    abstract String getName();

    /**
     * Counts the frame just stored at the number advanceFrame gave.
     */
    abstract void onFrameAdded();

    abstract List<File> getFrames();
}
