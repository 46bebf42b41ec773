/*
 * Screen capture for a GL render thread that hands the pixel work to the native library. The
 * constructor sets up native capture for ES2 or ES3 and registers initializeRenderThread, which
 * reads the current EGL context's client version and queues a RenderThreadInit task. Preparation
 * succeeds only once the native side reports a nonzero size. Each captureView writes one frame to
 * disk natively, decoding timing figures from the packed result when a debug action is open.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.view.View;

import androidx.annotation.Keep;

/**
 * Screen capture for OpenGL ES renderers, backed by the native library.
 *
 * @hide
 */
final class OpenGLScreenCapture extends ScreenCapture {
    private final String esVersion;

    @Keep
    public void initializeRenderThread() {
        EGLContext currentContext = EGL14.eglGetCurrentContext();
        EGLDisplay display = EGL14.eglGetCurrentDisplay();

        int[] values = new int[1];
        // The context's client version is written into values[0].
        EGL14.eglQueryContext(display, currentContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0);

        ServiceLocator.getInstance().taskQueue().post(new RenderThreadInit(this, values, currentContext));
    }

    public OpenGLScreenCapture(int esVersion, double scaleFrame) {
        // Any version other than 3 is treated as ES2.
        String extra = esVersion == 3 ? "OpenGLES3" : "OpenGLES2";

        JNI.getImplementation().initCapture(scaleFrame, extra);
        // The native side calls initializeRenderThread by name on the render thread
        JNI.getImplementation().setRenderThreadInitMethod(this, "initializeRenderThread");

        this.esVersion = esVersion == 3 ? "es3" : "es2";
    }

    @Override
    String getName() {
        return esVersion;
    }

    /**
     * @param view The view
     * @throws PrepareException If the native size is not known yet
     */
    @Override
    protected void prepareView(View view) throws PrepareException {
        int[] nativeSize = JNI.getImplementation().getSize();
        // A zero in either dimension means no native size has been reported yet; throwing leaves
        // the size unset.
        if (nativeSize[0] == 0 || nativeSize[1] == 0) {
            throw new PrepareException("Native size not ready yet");
        }
        setSize(nativeSize[0], nativeSize[1]);
    }

    @Override
    public boolean captureView(View view, Rect cropRect, String outputPath, int delay) {
        super.captureView(view, cropRect, outputPath, delay);

        // Timing is requested only when a Debugger action is open; otherwise only the low 32 bits
        // are read.
        boolean enableTiming = Debugger.currentAction() != null;

        // Upper 16 bits hold capture time, next 16 bits store time (both in tenths of ms), lower 32 bits the byte count
        long result = JNI.getImplementation().writeOpenGLFrameToDisk(outputPath, delay, PixelFormat.J420, enableTiming);
        int bytes = (int) result;

        if (enableTiming) {
            // Example: a result of 0x0019000A00001000 gives captureMs 0x19 = 25 tenths = 2.5,
            // storeMs 0x000A = 10 tenths = 1.0, and bytes 0x1000 = 4096.
            Debugger.addMetric("captureMs", (result >>> 48) / 10f);
            Debugger.addMetric("storeMs", ((result >> 32) & 0xffff) / 10f);
            Debugger.addInt("bytes", bytes);
            Debugger.addString("sampling", PixelFormat.J420.name);
        }

        // A zero or negative low word counts as a failed capture.
        if (bytes <= 0) {
            Debugger.logDebug("Failed to get bytes from native frame capture");
            return false;
        }

        return true;
    }

    @Override
    void reset() {
        // prepareView ignores its view and reads only the native size, so a null view is enough
        // here.
        if (!isPrepared()) {
            try {
                prepareView(null);
            } catch (PrepareException e) {
                Debugger.warnFormatted("Ignoring pre-capture fork, not prepared yet and failed to prepare");
                return;
            }
        }

        // Reached only once the capture is prepared; otherwise reset returns early after the
        // warning.
        JNI.getImplementation().forkCapture();
    }

    @Override
    void cleanup() {
        Debugger.logDebug("Resetting capture buffers");
        JNI.getImplementation().resetCaptureBuffers();
    }
}
