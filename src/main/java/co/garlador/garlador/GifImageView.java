package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An Android ImageView that plays back the frames of a preview.
 */
@SuppressLint("AppCompatCustomView")
public class GifImageView extends ImageView implements Animatable {
    private final PreviewData previewData;
    private final Handler mainHandler;
    private final AtomicBoolean running;

    @Nullable
    Drawable currentDrawable;
    @Nullable
    Drawable pendingDrawable;

    private final Runnable showFrameTask;
    private final Runnable nextFrameTask;
    /**
     * Decoding runs on this background handler thread, while showNextFrame runs on the main
     * handler.
     */
    final Handler frameLoader;
    final Frame frameInfo;
    private final BitmapFactory.Options decodeOptions;

    /**
     * During preview, the focus of the imageview may change. When that occurs the animation is paused, and resumed when the view
     * has input focus again.
     */
    private boolean resumeOnFocus;

    /**
     * Start time for animation in nanoseconds.
     */
    final AtomicLong startTime;

    /**
     * Bitmaps that are loaded from the preloader thread. (Holds onto a reference for inBitmap use)
     */
    private Bitmap primaryBitmap;
    /**
     * Two bitmaps alternate as the decode target, so each decode goes into a different bitmap from
     * the one decoded just before it.
     */
    private Bitmap secondaryBitmap;
    private boolean usePrimary = true;

    /**
     * Guards the hand-over of newly loaded frames.
     */
    final Object frameLock = new Object();

    private GifImageView(@NonNull Context context, @NonNull PreviewData data) {
        super(context);

        previewData = data;
        mainHandler = new Handler(context.getMainLooper());

        running = new AtomicBoolean(false);
        startTime = new AtomicLong();

        frameLoader = Utils.createHandlerThread("GifImageViewFrameLoader");

        frameInfo = new Frame(0, 0);

        decodeOptions = new BitmapFactory.Options();
        // Full resolution (no subsampling), with 32-bit ARGB pixels.
        decodeOptions.inSampleSize = 1;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        nextFrameTask = new NextFrameTask(this);
        showFrameTask = new ShowFrameTask(this);
    }

    @NonNull
    static GifImageView create(@NonNull Context context, @NonNull PreviewData data) {
        final GifImageView imageView = new GifImageView(context, data);

        // Decoding of the first frame starts on the loader thread as soon as the view is created,
        // before start() is called.
        imageView.postToFrameLoader(new PreloadTask(imageView));

        return imageView;
    }

    /**
     * Shows the current frame on the main thread and schedules loading of the next one.
     */
    final void showNextFrame() {
        // A showFrameTask that is still queued after stop() ends the playback loop here.
        if (!running.get()) {
            return;
        }

        // Stays null until a frame has been handed over; until then the displayed image is left as
        // it is.
        if (currentDrawable != null) {
            setImageDrawable(currentDrawable);
        }

        // Waits for the current frame's delay, and meanwhile queues the next decode so a frame is
        // ready when the delayed task fires.
        mainHandler.postDelayed(showFrameTask, previewData.currentFrame().delayMs);
        postToFrameLoader(nextFrameTask);
    }


