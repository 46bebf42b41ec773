package co.garlador.garlador;

import android.content.Context;

import java.io.File;

/**
 * The kinds of media a recording is encoded to, and where their files live.
 */
enum MediaType {
    GIF(".gif", "image/gif"),
    MP4(".mp4", "video/mp4"),
    PNG(".png", "image/png");

    final String extension;
    final String mimeType;

    MediaType(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    /**
     * The final media file of the recording for the media id.
     */
    File getFile(Context context, String recordingId, String mediaId) {
        return Utils.createRecordingFile(context, recordingId, mediaId, extension, false);
    }

    /**
     * The encoder's temp file, renamed to the final file once encoding succeeded.
     */
    File getRecordingFile(Context context, String recordingId, String mediaId) {
        return Utils.createRecordingFile(context, recordingId, mediaId, extension, true);
    }

    /**
     * MP4 needs an encoder for it in the encoder list; the other types are always written.
     */
    boolean isAvailable(Context context) {
        if (this != MP4) {
            return true;
        }
        for (MediaEncoder encoder : MediaEncoder.getEncoders(context)) {
            if (encoder.getMediaType() == MP4) {
                return true;
            }
        }
        return false;
    }
}
