/*
 * Runs one encoder's part of a share on that encoder's handler thread. It reuses the media file if
 * it already exists; otherwise it encodes the recording's frames inside a low-priority "encode"
 * action and renames the result into place, writing a fallback image if encoding gives nothing.
 * Encoders meet at a shared barrier: the MP4 encoder uploads and then waits, the others wait and
 * then upload, and each path waits at most once. Only newly encoded media that the encoder calls
 * uploadable reaches the listener.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

class EncodeTask implements Runnable {
    final MediaEncoder encoder;
    final Context context;
    final Recording recording;
    final long startTimeNanos;
    final Share share;
    final ImmutableShareConfig config;
    final CyclicBarrier barrier;
    final EncodeListener listener;

    EncodeTask(
            MediaEncoder encoder,
            Context context,
            Recording recording,
            long startTimeNanos,
            Share share,
            ImmutableShareConfig config,
            CyclicBarrier barrier,
            EncodeListener listener) {

        this.encoder = encoder;
        this.context = context;
        this.recording = recording;
        this.startTimeNanos = startTimeNanos;
        this.share = share;
        this.config = config;
        this.barrier = barrier;
        this.listener = listener;
    }

    @Override
    public void run() {
        MediaType mediaType = encoder.getMediaType();

        File mediaFile = mediaType.getFile(context, recording.getId(), recording.getMediaId());
        // An existing final file means this recording and media id were encoded before, so it is
        // neither encoded nor uploaded again.
        boolean isAlreadyEncoded = mediaFile.exists();

        if (!isAlreadyEncoded) {
            File tempMediaFile = null;

            Debugger.startLowPriorityAction("encode");
            // Queue wait is the time between scheduleEncode posting this task and the task
            // starting.
            Debugger.recordQueueWait(startTimeNanos);
            try {
                if (!Utils.deleteFileIfExists(mediaFile)) {
                    Debugger.warnFormatted("Unable to delete existing media file at %s. " +
                            "This may result in a stale version of the media being shared", mediaFile.getAbsolutePath());
                }
                List<File> inputFiles = recording.getFrames(2000L);

                Debugger.addObject("referralCode", share.getReferralCode());
                Debugger.addObject("recording", recording);
                Debugger.addObject("format", encoder.getMediaType());

                try {
                    // An EncodeException is recorded on the open action and leaves tempMediaFile
                    // null, which leads to the fallback below.
                    tempMediaFile = encoder.encode(context, recording, inputFiles);
                } catch (EncodeException e) {
                    Debugger.logErrorThrowable(e);
                    Debugger.warnFormatted("Failed to encode media: %s", e.getMessage());
                }
            } catch (RuntimeException e) {
                Debugger.logThrowable(e);
            } finally {
                // finishAction runs even when a RuntimeException escapes the encode steps.
                Debugger.finishAction();
            }

            // The fallback path still meets the barrier so the other encoders are not held until
            // the timeout, then returns without uploading.
            if (tempMediaFile == null) {
                encoder.writeFallbackImage(context, config);
                encoder.awaitEncoders(barrier);
                return;
            }

            // Moves the temp output to the path mediaFile already names, so the listener below
            // receives the final file.
            encoder.finalizeMedia(context, tempMediaFile, recording.getId(), recording.getMediaId());
        } else {
            Debugger.logIfDebug("Found cached media file for media id %s, reusing", recording.getMediaId());
        }

        // Encoders other than Mp4Encoder wait for the others before uploading
        if(!(encoder instanceof Mp4Encoder) && !encoder.awaitEncoders(barrier)) {
            // Barrier broken or interrupted
            return;
        }

        if (isAlreadyEncoded) {
            Debugger.logDebug("Not uploading media since a cached version was found");
        } else if(encoder.isUploadable(context, recording.getId(), recording.getMediaId())) {
            listener.onEncoded(context, encoder.getMediaType(), mediaFile, share);
        }

        if(encoder instanceof Mp4Encoder) {
            // Mp4Encoder waits for the others after uploading
            encoder.awaitEncoders(barrier);
        }
    }
}
