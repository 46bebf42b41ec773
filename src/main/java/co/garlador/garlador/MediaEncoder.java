/*
 * Base for the per-format media encoders. Each encoder owns a Handler made by its subclass, and
 * scheduleEncode posts an EncodeTask to it, so one encoder's tasks run in posting order.
 * getEncoders builds the encoder list once: an MP4 encoder sized to the default display if its
 * codec configures, then a GIF encoder, or an empty list below API 18. Shared helpers rename temp
 * output into place, write a fallback image, make reusable bitmap decode options, create one
 * AudioEncoder lazily, and wait at the barrier that lines up the encoders of one share.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class MediaEncoder {

    private final Handler handler;

    /**
     * Cached list returned by every later getEncoders call; volatile so threads see it once it is
     * published.
     */
    private static volatile List<MediaEncoder> encoders;
    private static volatile AudioEncoder sharedInstance;

    /**
     * createHandler runs before the subclass constructor body, so it cannot depend on the
     * subclass's own fields.
     */
    MediaEncoder() {
        handler = createHandler();
    }

    static synchronized List<MediaEncoder> getEncoders(Context c) {
        if (encoders != null) {
            return encoders;
        }

        // Below API 18 an empty list is returned and not cached, so each call checks again.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return Collections.emptyList();
        }

        int fps = 10;

        List<MediaEncoder> result = new ArrayList<MediaEncoder>(2);
        // 800x640 is used only when no WindowManager is available; otherwise the default display's
        // size replaces it.
        int width = 800;
        int height = 640;
        WindowManager wm =
                (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        if(wm != null) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        }

        Mp4Encoder encoder = null;

        try {
            final boolean forcePortrait = false;
            encoder = new Mp4Encoder();
            encoder.configureCodec(encoder.createFormat(width, height, forcePortrait), fps);
            result.add(encoder);
            // The handler is only released when the encoder could not be added
            encoder = null;
        } catch (EncoderException e) {
            e.report();
        } catch (RuntimeException e) {
            Debugger.logThrowable(e);
        } finally {
            if (encoder != null) {
                encoder.releaseHandler();
            }
        }

        result.add(new GifEncoder());

        // Cached even when the MP4 setup failed, so later calls get the GIF encoder alone and
        // setup is not retried.
        encoders = result;
        return encoders;
    }

    abstract Handler createHandler();

    void scheduleEncode(
            Context context,
            Recording recording,
            ImmutableShareConfig config,
            Share share,
            EncodeListener listener,
            CyclicBarrier barrier) {

        // Taken just before posting, so the task can report how long it waited in the handler's
        // queue.
        long encodeBeginTimeNanos = System.nanoTime();
        Runnable task = new EncodeTask(
            this,
            context,
            recording,
            encodeBeginTimeNanos,
            share,
            config,
            barrier,
            listener
        );

        post(task);
    }

    void post(Runnable runnable) {
        // The task runs later on the handler's looper thread, not on the caller's.
        handler.post(runnable);
    }

    /**
     * The callback runs after the work already queued on this encoder.
     */
    void finish(EncoderCallback callback) {
        post(callback);
    }

    void writeFallbackImage(Context context, ImmutableShareConfig config) {
        Debugger.logDebug("Failed to add frames or failed to persist. Attempting to use fallback image.");
        // writeFallbackMs measures only the getFallbackImageFile call; nothing is recorded when it
        // returns null.
        long startTimeNanos = System.nanoTime();
        File fallbackFile = Utils.getFallbackImageFile(context, config);
        if (fallbackFile == null) {
            return;
        }

        Debugger.addElapsedMetric("writeFallbackMs", startTimeNanos);
        Debugger.addObject("mediaType", getMediaType());
        Debugger.addString("fallbackType", Utils.getFileExtension(fallbackFile.getName()));
        // The fallback image is renamed to "fallback" in its own directory; a failed rename
        // deletes it.
        File dst = new File(fallbackFile.getParentFile(), "fallback");
        renameTempMedia(fallbackFile, dst);
    }

    /**
     * Allocates a width*height ARGB_8888 bitmap, 4 bytes per pixel, so 800x640 takes 2,048,000
     * bytes. BitmapFactory can decode into it through inBitmap instead of allocating new memory.
     */
    BitmapFactory.Options createReusableOptions(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = bitmap;

        return options;
    }

    /**
     * Created lazily, once: the lock keeps two threads racing here from each building one.
     */
    static synchronized AudioEncoder getSharedInstance() {

        if (sharedInstance != null) {
            return sharedInstance;
        }

        sharedInstance = new AudioEncoder();

        return sharedInstance;
    }

    /**
     * Does not create the encoder and returns null until getSharedInstance has run; volatile makes
     * a published instance visible here.
     */
    static AudioEncoder peekSharedInstance() {
        return sharedInstance;
    }

    /**
     * quitSafely needs API 18. Passing null to removeCallbacksAndMessages drops this handler's
     * pending tasks before the looper quits.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void releaseHandler() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
    }

    abstract File encode(
            Context context,
            Recording recording,
            List<File> inputFiles
    ) throws EncodeException;

    /**
     * The final path comes from this encoder's media type, the same path EncodeTask checks for a
     * cached file.
     */
    void finalizeMedia(
            Context context,
            File tempMediaFile,
            String recordingId,
            String mediaId
    ) {

        MediaType mediaType = getMediaType();
        File mediaFile = mediaType.getFile(context, recordingId, mediaId);
        renameTempMedia(tempMediaFile, mediaFile);
    }

    /**
     * If the rename fails, the failure is recorded on the open action and the source is deleted so
     * no temp file is left; dst is not touched.
     */
    private void renameTempMedia(File src, File dst) {
        if (!src.renameTo(dst)) {
            Debugger.logIfDebug("Failed to rename temp media: %s", src.getAbsolutePath());
            Debugger.addString("error", "failed-rename");

            if (!src.delete()) {
                Debugger.logIfDebug("Unable to delete temp media at %s", src.getAbsolutePath());
            }
        }
    }

    abstract MediaType getMediaType();

    abstract boolean isUploadable(Context context, String recordingId, String
            mediaId);

    /**
     * A null barrier means there are no other encoders to wait for. Interruption or a broken
     * barrier returns false, and an interrupt also restores the thread's interrupt flag.
     */
    boolean awaitEncoders(CyclicBarrier barrier) {
        if (barrier == null) {
            return true;
        }
        try {
            barrier.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Debugger.logDebug("Interrupted while waiting for other encoders to finish");
            Thread.currentThread().interrupt();
            return false;
        } catch (BrokenBarrierException e) {
            Debugger.logDebug("Barrier was broken while waiting for other encoders to finish");
            return false;
        } catch (TimeoutException e) {
            Debugger.logDebug("Timed out while waiting for other encoders to finish");
        }
        return true;
    }
}
