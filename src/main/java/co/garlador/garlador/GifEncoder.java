/*
 * Encodes a recording's frame files into a GIF file. When the writer's colour table is DYNAMIC, a
 * first pass analyses every third frame. If there is an overlay, that pass also analyses the last
 * frame with the overlay drawn, so the palette sees what will be written. A second pass decodes
 * each frame, draws the overlay on the last one, and adds it with a delay. One reusable bitmap,
 * one byte buffer and one decode Frame are shared across all decodes. isUploadable prefers an
 * existing MP4 over the GIF.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encode recordings as GIFs.
 */
class GifEncoder extends MediaEncoder {
    private final BitmapCodec bitmapCodec = ServiceLocator.getInstance().getBitmapCodec();

    @Override
    MediaType getMediaType() {
        return MediaType.GIF;
    }

    /**
     * Returns null when decoding fails, and the caller then skips the frame.
     */
    private byte[] decodeFrameBytes(File frame, ByteBuffer bytes, BitmapFactory.Options options, Frame decodeDest) {
        final Bitmap bitmap = bitmapCodec.decodeFrame(frame.getAbsolutePath(), options, decodeDest);
        if (bitmap == null) {
            Debugger.logIfDebug("Failed to load frame %s", frame.getPath());
            return null;
        }
        return copyBitmapToBytes(bytes, bitmap);
    }

    /**
     * Rewinds first because copyPixelsToBuffer writes from the current position. It returns the
     * same backing array every time, so the next frame overwrites it.
     */
    private byte[] copyBitmapToBytes(ByteBuffer bytes, Bitmap bitmap) {
        ((Buffer) bytes).rewind();
        bitmap.copyPixelsToBuffer(bytes);
        return bytes.array();
    }

    @Override
    File encode(Context context, Recording recording, List<File> frames) throws EncodeException {
        final int width = recording.getWidth();
        final int height = recording.getHeight();
        // Four bytes per ARGB_8888 pixel; 320x240 needs 307200 bytes.
        final int frameByteCount = width * height * 4;

        if (frameByteCount == 0)
            throw new EncodeException("Recording without dimensions");

        final ByteBuffer reusableFrame = ByteBuffer.allocate(frameByteCount);
        final BitmapFactory.Options options = createReusableOptions(width, height);
        final File output = getMediaType().getRecordingFile(context, recording.getId(), recording.getMediaId());

        final GifWriter writer = new GifWriter(width, height, output.getPath());
        int numRenderedFrames = 0;
        final FrameOverlay overlay = recording.getLastFrameOverlay();
        final Frame decodeDest = new Frame(0, 0);
        try {
            if (writer.colorTable == GifColorTable.DYNAMIC) {
                final long firstPassStartNano = System.nanoTime();
                // The last frame is analyzed separately when it gets an overlay
                final int lastIndex = overlay != null ? frames.size() - 1 : frames.size();
                for (int i = 0; i < lastIndex; i += 3) {
                    final File frame = frames.get(i);
                    final byte[] frameBytes = decodeFrameBytes(frame, reusableFrame, options, decodeDest);
                    if (frameBytes != null) {
                        writer.analyzeFrame(frameBytes);
                        Debugger.logIfDebug("Analyzed frame %d", i);
                    }
                }

                final long lastFrameAnalyzeStartNano = System.nanoTime();
                if (overlay != null) {
                    final File frame = frames.get(frames.size() - 1);
                    final Bitmap bitmap = bitmapCodec.decodeFrame(frame.getAbsolutePath(), options, decodeDest);
                    if (bitmap == null) {
                        // Don't fail the entire gif just because we couldn't analyze the last frame
                        Debugger.warnFormatted("Could not decode last frame %s in gif, skipping analysis");
                        Debugger.addString("degraded", "last-frame-failed-analysis");
                    } else {
                        final Bitmap rendered = overlay.withLastFrameOverlay(context, bitmap);
                        writer.analyzeFrame(copyBitmapToBytes(reusableFrame, rendered));
                    }
                }

                Debugger.addElapsedMetric("lastFrameAnalyzeMs", lastFrameAnalyzeStartNano);
                Debugger.addElapsedMetric("gifFirstPassMs", firstPassStartNano);
            }

            // Integer milliseconds per frame; 15 fps gives 66. A frame rate of 0 throws
            // ArithmeticException.
            final int period = 1000 / recording.getFrameRate();

            for (int i = 0; i < frames.size(); i++) {
                final File frame = frames.get(i);
                final Bitmap frameBitmap = bitmapCodec.decodeFrame(frame.getAbsolutePath(), options, decodeDest);
                if (frameBitmap == null) {
                    Debugger.logIfDebug("Could not decode frame %s in gif, skipping", frame.getPath());
                    continue;
                }
                final boolean isLastFrame = i == frames.size() - 1;
                final boolean applyOverlay = isLastFrame && overlay != null;
                final Bitmap bitmap;
                if (applyOverlay) {
                    bitmap = overlay.withLastFrameOverlay(context, frameBitmap);
                } else {
                    bitmap = frameBitmap;
                }

                // The last frame uses the recording's own last-frame delay instead of the regular
                // period.
                final int delay = isLastFrame ? recording.getLastFrameDelay() : period;
                try {
                    writer.addFrame(copyBitmapToBytes(reusableFrame, bitmap), delay);
                    numRenderedFrames++;
                } catch (RuntimeException e) {
                    Debugger.logIfDebug("Failed to add frame to gif: %s", Debugger.stackTraceOf(e));
                }
            }

        } finally {
            // The decode destination is released even if encoding throws.
            decodeDest.recycle();
        }
        // Counts frames that failed to decode as well as frames that failed to add.
        final int numFailedFrames = frames.size() - numRenderedFrames;
        Debugger.addInt("failedFrames", numFailedFrames);
        // finish always runs; the file is returned only if at least one frame rendered and finish
        // succeeded.
        final boolean success = writer.finish();
        Debugger.addFlag("success", success);
        if (numRenderedFrames < 1 || !success) {
            return null;
        } else {
            return output;
        }
    }

    @Override
    boolean isUploadable(Context context, String recordingId, String mediaId) {
        // A GIF is not uploadable when a non-empty MP4 exists for the same recording and media id.
        final File mp4 = MediaType.MP4.getFile(context, recordingId, mediaId);
        final boolean mp4FileExists = mp4.exists() && mp4.length() > 0;
        if (mp4FileExists) {
            return false;
        }
        final MediaType type = getMediaType();
        File f = type.getFile(context, recordingId, mediaId);
        return f.exists() && f.length() > 0;
    }

    @Override
    Handler createHandler() {
        return Utils.createHandlerThread("GIFEncoder");
    }
}
