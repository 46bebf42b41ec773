package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * The native boundary done in Java, used when the library garlador is not loaded: frame files are
 * JPEGs written and read with Bitmap, GIFs are written by com.squareup:gifencoder. OpenGL capture
 * needs the library, so here it captures nothing.
 */
class NoOpJNI {
    /**
     * JPEG quality on the 0 to 100 scale, used for every frame file written here.
     */
    static final int FRAME_QUALITY = 90;

    /**
     * volatile so a change made through setDebug on one thread is seen by the thread that encodes.
     */
    private volatile boolean debug;
    private double scale;
    private int width;
    private int height;

    private com.squareup.gifencoder.GifEncoder gif;
    private OutputStream gifStream;
    private String gifPath;
    private Bitmap gifFrame;
    private int[] gifPixels;

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * The CPU's feature flags as /proc/cpuinfo lists them ("Features" on ARM, "flags" on x86), or
     * null.
     */
    String getCpuFlags() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("Features") || line.startsWith("flags")) {
                    // Keeps what follows the first colon, so "flags : fpu vme" gives "fpu vme". A
                    // line with no colon is kept whole, as indexOf then gives -1.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            Debugger.logIfDebug("Unable to read CPU flags: %s", e);
        }
        // Also null when no line starts with either name.
        return null;
    }

    void initializeScreenCapture(double scale) {
        this.scale = scale;
    }

    /**
     * Frames are captured at the view's size times the capture scale.
     */
    void setUnscaledDimensions(int width, int height) {
        // The cast truncates: a width of 1081 at scale 0.5 becomes 540.
        this.width = (int) (width * scale);
        this.height = (int) (height * scale);
    }

    /**
     * The capture size, width then height.
     */
    int[] getSize() {
        return new int[]{width, height};
    }

    /**
     * Writes the RGBA pixels of a frame of the capture size as the JPEG (4:2:0, as J420 asks) named
     * by the frame number in the directory, upside down when flip is set.
     *
     * @return the bytes written, 0 on failure or when the pixels are not a frame of that size
     */
    int encode(ByteBuffer pixels, String dirPath, int frameNum, boolean flip, PixelFormat format) {
        // Four bytes per RGBA pixel, so a 100x50 capture takes exactly 20000 bytes. A zero side
        // means no size has been set yet, or the scale made it 0.
        if (width * height == 0 || pixels.capacity() != width * height * 4) {
            Debugger.logIfDebug("Frame of %d bytes is not of the capture size %dx%d", pixels.capacity(), width, height);
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ((Buffer) pixels).rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        if (flip) {
            Matrix matrix = new Matrix();
            // Flips the rows top to bottom.
            matrix.preScale(1, -1);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        }
        // The file name is the bare frame number: frame 7 goes to dirPath/7.
        File file = new File(dirPath, String.valueOf(frameNum));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, FRAME_QUALITY, out);
        } catch (IOException e) {
            Debugger.logIfDebug("Unable to write frame %s: %s", file, e);
            return 0;
        } finally {
            // Recycled whether or not the write worked; the size is read from the file afterwards.
            bitmap.recycle();
        }
        if (debug) {
            JNI.log("Wrote " + format.name + " frame " + file + " (" + file.length() + " bytes)");
        }
        return (int) file.length();
    }

    /**
     * Reads a frame file into the frame, reusing its buffer when it is large enough.
     *
     * @return the frame, or null when the file does not decode
     */
    Frame decode(String path, Frame frame) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int byteCount = bitmap.getWidth() * bitmap.getHeight() * 4;
        // A buffer kept from an earlier, larger frame is reused. A missing or smaller one is
        // replaced.
        if (frame.bytes == null || frame.bytes.capacity() < byteCount) {
            frame.bytes = ByteBuffer.allocateDirect(byteCount);
        }
        ((Buffer) frame.bytes).clear();
        bitmap.copyPixelsToBuffer(frame.bytes);
        ((Buffer) frame.bytes).rewind();
        frame.width = bitmap.getWidth();
        frame.height = bitmap.getHeight();
        bitmap.recycle();
        return frame;
    }

    void freeFrame(Frame frame) {
        if (frame != null) {
            // Dropping the reference is all the freeing done here.
            frame.bytes = null;
        }
    }

    /**
     * Starts a GIF that loops forever. Each frame brings its own delay, so delay is not used here.
     */
    void initializeGif(int width, int height, String path, int delay) {
        try {
            gifStream = new BufferedOutputStream(new FileOutputStream(path));
            gif = new com.squareup.gifencoder.GifEncoder(gifStream, width, height, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        gifPath = path;
        gifFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One ARGB int per pixel, reused for every frame of this GIF.
        gifPixels = new int[width * height];
    }

    /**
     * gifencoder makes a colour table for each frame as it is added, so it needs nothing from a
     * first pass.
     */
    void analyzeGifFrame(byte[] rgba) {
    }

    /**
     * The pixels are read back through a Bitmap, which gives them as the ARGB ints gifencoder
     * takes.
     */
    void addGifFrame(byte[] rgba, int delay) {
        // rgba must hold at least width*height*4 bytes for the size given to initializeGif, or the
        // copy throws.
        gifFrame.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        int width = gifFrame.getWidth();
        gifFrame.getPixels(gifPixels, 0, width, 0, 0, width, gifFrame.getHeight());
        try {
            gif.addImage(gifPixels, width, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the size of the GIF file, or -1 when it could not be finished
     */
    long persistGif() {
        try {
            // Writes the end of the GIF before the stream is closed; without it the file is
            // incomplete.
            gif.finishEncoding();
            gifStream.close();
            return new File(gifPath).length();
        } catch (IOException e) {
            Debugger.logIfDebug("Unable to finish GIF %s: %s", gifPath, e);
            return -1;
        } finally {
            // Runs on failure too, so this GIF's encoder and buffers are dropped either way and a
            // new GIF can be started.
            gifFrame.recycle();
            gif = null;
            gifStream = null;
            gifFrame = null;
            gifPixels = null;
        }
    }

    /**
     * OpenGL capture needs the native library; without it no frame is captured.
     */
    void initCapture(double scaleFrame, String extra) {
        Debugger.warnFormatted("%s capture needs the native library, which is not loaded: no frames will be captured", extra);
    }

    void setRenderThreadInitMethod(Object target, String method) {
    }

    /**
     * @return 0: no bytes are captured without the native library
     */
    long writeOpenGLFrameToDisk(String path, int delay, PixelFormat format, boolean analyze) {
        return 0;
    }

    void initBackgroundCaptureThread() {
    }

    void forkCapture() {
    }

    void resetCaptureBuffers() {
    }
}
