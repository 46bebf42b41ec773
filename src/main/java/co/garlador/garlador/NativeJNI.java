package co.garlador.garlador;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Forwards each call of the native boundary to the loaded library garlador.
 */
class NativeJNI extends NoOpJNI {

    NativeJNI() {
        if (!JNI.native_initialize()) {
            throw new UnsatisfiedLinkError("Native library garlador failed to initialize");
        }
    }

    @Override
    void setDebug(boolean debug) {
        JNI.native_setDebug(debug);
    }

    @Override
    String getCpuFlags() {
        return JNI.native_getCpuFlags();
    }

    @Override
    void initializeScreenCapture(double scale) {
        JNI.native_initializeScreenCapture(scale);
    }

    @Override
    void setUnscaledDimensions(int width, int height) {
        JNI.native_setUnscaledDimensions(width, height);
    }

    @Override
    int[] getSize() {
        return JNI.native_getSize();
    }

    @Override
    int encode(ByteBuffer pixels, String dirPath, int frameNum, boolean flip, PixelFormat format) {
        String path = new File(dirPath, String.valueOf(frameNum)).getPath();
        return JNI.native_saveFrameFlip(pixels, path, format.code, flip, FRAME_QUALITY);
    }

    @Override
    Frame decode(String path, Frame frame) {
        return JNI.native_readFrame(path, frame);
    }

    @Override
    void freeFrame(Frame frame) {
        JNI.native_freeFrame(frame);
    }

    @Override
    void initializeGif(int width, int height, String path, int delay) {
        JNI.native_initializeGif(width, height, path, delay);
    }

    @Override
    void analyzeGifFrame(byte[] rgba) {
        JNI.native_analyzeGifFrame(rgba);
    }

    @Override
    void addGifFrame(byte[] rgba, int delay) {
        JNI.native_addGifFrame(rgba, delay);
    }

    @Override
    long persistGif() {
        return JNI.native_persistGif();
    }

    @Override
    void initCapture(double scaleFrame, String extra) {
        JNI.native_initCapture(scaleFrame, extra);
    }

    @Override
    void setRenderThreadInitMethod(Object target, String method) {
        JNI.native_setRenderThreadInitMethod(target, method);
    }

    @Override
    long writeOpenGLFrameToDisk(String path, int delay, PixelFormat format, boolean analyze) {
        return JNI.native_writeOpenGLFrameToDisk(path, format.code, delay, analyze);
    }

    @Override
    void initBackgroundCaptureThread() {
        JNI.native_initBackgroundCaptureThread();
    }

    @Override
    void forkCapture() {
        JNI.native_signalCaptureSemaphore();
    }

    @Override
    void resetCaptureBuffers() {
        JNI.native_resetCaptureBuffers();
    }
}
