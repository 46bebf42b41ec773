package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * One frame of a preview: the path of its file and how long it is shown.
 */
@Keep
public class PreviewFrame {
    public final String path;
    /**
     * Not final, because the last frame of a preview has its delay replaced by lastFrameDelayMs.
     */
    public int delayMs;

    PreviewFrame(String path, int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
