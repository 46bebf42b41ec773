/*
 * Chooses when the class loads which JNI implementation the rest of the code calls: a NativeJNI if
 * the native garlador library loads, a NoOpJNI otherwise. Callers reach that choice through
 * getImplementation. The static native methods declare the library's entry points on the Java
 * side, and log, marked @Keep so shrinking keeps it, forwards a string to the debug log.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * Forward class that decides which implementation of the JNI library is loaded. Mainly used to
 * offer identical functionality in the presence / absence of the native libraries.
 *
 * @hide
 */
class JNI {

    /**
     * Typed as NoOpJNI, so NativeJNI has to be a subclass of it; each path through the static
     * block assigns it.
     */
    private static NoOpJNI implementation;

    static{
        Throwable loadError = null;
        try {
            System.loadLibrary("garlador");
            implementation = new NativeJNI();
        } catch (Exception | Error error) {
            implementation = new NoOpJNI();
            loadError = error;
        } finally{
            // Logged only after the fallback implementation is in place.
            if(loadError != null)
                Debugger.logThrowable(loadError);
        }
    }

    static NoOpJNI getImplementation(){
        // The flag is added on every call while the no-op fallback is active, not only once.
        if(!(implementation instanceof NativeJNI)){
            // Record flag to debugger if native is disabled
            Debugger.addFlag("native", false);
        }
        return implementation;
    }

    /**
     * @hide
     */
    @Keep
    static void log(String s){
        Debugger.logDebug(s);
    }


    static native boolean native_initialize();

    static native void native_analyzeGifFrame(byte[] frameBuffer);

    static native void native_initializeGif(int width, int height, String path, int delay);

    static native long native_persistGif();

    static native Frame native_readFrame(String path, @NonNull Frame frame);

    static native void native_freeFrame(@Nullable Frame frame);

    static native String native_getCpuFlags();

    static native void native_addGifFrame(byte[] frameBuffer, int delay);

    // Screen capture
    static native void native_setUnscaledDimensions(int width, int height);
    static native void native_initializeScreenCapture(double scale);
    static native void native_resetCaptureBuffers();
    static native void native_signalCaptureSemaphore();
    static native long native_writeOpenGLFrameToDisk(String writePath, int colorSpace, int delay, boolean analyze);

    static native int[] native_getSize();

    static native void native_setRenderThreadInitMethod(Object target, String method);
    static native void native_setDebug(boolean debug);
    static native void native_initRenderThread();
    static native void native_initCapture(double scaleFrame, String extra);
    static native void native_initBackgroundCaptureThread();
    static native int native_saveFrameFlip(ByteBuffer input, String write_path, int color_space, boolean flip, int quality);
    static native void native_notifyRenderComplete();
}
