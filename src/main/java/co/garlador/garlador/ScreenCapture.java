/*
 * Base for screen capture strategies. It keeps the capture size and tells an optional listener of
 * each size change. It prepares the target view on the first captureView call through the
 * subclass's prepareView. Subclasses also supply getName, while reset and cleanup do nothing here.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

abstract class ScreenCapture {
    private boolean prepared = false;
    private int width;
    private int height;
    private CaptureListener listener;

    /**
     * The listener is called on every call, even when the size is unchanged.
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (listener != null) {
            listener.onSizeChanged(width, height);
        }
    }

    protected abstract void prepareView(View view) throws CaptureException;

    void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    abstract String getName();

    /**
     * Prepares the provided view for capture on the first call.
     *
     * @return always {@code false} in this base implementation.
     */
    public boolean captureView(View view, Rect cropRect, String outputPath, int delay) {
        // prepared is set only after prepareView succeeds, so a failed preparation is retried on
        // the next captureView.
        if (!prepared) {
            try {
                prepareView(view);
                prepared = true;
            } catch (CaptureException e) {
                Debugger.logIfDebug("Failed to prepare view for capture: %s", e.getMessage());
            }
        }
        return false;
    }

    void reset() {}

    boolean isPrepared() {
        return prepared;
    }

    void cleanup() {}

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    Frame captureFrame() {
        // The frame size comes from the first two values of the native getSize result, not from
        // the width and height fields kept here.
        int[] size = JNI.getImplementation().getSize();

        return new Frame(size[0], size[1]);
    }
}