    /**
     * Loads next frame on the preview thread.
     */
    final void loadFrame() {
        Debugger.startHfAction("preview-load-frame");
        try {
            PreviewFrame frame = previewData.getNextFrame();
            // Running out of frames ends playback; the next showNextFrame returns early.
            if (frame == null) {
                running.set(false);
                Debugger.addFlag("noFrame", true);
                return;
            }

            // Alternate between two bitmaps that are reused for decoding
            Bitmap decodedBitmap = ServiceLocator.getInstance().getBitmapCodec().decodeFrame(frame.path, decodeOptions, frameInfo);
            // The first time each slot is used, whatever bitmap the options hold as inBitmap is
            // kept for that slot. After that the slot does not change.
            if (usePrimary && primaryBitmap == null && decodeOptions.inBitmap != null) {
                primaryBitmap = decodeOptions.inBitmap;
            } else if (!usePrimary && secondaryBitmap == null && decodeOptions.inBitmap != null) {
                secondaryBitmap = decodeOptions.inBitmap;
            }

            // Flips the slot and targets the other bitmap. While that slot is still null, inBitmap
            // is null and the codec allocates a new bitmap.
            usePrimary = !usePrimary;
            decodeOptions.inBitmap = usePrimary ? primaryBitmap : secondaryBitmap;

            if (decodedBitmap != null) {
                Debugger.addInt("width", decodedBitmap.getWidth());
                Debugger.addInt("height", decodedBitmap.getHeight());
                Debugger.addInt("duration", frame.delayMs);

                Drawable drawable = new BitmapDrawable(getContext().getResources(), decodedBitmap);

                // Handed over under frameLock. A pending drawable that hasn't been consumed yet is
                // overwritten by the newer one.
                synchronized (frameLock) {
                    pendingDrawable = drawable;
                }
            } else {
                // A failed decode keeps the previous pending drawable, although the slots have
                // already alternated.
                Debugger.addString("error", "decode-frame");
                Debugger.warnFormatted("Unable to decode frame, skipping");
            }
        } catch (RuntimeException error) {
            Debugger.logThrowable(error);
        } finally {
            Debugger.finishAction();
        }
    }

    /**
     * Will preload the first frame on the thread the view is currently in (preview thread)
     */
    final void preloadFirstFrame() {
        // Decodes frame one, has the main thread show it, then waits up to 2 s before decoding
        // frame two. A timeout does not block that second decode. Single-frame previews skip both
        // the wait and the second decode.
        loadFrame();

        // Show the first frame on the main thread
        CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new ShowFirstFrameTask(this, latch));

        if (getNumberOfFrames() > 1) {
            try {
                latch.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException interruptedException) {
                Debugger.logDebug("Interrupted while waiting for first frame to be displayed");
                // Restore interrupted marker
                Thread.currentThread().interrupt();
                // After an interrupt, the second frame is not preloaded.
                return;
            }

            loadFrame();
        }
    }

    void postToFrameLoader(Runnable r) {
        frameLoader.post(r);
    }

    @Keep
    public void destroy() {
        Debugger.startMediumPriorityAction("preview-destroy");
        try {
            // Stops the show loop first. The cleanup task then runs on the loader thread after any
            // work already queued there.
            stop();

            // Queue cleanup in frameloader
            frameLoader.post(new DestroyTask(this));
        } catch (RuntimeException error) {
            Debugger.logThrowable(error);
        } finally {
            Debugger.finishAction();
        }
    }

    @Keep
    public int getNumberOfFrames() {
        return previewData.getNumberOfFrames();
    }

    @Override
    @Keep
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            if (resumeOnFocus) {
                start();
            }
        } else {
            // Remember whether it was running to resume later
            resumeOnFocus = running.get();
            stop();
        }
    }

    @Keep
    public void setRepeat(boolean repeat) {
        previewData.setRepeat(repeat);
    }

    @Override
    @Keep
    public void start() {
        Debugger.startMediumPriorityAction("preview-start");
        try {
            // With no frames, running is never set, so no playback loop starts.
            if (getNumberOfFrames() == 0) {
                Debugger.logDebug("No frames to show");
                return;
            }
            // Reset on every start, including a resume after regaining focus.
            startTime.set(System.nanoTime());
            running.set(true);

            mainHandler.post(showFrameTask);
        } catch (RuntimeException error) {
            Debugger.logThrowable(error);
        } finally {
            Debugger.finishAction();
        }
    }

    @Override
    @Keep
    public void stop() {
        Debugger.startMediumPriorityAction("preview-stop");
        try {
            if (running.get()) {
                running.set(false);
                // A show still queued would run beside the one that the next start posts.
                mainHandler.removeCallbacks(showFrameTask);
            }
        } catch (RuntimeException error) {
            Debugger.logThrowable(error);
        } finally {
            Debugger.finishAction();
        }
    }
}
