/*
 * Sets up a second EGL context on the thread running this task. It uses the same client version as
 * the render thread and shares objects with the render thread's context. The context is made
 * current on a 1x1 pbuffer, and only after that does the native background capture start on this
 * thread.
 */
package co.garlador.garlador;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * Runs on the task queue: makes a context that shares the render thread's textures current here,
 * at the render thread's client version, and starts the native background capture on this thread.
 */
class RenderThreadInit implements Runnable {
    private final OpenGLScreenCapture capture;
    /**
     * Only values[0] is read, as the client version. A value of 3 selects the ES3 renderable bit,
     * and any other value selects ES2.
     */
    private final int[] values;
    /**
     * Passed as the share context to eglCreateContext, so textures made on the render thread can
     * be used from the new context.
     */
    private final EGLContext renderContext;

    RenderThreadInit(OpenGLScreenCapture capture, int[] values, EGLContext renderContext) {
        this.capture = capture;
        this.values = values;
        this.renderContext = renderContext;
    }

    @Override
    public void run() {
        int clientVersion = values[0];
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor EGL versions land in version[0] and version[1]; neither is used
        // afterwards.
        EGL14.eglInitialize(display, version, 0, version, 1);

        int renderableType = clientVersion == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] configAttributes = {EGL14.EGL_RENDERABLE_TYPE, renderableType, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // At most one matching config is asked for, and configs[0] is used for both the context
        // and the surface.
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);

        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(display, configs[0], renderContext, contextAttributes, 0);
        // The context needs a surface to be made current, so a pbuffer of the smallest size, 1x1,
        // is enough.
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttributes, 0);
        // On failure, the EGL error code is logged in hex, and the background capture is never
        // started.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            Debugger.warnFormatted("Unable to share the %s render context, error 0x%x", capture.getName(), EGL14.eglGetError());
            return;
        }

        // This runs only once the shared context is current on this thread.
        JNI.getImplementation().initBackgroundCaptureThread();
    }
}
