/*
 * Turns a recording into one PNG still. It decodes only the newest frame file into a bitmap, draws
 * the recording's last frame overlay on it if one is set, and writes the result to the recording's
 * media file at full quality. Its work runs on its own handler thread named PNGEncoder.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The shared encoder for a recording that is a single still: writes its last frame, with the last
 * frame overlay, as a PNG.
 */
class AudioEncoder extends MediaEncoder {
    private final BitmapCodec bitmapCodec = ServiceLocator.getInstance().getBitmapCodec();

    @Override
    MediaType getMediaType() {
        return MediaType.PNG;
    }

    @Override
    File encode(Context context, Recording recording, List<File> frames) throws EncodeException {
        // Must stay first: an empty list would make the index below -1.
        if (frames.isEmpty()) {
            throw new EncodeException("Recording without frames");
        }
        final File frame = frames.get(frames.size() - 1);
        // A 0×0 scratch frame for the decoder. It is freed in finally, whether decoding returns or
        // throws.
        final Frame decodeDest = new Frame(0, 0);
        Bitmap bitmap;
        try {
            bitmap = bitmapCodec.decodeFrame(frame.getAbsolutePath(), null, decodeDest);
        } finally {
            decodeDest.recycle();
        }
        if (bitmap == null) {
            throw new EncodeException("Could not decode frame " + frame.getPath());
        }
        final FrameOverlay overlay = recording.getLastFrameOverlay();
        if (overlay != null) {
            bitmap = overlay.withLastFrameOverlay(context, bitmap);
        }

        final File output = getMediaType().getRecordingFile(context, recording.getId(), recording.getMediaId());
        try (OutputStream out = new FileOutputStream(output)) {
            // PNG is lossless, so Android ignores the quality of 100. When compress returns false,
            // the method returns null instead of throwing.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? output : null;
        } catch (IOException e) {
            throw new EncodeException("Unable to write PNG", e);
        }
    }

    @Override
    boolean isUploadable(Context context, String recordingId, String mediaId) {
        File f = getMediaType().getFile(context, recordingId, mediaId);
        // A file that was created but left empty counts as not uploadable.
        return f.exists() && f.length() > 0;
    }

    @Override
    Handler createHandler() {
        return Utils.createHandlerThread("PNGEncoder");
    }
}
